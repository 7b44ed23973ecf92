/*
 * Reads the item, wires the return control and title, and then either reports a missing address or
 * starts streaming the URL in a VideoView with a media controller. Playback errors are logged and
 * reported in a dialog, and the player is stopped when the activity is destroyed.
 */
package hl.doctor.knowledge;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import hl.doctor.R;
import hl.doctor.knowledge.bean.Knowledge;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;

import org.apache.log4j.Logger;

/**
 * Plays one knowledge video, passed as extra "knowledge". For video items the list's "picture" is
 * the video URL (the list shows a frame of it), so that is what is played.
 */
public class KnowledgeVideoActivity extends BaseActivity {

    private static Logger logger = Logger.getLogger(KnowledgeVideoActivity.class);

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_video);
        // The item is rebuilt from the intent through Knowledge.CREATOR.
        Knowledge knowledge = getIntent().getParcelableExtra("knowledge");

        LinearLayout imageBack = findViewById(R.id.knowledge_video_return);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textTitle = findViewById(R.id.knowledge_video_title);
        textTitle.setText(knowledge.getTitle());

        videoView = findViewById(R.id.knowledge_video_view);
        // videoView is assigned before this check, so onDestroy can call stopPlayback on it even
        // when nothing was started.
        if (TextUtils.isEmpty(knowledge.getImage())) {
            DialogBuild.build(this, "未找到视频地址！");
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                logger.warn("video error:" + what + "\t" + extra);
                DialogBuild.build(KnowledgeVideoActivity.this, "视频播放失败！");
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(knowledge.getImage()));
        // VideoView defers the start until the stream is prepared, so calling it right after
        // setting the URI is enough.
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
