/*
 * WebView that reports each change of its scroll position to one optional listener. All
 * constructors only pass their arguments to WebView.
 */
package hl.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class HLWebView extends WebView {

    public HLWebView(Context context) {
        super(context);
    }

    public HLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HLWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HLWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * WebView's own handling runs first; the listener receives only the new left and top offsets.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallBack != null) {
            onScrollChangedCallBack.onScrollChangedCallBack(l, t);
        }
    }

    /**
     * Null until set, and setting null turns reporting off; a new listener replaces the previous
     * one.
     */
    private onScrollChangedCallBack onScrollChangedCallBack;

    public void setOnScrollChangedCallBack(HLWebView.onScrollChangedCallBack onScrollChangedCallBack) {
        this.onScrollChangedCallBack = onScrollChangedCallBack;
    }

    /**
     * Implemented by the caller and called on every scroll change with the new horizontal and
     * vertical offsets.
     */
    public interface onScrollChangedCallBack {
        void onScrollChangedCallBack(int l, int t);
    }
}
