/*
 * Writes encoded video and audio samples into an MPEG-4 file through Android's MediaMuxer, using
 * one process-wide instance. Callers call initMediaMuxer with the output path, then addTrack once
 * for video and once for audio, and feed every encoder output buffer to muxVideo. Samples that
 * arrive before both tracks exist are queued in three parallel lists per track. Adding the second
 * track starts the muxer and replays the queues, video first, each in arrival order. End-of-stream
 * flags drive finishTrack, which releases the muxer after both tracks end and wakes threads
 * waiting on the instance.
 */
package hl.doctor.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import hl.doctor.lib.Lib;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * MP4合成器
 */
public class VideoMuxer {
    private static Logger logger = Logger.getLogger(VideoMuxer.class);
    /**
     * finishTrack compares its end-of-stream count with this, so the muxer is released only after
     * both video and audio have ended.
     */
    private static final int TOTAL_NUM_TRACKS = 2;// 视频和音频
    private MediaMuxer mMediaMuxer;
    /**
     * -1 means not added yet; MediaMuxer.addTrack returns non-negative indices, which is what
     * isAddVideoTrack and isAddAudioTrack test.
     */
    public int mAudioTrackIndex = -1;
    public int mVideoTrackIndex = -1;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    /**
     * These three video lists are parallel: element i of each belongs to the same sample, so they
     * are always added together and polled together; the audio lists below follow the same rule.
     */
    private LinkedList<MediaCodec.BufferInfo> mPendingVideoEncoderOutputBufferInfos;
    private LinkedList<Integer> mPendingVideoEncoderOutputBufferIndices;
    private LinkedList<ByteBuffer> mVideoOutputBuffers;
    private LinkedList<Integer> mAudioOutputBufferIndices;
    private LinkedList<MediaCodec.BufferInfo> mAudioOutputBufferInfos;
    private LinkedList<ByteBuffer> mAudioOutputBuffers;

    private ExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * While false, muxVideo queues samples instead of writing them; addTrack sets it once the
     * muxer has started.
     */
    private boolean isMuxing = false;
    private int numTracksFinished = 0;
    private static VideoMuxer instance;
    public BlockingQueue<Map<String, Object>> mp4Data;

    private VideoMuxer() {
    }

    /**
     * The second null check, made while holding the class lock, keeps two first callers from each
     * building an instance.
     */
    public static VideoMuxer getInstance() {
        if (instance == null) {
            synchronized (VideoMuxer.class) {
                if (instance == null) {
                    instance = new VideoMuxer();
                }
            }
        }
        return instance;
    }

