package hl.doctor.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import hl.doctor.chat.bean.Mp3Buffer;
import hl.doctor.chat.utils.AACDecoder;
import hl.doctor.lib.Lib;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Voice-call audio at 8000 Hz, mono, 16-bit. start_audio records the microphone through an
 * AudioEncoder and hands each ADTS AAC frame to AudioChatListener.getAudioData on the recording
 * thread; about every 100 ms the volume (0-100) and the time since start (ms) go to getAudioVolume
 * on the UI thread. play_audio takes one datagram as UDPClient receives it (its 24-byte header,
 * then one frame); an AACDecoder decodes the frames and a player thread writes the PCM to an
 * AudioTrack.
 */
public class AudioChatUtils {
    private static Logger logger = Logger.getLogger(AudioChatUtils.class);
    private static final int SAMPLE_RATE = 8000;
    private static final int BIT_RATE = 16000;
    private static final int UDP_HEADER = 24;       // UDPClient.send puts 24 bytes before each frame

    private AudioChatListener listener;
    private AudioEncoder audioEncoder;
    private AACDecoder aacDecoder;
    private AudioTrack audioTrack;
    private volatile boolean playstart = false;
    private long startMillis;
    private long volumeMillis;
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface AudioChatListener {
        void getAudioData(byte[] data);
        void getAudioVolume(int volume, long time);
    }

    public void setAudioChatListener(AudioChatListener listener) {
        this.listener = listener;
    }

    public void initAudioPlayer(Context context) {
        try {
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            aacDecoder = new AACDecoder(SAMPLE_RATE);
            aacDecoder.initDecoder();
            aacDecoder.start();
            playstart = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (playstart) {
                            byte[] pcm = aacDecoder.getData();
                            if (pcm == null) {
                                Lib.msleep(10);
                                continue;
                            }
                            audioTrack.write(pcm, 0, pcm.length);
                        }
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }
            }).start();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public void start_audio(Context context) {
        startMillis = System.currentTimeMillis();
        audioEncoder = new AudioEncoder(SAMPLE_RATE, BIT_RATE) {
            @Override
            void onPCMData(byte[] pcm, int length) {
                postVolume(pcm, length);
            }
        };
        audioEncoder.setAudioEncodeListener(new AudioEncoder.AudioEncodeListener() {
            @Override
            public void getAACData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            }

            @Override
            public void getMediaFormat(MediaFormat mediaFormat) {
            }

            @Override
            public void getAccTest(byte[] bytes) {
                AudioChatListener l = listener;
                if (l != null) {
                    l.getAudioData(bytes);
                }
            }
        });
        audioEncoder.start_audio();
    }

    /**
     * Drops the header and queues the frame; a datagram shorter than the header is only logged.
     */
    public void play_audio(Context context, byte[] buffer) {
        try {
            int length = buffer.length - UDP_HEADER;
            aacDecoder.addData(new Mp3Buffer(UDPClient.subByte(buffer, UDP_HEADER, length), length));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public void setRecordstart(boolean recordstart) {
        if (audioEncoder != null) {
            audioEncoder.setRecordstart(recordstart);
        }
    }

    /**
     * Ends recording (waiting for the encoder to flush) and playback.
     */
    public void stopAudio() {
        if (audioEncoder != null) {
            audioEncoder.stopEncoding();
        }
        playstart = false;
        try {
            if (audioTrack != null) {
                audioTrack.stop();
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Releases recorder, encoder, decoder and track; volume updates not yet delivered are dropped.
     */
    public void closeUtils() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
        if (audioEncoder != null) {
            audioEncoder.release();
        }
        if (aacDecoder != null) {
            aacDecoder.stop();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
    }

    /**
     * Volume from the mean square of the 16-bit samples in dB: full scale is about 90.3 dB, which
     * maps to 100; silence gives 0.
     */
    private void postVolume(byte[] pcm, int length) {
        long now = System.currentTimeMillis();
        if (listener == null || now - volumeMillis < 100) {
            return;
        }
        volumeMillis = now;
        long sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += sample * sample;
        }
        double db = sum > 0 ? 10 * Math.log10((double) sum / (length / 2)) : 0;
        final int volume = (int) Math.max(0, Math.min(100, db * 100 / 90.3));
        final long time = now - startMillis;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.getAudioVolume(volume, time);
                }
            }
        });
    }
}
