// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera change; GoogleMap.moveCamera applies it. Either a new target+zoom or a pixel scroll. */
public final class CameraUpdate {
    final LatLng target; // null for a scroll
    final float zoom;
    final float scrollX;
    final float scrollY;

    CameraUpdate(LatLng target, float zoom, float scrollX, float scrollY) {
        this.target = target;
        this.zoom = zoom;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
}
