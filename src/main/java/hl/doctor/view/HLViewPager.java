/*
 * ViewPager that treats embedded map views as scrollable, so horizontal drags over a map move the
 * map instead of switching pages.
 */
package hl.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * 有滑动冲突的ViewPager，此类使用场景：ViewPager里面有地图，如果直接ViewPager地图无法移动，此类可以实现地图移动
 */
public class HLViewPager extends ViewPager {
    public HLViewPager(Context context) {
        super(context);
    }

    public HLViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true tells ViewPager the child can scroll by dx, so the pager does not take the
     * drag. The match is on the exact class name, so subclasses of these map views fall through to
     * the default check.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v.getClass().getName().equals("com.baidu.mapapi.map.MapView") || v.getClass().getName().equals("com.amap.api.maps.MapView")) {//百度地图、高德地图
            return true;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
