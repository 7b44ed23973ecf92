package hl.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the aspect ratio set with setAspectRation, so a camera preview of that
 * size is not stretched. Before a ratio is set it takes the size its layout gives it.
 */
public class FixTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public FixTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureView getTextureView() {
        return this;
    }

    public void setAspectRation(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth <= 0 || ratioHeight <= 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
