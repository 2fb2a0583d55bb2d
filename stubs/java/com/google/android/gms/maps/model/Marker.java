// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps.model;

public class Marker {
    /** Link back to the GoogleMap that shows this marker (stand-in plumbing, not part of the real API). */
    public interface Owner {
        void positionChanged(Marker marker);
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
        boolean isInfoWindowShown(Marker marker);
        void remove(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private Object tag;
    private boolean removed;

    public Marker(LatLng position, Owner owner) {
        this.position = position;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (removed || latLng == null) return;
        position = latLng;
        owner.positionChanged(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        if (!removed) owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (!removed) owner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return !removed && owner.isInfoWindowShown(this);
    }

    public void remove() {
        if (removed) return;
        removed = true;
        owner.remove(this);
    }
}
