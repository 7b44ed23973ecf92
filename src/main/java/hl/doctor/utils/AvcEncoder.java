package hl.doctor.utils;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import hl.doctor.chat.VideoActivity;
import hl.doctor.lib.Lib;

import java.io.File;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Encodes camera frames from VideoActivity.YUVQueue to H.264 through MediaCodec and hands the
 * output format (once) and a copy of each output buffer to its AvcEncoderListener.
 */
public class AvcEncoder {

	private static final String     MIME_TYPE = "video/avc"; // H.264 Advanced Video
	private static final int        FRAME_RATE = 15;			// Frames Per second
	private static final float    BPP = 0.25f;
	private static Logger           logger = Logger.getLogger(AvcEncoder.class);

	private MediaCodec              mediaCodec;
	private AvcEncoderListener      listener;
	private int                     TIMEOUT_USEC = 12000;
	private boolean                 isEnd = false;
	private boolean                 isRunning = false;

	int                             m_width,m_height,m_framerate;
	public byte[]                   configbyte;
	int                             count = 0;
	private boolean                 isFirstFrame = true;
	private boolean                 isFormatSent = false;
	private String                  fileName;

	private boolean        			isSendFlagEnd = false;

	public interface AvcEncoderListener {
		void getH264Data(ByteBuffer bb,MediaCodec.BufferInfo bufferInfo);
		void getMediaFormat(MediaFormat mediaFormat);
	}

