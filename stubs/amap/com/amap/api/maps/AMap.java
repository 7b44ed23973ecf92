// Stand-in for the AMap SDK: the map's state (markers, circles, camera, settings, listeners); its MapView shows it.
package com.amap.api.maps;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AMap {
    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    LatLng target = new LatLng(0, 0);
    float zoom = 10;
    OnMapTouchListener touchListener;
    OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /**
     * The SDK shows a my-location marker and starts locating when this is enabled; here the flag
     * and the style are only stored.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        mapView.relayout();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles::remove);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(mapView.getContext());
        Marker marker = new Marker(options, view, this::infoWindowChanged, this::markerRemoved);
        // A tap goes to the listener; without one, or when it does not consume the tap, the
        // marker's info window opens.
        view.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
            }
        });
        markers.put(marker, view);
        mapView.addMarkerView(view);
        return marker;
    }

    /** The markers whose position lies inside the map view. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> onScreen = new ArrayList<>();
        for (Marker marker : markers.keySet()) {
            // The on-screen test uses MapView's flat projection around the camera target. Before
            // the first layout the width and height are 0, so only a marker exactly at the target
            // counts as on screen.
            if (mapView.isOnScreen(marker.getPosition())) onScreen.add(marker);
        }
        return onScreen;
    }

    private void markerRemoved(Marker marker) {
        ImageView view = markers.remove(marker);
        MapView.onMain(() -> mapView.removeView(view));
    }

    /** One info window at a time: showing one hides the one shown before. */
    private void infoWindowChanged(Marker marker) {
        MapView.onMain(() -> showOrHide(marker));
    }

    private void showOrHide(Marker marker) {
        if (!marker.isInfoWindowShown()) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                mapView.showInfoWindow(null, false, null);
            }
            return;
        }
        Marker previous = infoWindowMarker;
        infoWindowMarker = marker;
        if (previous != null && previous != marker) previous.hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        boolean framed = window == null;
        if (framed && infoWindowAdapter != null) window = infoWindowAdapter.getInfoContents(marker);
        if (window == null && marker.getTitle() != null) {
            // Without an adapter view the window shows the title and snippet.
            TextView text = new TextView(mapView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        mapView.showInfoWindow(window, framed, markers.get(marker));
    }
}
