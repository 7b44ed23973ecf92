/*
 * Popup window that shows a microphone icon and an elapsed-time label during recording. Callers
 * push a loudness level through setLevel and a time value through setTime.
 */
package hl.doctor.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hl.doctor.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class AudioRecorderDialog extends BasePopupWindow {
    private ImageView imageMicrophone;
    private TextView textTime;

    public AudioRecorderDialog(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_recoder, null);
        imageMicrophone = contentView.findViewById(R.id.image_microphone);
        textTime = contentView.findViewById(R.id.text_recorder_time);
        setContentView(contentView);
    }

    public void setLevel(int level) {
        Drawable drawable = imageMicrophone.getDrawable();
        // Maps level 0..100 onto drawable levels 3000..9000 using integer math, multiplying before
        // dividing: 0 gives 3000, 50 gives 6000, 100 gives 9000.
        drawable.setLevel(3000 + 6000 * level / 100);
    }

    public void setTime(long time) {
        textTime.setText(getProgressText(time));
    }


    /**
     * 获取进度文本
     */
    private String getProgressText(long time) {
        // Reads time as milliseconds since the epoch; only the seconds field reaches the output,
        // so 75000 shows "15s".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        double min = calendar.get(Calendar.MINUTE);
        double sec = calendar.get(Calendar.SECOND);
        // Pads to two digits and appends a literal s, so 5 becomes "05s".
        DecimalFormat format = new DecimalFormat("00s");
        return format.format(sec);
    }
}