    public void initMediaMuxer(String outputMetaFile) throws Exception {
        // A new recording on this shared instance starts without the last one's tracks and counts.
        mAudioTrackIndex = -1;
        mVideoTrackIndex = -1;
        isMuxing = false;
        numTracksFinished = 0;
        mPendingVideoEncoderOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();
        mPendingVideoEncoderOutputBufferIndices = new LinkedList<Integer>();
        mVideoOutputBuffers = new LinkedList<ByteBuffer>();
        mAudioOutputBufferIndices = new LinkedList<Integer>();
        mAudioOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();
        mAudioOutputBuffers = new LinkedList<ByteBuffer>();
        // The constructor opens the output file; a failure propagates to the caller, and the
        // tracks and queues are already reset by then.
        mMediaMuxer = new MediaMuxer(outputMetaFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void addTrack(MediaFormat format, boolean isVideo) {
        if (mAudioTrackIndex != -1 && mVideoTrackIndex != -1)
            new java.lang.RuntimeException("already addTrack");
        if (isVideo) {
            mVideoFormat = format;
            mVideoTrackIndex = mMediaMuxer.addTrack(mVideoFormat);
            logger.warn(mVideoFormat.toString());
            logger.warn("===========Video Track:" + mVideoTrackIndex);
        } else {
            mAudioFormat = format;
            mAudioTrackIndex = mMediaMuxer.addTrack(mAudioFormat);
            logger.warn(mAudioFormat.toString());
            logger.warn("===========Audio Track:" + mAudioTrackIndex);
        }
        // 两个轨道都已添加，启动合成并写入缓存的数据
        if (mVideoTrackIndex != -1 && mAudioTrackIndex != -1) {
            // Start has to follow both addTrack calls, because MediaMuxer accepts no new tracks
            // once started and rejects samples before start.
            mMediaMuxer.start();
            isMuxing = true;
            MediaCodec.BufferInfo bufferInfo;
            // With isMuxing now true, each replayed sample is written straight away instead of
            // being queued again; poll returning null ends the loop.
            while ((bufferInfo = mPendingVideoEncoderOutputBufferInfos.poll()) != null) {
                int index = mPendingVideoEncoderOutputBufferIndices.poll();
                ByteBuffer byteBuffer = mVideoOutputBuffers.poll();
                muxVideo(index, bufferInfo, byteBuffer, true);
            }

            // Queued audio is written only after all queued video.
            while ((bufferInfo = mAudioOutputBufferInfos.poll()) != null) {
                int index = mAudioOutputBufferIndices.poll();
                ByteBuffer byteBuffer = mAudioOutputBuffers.poll();
                muxVideo(index, bufferInfo, byteBuffer, false);
            }
        }
    }

    /**
     * Handles both tracks. The index is only stored with queued samples and handed back on replay;
     * writing does not use it.
     */
    public void muxVideo(int index, MediaCodec.BufferInfo info, ByteBuffer byteBuffer, boolean isVideo) {
        try {
            if (!isMuxing) {
                if (isVideo) {
                    mPendingVideoEncoderOutputBufferIndices.add(new Integer(index));
                    mPendingVideoEncoderOutputBufferInfos.add(info);
                    mVideoOutputBuffers.add(byteBuffer);
                } else {
                    mAudioOutputBufferIndices.add(new Integer(index));
                    mAudioOutputBufferInfos.add(info);
                    mAudioOutputBuffers.add(byteBuffer);
                }
                return;
            }
            // Codec-config buffers are not written as samples, and the early return also skips the
            // end-of-stream check for them.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                return;
            }
            // A zero-size buffer, such as an empty end-of-stream buffer, writes nothing but still
            // reaches the end-of-stream check below.
            if (info.size != 0) {
                // Null after finishTrack or release has released the muxer.
                if (mMediaMuxer != null) {
                    if (isVideo) {
                        mMediaMuxer.writeSampleData(mVideoTrackIndex, byteBuffer, info);
                        logger.warn("Muxer writing Video data");
                    } else {
                        mMediaMuxer.writeSampleData(mAudioTrackIndex, byteBuffer, info);
                        logger.warn("Muxer writing Audio data");
                    }
                }
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                logger.warn("FLAG_END_OF_STREAM:\t" + isVideo);
                finishTrack();
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Each track calls this once at end of stream. On the second call the muxer is released and
     * threads waiting on this instance are woken. The counter is reset by initMediaMuxer.
     */
    public void finishTrack() {
        // The first end-of-stream brings the count to 1; the second brings it to 2, which equals
        // TOTAL_NUM_TRACKS and triggers the release.
        ++numTracksFinished;
        if (numTracksFinished == TOTAL_NUM_TRACKS) {
            logger.warn("All tracks finished, stopping");
            // Holding this monitor is required for notifyAll, and it keeps this release from
            // running at the same time as release().
            synchronized (this) {
                mMediaMuxer.release();
                mMediaMuxer = null;
                logger.warn("Muxer stoped");
                this.notifyAll();
            }
        }

    }

    /**
     * Releases early only when both tracks were added; otherwise the muxer object is kept. The
     * null check skips a muxer that finishTrack already released.
     */
    public void release() {
        synchronized (this) {
            if (mMediaMuxer != null) {
                if (mAudioTrackIndex != -1 && mVideoTrackIndex != -1) {
                    mMediaMuxer.release();
                    mMediaMuxer = null;
                }
            }
        }
    }

    public boolean isAddVideoTrack() {
        return mVideoTrackIndex >= 0;
    }

    public boolean isAddAudioTrack() {
        return mAudioTrackIndex >= 0;
    }
}
