// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps.model;

/** A circle on the map; values are copied from the CircleOptions when it is added. */
public class Circle {
    private LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final Runnable onRemove;
    private final Runnable onChange;
    private boolean removed;

    /** Made by GoogleMap.addCircle; onRemove takes it off the map, onChange draws it again. */
    public Circle(CircleOptions options, Runnable onRemove, Runnable onChange) {
        center = options.getCenter() != null ? options.getCenter() : new LatLng(0, 0);
        radius = options.getRadius();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        this.onRemove = onRemove;
        this.onChange = onChange;
    }

    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }

    public void setCenter(LatLng center) {
        this.center = center;
        onChange.run();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        onChange.run();
    }

    public void remove() {
        if (removed) return;
        removed = true;
        onRemove.run();
    }
}
