/*
 * Non-cancelable progress dialog with a transparent window, 30% dim and one message line. msg may
 * be set before show, and onCreate copies it into doing_msg through init_view; setMessage also
 * updates the view once the window's decor exists.
 */
package hl.doctor.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import hl.doctor.R;

public class DoingDialog extends Dialog {
    public String msg = null;

    public DoingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_doing);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.3f);

        init_view();
    }

    /**
     * The text is applied in onCreate, and at once to a dialog already created.
     */
    public void setMessage(String msg){
        this.msg = msg;
        if (getWindow().peekDecorView() != null) ((TextView) findViewById(R.id.doing_msg)).setText(msg);
    }

    /**
     * Needs the content view already set, as onCreate does first; before that doing_msg can't be
     * found.
     */
    public void init_view(){
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        TextView doing_msg = this.findViewById(R.id.doing_msg);
        doing_msg.setText(msg);
    }
}
