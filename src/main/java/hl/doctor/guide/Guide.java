/*
 * Shows and removes a highlight overlay described by a GuideBuilder. show builds a MaskView,
 * inflates each Component's view into it in builder order and attaches the mask over the whole
 * window; dismiss detaches it and clears the field, so show can run again. Once attached, the mask
 * measures its children, places them around the padded target rectangle and draws a dimmed layer
 * with a hole over that rectangle. The listener hears onShown after each attach and onDismiss
 * after each removal.
 */
package hl.doctor.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Highlight overlay built by GuideBuilder. show puts a full-window mask over the activity with a
 * rounded cut-out around the target view and places each component next to the cut-out by its
 * anchor, fit and offsets (dp). A tap anywhere dismisses it.
 */
public class Guide {

    private GuideBuilder builder;
    /**
     * Non-null exactly while the overlay is attached; show and dismiss test it, so a repeated call
     * does nothing.
     */
    private MaskView maskView;

    Guide(GuideBuilder builder) {
        this.builder = builder;
    }

    public void show(Activity activity) {
        if (maskView != null) {
            return;
        }
        maskView = new MaskView(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Components and their views are added in the same order, so onLayout can pair child i
        // with components.get(i).
        for (Component component : builder.components) {
            maskView.addComponent(component, component.getView(inflater));
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Adding to the decor view with MATCH_PARENT makes the mask cover the whole window, above
        // the activity's content.
        decorView.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.onVisibilityChangedListener != null) {
            builder.onVisibilityChangedListener.onShown();
        }
    }

    public void dismiss() {
        if (maskView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) maskView.getParent();
        if (parent != null) {
            parent.removeView(maskView);
        }
        maskView = null;
        if (builder.onVisibilityChangedListener != null) {
            builder.onVisibilityChangedListener.onDismiss();
        }
    }

    private class MaskView extends ViewGroup {

        private List<Component> components = new ArrayList<>();
        private RectF target = new RectF();
        private Path path = new Path();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float density;

        MaskView(Context context) {
            super(context);
            // A ViewGroup skips onDraw by default; without this the dimmed mask and its hole would
            // not be drawn.
            setWillNotDraw(false);
            // Padding, corner and offsets are in dp and are multiplied by this; at density 2, a
            // padding of 8 grows the target by 16 px on each side.
            density = context.getResources().getDisplayMetrics().density;
            paint.setColor(Color.argb(builder.alpha, 0, 0, 0));
        }

        void addComponent(Component component, View view) {
            components.add(component);
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Children are measured at most as large as the mask, so wrap-content views never
            // exceed the window.
            measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The target's rectangle in this view's coordinates, grown by the padding.
            if (builder.targetView != null) {
                int[] own = new int[2];
                int[] location = new int[2];
                getLocationInWindow(own);
                builder.targetView.getLocationInWindow(location);
                float left = location[0] - own[0];
                float top = location[1] - own[1];
                target.set(left, top, left + builder.targetView.getWidth(), top + builder.targetView.getHeight());
                // A negative inset grows the rectangle: a 100x40 view at (20, 300) with padding 8
                // at density 2 becomes (4, 284)-(136, 356).
                target.inset(-builder.padding * density, -builder.padding * density);
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Component component = components.get(i);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                // Both axes start from the fit position, and the anchor then replaces one axis, so
                // fit decides the other. For ANCHOR_BOTTOM with FIT_CENTER, a 200 px wide child
                // under the target above gets x = (4 + 136 - 200) / 2 = -30 and y = 356.
                float x = fit(component.getFitPosition(), target.left, target.right, w);
                float y = fit(component.getFitPosition(), target.top, target.bottom, h);
                switch (component.getAnchor()) {
                    case Component.ANCHOR_LEFT:
                        x = target.left - w;
                        break;
                    case Component.ANCHOR_RIGHT:
                        x = target.right;
                        break;
                    case Component.ANCHOR_TOP:
                        y = target.top - h;
                        break;
                    case Component.ANCHOR_BOTTOM:
                        y = target.bottom;
                        break;
                    // Any other anchor value keeps both fitted coordinates, which puts the child
                    // over the cut-out.
                    default:
                        break;
                }
                x += component.getXOffset() * density;
                y += component.getYOffset() * density;
                child.layout((int) x, (int) y, (int) x + w, (int) y + h);
            }
        }

        /**
         * Start, centre or end of the child (size) along the target's edge from start to end.
         */
        private float fit(int fitPosition, float start, float end, int size) {
            if (fitPosition == Component.FIT_CENTER) {
                return (start + end - size) / 2;
            } else if (fitPosition == Component.FIT_END) {
                return end - size;
            }
            // Any fit value other than FIT_CENTER and FIT_END aligns the child with the start
            // edge.
            return start;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float corner = builder.corner * density;
            path.reset();
            // With even-odd filling, the area inside both the full rectangle and the rounded
            // target is covered twice and stays unfilled, which cuts the hole.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(target, corner, corner, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dismiss();
            }
            // Every touch is consumed, so nothing under the mask receives it; the overlay closes
            // when the finger lifts.
            return true;
        }
    }
}
