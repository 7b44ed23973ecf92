/*
 * Records microphone audio as AAC in an MPEG-4 file under the user file path, shows elapsed time
 * and a level while recording, and plays or measures stored files. startRecord builds the dialog
 * and sets up the recorder on a background thread. That thread then starts a polling thread that
 * posts time and level to the handler every 100 ms. stopRecord clears the shared recordstart flag,
 * stops and releases the recorder, and returns the file name. Starting the recorder and stopRecord
 * both lock this instance, so a stop cannot fall between the flag check and start().
 */
package hl.doctor.utils;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import hl.doctor.lib.Lib;
import hl.doctor.view.AudioRecorderDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class AudioRecorderUtils {
   
    private Logger logger   = Logger.getLogger(getClass().getName());

    /**
     * Loop condition of the polling thread, checked by the setup thread under the lock; stop_audio
     * clears it.
     */
    private boolean              recordstart  = true;

    private double               volume       = 0.0D;
    private long                 startMillis  = 0;
    /**
     * BASE divides the peak amplitude before the decibel step; at 1 the raw amplitude is used.
     */
    private int                  BASE         = 1, SPACE = 100;

    /**
     * In stopRecord, a recording shorter than this many milliseconds has its file deleted, though
     * the file name is still returned.
     */
    private long                 MIN_INTERVAL_TIME = 1000L;

    MediaPlayer                  mMediaPlayer;
    MediaRecorder                mMediaRecorder;

    File                         mAudioFile;

    private AudioRecorderDialog  audioRecorderDialog;
    Thread                       dialogThread;
    private AudioTrack 			 audioTrack = null;
    private ImageView            audioView;
    private int                  position;
    
    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so this
     * class must be created on a thread with a Looper, normally the UI thread, for dialog updates
     * to run there.
     */
    private Handler              handler = new Handler() {
                                             @Override
                                             public void handleMessage(Message msg) {
                                                 // What 1 comes from the polling thread and carries
                                                 // milliseconds since start and a whole-decibel
                                                 // level.
                                                 if (msg.what == 1) {
                                                     Bundle bundle = msg.getData();
                                                     long time = bundle.getLong("time");
                                                     audioRecorderDialog.setTime(time);
                                                     int level = bundle.getInt("level");
                                                     audioRecorderDialog.setLevel(level);
                                                 } else if (msg.what == 0) {
                                                     dismissAudioDialog();
                                                 }

                                                 super.handleMessage(msg);
                                             }

                                         };
                                         
    /**
     * Returns at once; setup failures on the background thread are only logged, and no recorder is
     * left running.
     */
    public void startRecord(final Context context) {
        audioRecorderDialog = new AudioRecorderDialog(context);
        // Set here, not on the setup thread, so a stopRecord that comes before the recorder has
        // started keeps it cleared and the recorder is never started.
        recordstart = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mMediaRecorder = new MediaRecorder();
                    // A new randomly named file for each recording; its name is what stopRecord
                    // returns.
                    mAudioFile = new File(Utils.getUserFilePath() + Utils.getRandomName("audio.m4a"));
                    mAudioFile.createNewFile();
                    // MediaRecorder needs this order: source, then format, then encoder settings
                    // and output file, then prepare, then start.
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setAudioSamplingRate(44100);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mMediaRecorder.setAudioEncodingBitRate(96000);
                    mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
                    mMediaRecorder.prepare();
                    // Same monitor as the synchronized stopRecord, so a stop either lands before
                    // this check and the prepared recorder is released, or waits until start() has
                    // returned.
                    synchronized (AudioRecorderUtils.this) {
                        if (!recordstart) {
                            mMediaRecorder.release();
                            mMediaRecorder = null;
                            return;
                        }
                        mMediaRecorder.start();
                    }
                    // Set after start(), so elapsed time and the minimum-length check count from
                    // when recording began.
                    startMillis = System.currentTimeMillis();
                    // Interrupts and drops the polling thread of any earlier recording before a
                    // new one is made.
                    if (dialogThread != null) {
                        dialogThread.interrupt();
                        dialogThread = null;
                    }
                    dialogThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each pass reads the peak amplitude since the previous call, so
                            // readings come roughly every 100 ms until recordstart is cleared.
                            while (recordstart) {
                                try {
                                    if (mMediaRecorder != null) {
                                        // A ratio of 1 or less gives 0 dB, which also keeps log10
                                        // away from zero. Example: peak 1000 with BASE 1 gives 20
                                        // * log10(1000) = 60 dB, sent as level 60.
                                        double ratio = (double) mMediaRecorder.getMaxAmplitude() / BASE;
                                        double db = 0.0D;
                                        if (ratio > 1.0) {
                                            db = 20 * Math.log10(ratio);
                                        }
                                        logger.warn("分贝值："+db);
                                        Message m = new Message();
                                        m.what = 1;
                                        Bundle b = new Bundle();
                                        b.putLong("time", System.currentTimeMillis() - startMillis);
                                        b.putInt("level", (int) db);
                                        m.setData(b);
                                        // Posts to the handler's thread, where the dialog is
                                        // updated.
                                        handler.sendMessage(m);
                                        Lib.msleep(100);
                                    }
                                } catch (Exception e) {
                                	logger.warn(Lib.getTrace(e));
                                }
                            }
                        }
                    });
                    dialogThread.start();

                } catch (Exception e) {
                	logger.warn(Lib.getTrace(e));
                }
            }

        }).start();

    }

    /**
     * Clears the flag first so the polling loop stops, then stops the recorder under the same lock
     * as its start.
     */
    public synchronized String stopRecord() {
        try {
        	stop_audio();
            // Example: stopping 600 ms after start gives 600 < 1000, so the file is deleted.
            long intervalTime = System.currentTimeMillis() - startMillis;
            if (intervalTime < MIN_INTERVAL_TIME) {
                mAudioFile.delete();
            }
            if (dialogThread != null) {
                dialogThread.interrupt();
                dialogThread = null;
            }
            // Null when setup has not yet reached start() or the recorder was already released;
            // null is returned and the dialog stays open.
            if (mMediaRecorder == null)
                return null;
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            dismissAudioDialog();
        } catch (Exception e) {
        	logger.warn(Lib.getTrace(e));
        	// stop() throws for a recording too short to hold data; the recorder is let go all the same
        	if (mMediaRecorder != null) {
        	    mMediaRecorder.release();
        	    mMediaRecorder = null;
        	}
        	dismissAudioDialog();
        }
        return mAudioFile.getName();
    }
    
    /**
     * Only ends the polling loop; the recorder keeps running until stopRecord.
     */
    public void stop_audio(){
    	recordstart = false;
    }
    
    /**
     * Does nothing until startRecord has created the dialog.
     */
    public void showAudioDialog(View view) {
        if (audioRecorderDialog != null) {
            audioRecorderDialog.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }
    
    public void dismissAudioDialog() {
        if (audioRecorderDialog != null) {
            audioRecorderDialog.dismiss();
        }
    }
    
    public ImageView getAudioView() {
        return audioView;
    }
    
    public void setAudioView(ImageView audioView) {
        this.audioView = audioView;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    
    public int getPosition() {
        return position;
    }
    
    /**
     * False when no player exists, as after a failed doPlay or after stopMediaPlayer.
     */
    public boolean isPlaying(){
    	if(mMediaPlayer != null){
    		return mMediaPlayer.isPlaying();
    	}else{
    		return false;
    	}
    }
    
    /**
     * Prepares a throwaway player synchronously and truncates milliseconds to whole seconds: 2500
     * ms gives 2. Exceptions reach the caller.
     */
    public static int getFileDuration(String s) throws Exception {
        MediaPlayer mediaplayer = new MediaPlayer();
        mediaplayer.setDataSource(Utils.getUserFilePath()+s);
        mediaplayer.prepare();
        int result = mediaplayer.getDuration() / 1000;
        mediaplayer.release();
        return result;
    }
    
    /**
     * prepare() blocks until the file is ready. On failure the player is released, the field is
     * set to null, and neither listener is called.
     */
    public void doPlay(String s, OnCompletionListener onCompletionListener, OnErrorListener onErrorListener) {
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(Utils.getUserFilePath()+s);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
        	logger.warn(Lib.getTrace(e));
            this.mMediaPlayer.release();
            mMediaPlayer = null;
            logger.warn("failed");
        }

    }

    /**
     * Acts only while playing, so a paused or completed player is left as it is.
     */
    public void stopMediaPlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            this.mMediaPlayer.stop();
            this.mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    
    /**
     * Reads 16-bit little-endian samples; an odd trailing byte is ignored. Example: bytes 0x01,
     * 0x02 give 0x0201 = 513.
     */
    private short[] bytesToShort(byte[] bytes) {
        if (bytes == null)
            return null;
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }
    
    public interface MediaPlayerListener {
        public void getCurrentPosition(int pos);
    }
}
