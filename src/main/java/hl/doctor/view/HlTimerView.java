/*
 * The countdown is driven by one Runnable, tick, that re-posts itself on the view's handler every
 * TICK milliseconds, and by the fields start, stop and tick share. start resets timeStart,
 * timeTotal and timeRemain and posts the first tick. Each tick recomputes timeRemain from the wall
 * clock and redraws. When timeRemain reaches zero the tick calls stop instead of re-posting.
 * onDraw only reads timeRemain and timeTotal, so every redraw shows the latest tick.
 */
package hl.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular countdown: a ring whose coloured arc shrinks from full to empty while the time runs
 * out. start reports onTimerStart, every tick reports onTimeChange, and running out or stop
 * reports onTimeStop, each with the start time and the milliseconds left.
 */
public class HlTimerView extends View {

    /**
     * Only sets how often the ring redraws and listeners hear onTimeChange. The time left comes
     * from the clock each tick, so a late tick does not make the countdown drift.
     */
    private static final long TICK = 100;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rectF = new RectF();
    private OnTimeChangeListener onTimeChangeListener;
    private long timeStart;
    private long timeTotal;
    private long timeRemain;
    /**
     * Guards stop, so onTimeStop is reported once per start; stop before any start, or a second
     * stop, does nothing.
     */
    private boolean running = false;

    public HlTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
        this.onTimeChangeListener = onTimeChangeListener;
    }

    public void start(long millis) {
        // Drops any pending tick first, so calling start while running does not leave two ticks
        // posted, which would double the rate of onTimeChange.
        removeCallbacks(tick);
        timeStart = System.currentTimeMillis();
        timeTotal = millis;
        timeRemain = millis;
        running = true;
        if (onTimeChangeListener != null) {
            onTimeChangeListener.onTimerStart(timeStart);
        }
        invalidate();
        postDelayed(tick, TICK);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        removeCallbacks(tick);
        if (onTimeChangeListener != null) {
            onTimeChangeListener.onTimeStop(timeStart, timeRemain);
        }
        invalidate();
    }

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Elapsed time comes from the clock and is clamped at zero. Example: total 5000
            // started 5050 ms ago gives max(0, -50) = 0.
            timeRemain = Math.max(0, timeTotal - (System.currentTimeMillis() - timeStart));
            if (onTimeChangeListener != null) {
                onTimeChangeListener.onTimeChange(timeStart, timeRemain);
            }
            if (timeRemain == 0) {
                // Comes after onTimeChange, so the listener hears a last onTimeChange with 0 left
                // and then onTimeStop with 0.
                stop();
            } else {
                invalidate();
                postDelayed(this, TICK);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticks without calling stop, so running stays true and no onTimeStop is
        // reported for a detached view.
        removeCallbacks(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, and the radius is taken half a stroke in so
        // the ring stays inside the view. Example: 120x120 gives stroke 10, radius 55, rect
        // 5..115.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        float half = stroke / 2;
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        rectF.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(rectF, paint);
        // Skips the arc before any start and after start(0), where it would divide by a zero
        // total.
        if (timeTotal > 0) {
            paint.setColor(Color.RED);
            // The arc starts at the top (-90 degrees) and sweeps clockwise by the fraction left.
            // Example: 2500 of 10000 ms gives 90 degrees.
            canvas.drawArc(rectF, -90, 360f * timeRemain / timeTotal, false, paint);
        }
    }

    public interface OnTimeChangeListener {
        void onTimerStart(long timeStart);

        void onTimeChange(long timeStart, long timeRemain);

        void onTimeStop(long timeStart, long timeRemain);
    }
}
