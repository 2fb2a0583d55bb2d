// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) throw new NullPointerException("latLng");
        return new CameraUpdate(latLng, zoom, 0f, 0f);
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(null, 0f, xPixel, yPixel);
    }
}
