/*
 * Wraps a click callback so a click reaches it only when Utils.isFastDoubleClick() returns false,
 * filtering out taps that come too quickly.
 */
package hl.doctor.lib;

import android.view.View;

import hl.doctor.utils.Utils;

/**
 * 防止用户快速点击而出现两次点击
 */

public class MyClickListener implements View.OnClickListener {

    private AntiClickListener antiClickListener;

    public MyClickListener(AntiClickListener antiClickListener) {
        this.antiClickListener = antiClickListener;
    }

    @Override
    public void onClick(View v) {
        // With a null callback, clicks are still checked but nothing is forwarded.
        if (!Utils.isFastDoubleClick()) {
            if (antiClickListener != null) {
                antiClickListener.onAntiClick(v);
            }
        }
    }


   public interface AntiClickListener {
        void onAntiClick(View v);
    }
}
