// Stand-in for the AMap SDK: a circle on the map, kept as state (nothing draws it).
package com.amap.api.maps.model;

import java.util.function.Consumer;

public class Circle {
    private LatLng center;
    private double radius;
    private final Consumer<Circle> onRemove;

    /** Made by AMap.addCircle; onRemove drops it from the map. */
    public Circle(CircleOptions options, Consumer<Circle> onRemove) {
        center = options.center;
        radius = options.radius;
        this.onRemove = onRemove;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
