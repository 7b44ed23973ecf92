/*
 * Shows the audio SOS screen and shrinks it into picture-in-picture when the shrink icon is tapped
 * or the user leaves the activity. The mode-change callback swaps the full layout for a compact
 * one and back again.
 */
package hl.doctor.sos;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;

public class AudioSOSActivity extends BaseActivity{

    LinearLayout linearMain;
    LinearLayout linearPicture;

    ImageView imageAudioShrink;

    private PictureInPictureParams pictureInPictureParams;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_audio);

        initViews();

        initListener();
    }

    private void initViews(){

        imageAudioShrink = findViewById(R.id.image_audio_shrink);
        linearMain = findViewById(R.id.linear_sos_audio_main);
        linearPicture = findViewById(R.id.linear_sos_audio_in_picture);
    }

    private void initListener(){

        // The compact layout starts hidden and appears only while the activity is in
        // picture-in-picture.
        linearPicture.setVisibility(View.GONE);

        imageAudioShrink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap enters picture-in-picture only when the device reports the feature;
                // otherwise a dialog says it is unsupported.
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){
                    enterPictureInPictureMode();
                }else {
                    DialogBuild.build(AudioSOSActivity.this,"手机内存太低，不支持画中画模式！");
                }
            }
        });

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if(isInPictureInPictureMode){
            linearMain.setVisibility(View.GONE);
            linearPicture.setVisibility(View.VISIBLE);
        }else {
            linearMain.setVisibility(View.VISIBLE);
            linearPicture.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user navigates away, e.g. by pressing Home, so the screen keeps showing in
        // a small window.
        enterPictureInPictureMode();
    }
}
