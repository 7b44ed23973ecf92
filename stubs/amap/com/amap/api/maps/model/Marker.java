// Stand-in for the AMap SDK: a marker on the map, shown by the map as a clickable image view.
package com.amap.api.maps.model;

import android.view.View;
import android.widget.ImageView;

import java.util.function.Consumer;

public class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private final ImageView view;
    private final Consumer<Marker> onInfoWindow;
    private final Consumer<Marker> onRemove;
    private Object object;
    private boolean infoWindowShown;
    private boolean removed;

    /**
     * Made by AMap.addMarker: the view shows the marker (its tag is this marker); the map hears
     * through the two callbacks when the info window is shown or hidden and when the marker goes.
     */
    public Marker(MarkerOptions options, ImageView view, Consumer<Marker> onInfoWindow, Consumer<Marker> onRemove) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        this.view = view;
        this.onInfoWindow = onInfoWindow;
        this.onRemove = onRemove;
        if (options.icon != null && options.icon.bitmap != null) {
            view.setImageBitmap(options.icon.bitmap);
        } else if (options.icon != null && options.icon.resourceId != 0) {
            view.setImageResource(options.icon.resourceId);
        }
        view.setVisibility(options.visible ? View.VISIBLE : View.GONE);
        view.setTag(this);
    }

    /** Called by the map: puts the marker's anchor on the map pixel (x, y). */
    public void place(float x, float y) {
        float px = anchorU * view.getMeasuredWidth();
        float py = anchorV * view.getMeasuredHeight();
        view.setPivotX(px);
        view.setPivotY(py);
        view.setTranslationX(x - px);
        view.setTranslationY(y - py);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setZIndex(float zIndex) {
        // Views with a higher Z are drawn and touched first.
        view.setTranslationZ(zIndex);
    }

    public void setRotateAngle(float angle) {
        // The angle turns the marker counter-clockwise (callers pass 360 - compass heading).
        view.setRotation(-angle);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        if (removed) return;
        infoWindowShown = true;
        onInfoWindow.accept(this);
    }

    public void hideInfoWindow() {
        if (removed || !infoWindowShown) return;
        infoWindowShown = false;
        onInfoWindow.accept(this);
    }

    public void remove() {
        if (removed) return;
        hideInfoWindow();
        removed = true;
        onRemove.accept(this);
    }
}