	/**
	 * The bit rate is width*height*FRAME_RATE, so 640x480 gives 4,608,000 bps. The codec always
	 * uses FRAME_RATE (15); the framerate argument only feeds computePresentationTime. A key frame
	 * is requested every second.
	 */
	public AvcEncoder(int width, int height, int framerate,String fileName,AvcEncoderListener listener) throws Exception {
		m_width  = width;
		m_height = height;
		m_framerate = framerate;
		this.fileName = fileName;
		this.listener = listener;
		logger.warn("Width==========>"+width+"\theight=============>"+height);
		getSupportColorFormat();
		final int frameInterval = 1;            // s

		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE,width,height);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,width * height * FRAME_RATE);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,frameInterval);
		// This is 2,073,600 bytes per input buffer. An NV12 frame is w*h*3/2 bytes, so 1280x720
		// needs 1,382,400.
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,1920*1080);
		mediaFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, FRAME_RATE);
		// The encoder is chosen by name rather than by MIME type. It is configured for encoding
		// and started before any buffer is dequeued.
		mediaCodec = MediaCodec.createByCodecName("OMX.google.h264.encoder");
		mediaCodec.configure(mediaFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();
		createfile();
	}

	public void setListener(AvcEncoderListener listener) {
		this.listener = listener;
	}

	private int getSupportColorFormat() {
		return 0;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Deletes a file that already exists; otherwise creates an empty one.
	 */
	private void createfile(){
		File file = new File(Utils.getUserFilePath() +fileName);
		logger.warn(fileName);
		try {
			if(file.exists()){
				file.delete();
			}else{
				file.createNewFile();
			}
		} catch (Exception e) {
			logger.error(Lib.getTrace(e));
		}
	}

	/**
	 * After this, mediaCodec is null, so any later call on it throws.
	 */
	private void StopEncoder() {
		try {
			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;
		} catch (Exception e) {
			logger.error(Lib.getTrace(e));
		}
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void StopThread(){
		isRunning = false;
	}

	/**
	 * The loop ends only after StopThread() and setEnd(true) have been called and at least one
	 * normal frame was queued, or the codec threw on a frame after both. The check runs only after
	 * a frame has been taken, so one more frame must arrive. The frame queued while isEnd is set
	 * carries END_OF_STREAM. The codec is released in finally.
	 */
	public void StartThread() {
		final Thread encoderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] input = null;
				long pts = 0;
				long generateIndex = 0;
				long startMs  = 0;
				try {
					isRunning = true;
					logger.warn("Start Thread!");
					startMs = System.nanoTime();
					while (true) {
						// wait for the next camera frame
						while (VideoActivity.YUVQueue.size() <= 0) {
						}
						input = VideoActivity.YUVQueue.take();
						// The NV12 output is w*h*3/2 bytes, so 640x480 gives 460,800.
						byte[] yuv420sp = new byte[m_width*m_height*3/2];
						NV21ToNV12(input,yuv420sp,m_width,m_height);
						input = yuv420sp;
						
						if(isFirstFrame){
							startMs = System.nanoTime();
							isFirstFrame = false;
						}
						
						try {
							// A timeout of -1 blocks until an input buffer is free.
							int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
							if (inputBufferIndex >= 0) {
								pts = (System.nanoTime() - startMs) / 1000;
								ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
								inputBuffer.clear();
								inputBuffer.put(input);
								if(isEnd){
									logger.warn("=============H264 End================");
									mediaCodec.queueInputBuffer(inputBufferIndex,0,input.length,pts,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								}else{
									mediaCodec.queueInputBuffer(inputBufferIndex,0,input.length,pts,0);
									isSendFlagEnd = true;
								}
								generateIndex += 1;
							}

							MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
							// All ready output is drained, waiting up to TIMEOUT_USEC (12 ms) each
							// time, before the next frame is taken.
							int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
							while (outputBufferIndex >= 0) {
								ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
								// The listener gets the codec's output format once, when the first
								// output buffer arrives.
								if(!isFormatSent){
									listener.getMediaFormat(mediaCodec.getOutputFormat());
									isFormatSent = true;
								}
								byte[] outData = new byte[bufferInfo.size];
								outputBuffer.get(outData);
								// The listener gets a copy with its own BufferInfo, as AudioEncoder
								// gives, so the buffer goes back to the codec at once.
								MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
								info.set(0, outData.length, bufferInfo.presentationTimeUs, bufferInfo.flags);
								listener.getH264Data(ByteBuffer.wrap(outData),info);
								mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
								outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
							}
							if (!isRunning && isEnd && isSendFlagEnd) {
								return;
							}
						}catch (Exception e) {
							logger.error(Lib.getTrace(e));
							// a codec that throws (e.g. input after end of stream) ends the loop
							// once stopped, as the check above would
							if (!isRunning && isEnd) {
								return;
							}
						}
						logger.warn("=====================MediaCodec End======================");
					}
				}catch (Exception e) {
					logger.error(Lib.getTrace(e));
				}finally {
					StopEncoder();
				}
			}
		});
		encoderThread.start();
	}

	/**
	 * Copies the Y plane and swaps neighbouring chroma bytes across iSize/2 bytes. Nothing is
	 * written if either array is null.
	 */
	private void NV21ToNV12(byte[] nv21,byte[] nv12,int width,int height){
		if(nv21 == null || nv12 == null) return;
		int iSize = width*height;
		System.arraycopy(nv21, 0, nv12, 0, iSize);
		for(int i=0; i<iSize; i++){
			nv12[i] = nv21[i];
		}
		for (int i = 0; i < iSize / 2; i += 2) {
			nv12[iSize + i + 1] = nv21[i + iSize];
		}
		for (int i = 0; i < iSize / 2; i += 2) {
			nv12[iSize + i] = nv21[i + iSize + 1];
		}
	}

	/**
	 * Returns microseconds. Example: framerate 15 and frameIndex 30 give 132 + 2,000,000.
	 */
	private long computePresentationTime(long frameIndex) {
		return 132 + frameIndex * 1000000 / m_framerate;
	}
	
	/**
	 * Returns null for a null bitmap; otherwise width*height*3/2 bytes.
	 */
	public static byte[] getYUVByBitmap(Bitmap bitmap){
		if(bitmap == null){
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = width * height;
		int pixels[] = new int[size];
		bitmap.getPixels(pixels,0,width,0,0,width,height);
		byte[] data = rgb2nv12(pixels,width,height);
		return data;
	}

	/**
	 * Y is clamped to 16..255, and U and V to 0..255. All four pixels of a 2x2 block write the
	 * same chroma pair, so the last pixel written wins. Example: width 4 at i=3, j=1 gives uvIndex
	 * 16 + 0 + 2 = 18.
	 */
	public static byte[]  rgb2nv12(int[] rgba,int width ,int height) {
		int frameSize = width * height;
		byte[] yuv420sp = new byte[frameSize * 3 / 2];
		int R, G, B, Y, U, V;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// Bitmap.getPixels gives ARGB ints: red in bits 16-23, blue in the low byte
				int rgb = rgba[j * width + i] & 0xffffff;
				R = (rgb >> 16) & 0xff;
				G = (rgb >> 8) & 0xff;
				B = rgb & 0xff;
				Y = (int) (0.299 * R + 0.587 * G + 0.114 * B);
				U = (int) (-0.1687 * R - 0.3313 * G + 0.5 * B + 128);
				V = (int) (0.5 * R - 0.4187 * G - 0.0813 * B + 128);
				// a plane of Y followed by interleaved VU pairs, one pair per 2x2 block of pixels
				int uvIndex = frameSize + (j >> 1) * width + (i & ~1);
				yuv420sp[j * width + i] = (byte) (Y < 16 ? 16 : (Y > 255 ? 255 : Y));
				yuv420sp[uvIndex] = (byte) (V < 0 ? 0 : (V > 255 ? 255 : V));//V
				yuv420sp[uvIndex + 1] = (byte) (U < 0 ? 0 : (U > 255 ? 255 : U));//U
			}
		}
		return yuv420sp;
	}

	/**
	 * Assumes y.length equals stride*height. It takes every second U and V sample, V first.
	 * Example: stride 4, height 2, and u and v of 4 bytes each fill nv21[8..11] with v[0], u[0],
	 * v[2], u[2].
	 */
	public static void yuv422ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
		System.arraycopy(y, 0, nv21, 0, y.length);
		//VU平铺
		int length = y.length + u.length / 2 + v.length / 2;
		int uIndex = 0;
		int vIndex = 0;
		for (int i = stride * height; i < length; i += 2) {
			nv21[i] = v[vIndex];
			nv21[i + 1] = u[uIndex];
			vIndex += 2;
			uIndex += 2;
		}
	}
	
	/**
	 * Treats src as one byte plane with stride columns and emits columns from right to left, each
	 * from top to bottom. Example: stride 3 with rows abc/def gives cfbead. dst must hold at least
	 * src.length bytes.
	 */
	public static void rotate270(byte[] src, byte[] dst, int stride){
		int width = stride;
		int height = src.length/width;
		int pos = 0;
		for (int i = width -1; i >= 0 ; i--) {
			for (int j = 0; j < height; j++) {
				dst[pos++] = src[j*width+i];
			}
		}
	}
}
