// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps.model;

/** Just remembers the drawable resource id it was made from. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Google Maps' BitmapDescriptor has no such getter; only this stub exposes the id.
     */
    public int getResourceId() {
        return resourceId;
    }
}
