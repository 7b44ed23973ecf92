/*
 * Receives taps from a helper row and its call, chat and position parts, each with the row's
 * position and item.
 */
package hl.doctor.helper;

import android.view.View;

public interface HelperInterface {
    void click_net(int position, HelperData helperData, View view);

    void click_2g(int position, HelperData helperData, View view);

    void click_chat(int position, HelperData helperData, View view);

    void click_postion(int position, HelperData helperData, View view);

}
