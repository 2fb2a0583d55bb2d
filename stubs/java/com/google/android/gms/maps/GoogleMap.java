// Stand-in for the Google Maps class of this name, written for this project so the map screens run under Robolectric.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in map: a solid background per map type, markers as ImageViews, circles drawn on the
 * canvas, all placed with a flat equirectangular projection around the camera target.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final double METRES_PER_DEGREE = 111320.0;

    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface OnInfoWindowCloseListener { void onInfoWindowClose(Marker marker); }

    private static final class MarkerEntry {
        final ImageView view;
        final float anchorU;
        final float anchorV;

        MarkerEntry(ImageView view, float anchorU, float anchorV) {
            this.view = view;
            this.anchorU = anchorU;
            this.anchorV = anchorV;
        }
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, MarkerEntry> markers = new LinkedHashMap<>();
    private final List<Circle> circles = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Marker.Owner markerOwner = new MarkerOwner();

    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveListener cameraMoveListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;

    private Marker infoMarker;
    private View infoView;

    GoogleMap(Context context) {
        view = new MapView(context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapTapped();
            }
        });
        applyBackground();
    }

    View getView() {
        return view;
    }

    // ---- public API ----

    public void setMapType(int type) {
        mapType = type;
        applyBackground();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("marker position is not set");
        final Marker marker = new Marker(options.getPosition(), markerOwner);
        ImageView iv = new ImageView(view.getContext());
        BitmapDescriptor icon = options.getIcon();
        if (icon != null) iv.setImageResource(icon.getResourceId());
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerTapped(marker);
            }
        });
        markers.put(marker, new MarkerEntry(iv, options.getAnchorU(), options.getAnchorV()));
        attach(iv);
        relayout();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        final Circle[] holder = new Circle[1];
        Circle circle = new Circle(options, new Runnable() {
            @Override
            public void run() {
                circles.remove(holder[0]);
                view.invalidate();
            }
        }, new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        });
        holder[0] = circle;
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
            zoom = update.zoom;
        } else {
            double ppd = pixelsPerDegree();
            double lat = Math.max(-90, Math.min(90, target.latitude - update.scrollY / ppd));
            target = new LatLng(lat, target.longitude + update.scrollX / ppd);
        }
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        relayout();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener l) { infoWindowCloseListener = l; }

    // ---- internals ----

    private void applyBackground() {
        // Google Maps draws tiles for each map type, whereas this stub paints one flat colour per
        // type, so screens show no streets or imagery.
        int color;
        switch (mapType) {
            case MAP_TYPE_SATELLITE: color = 0xFF2F4F2F; break;
            case MAP_TYPE_HYBRID: color = 0xFF3C5A3C; break;
            case MAP_TYPE_TERRAIN: color = 0xFFD9D0B0; break;
            case MAP_TYPE_NONE: color = 0xFFDDDDDD; break;
            default: color = 0xFFEDE8DC; break;
        }
        view.setBackgroundColor(color);
    }

    /**
     * Google Maps projects with Web Mercator, where north–south spacing grows with latitude. This
     * stub scales latitude and longitude alike: at zoom 15 one degree is 256 × 32768 / 360 ≈ 23302
     * pixels both ways.
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) / 360;
    }

    private float screenX(LatLng p) {
        return (float) (view.getWidth() / 2.0 + (p.longitude - target.longitude) * pixelsPerDegree());
    }

    private float screenY(LatLng p) {
        return (float) (view.getHeight() / 2.0 - (p.latitude - target.latitude) * pixelsPerDegree());
    }

    /** Adds a wrap-content child and, if the map is already sized, measures it so it can be placed at once. */
    private void attach(View child) {
        ViewGroup.LayoutParams old = child.getLayoutParams();
        view.addView(child, old != null
                ? new FrameLayout.LayoutParams(old.width, old.height)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (view.getWidth() > 0) {
            view.measureChildNow(child);
        }
    }

    private void relayout() {
        if (view.getWidth() > 0) positionChildren();
        view.requestLayout();
        view.invalidate();
    }

    private void positionChildren() {
        for (Map.Entry<Marker, MarkerEntry> e : markers.entrySet()) {
            MarkerEntry me = e.getValue();
            int w = me.view.getMeasuredWidth();
            int h = me.view.getMeasuredHeight();
            int x = Math.round(screenX(e.getKey().getPosition()) - me.anchorU * w);
            int y = Math.round(screenY(e.getKey().getPosition()) - me.anchorV * h);
            me.view.layout(x, y, x + w, y + h);
        }
        if (infoView != null) {
            View mv = markers.get(infoMarker).view;
            int w = infoView.getMeasuredWidth();
            int h = infoView.getMeasuredHeight();
            int left = (mv.getLeft() + mv.getRight()) / 2 - w / 2;
            infoView.layout(left, mv.getTop() - h, left + w, mv.getTop());
        }
    }

    private void drawCircles(Canvas canvas) {
        for (Circle c : circles) {
            float cx = screenX(c.getCenter());
            float cy = screenY(c.getCenter());
            // The radius becomes degrees through one fixed metres-per-degree figure, whereas
            // Google Maps draws circles on the earth's surface. Here 100 m at zoom 15 gives 100 /
            // 111320 × 23302 ≈ 21 pixels at any latitude.
            float r = (float) (c.getRadius() / METRES_PER_DEGREE * pixelsPerDegree());
            if (c.getFillColor() != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.getFillColor());
                canvas.drawCircle(cx, cy, r, paint);
            }
            if (c.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(c.getStrokeWidth());
                paint.setColor(c.getStrokeColor());
                canvas.drawCircle(cx, cy, r, paint);
            }
        }
    }

    private void onMarkerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        // When the listener is missing or returns false, Google Maps both opens the info window
        // and moves the camera to the marker. This stub only opens the window and leaves the
        // camera where it is.
        marker.showInfoWindow();
    }

    private void onMapTapped() {
        if (infoMarker != null) {
            Marker closed = infoMarker;
            removeInfoWindow();
            if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(closed);
        }
        // Google Maps passes the tapped point's coordinates, but this stub passes the camera
        // target whatever spot was tapped.
        if (mapClickListener != null) mapClickListener.onMapClick(target);
    }

    private void showInfoWindow(final Marker marker) {
        if (!markers.containsKey(marker)) return;
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(marker);
            if (v == null) v = infoWindowAdapter.getInfoContents(marker);
        }
        removeInfoWindow(); // replacing the previous window is silent
        // Without an adapter, or when both adapter calls return null, Google Maps shows its
        // default window with the marker's title and snippet. This stub shows no window at all.
        if (v == null) return;
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        // Google Maps draws the returned view as a still image, so only the whole window takes
        // taps. This stub attaches the live view with this listener on its root, so listeners on
        // its children would fire too.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoMarker = marker;
        infoView = v;
        attach(v);
        relayout();
    }

    private void removeInfoWindow() {
        if (infoView != null) view.removeView(infoView);
        infoView = null;
        infoMarker = null;
    }

    private final class MarkerOwner implements Marker.Owner {
        @Override
        public void positionChanged(Marker marker) {
            relayout();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoMarker != marker) return;
            removeInfoWindow();
            if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoMarker == marker;
        }

        @Override
        public void remove(Marker marker) {
            MarkerEntry me = markers.remove(marker);
            if (me == null) return;
            if (infoMarker == marker) removeInfoWindow();
            view.removeView(me.view);
            relayout();
        }
    }

    /** The FrameLayout the fragment shows. */
    private final class MapView extends FrameLayout {
        MapView(Context context) {
            super(context);
        }

        void measureChildNow(View child) {
            measureChild(child, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            positionChildren();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            drawCircles(canvas);
            super.dispatchDraw(canvas);
        }
    }
}
