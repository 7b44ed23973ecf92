// Stand-in for the AMap SDK: the map view; draws no tiles, shows markers and the info window as child views.
// The SDK's map may be driven from any thread: changes to these views are made on the main thread.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final String CAMERA_KEY = "com.amap.api.maps.MapView.camera";
    private final AMap map = new AMap(this);
    /** Holds the shown info window; always the last child, so it lies above the markers. */
    private final FrameLayout infoWindow;
    private View infoWindowAnchor;
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) setBackgroundColor(0xFFE6EEDD);
        infoWindow = new FrameLayout(context);
        // Taps on the window's own area are the window's, not map taps.
        infoWindow.setClickable(true);
        infoWindow.setVisibility(GONE);
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
        if (camera != null) {
            map.target = new LatLng(camera[0], camera[1]);
            map.zoom = (float) camera[2];
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDoubleArray(CAMERA_KEY, new double[]{map.target.latitude, map.target.longitude, map.zoom});
    }

    // The stand-in has no renderer, tiles or threads to pause, resume or free.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public AMap getMap() {
        return map;
    }

    /** Runs at once on the main thread, else posts it there. */
    static void onMain(Runnable change) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            change.run();
        } else {
            new Handler(Looper.getMainLooper()).post(change);
        }
    }

    void addMarkerView(View view) {
        onMain(() -> addView(view, indexOfChild(infoWindow), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)));
    }

    /** content null hides the window; framed puts the default white frame around it. */
    void showInfoWindow(View content, boolean framed, View anchor) {
        infoWindow.removeAllViews();
        infoWindowAnchor = content == null ? null : anchor;
        infoWindow.setVisibility(content == null ? GONE : VISIBLE);
        if (content == null) return;
        if (content.getParent() != null) ((ViewGroup) content.getParent()).removeView(content);
        int pad = framed ? Math.round(8 * getResources().getDisplayMetrics().density) : 0;
        infoWindow.setPadding(pad, pad, pad, pad);
        infoWindow.setBackgroundColor(framed ? Color.WHITE : Color.TRANSPARENT);
        infoWindow.addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        relayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        relayout();
    }

    /** Places every marker on its projected point and the info window above its marker. */
    void relayout() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            onMain(this::relayout);
            return;
        }
        for (Marker marker : map.markers.keySet()) {
            PointF p = toScreen(marker.getPosition());
            marker.place(p.x, p.y);
        }
        if (infoWindowAnchor != null) {
            View a = infoWindowAnchor;
            infoWindow.setTranslationX(a.getTranslationX() + (a.getMeasuredWidth() - infoWindow.getMeasuredWidth()) / 2f);
            infoWindow.setTranslationY(a.getTranslationY() - infoWindow.getMeasuredHeight());
        }
    }

    boolean isOnScreen(LatLng position) {
        PointF p = toScreen(position);
        return p.x >= 0 && p.y >= 0 && p.x <= getWidth() && p.y <= getHeight();
    }

    // A local Mercator projection around the camera target: 256 dp span 360 degrees at zoom 0,
    // doubling with every zoom level; latitudes stretch by 1/cos(latitude).
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.zoom) / 360 * getResources().getDisplayMetrics().density;
    }

    private PointF toScreen(LatLng p) {
        double k = pixelsPerDegree();
        double y = (p.latitude - map.target.latitude) * k / Math.cos(Math.toRadians(map.target.latitude));
        return new PointF((float) (getWidth() / 2.0 + (p.longitude - map.target.longitude) * k), (float) (getHeight() / 2.0 - y));
    }

    private LatLng fromScreen(float x, float y) {
        double k = pixelsPerDegree();
        double lat = map.target.latitude - (y - getHeight() / 2.0) * Math.cos(Math.toRadians(map.target.latitude)) / k;
        return new LatLng(lat, map.target.longitude + (x - getWidth() / 2.0) / k);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (map.touchListener != null) map.touchListener.onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    /** Gets the touches no marker or info window took: a tap there is a map click. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && map.clickListener != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.clickListener.onMapClick(fromScreen(event.getX(), event.getY()));
        }
        return true;
    }
}
