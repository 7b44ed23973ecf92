// Stand-in for the AMap SDK: what a new marker is made of.
package com.amap.api.maps.model;

public class MarkerOptions {
    LatLng position;
    boolean visible = true;
    // The anchor is the point of the image that sits on the position: by default a pin's tip.
    float anchorU = 0.5f;
    float anchorV = 1f;
    BitmapDescriptor icon;
    String title;
    String snippet;
    boolean draggable;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
