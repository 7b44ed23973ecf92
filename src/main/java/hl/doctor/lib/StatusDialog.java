/*
 * Shows a non-cancellable modal alert. A status keyword picks the header label and icon, and the
 * body is the title rendered as HTML. The Set methods must be called before the first show,
 * because onCreate reads the fields only then, through init_view and init_btns. Each button either
 * just dismisses the dialog or, when an interface is set, calls its exec_cancel or exec_ok with
 * null and then dismisses the dialog if it is still showing.
 */
package hl.doctor.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import hl.doctor.R;

import org.apache.log4j.Logger;

/**
 * 带有确定取消的警告弹窗
 */
public class StatusDialog extends Dialog {
    public Logger logger = Logger.getLogger(getClass());
    public String status;//状态类型
    public String title;//弹窗内容
    public boolean hascancel = false;
    public String CancleName = null;
    public String ConfirmName = null;
    public DialogBuildInterface dialogBuildInterface = null;
    private int resourceID;

    public StatusDialog(@NonNull Context context, String status, String title) {
        super(context);
        this.status = status;
        this.title = title;
        this.resourceID = R.layout.dialog_status;
    }

    /**
     * Same as the three-argument constructor but inflates the given layout id, which must still
     * contain the alarm_status, alarm_image, alarm_context, alarm_cancel and alarm_confirm views
     * looked up in init_view and init_btns.
     */
    public StatusDialog(@NonNull Context context, String status, String title,int id) {
        super(context);
        this.status = status;
        this.title = title;
        this.resourceID = id;
    }

    public void SetCancle(boolean is) {
        this.hascancel = is;
    }

    public void SetCancleName(String s) {
        this.CancleName = s;
    }

    public void SetConfirmName(String s) {
        this.ConfirmName = s;
    }

    public void SetInterface(DialogBuildInterface builder) {
        this.dialogBuildInterface = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resourceID);
        Window window = this.getWindow();
        // The transparent background leaves only the layout's views visible, and a dim amount of
        // 0.3 darkens what lies behind the dialog at 30 percent.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.3f);
        setCancelable(false);//禁止返回键
        setCanceledOnTouchOutside(false);//禁止点击外部关闭
        init_view();
        init_btns();
    }

    public void init_view() {
        TextView alarm_status = findViewById(R.id.alarm_status);
        ImageView alarm_image = findViewById(R.id.alarm_image);
        // Known keywords pick a fixed label and icon: warn gives a red label with the red icon,
        // while info and tips give black labels with the green icon.
        if (this.status.equals("info")) {
            alarm_status.setText("信息");
            alarm_status.setTextColor(Color.BLACK);
            alarm_image.setImageResource(R.drawable.alarm_green);
        } else if (this.status.equals("warn")) {
            alarm_status.setText("警告");
            alarm_status.setTextColor(Color.RED);
            alarm_image.setImageResource(R.drawable.alarm_red);
        } else if (this.status.equals("tips")) {
            alarm_status.setText("提示");
            alarm_status.setTextColor(Color.BLACK);
            alarm_image.setImageResource(R.drawable.alarm_green);
        } else {
            // Any other non-empty status is shown verbatim as a black label with the green icon;
            // an empty one leaves the layout's label and image untouched.
            if (!TextUtils.isEmpty(status)) {
                alarm_status.setText(status);
                alarm_status.setTextColor(Color.BLACK);
                alarm_image.setImageResource(R.drawable.alarm_green);
            }
        }
        TextView alarm_context = findViewById(R.id.alarm_context);
        // The mode-flag form is used only when SDK_INT is above N, so a device on API 24 itself
        // still takes the one-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            alarm_context.setText(Html.fromHtml(this.title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            alarm_context.setText(Html.fromHtml(this.title));
        }
        // Needed for links in the HTML title to respond to taps.
        alarm_context.setMovementMethod(LinkMovementMethod.getInstance());
        // A null name keeps the button text from the layout.
        if (CancleName != null) {
            TextView alarm_cancel = findViewById(R.id.alarm_cancel);
            alarm_cancel.setText(CancleName);
        }
        if (ConfirmName != null) {
            TextView alarm_confirm = findViewById(R.id.alarm_confirm);
            alarm_confirm.setText(ConfirmName);
        }
    }

    public void init_btns() {
        TextView alarm_cancel = findViewById(R.id.alarm_cancel);
        // The cancel button is only ever made visible here; when hascancel is false its visibility
        // is whatever the layout declares.
        if (this.hascancel) {
            alarm_cancel.setVisibility(View.VISIBLE);
        }
        alarm_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialogBuildInterface == null) {
                    dismiss();
                } else {
                    dialogBuildInterface.exec_cancel(null);
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }
        });
        TextView alarm_confirm = findViewById(R.id.alarm_confirm);
        alarm_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialogBuildInterface == null) {
                    dismiss();
                } else {
                    dialogBuildInterface.exec_ok(null);
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }
        });
    }

}
