/*
 * Encodes camera frames to H.264 and decodes received H.264 for a video chat, using one MediaCodec
 * encoder and one decoder, each driven by a thread from a two-thread pool. Frames that callers put
 * into the static mCameraDataList are converted from NV21 to NV12 and fed to the encoder. Encoded
 * chunks go to the listener, and the stored codec-config bytes are put in front of each key frame.
 * Packets placed in mVideoDataList are fed to the decoder, which renders to the given surface.
 * Each codec must be initialized before its thread starts, and each stop method releases its
 * codec; stopDecoderThread also shuts down the whole pool.
 */
package hl.doctor.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import hl.doctor.lib.Lib;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class VideoChatUtils {
    private Logger logger = Logger.getLogger(getClass().getName());
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * Width and height are set only by initEncoderMediaCodec, and the encoder thread uses them to
     * size each NV12 frame, so that init must run before startEncoderThread.
     */
    private int m_width;
    private int m_height;
    /**
     * Written by stopEncoderThread and read on every encoder loop pass; nothing in the shown code
     * sets it back to false.
     */
    private volatile boolean isEnd = false;
    /**
     * These two flags are only stored and returned through their accessors; the class itself never
     * reads them.
     */
    private boolean isEncoderInit = false;       // 分别用来标记编码器初始化状态
    private boolean isDecoderInit = false;       // 分别用来标记解码器的初始化状态

    /**
     * Holds the latest codec-config output (the stream headers) and stays null until the encoder
     * emits one; every later key frame is sent with these bytes in front.
     */
    public byte[] configbyte;  // 视频编码需要
    /**
     * Static and bounded at 100 entries; it is filled from outside this class.
     */
    public static BlockingQueue<byte[]> mCameraDataList;   // 用来存储所有camera数据YUV序列
    public static BlockingQueue<byte[]> mVideoDataList;    // 用来存储所有接收的数据H264数据流序列
    private ExecutorService executors = Executors.newFixedThreadPool(2);

    /**
     * Kept so stopEncoderThread can wait for the encoder loop to finish.
     */
    private Future<?> encoderTask;

    private MediaCodec mEncoderMediaCodec;       // 编码器
    private MediaCodec mDecoderMediaCodec;       // 解码器
    private VideoChatListener listener;

    public VideoChatUtils() {
        // Each construction replaces the static queues, so every instance shares the most recently
        // created pair.
        mCameraDataList = new ArrayBlockingQueue<byte[]>(100);
        mVideoDataList = new ArrayBlockingQueue<byte[]>(100);
    }

    // 视频编码器初始化
    public void initEncoderMediaCodec(int videoWidth, int videoHeight) {

        try {
            m_width = videoWidth;
            m_height = videoHeight;

            logger.warn("Encoder Width==========>" + videoWidth + "\theight=============>" + videoHeight);

            // If creation or configuration throws, the exception is only logged, and the codec
            // field may be left null or not started.
            mEncoderMediaCodec = MediaCodec.createByCodecName("OMX.google.h264.encoder");
            mEncoderMediaCodec.configure(getMediaFormat(videoWidth, videoHeight), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoderMediaCodec.start();
        } catch (Exception ex) {
            logger.warn(Lib.getTrace(ex));
        }
    }

    // 视频解码器初始化
    public void initDecoderMediaCodec(int videoWidth, int videoHeight, SurfaceHolder surfaceHolder) {
        try {
            logger.warn("Decoder Width==========>" + videoWidth + "\theight=============>" + videoHeight);

            mDecoderMediaCodec = MediaCodec.createByCodecName("OMX.google.h264.decoder");
            // Decoded frames go straight to the surface rather than back to the caller.
            mDecoderMediaCodec.configure(getMediaFormat(videoWidth, videoHeight), surfaceHolder.getSurface(), null, 0);
            mDecoderMediaCodec.start();
        } catch (Exception ex) {
            logger.warn(Lib.getTrace(ex));
        }
    }

    // 由于编码器和解码器的MediaFromat配置是一样的
    private MediaFormat getMediaFormat(int videoWidth, int videoHeight) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // Bit rate scales with frame area: 640x480 gives 640*480*10 = 3,072,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoWidth * videoHeight * 10);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // With an interval of 1 the encoder is asked for one key frame each second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 25);
        return format;
    }

    public boolean isEncoderInit() {
        return isEncoderInit;
    }

    public void setEncoderInit(boolean encoderInit) {
        isEncoderInit = encoderInit;
    }

    public boolean isDecoderInit() {
        return isDecoderInit;
    }

    public void setDecoderInit(boolean decoderInit) {
        isDecoderInit = decoderInit;
    }

    public void setListener(VideoChatListener listener) {
        this.listener = listener;
    }

    // 开启编码器线程
    public void startEncoderThread() {
        // submit, unlike execute, returns the Future that stopEncoderThread waits on.
        encoderTask = executors.submit(new EncoderThread());
    }

    // 开启解码器线程
    public void startDecoderThread() {
        executors.execute(new DecoderThread());
    }

    public void stopEncoderThread() {
        /* 停止编码器线程 */
        synchronized (this) {
            isEnd = true;
        }
        // The encoder thread ends its pass before its codec goes; as AudioEncoder.stopEncoding
        // does, it is given up to a second.
        try {
            if (encoderTask != null) {
                // A timeout or failure while waiting is only logged, and the codec is released
                // after that regardless.
                encoderTask.get(1, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }

		/* 释放编码器 */
        if (mEncoderMediaCodec != null) {
            mEncoderMediaCodec.stop();
            mEncoderMediaCodec.release();
        }
    }

    public void stopDecoderThread() {
		/* 释放MediaCodec资源 */
        if (mDecoderMediaCodec != null) {
            mDecoderMediaCodec.stop();
            mDecoderMediaCodec.release();
        }
        // Interrupts a decoder thread waiting for a packet and lets the pool's threads end.
        executors.shutdownNow();
    }

    /**
     * Timeout in microseconds, passed to each encoder dequeueOutputBuffer call.
     */
    private int TIMEOUT_USEC = 12000;   // 12 毫秒
    class EncoderThread implements Runnable {
        @Override
        public void run() {
            // Counts the frames queued so far; it is used to derive each frame's presentation
            // time.
            long generateIndex = 0;
            try {
                logger.warn("encode start OK.");
                while (!isEnd) {
                    // 队列为空时不编码，只检查是否结束
                    if (mCameraDataList.size() > 0) {
                        byte[] cameraData = mCameraDataList.take();
                        // NV12 is one full luma plane plus half as many chroma bytes: 640x480
                        // needs 307,200 + 153,600 = 460,800 bytes.
                        byte[] yuv420sp = new byte[m_width * m_height * 3 / 2];
                        NV21ToNV12(cameraData, yuv420sp, m_width, m_height);

                        try {
                            // A timeout of -1 blocks until the encoder frees an input buffer.
                            int inputBufferIndex = mEncoderMediaCodec.dequeueInputBuffer(-1);
							/* 如果获取到了 且有查到数据 */
                            if (inputBufferIndex >= 0) {
                                // 计算PTS
                                long pts = computePresentationTime(generateIndex);
                                ByteBuffer inputBuffer = mEncoderMediaCodec.getInputBuffer(inputBufferIndex);
                                inputBuffer.clear();
                                inputBuffer.put(yuv420sp);
                                // When a stop has been requested, the frame just taken is queued
                                // as the end-of-stream frame.
                                if (isEnd) {
                                    logger.warn("=============H264 End================");
                                    mEncoderMediaCodec.queueInputBuffer(inputBufferIndex, 0, yuv420sp.length, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                } else {
                                    mEncoderMediaCodec.queueInputBuffer(inputBufferIndex, 0, yuv420sp.length, pts, 0);
                                }
                                generateIndex += 1;
                            }

                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            // After each input, all output that is ready is drained; the loop ends
                            // once the encoder reports nothing within TIMEOUT_USEC.
                            int outputBufferIndex = mEncoderMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            while (outputBufferIndex >= 0) {
								/* 这里面就是H.264数据*/
                                ByteBuffer outputBuffer = mEncoderMediaCodec.getOutputBuffer(outputBufferIndex);
                                byte[] outData = new byte[bufferInfo.size];
                                outputBuffer.get(outData);
								/* 如果是配置信息*/
                                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                    logger.warn("bufferInfo.flags - " + bufferInfo.flags + " --> " + outData.length);
                                    configbyte = new byte[bufferInfo.size];
                                    configbyte = outData;
                                }
								/* 如果是关键帧 就先发送配置信息，再发关键帧*/
                                else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                                    logger.warn("bufferInfo.flags - " + bufferInfo.flags + " --> " + outData.length);
                                    // With 20 config bytes and a 5,000-byte frame, the listener
                                    // gets 5,020 bytes, headers first; configbyte must already be
                                    // set by then.
                                    byte[] keyframe = new byte[bufferInfo.size + configbyte.length];
                                    System.arraycopy(configbyte, 0, keyframe, 0, configbyte.length);
                                    System.arraycopy(outData, 0, keyframe, configbyte.length, outData.length);
                                    if (listener != null)
                                        listener.getH264ByteData(keyframe);
                                } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                    if (listener != null)
                                        listener.getH264ByteData(outData);
                                } else {
                                    if (listener != null)
                                        listener.getH264ByteData(outData);
                                }

                                mEncoderMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                outputBufferIndex = mEncoderMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

                            }
                        } catch (Exception ex) {
                            logger.warn(Lib.getTrace(ex));
                        }
                    }

                    // The loop exits only when a stop has been requested and the queue is empty,
                    // so frames still waiting are encoded first.
                    if (isEnd && mCameraDataList.size() == 0) {
                        break;
                    }

                }
            } catch (Exception ex) {
                logger.warn(Lib.getTrace(ex));
            }
        }

    }

    class DecoderThread implements Runnable {
        @Override
        public void run() {
            try {
                byte[] packet;
                logger.warn("decode start OK.");
                // Once end-of-stream has been queued, no more input is fed, but output keeps
                // draining until a buffer carries the end-of-stream flag.
                boolean isEOS = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                do {
                    if (!isEOS) {
                        // A timeout of 0 makes the call non-blocking; a negative index means no
                        // input buffer is free on this pass.
                        int inIndex = mDecoderMediaCodec.dequeueInputBuffer(0);
                        logger.warn("inIndex --> " + inIndex);
                        if (inIndex >= 0) {
                            // If no encoder object exists, the decoder gets an empty end-of-stream
                            // buffer at once.
                            if (mEncoderMediaCodec == null) {
                                isEOS = true;
                                logger.error("InputBuffer BUFFER_FLAG_END_OF_STREAM 1");
                                mDecoderMediaCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                            } else {
                                // take blocks until a packet arrives; the interrupt from
                                // shutdownNow ends that wait with an exception, which is caught
                                // below.
                                if ((packet = mVideoDataList.take()) == null) {
                                    isEOS = true;
                                    logger.error("InputBuffer BUFFER_FLAG_END_OF_STREAM 2");
                                    mDecoderMediaCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                } else {
                                    ByteBuffer buffer = mDecoderMediaCodec.getInputBuffer(inIndex);
                                    buffer.clear();
                                    buffer.put(packet);
                                    // Every packet is queued with a presentation time of 0.
                                    mDecoderMediaCodec.queueInputBuffer(inIndex, 0, packet.length, 0, 0);
                                }
                            }
                        }
                    }

                    int outIndex = mDecoderMediaCodec.dequeueOutputBuffer(info, 0);
                    // Status codes other than the two named here reach the default branch, where
                    // the while loop skips them because they are negative.
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            logger.error("New format " + mDecoderMediaCodec.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            logger.error("dequeueOutputBuffer timed out!");
                            break;
                        default:
                            while (outIndex >= 0) {
                                // Passing true renders the buffer to the configured surface before
                                // it is returned to the codec.
                                mDecoderMediaCodec.releaseOutputBuffer(outIndex, true);
                                outIndex = mDecoderMediaCodec.dequeueOutputBuffer(info, 0);
                            }
                            break;
                    }
                    // info holds the flags from the most recent dequeueOutputBuffer call.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } while (true);
                logger.error("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            } catch (Exception es) {
                logger.error(Lib.getTrace(es));
            }
        }
    }

    /**
     * The luma plane is the same in both layouts; only the byte order within each interleaved
     * chroma pair differs.
     */
    private void NV21ToNV12(byte[] nv21, byte[] nv12, int width, int height) {
        if (nv21 == null || nv12 == null) {
            return;
        }

        // The chroma area is the imageSize / 2 bytes that follow the luma plane.
        int imageSize = width * height;

        System.arraycopy(nv21, 0, nv12, 0, imageSize);

        for (int i = 0; i < imageSize; i++) {
            nv12[i] = nv21[i];
        }

        // NV21 的色度为 VU 交错，NV12 为 UV 交错，逐对交换
        for (int i = 0; i < imageSize / 2; i += 2) {
            nv12[imageSize + i + 1] = nv21[i + imageSize];
        }

        for (int i = 0; i < imageSize / 2; i += 2) {
            nv12[imageSize + i] = nv21[i + imageSize + 1];
        }
    }

    /**
     * Used both in the encoder format and in the presentation-time step.
     */
    private static int FRAME_RATE = 15;
    private long computePresentationTime(long frameIndex) {
        // The result is in microseconds, using integer division: frame 1 gives 132 + 66,666 =
        // 66,798, and frame 3 gives 132 + 200,000 = 200,132.
        return 132 + frameIndex * 1000000 / FRAME_RATE;
    }

    /**
     * Called on the encoder thread with each chunk of encoded output.
     */
    public interface VideoChatListener {
        void getH264ByteData(byte[] b);
    }

}
