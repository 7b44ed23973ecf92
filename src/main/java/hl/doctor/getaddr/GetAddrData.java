package hl.doctor.getaddr;

/**
 * Holder for one address row, read directly by the adapter in the same package.
 */
public class GetAddrData {
    String addr;//位置中文解析
    double lat;//纬度
    double lon;//经度
}
