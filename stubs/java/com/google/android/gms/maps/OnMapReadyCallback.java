// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
