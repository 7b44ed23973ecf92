/*
 * Each dot is a plain View whose background is its own oval GradientDrawable. setSelectPosition
 * recolours those backgrounds in place, so it depends on addPoints having made every child.
 */
package hl.doctor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Page indicator: one dot per page in a row, the dot of the selected page drawn in a stronger
 * colour.
 */
public class PointView extends LinearLayout {

    private static final int COLOR_SELECTED = Color.parseColor("#FF7F00");
    private static final int COLOR_NORMAL = Color.parseColor("#C0C0C0");

    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Replaces the dots with count new ones, none selected.
     */
    public void addPoints(int count) {
        removeAllViews();
        // The dot is 8 dp in pixels. A margin of half a dot on each side leaves one dot's width
        // between neighbours.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View point = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            // A new drawable per dot, so recolouring one dot's background in setSelectPosition
            // leaves the others unchanged.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(COLOR_NORMAL);
            point.setBackground(drawable);
            addView(point, params);
        }
    }

    public void setSelectPosition(int position) {
        // A position outside 0..count-1 matches no child, so every dot turns normal, which clears
        // the selection.
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable drawable = (GradientDrawable) getChildAt(i).getBackground();
            drawable.setColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }
}
