/*
 * Runs a first-use guide of five full-screen images paged horizontally in a ViewPager2 with a
 * zoom-out transition, while a row of dots tracks the current page. The page-change callback keeps
 * the dots in step and swaps the skip text for a start text on the last page. Skip, start and Back
 * on the first page all finish the activity; Back on a later page steps one page back. onCreate
 * sets the layout before initViews looks up views, and initViews runs before initListener, which
 * uses the text fields it fills.
 */
package hl.doctor.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import hl.doctor.R;
import hl.doctor.guide.adapter.GuideAdapter;
import hl.doctor.guide.transformers.ZoomOutPageTransformer;
import hl.doctor.lib.BaseActivity;
import hl.doctor.view.PointView;

import org.apache.log4j.Logger;

public class GuideActivity extends BaseActivity {
    private static Logger logger = Logger.getLogger(GuideActivity.class);
    /**
     * Must not exceed the length of resourceIDs, since the adapter reads that array by position up
     * to COUNTS - 1.
     */
    private static int COUNTS = 5;// 版本引导页个数
    private int currentPosition;// 当前位置
    private PointView pointView; // 引导页位置

    private ViewPager2 viewPager2;
    private GuideAdapter adapter;
    private int[] resourceIDs;

    private TextView textSkip;
    private TextView textStartMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_guide);

        initViews();
        initListener();
    }

    private void initViews() {
        textSkip = findViewById(R.id.skip);
        textStartMain = findViewById(R.id.start_main);

        resourceIDs = new int[]{R.drawable.guide_user_01, R.drawable.guide_user_02, R.drawable.guide_user_03,
                R.drawable.guide_user_04, R.drawable.guide_user_05};

        viewPager2 = findViewById(R.id.guide_view_page);
        adapter = new GuideAdapter(this, COUNTS, resourceIDs);
        viewPager2.setAdapter(adapter);
        viewPager2.setPageTransformer(new ZoomOutPageTransformer());

        pointView = findViewById(R.id.point_view);
        pointView.addPoints(COUNTS);
        // Selects the first dot up front so the indicator matches page 0 when the guide opens.
        pointView.setSelectPosition(0);
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                pointView.setSelectPosition(position);
                // With COUNTS = 5 the last page is index 4; only there does the start text replace
                // skip, and swiping back from it restores skip.
                if (position == COUNTS - 1) {
                    textSkip.setVisibility(View.GONE);
                    textStartMain.setVisibility(View.VISIBLE);
                } else {
                    textSkip.setVisibility(View.VISIBLE);
                    textStartMain.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initListener() {
        textSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entryMainActivity();
            }
        });

        textStartMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entryMainActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On the first page Back leaves the guide the same way skip does; on page 3 it moves to
        // page 2 instead.
        if (viewPager2.getCurrentItem() == 0) {
            entryMainActivity();
        } else {
            viewPager2.setCurrentItem(viewPager2.getCurrentItem() - 1);
        }
    }

    private void entryMainActivity() {
        // MainActivity started the guide for a result: finishing returns to it (its
        // onActivityResult shows the SOS overlay), and Back from there does not come back here.
        finish();
    }

    /**
     * Returns the shorter side of the display in pixels, so the value is the same in portrait and
     * landscape; e.g. 1080 by 2340 gives 1080.
     */
    public static int screenWidthPx(Context context) {
        int w = context.getResources().getDisplayMetrics().widthPixels;
        int h = context.getResources().getDisplayMetrics().heightPixels;
        return Math.min(w, h);
    }
}
