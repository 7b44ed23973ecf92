// Stand-in for the AMap SDK: a location during navigation (the route screen reports none).
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
