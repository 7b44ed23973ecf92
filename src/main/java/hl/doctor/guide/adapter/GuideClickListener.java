/*
 * Callbacks for the guide's skip and start texts, one per text.
 */
package hl.doctor.guide.adapter;

import android.view.View;

public interface GuideClickListener {
    public void onSkipClick(View v);

    public void onStartMainClick(View v);
}
