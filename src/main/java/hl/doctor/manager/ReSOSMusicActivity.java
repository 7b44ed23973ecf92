/*
 * Lets the user choose the alarm tune from MP3 files the media store lists, preview the current
 * tune, or go back to the bundled default. onCreate wires the views and listeners, then
 * showMusicList scans the media store on a worker thread into the musics list and posts a message.
 * handler, on the main thread, wraps that list in an SOSMusicAdapter, and taps on its rows come
 * back through onItemClick. The chosen name and path go into the static Config fields and are
 * saved under "sos_music" and "sos_music_path". The single mediaPlayer field is shared by the
 * preview button, onItemClick and onDestroy, and it is null when nothing is loaded.
 */
package hl.doctor.manager;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.manager.music.MusicInfo;
import hl.doctor.manager.music.SOSMusicAdapter;
import hl.doctor.manager.music.SOSMusicInterface;
import hl.doctor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReSOSMusicActivity extends BaseActivity implements SOSMusicInterface {
    private static Logger logger = Logger.getLogger(ReSOSMusicActivity.class);
    private LinearLayout linearBack;
    private Button buttonModify;
    private ListView musicListView;
    private TextView textSOSMusic;
    private ImageView imageMusicControl;
    /**
     * Null whenever no preview is loaded, because every place that stops playback releases the
     * player and then nulls this field; the preview button reads a non-null value as "stop".
     */
    private MediaPlayer mediaPlayer;
    private TextView textDefaultSOSMusic;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_sos_music);

        initViews();
        initListener();
        showMusicList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A preview still playing stops with the screen.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void initViews(){
        linearBack = findViewById(R.id.system_sos_music_return);
        buttonModify = findViewById(R.id.button_modify_music);
        musicListView = findViewById(R.id.music_list);
        textSOSMusic = findViewById(R.id.text_sos_music);
        imageMusicControl = findViewById(R.id.image_music_control);
        textDefaultSOSMusic = findViewById(R.id.text_default_sos_music);
    }

    private void initListener(){
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttonModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMusicList();
            }
        });
        // The modify button is hidden right after its listener is set, so its reload of the list
        // cannot be reached from the screen.
        buttonModify.setVisibility(View.GONE);
        try {
            // The default name is shown when the path or the stored name is null or empty; for
            // example, a path that is set with an empty sosMusic still shows the default.
            if (Config.sosMusicPath == null || TextUtils.isEmpty(Config.sosMusicPath) || TextUtils.isEmpty(Config.sosMusic)){
                textSOSMusic.setText(Config.default_sosMusic);
            }else {
                textSOSMusic.setText(Config.sosMusic);
            }
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }

        textDefaultSOSMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting stores the default name with a null path, and a null path is what the
                // preview button reads as "play the bundled raw tune".
                Config.sosMusic = Config.default_sosMusic;
                Config.sosMusicPath = null;
                try {
                    Config.Conf.put("sos_music",Config.sosMusic);
                    Config.Conf.put("sos_music_path",Config.sosMusicPath);
                    Config.setConfig(ReSOSMusicActivity.this);
                }catch (Exception e){
                    logger.warn(Lib.getTrace(e));
                }finally {
                    // The finally block keeps the label matched to the in-memory Config even if
                    // saving throws.
                    textSOSMusic.setText(Config.sosMusic);
                }
            }
        });

        imageMusicControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A loaded player means this tap stops the preview: release ends playback, and
                    // the icon goes back to play only if sound was still running.
                    if (mediaPlayer != null){
                        if(mediaPlayer.isPlaying()){
                            imageMusicControl.setImageResource(R.drawable.play);
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }else {
                        mediaPlayer = new MediaPlayer();

                        // The icon switches to pause before the source is prepared.
                        imageMusicControl.setImageResource(R.drawable.pause);
                        if (Config.sosMusicPath == null || TextUtils.isEmpty(Config.sosMusicPath)){
                            // With no custom path the bundled raw resource plays.
                            // MediaPlayer.create returns an already prepared player, so no
                            // prepare() call is needed here. The player made above is released.
                            mediaPlayer.release();
                            mediaPlayer = MediaPlayer.create(ReSOSMusicActivity.this, R.raw.sos_120_music);
                        }else {
                            // prepare() blocks until the file is ready; a path that cannot be read
                            // throws IOException, which the catch below handles.
                            mediaPlayer.setDataSource(Config.sosMusicPath);
                            mediaPlayer.prepare();
                        }

                        // When the tune ends on its own, the icon is reset and the player
                        // released, so the next tap starts playback again instead of stopping it.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                imageMusicControl.setImageResource(R.drawable.play);
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        });
                        mediaPlayer.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void showMusicList(){
        // Scanning runs off the main thread, and the adapter is only touched in handler, which
        // runs on the main looper because it is built while the activity is constructed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getMusics();
                // handler reads this message and sets the adapter only when opt is "music_list"
                // and error is "ok".
                handler.sendMessage(getHandlerMessage("music_list","ok"));
            }
        }).start();
    }

    @Override
    public void onItemClick(int position, MusicInfo musicInfo) {
        // Any preview is stopped first, so the old tune does not keep playing after the choice
        // changes.
        if (mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
            imageMusicControl.setImageResource(R.drawable.play);
        }
        final DoingDialog doingDialog = new DoingDialog(this);
        doingDialog.setMessage("设置中...");
        doingDialog.show();

        Config.sosMusic = musicInfo.getMusicName();
        // copyFile gets the picked file's path and Config.default_sosMusic; it runs on the main
        // thread while the progress dialog is showing.
        FileUtils.getInstance().copyFile(musicInfo.getPath(),Config.default_sosMusic);
        Config.sosMusicPath = musicInfo.getPath();
        textSOSMusic.setText(musicInfo.getMusicName());
        try {

            // Both keys are written and setConfig saves them; if this fails, the failure is
            // logged, and the in-memory Config and the label keep the new choice.
            Config.Conf.put("sos_music",Config.sosMusic);
            Config.Conf.put("sos_music_path",Config.sosMusicPath);
            Config.setConfig(this);
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }finally {
            doingDialog.dismiss();
        }
    }

    /**
     * Filled only by getSDcardFile, and it holds bare file names, not paths.
     */
    List<String> mp3List = new ArrayList<String>();
    //得到sd卡文件
    public void getSDcardFile(File file) {
        // Depth-first walk: subdirectories recurse, and each file whose full path ends in
        // lowercase ".mp3" adds its name, so same-named files in two folders both appear.
        for (int i = 0; i < file.listFiles().length; i++) {
            File tempFile = file.listFiles()[i];
            if (tempFile.isDirectory()) {
                getSDcardFile(tempFile);
            } else if (tempFile.toString().endsWith(".mp3")) {
                mp3List.add(tempFile.getName());
            }
        }
    }
    //搜索所有文件的方法内部查询
    public List<MusicInfo> searchAllDirectory() {
        List<MusicInfo> infos = new ArrayList<MusicInfo>();
        StringBuffer sb = new StringBuffer();
        String[] columns = {
                MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DATA
        };//这个String数组是需要查询的字段;
        Cursor c = this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null,
                null, "_display_name");//query方法查询

        while (c.moveToNext()) {
            String name = c
                    .getString(c
                            .getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            String path = c.getString(c
                    .getColumnIndex(MediaStore.Audio.Media.DATA));//这两行得到搜索到文件的文件名(包括后缀名)与绝对路径

            if (path != null && name != null) {
                path = path.replace(name, " ");
            }
            if(sb.toString().contains(path))
                continue;
        }

        c.close();

        return infos;
    }
    //收索所有的MP3文件
    public void getMusics() {
        Cursor c = null;
        try {
            // 排序 查询
            c = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
            while (c.moveToNext()) {
                // MediaStore.Audio.Media.DATA：文件路径
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                File file = new File(path);
                // Rows whose file no longer exists on disk are skipped.
                if (!file.exists()) {
                    continue;
                }
                String displayName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));  // 名称
                // The size is read but the result is discarded.
                c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));  // 大小
                int duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));  // 时长毫秒
                if (!TextUtils.isEmpty(displayName)) {
                    // Only the text after the last dot counts, and the match is case-sensitive:
                    // "a.b.mp3" is kept, while "song.MP3" and "song" are skipped.
                    if (displayName.lastIndexOf(".") >= 0 && displayName.substring(displayName.lastIndexOf(".")).equals(".mp3")) {
                        MusicInfo music = new MusicInfo();
                        music.setMusicName(displayName);
                        music.setDuration(duration);
                        music.setPath(path);
                        // Rows are appended to musics, the same list handler passes to the
                        // adapter.
                        musics.add(music);
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through is logged; rows added before it stay in musics, and
            // showMusicList still posts its message.
            logger.warn(Lib.getTrace(e));
        }finally {
            if (c != null) {
                c.close();
            }
        }

    }

    private ArrayList<MusicInfo> musics = new ArrayList<>();

    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            // Messages without "error" are ignored; an error other than "ok" is shown in a dialog
            // built with the application context.
            if(bundle.containsKey("error"))
            {
                if(bundle.getString("error", "").equals("ok"))
                {
                    if(bundle.containsKey("opt") && bundle.getString("opt", "").equals("music_list")) {
                        SOSMusicAdapter sosMusicAdapter = new SOSMusicAdapter(ReSOSMusicActivity.this,R.layout.item_sos_music,musics,ReSOSMusicActivity.this);
                        musicListView.setAdapter(sosMusicAdapter);
                    }
                }
                else
                {
                    DialogBuild.build(getApplicationContext(), bundle.getString("error"));
                }
            }
        }
    };
}
