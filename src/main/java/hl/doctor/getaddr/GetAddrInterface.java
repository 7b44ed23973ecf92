/*
 * Callback through which a tapped address row reports its coordinates and text.
 */
package hl.doctor.getaddr;

public interface GetAddrInterface {
    void click_show(double lat, double lon, String addr);
}
