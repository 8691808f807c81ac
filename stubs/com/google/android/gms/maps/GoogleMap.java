// Stand-in for the Google Maps renderer's map: it keeps the markers and the camera target, and
// places them on its MapView with a plain linear projection of so many degrees per pixel.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float MARKER_TOUCH_RADIUS = 48;
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private double degreesPerPixel = 0.0001;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * A marker whose options hold no position is still added here; the real map refuses it with
     * IllegalArgumentException.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Not in the real map: the markers it shows, for the start command and the tests.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Centres the camera on the bounds and zooms so that they fit inside the padding.
     */
    public void animateCamera(CameraUpdate update) {
        // The camera moves at once and no listener is told; the real map animates, calls the
        // move-started listener with the developer-animation reason and ends with onCameraIdle.
        // Before layout (width or height 0) the old scale stays here, where the real map throws
        // IllegalStateException.
        LatLngBounds bounds = update.bounds;
        target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double width = view.getWidth() - 2 * update.padding;
        double height = view.getHeight() - 2 * update.padding;
        double fit = Math.max((bounds.northeast.longitude - bounds.southwest.longitude) / width,
                (bounds.northeast.latitude - bounds.southwest.latitude) / height);
        if (width > 0 && height > 0 && fit > 0) degreesPerPixel = fit;
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toScreenLocation(LatLng location) {
                return new Point((int) Math.round(view.getWidth() / 2.0 + (location.longitude - target.longitude) / degreesPerPixel),
                        (int) Math.round(view.getHeight() / 2.0 - (location.latitude - target.latitude) / degreesPerPixel));
            }
        };
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target);
    }

    void onGestureStarted() {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    void panBy(float dx, float dy) {
        target = new LatLng(target.latitude - dy * degreesPerPixel, target.longitude + dx * degreesPerPixel);
    }

    void onCameraIdle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /**
     * Clicks the marker nearest to the touched point, if one lies within reach of the finger.
     */
    void onTap(float x, float y) {
        Marker nearest = null;
        double nearestDistance = MARKER_TOUCH_RADIUS;
        for (Marker marker : markers) {
            Point spot = getProjection().toScreenLocation(marker.getPosition());
            double distance = Math.hypot(spot.x - x, spot.y - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        // The listener's return value is ignored; unless it is true, the real map also moves the
        // camera to the marker and opens its info window.
        if (nearest != null && markerClickListener != null) markerClickListener.onMarkerClick(nearest);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
