// Stand-in for the AMap SDK: the kind of traveller a route is planned for.
package com.amap.api.navi;

public enum AmapNaviType {
    DRIVER
}
