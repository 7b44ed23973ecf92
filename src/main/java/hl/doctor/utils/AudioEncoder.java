package hl.doctor.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import hl.doctor.lib.Lib;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Records the microphone (mono, 16-bit PCM) and encodes it to AAC-LC through MediaCodec on its own
 * thread. The listener gets the output format once, then every output buffer (a copy, with its own
 * BufferInfo at offset 0, so it can be queued for the muxer) and, for each audio frame, the same
 * bytes behind a 7-byte ADTS header, which makes a playable .aac stream.
 */
public class AudioEncoder {
    private static Logger logger = Logger.getLogger(AudioEncoder.class);
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int TIMEOUT_USEC = 12000;
    // ADTS sampling frequency index is the position in this list; 44100 is 4, 8000 is 11.
    private static final List<Integer> SAMPLE_RATES = Arrays.asList(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);

    private int sampleRate;
    private int bitRate;
    private AudioRecord audioRecord;
    private MediaCodec mediaCodec;
    private AudioEncodeListener listener;
    private volatile boolean recordstart = false;
    private boolean isEnd = false;
    private long samples = 0;
    private Thread encodeThread;

    public interface AudioEncodeListener {
        void getAACData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
        void getMediaFormat(MediaFormat mediaFormat);
        void getAccTest(byte[] bytes);
    }

    /**
     * 44100 Hz (the one rate every device records at) and 64 kbps, for the short-video MP4.
     */
    public AudioEncoder() {
        this(44100, 64000);
    }

    AudioEncoder(int sampleRate, int bitRate) {
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    /**
     * Called on the recording thread with each chunk read, before it is encoded.
     */
    void onPCMData(byte[] pcm, int length) {
    }

    public void setAudioEncodeListener(AudioEncodeListener listener) {
        this.listener = listener;
    }

    public void setRecordstart(boolean recordstart) {
        this.recordstart = recordstart;
    }

    public void start_audio() {
        try {
            final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            audioRecord.startRecording();
            recordstart = true;
            encodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] pcm = new byte[bufferSize];
                        while (recordstart) {
                            int read = audioRecord.read(pcm, 0, pcm.length);
                            if (read > 0) {
                                onPCMData(pcm, read);
                                encode(pcm, read, false);
                            }
                        }
                        // the end-of-stream buffer lets the muxer finish the audio track
                        encode(pcm, 0, true);
                        logger.warn("AAC encoding end");
                    } catch (Exception e) {
                        logger.error(Lib.getTrace(e));
                    }
                }
            });
            encodeThread.start();
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
    }

    /**
     * Ends recording and waits up to a second for the thread to flush the encoder.
     */
    public void stopEncoding() {
        recordstart = false;
        try {
            if (encodeThread != null) {
                encodeThread.join(1000);
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public void release() {
        try {
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            if (audioRecord != null) {
                audioRecord.release();
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * A chunk larger than an input buffer is fed in pieces; output is drained after each piece.
     * With end set, one empty buffer carrying END_OF_STREAM is queued and its output awaited.
     */
    private void encode(byte[] pcm, int length, boolean end) {
        int offset = 0;
        boolean queued = false;
        while (!queued || offset < length) {
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(index);
                input.clear();
                int size = Math.min(length - offset, input.remaining());
                input.put(pcm, offset, size);
                // microseconds from the samples already queued: 8000 Hz gives 125 us a sample
                mediaCodec.queueInputBuffer(index, 0, size, samples * 1000000L / sampleRate,
                        end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                offset += size;
                samples += size / 2;
                queued = true;
            }
            drain(0);
        }
        for (int i = 0; end && !isEnd && i < 80; i++) {
            drain(TIMEOUT_USEC);
        }
    }

    private void drain(long timeoutUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        while ((index = mediaCodec.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (listener != null) {
                    listener.getMediaFormat(mediaCodec.getOutputFormat());
                }
            } else if (index >= 0) {
                byte[] aac = new byte[info.size];
                mediaCodec.getOutputBuffer(index).get(aac);
                mediaCodec.releaseOutputBuffer(index, false);
                info.set(0, aac.length, info.presentationTimeUs, info.flags);
                isEnd = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (listener != null) {
                    try {
                        listener.getAACData(ByteBuffer.wrap(aac), info);
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                    try {
                        if (aac.length > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            listener.getAccTest(addADTS(aac));
                        }
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }
                info = new MediaCodec.BufferInfo();
            }
        }
    }

    /**
     * ADTS header for one AAC-LC mono frame: sync word, MPEG-4, no CRC, profile LC, frequency
     * index, one channel, and the frame length including these 7 bytes.
     */
    private byte[] addADTS(byte[] aac) {
        int length = aac.length + 7;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) (0x40 | (SAMPLE_RATES.indexOf(sampleRate) << 2));
        frame[3] = (byte) (0x40 | (length >> 11));
        frame[4] = (byte) (length >> 3);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
        System.arraycopy(aac, 0, frame, 7, aac.length);
        return frame;
    }
}
