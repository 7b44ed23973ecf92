// Stand-in for the AMap SDK: how the own location is shown, kept as state (nothing draws it).
package com.amap.api.maps.model;

/**
 * Keeps the location style in private fields with no getters, so nothing reads or draws it, unlike
 * AMap, which shows the user's location in this style.
 */
public class MyLocationStyle {
    private int type;
    private long interval;
    private BitmapDescriptor icon;
    private int radiusFillColor;
    private int strokeColor;
    private float strokeWidth;

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
