// Stand-in for the AMap SDK: a change of the map camera (new target and/or zoom).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    /** null: the target stays. */
    final LatLng target;
    /** NaN: the zoom stays. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
