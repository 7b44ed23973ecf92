package hl.doctor.chat.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;

import hl.doctor.chat.bean.Mp3Buffer;
import hl.doctor.lib.Lib;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Decodes mono ADTS AAC frames (as AudioChatUtils hands them out) to 16-bit PCM through MediaCodec
 * on its own thread. Frames go in with addData from any thread; getData returns the next decoded
 * chunk, or null while none is ready. Each queue holds at most 100 entries; a full queue drops.
 */
public class AACDecoder {
    private static Logger logger = Logger.getLogger(AACDecoder.class);
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int TIMEOUT_USEC = 12000;

    private int sampleRate;
    private MediaCodec mediaCodec;
    private volatile boolean isRunning = false;
    private BlockingQueue<Mp3Buffer> inputQueue = new ArrayBlockingQueue<>(100);
    private BlockingQueue<byte[]> outputQueue = new ArrayBlockingQueue<>(100);

    public AACDecoder(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void initDecoder() {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mediaCodec.configure(format, null, null, 0);
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
    }

    /**
     * Starts the codec and the decoding thread; the thread releases the codec after stop().
     */
    public void start() {
        try {
            mediaCodec.start();
            isRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        try {
                            Mp3Buffer buffer = inputQueue.poll(100, TimeUnit.MILLISECONDS);
                            if (buffer != null) {
                                decode(buffer.getData(), buffer.getLength());
                            }
                        } catch (Exception e) {
                            logger.error(Lib.getTrace(e));
                        }
                    }
                    mediaCodec.release();
                    logger.warn("AAC decoder released");
                }
            }).start();
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
    }

    public void stop() {
        isRunning = false;
    }

    public void addData(Mp3Buffer buffer) {
        inputQueue.offer(buffer);
    }

    public byte[] getData() {
        return outputQueue.poll();
    }

    /**
     * A frame larger than an input buffer is fed in pieces; output is drained after each piece.
     */
    private void decode(byte[] data, int length) {
        int offset = 0;
        while (isRunning && offset < length) {
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(index);
                input.clear();
                int size = Math.min(length - offset, input.remaining());
                input.put(data, offset, size);
                mediaCodec.queueInputBuffer(index, 0, size, 0, 0);
                offset += size;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            while ((out = mediaCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out >= 0) {
                    byte[] pcm = new byte[info.size];
                    mediaCodec.getOutputBuffer(out).get(pcm);
                    mediaCodec.releaseOutputBuffer(out, false);
                    if (pcm.length > 0) {
                        outputQueue.offer(pcm);
                    }
                }
            }
        }
    }
}
