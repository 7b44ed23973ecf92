// Stand-in for the AMap SDK: a plain route screen listing start, way points and end, with start and exit controls.
package com.amap.api.navi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AmapRouteActivity extends Activity {
    /** The route and its listener, handed over by AmapNaviPage.showRouteActivity. */
    static AmapNaviParams params;
    static INaviInfoCallback callback;
    /** The page type reported on exit: this screen is the route page. */
    private static final int ROUTE_PAGE = 0;

    private INaviInfoCallback listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmapNaviParams route = params;
        listener = callback;
        List<Poi> points = new ArrayList<>();
        points.add(route.start);
        if (route.ways != null) points.addAll(route.ways);
        points.add(route.end);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        screen.setPadding(pad, pad, pad, pad);
        float metres = 0;
        LatLng last = null;
        for (int i = 0; i < points.size(); i++) {
            Poi poi = points.get(i);
            LatLng at = poi.getCoordinate();
            String role = i == 0 ? "起点" : i == points.size() - 1 ? "终点" : "途经点";
            String where = at == null ? "位置未知" : String.format(Locale.US, "%.6f, %.6f", at.latitude, at.longitude);
            TextView line = new TextView(this);
            line.setText(role + "：" + poi.getName() + "（" + where + "）");
            screen.addView(line);
            if (at != null) {
                metres += AMapUtils.calculateLineDistance(last, at);
                last = at;
            }
        }
        TextView distance = new TextView(this);
        distance.setText(String.format(Locale.US, "直线距离：%.0f 米", metres));
        screen.addView(distance);

        Button start = new Button(this);
        start.setText("开始导航");
        start.setOnClickListener(v -> {
            v.setEnabled(false);
            ((Button) v).setText("导航中");
            // Only reports the start through the callback. This route screen then stays as it is,
            // whereas the AMap route screen goes on into guided navigation.
            listener.onStartNavi(route.type.ordinal());
        });
        screen.addView(start);
        Button exit = new Button(this);
        exit.setText("退出");
        exit.setOnClickListener(v -> exitPage());
        screen.addView(exit);
        setContentView(screen);

        // The route is the straight legs between the given points: one route, numbered 0.
        listener.onCalculateRouteSuccess(new int[]{0});
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void exitPage() {
        listener.onExitPage(ROUTE_PAGE);
        finish();
    }
}
