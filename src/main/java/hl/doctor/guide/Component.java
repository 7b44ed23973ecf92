package hl.doctor.guide;

import android.view.LayoutInflater;
import android.view.View;

/**
 * 用于组装以 dialog 的形式出现在蒙版上面的提示框
 */

public interface Component {
    /**
     * 图形裁剪为圆角矩形
     */
    int ROUNDRECT = 0;

    /**
     * 图形裁剪为圆形
     */
    int CIRCLE = 1;

    /**
     * 表示 view 在 Hightlight 所属的 Guide 的左边
     */
    int ANCHOR_LEFT = 1;

    /**
     * 表示 view 在 Hightlight 所属的 Guide 的上面
     */
    int ANCHOR_TOP = 2;

    /**
     * 表示 view 在 Hightlight 所属的 Guide 的右边
     */
    int ANCHOR_RIGHT = 3;

    /**
     * 表示 view 在 Hightlight 所属的 Guide 的下面
     */
    int ANCHOR_BOTTOM = 4;

    /**
     * 表示 view 的对齐方式与 Hightlight 所属的 Guide 的对齐方式一致
     */
    int ANCHOR_OVER = 5;

    /**
     * 图形后面缘靠齐父窗口
     */
    int FIT_START = 0x10;
    /**
     * 图形中心靠齐父窗口
     */
    int FIT_CENTER = 0x20;

    /**
     * 图形前面缘靠齐父窗口
     */
    int FIT_END = 0x30;
    View getView(LayoutInflater inflater);

    /**
     * Returns one of ANCHOR_LEFT to ANCHOR_OVER (1–5); ANCHOR_LEFT shares the value 1 with CIRCLE,
     * so the two groups must not be mixed.
     */
    int getAnchor();

    /**
     * FIT values step by 0x10 (0x10, 0x20, 0x30), so none equals an anchor value.
     */
    int getFitPosition();

    int getXOffset();

    int getYOffset();
}
