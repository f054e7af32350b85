// Stand-in for the Baidu Map SDK's BaiduMap, not the real SDK: written from this app's calls
// only. The map behind a MapView/TextureMapView: it keeps the status (centre, zoom), the overlays
// (markers, lines, circles), the info window and the location dot, and calls the app's
// listeners: status changes made through the API are reported (start, change, finish) on the
// main looper after the call (setMapStatus changes the status at once, animateMapStatus at the
// end of its animation, the next looper turn). Until the map view is first shown, changes take
// effect at once, unreported: the map opens at the last status set. Pans, marker and map taps
// are reported as they happen (see MapSurface). The map starts on Beijing at zoom 12, as the
// SDK's does.
// getProjection() is not called by the app; tests use it to find a marker on screen.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

    public interface OnMapClickListener {
        boolean onMapPoiClick(MapPoi poi);

        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    private final MapSurface surface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f);
    private final List<Overlay> overlays = new ArrayList<>();
    private InfoWindow infoWindow;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private boolean loaded;
    private boolean destroyed;

    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapSurface surface) {
        this.surface = surface;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    /** The status changes at once; the listener hears of it on the main looper after the call. */
    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update.applyTo(status));
    }

    /**
     * The status moves to the target at the end of the animation, on the next turn of the main
     * looper; until then getMapStatus() still gives the status before it. The listener then hears
     * start, change and finish together.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        final MapStatus target = update.applyTo(status);
        if (!loaded) {
            setStatus(target);
            return;
        }
        handler.post(() -> {
            if (!destroyed && setStatus(target)) {
                reportChange(target);
            }
        });
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        surface.invalidate();
        return overlay;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions o : options) {
            added.add(addOverlay(o));
        }
        return added;
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        for (Overlay o : overlays) {
            o.map = null;
        }
        overlays.clear();
        hideInfoWindow();
        surface.invalidate();
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        surface.showInfoWindow(window);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            infoWindow = null;
            surface.showInfoWindow(null);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        surface.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        surface.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Called once, after the map view is first attached to a window. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(status, surface.getWidth(), surface.getHeight(),
                surface.getResources().getDisplayMetrics().density);
    }

    // ---- used by the map view ----

    List<Overlay> overlaysInDrawingOrder() {
        List<Overlay> sorted = new ArrayList<>(overlays);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.zIndex, b.zIndex));
        return sorted;
    }

    InfoWindow infoWindow() {
        return infoWindow;
    }

    MyLocationData myLocationShown() {
        return myLocationEnabled ? myLocationData : null;
    }

    void removeOverlay(Overlay overlay) {
        if (overlays.remove(overlay)) {
            surface.invalidate();
        }
    }

    void onAttached() {
        if (loaded || destroyed) {
            return;
        }
        loaded = true;
        handler.post(() -> {
            if (!destroyed && mapLoadedCallback != null) {
                mapLoadedCallback.onMapLoaded();
            }
        });
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** A tap at view pixel (x, y): the topmost marker under it, else the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        List<Overlay> sorted = overlaysInDrawingOrder();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Overlay o = sorted.get(i);
            if (o instanceof Marker && ((Marker) o).covers(projection, x, y)) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick((Marker) o);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    void panStart() {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(status);
        }
    }

    /** Moves the centre by (dx, dy) view pixels, as a finger dragging the map the other way. */
    void panBy(float dx, float dy) {
        Projection projection = getProjection();
        LatLng center = projection.fromScreen(surface.getWidth() / 2f + dx, surface.getHeight() / 2f + dy);
        status = new MapStatus(center, status.zoom);
        surface.statusChanged();
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChange(status);
        }
    }

    void panFinish() {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    private void changeStatus(MapStatus next) {
        if (setStatus(next) && loaded) {
            final MapStatus now = status;
            handler.post(() -> {
                if (!destroyed) {
                    reportChange(now);
                }
            });
        }
    }

    /** Sets the status (zoom kept within the map's levels); false if nothing changed. */
    private boolean setStatus(MapStatus next) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        MapStatus clamped = new MapStatus(next.target, zoom);
        if (clamped.zoom == status.zoom && clamped.target.equals(status.target)) {
            return false;
        }
        status = clamped;
        surface.statusChanged();
        return true;
    }

    private void reportChange(MapStatus changed) {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(changed);
            statusChangeListener.onMapStatusChange(changed);
            statusChangeListener.onMapStatusChangeFinish(changed);
        }
    }
}
