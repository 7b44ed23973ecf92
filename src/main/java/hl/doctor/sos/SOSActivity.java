/*
 * Counts down five seconds before an SOS and ends with a result for the caller: RESULT_OK when the
 * count runs out or the user chooses to act now, and RESULT_CANCELED when the user cancels. The
 * timer starts in onResume and is cancelled in onPause, and each tick updates the number and
 * replays its shrink animation. The HlTimerView callbacks only log.
 */
package hl.doctor.sos;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.view.HlTimerView;

import org.apache.log4j.Logger;

public class SOSActivity extends BaseActivity implements HlTimerView.OnTimeChangeListener {

    private TextView textCancelSOS, textSOSImmediately,textCountDown;
    private HlTimerView hlTimerView;
    /**
     * Runs for 5000 ms in steps of 1000 ms; a restart after a pause runs the full five seconds
     * again, because the cancelled timer is started anew.
     */
    private HLCountTimer countTimer = new HLCountTimer(5000,1000);

    private Animation smallAnim;
    private static Logger logger = Logger.getLogger(SOSActivity.class.getName());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView adds content, or
        // requestFeature throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setExitTransition(new Explode());
        setContentView(R.layout.activity_sos);

        initViews();

        initListener();

    }

    @Override
    protected void onPause(){
        super.onPause();
        // Cancelling here stops a background countdown from finishing the activity with RESULT_OK
        // unseen.
        stopTimer();
    }

    @Override
    protected void onResume(){
        super.onResume();
        countTimer.start();
    }

    /**
     * 初始化View
     */
    private void initViews(){
        textCancelSOS = findViewById(R.id.text_sos_cancel_sos);
        hlTimerView = findViewById(R.id.image_sos_timer);
        textSOSImmediately = findViewById(R.id.text_sos_immediately);
        textCountDown = findViewById(R.id.text_sos_count_down);
    }

    //倒计时数字动画
    public void small(){
        // Resetting first lets the same animation replay on every tick.
        smallAnim.reset();
        textCountDown.startAnimation(smallAnim);
    }


    /**
     * 初始化监听器
     */
    private void initListener(){
        textCancelSOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Loaded here in onCreate, before onResume starts the timer whose first tick calls
        // small().
        smallAnim = AnimationUtils.loadAnimation(this,R.anim.count_down_text);

        //立即急救
        textSOSImmediately.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }



    public class HLCountTimer extends CountDownTimer {

        public HLCountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down: 3990 ms shows 3.
            textCountDown.setText(String.valueOf((int) (millisUntilFinished / 1000)));
            small();
        }

        @Override
        public void onFinish() {
            // Running out counts as confirming the SOS, the same as the act-now button.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void stopTimer(){
        countTimer.cancel();
    }



    @Override
    public void onTimerStart(long timeStart) {
        logger.warn("onTimerStart:\t"+timeStart);
    }

    @Override
    public void onTimeChange(long timeStart, long timeRemain) {
        logger.warn("onTimerChanged:\t" + timeStart + "\t" + timeRemain);
    }

    @Override
    public void onTimeStop(long timeStart, long timeRemain) {
        logger.warn("onTimeStop:\t" + timeStart + "\ttimeRemain:" + timeRemain);
    }
}
