package hl.doctor.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * PopupWindow sized to its content, for popups that build their own content view.
 */
public class BasePopupWindow extends PopupWindow {

    public BasePopupWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
