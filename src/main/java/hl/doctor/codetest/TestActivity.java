/*
 * Runs a test screen for audio and video paths. Holding audio_input records microphone PCM to a
 * file and starts AudioChatUtils capture plus an AAC decoder poll thread. Holding video_input
 * starts an H.264 encoder fed by camera YUV frames, and a decoder that shows the encoded output on
 * a second surface. init_btns wires the views and ends by calling init_video, which sizes the
 * previews, starts a camera handler thread and opens the camera once the first surface exists. Two
 * fields set the lifetime of the work: aacDecoder ends the audio poll threads, and avcEncoder
 * gates camera enqueueing and decoder end-of-stream.
 */
package hl.doctor.codetest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import hl.doctor.R;
import hl.doctor.chat.VideoActivity;
import hl.doctor.chat.bean.Mp3Buffer;
import hl.doctor.chat.utils.AACDecoder;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.utils.AudioChatUtils;
import hl.doctor.utils.AvcEncoder;
import hl.doctor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * 代码测试
 */
public class TestActivity extends BaseActivity {
    /**
     * One static logger for the class; every catch block in the screen sends its stack trace here
     * instead of rethrowing.
     */
    private static Logger logger = Logger.getLogger(TestActivity.class.getName());

    /**
     * Built with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread constructing the activity, the main thread. The file-playback runnable
     * of play_audio is posted here and therefore runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                msg.getData();
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    /**
     * The layout must be set before init_btns, because init_btns and init_video look up every view
     * with findViewById and would get null otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        init_btns();
    }

    /**
     * mHandler is created in init_video, which onCreate always reaches through init_btns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the camera's handler thread, which surfaceCreated uses for as long as the screen lives
        mHandler.getLooper().quitSafely();
    }

    /**
     * Static bounded queues, each holding at most 10 frames, shared by every instance of the
     * screen.
     */
    public static BlockingQueue<byte[]> YUVQueue = new ArrayBlockingQueue<>(10);
    /**
     * Carries encoded H.264 frames from avcEncoderListener to decode_video. The producer uses
     * offer, which drops a frame when all 10 slots are full rather than blocking the encoder. The
     * consumer uses take, which blocks until a frame arrives.
     */
    public static BlockingQueue<byte[]> DecodeQueue = new ArrayBlockingQueue<>(10);
    /**
     * Non-null means an audio poll thread keeps looping; each thread rereads this field on every
     * pass, so setting it to null ends the loop after the current iteration.
     */
    private AACDecoder aacDecoder;
    private AudioChatUtils audioChatUtils;

    /**
     * Wires the four test views and then calls init_video, so camera setup happens once per
     * onCreate, after the listeners exist.
     */
    public void init_btns() {
        TextView audio_input = findViewById(R.id.audio_input);
        audio_input.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Press starts microphone recording, codec logging, AudioChatUtils capture and an
                // AAC decoder; release tears the same pieces down. Returning false leaves the
                // touch unconsumed by the listener.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    //start
                    MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                    MediaCodecInfo[] list = mediaCodecList.getCodecInfos();
                    for (int i = 0; i < list.length; i++) {
                        MediaCodecInfo codecInfo = list[i];
                        String[] types = codecInfo.getSupportedTypes();
                        for (String type : types) {
                            logger.warn("MediaCodecList, name:" + codecInfo.getName() + ",type:" +  type);
                        }
                    }

                    // A fresh AudioChatUtils is made on every press; the player is initialised
                    // before capture starts, so play_audio calls have a player to write to.
                    audioChatUtils = new AudioChatUtils();

                    audioChatUtils.initAudioPlayer(TestActivity.this.getApplicationContext());
                    audioChatUtils.start_audio(TestActivity.this.getApplicationContext());
                    audioChatUtils.setAudioChatListener(new AudioChatUtils.AudioChatListener() {
                        @Override
                        public void getAudioData(byte[] data) {
                            logger.warn(data.length + Utils.bytes2HexString(data));

                            // Captured chunks are only played back once aacDecoder is set, which
                            // happens after the listener is registered. Each chunk gets 24 zero
                            // bytes in front: a 320-byte chunk becomes a 344-byte array with the
                            // audio at offset 24.
                            if(aacDecoder != null) {
                                audioChatUtils.play_audio(TestActivity.this, ByteBuffer.allocate(24 + data.length).put(new byte[24]).put(data).array());
                            }
                        }

                        @Override
                        public void getAudioVolume(int volume, long time) {
                            logger.warn(volume + "\t" + time);
                        }
                    });

                    // The decoder runs at 8000 Hz, the same rate as SAMPLE_RATE used for
                    // recording.
                    aacDecoder = new AACDecoder(8000);
                    aacDecoder.initDecoder();
                    aacDecoder.start();
                    // Poll thread: when getData returns null it sleeps 100 ms and retries;
                    // otherwise it logs the PCM in hex and plays it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while(aacDecoder!=null) {
                                try {
                                    byte[] mpcData  = aacDecoder.getData();
                                    if(mpcData == null) {
                                        Lib.msleep(100);
                                        continue;
                                    }
                                    logger.warn(Utils.bytes2HexString(mpcData));

                                    audioChatUtils.play_audio(TestActivity.this, mpcData);
                                } catch (Exception e) {
                                    // Any exception is logged and the loop goes on, so only
                                    // clearing aacDecoder ends the thread.
                                    logger.error(Lib.getTrace(e));
                                }
                            }
                        }
                    }).start();
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    //stop
                    stop_audio();
                    // Capture is stopped before the utilities are closed, so no callback lands on
                    // a closed player.
                    audioChatUtils.stopAudio();
                    audioChatUtils.closeUtils();

                    // The decoder is stopped first; the following null assignment lets the poll
                    // thread exit on its next check.
                    aacDecoder.stop();
                    // the poll thread runs while the field holds a decoder
                    aacDecoder = null;
                }
                return false;
            }
        });

        // Click replaces any running decoder with a new 8000 Hz one and starts another poll
        // thread. That thread plays through whatever audioChatUtils the last audio_input press
        // created.
        TextView audio_output = findViewById(R.id.audio_output);
        audio_output.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The old decoder is stopped before the field is reassigned, so only one decoder
                // stays started at a time.
                if(aacDecoder!=null) aacDecoder.stop();

                aacDecoder = new AACDecoder(8000);
                aacDecoder.initDecoder();
                aacDecoder.start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while(aacDecoder!=null) {
                            try {
                                byte[] mpcData      = aacDecoder.getData();
                                if(mpcData == null) {
                                    Lib.msleep(100);
                                    continue;
                                }
                                logger.warn(Utils.bytes2HexString(mpcData));

                                audioChatUtils.play_audio(TestActivity.this, mpcData);
                            } catch (Exception e) {
                                logger.error(Lib.getTrace(e));
                            }
                        }
                    }
                }).start();
            }
        });

        // Press starts encoding and decoding, release stops both; false leaves the touch
        // unconsumed.
        TextView video_input = findViewById(R.id.video_input);
        video_input.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    start_video();
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    stop_video();
                }
                return false;
            }
        });

        TextView video_output = findViewById(R.id.video_output);
        video_output.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {play_video();}
        });

        // Runs last because it needs the layout's surface views and layouts.
        init_video();


    }

    /**
     * The minimum buffer for 8000 Hz, mono, 16-bit PCM sizes both the recorder and the read chunk.
     * recordstart is raised before the thread starts so the loop is entered.
     */
    private void start_audio() {
        BufferSize          = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, AUDIO_FORMAT);
        audioRecord         = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_IN, AUDIO_FORMAT, BufferSize);
        File pcmFile = new File(Config.storage + "/audio.pcm");
        recordstart= true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The state check runs on the worker thread; an uninitialised recorder ends the
                // thread without recording.
                int state = audioRecord.getState();
                if (state == AudioRecord.STATE_UNINITIALIZED) {
                    DialogBuild.build(TestActivity.this, "AudioRecord STATE_UNINITIALIZED");
                    return;
                }
                audioRecord.startRecording(); //开始录制
                logger.warn( "开始录制");
                try {
                    // FileOutputStream without append truncates, so each recording replaces the
                    // previous audio.pcm.
                    FileOutputStream fileOutputStream = new FileOutputStream(pcmFile);//数据输出流
                    byte[] bytes = new byte[BufferSize];
                    while (recordstart) {
                        // Blocks until up to one buffer of samples is read; the log shows the byte
                        // count of each pass.
                        int read = audioRecord.read(bytes, 0, bytes.length);
                        logger.warn("read --> " + read);
                        fileOutputStream.write(bytes);//把存放当前频率的字节数组写进输出流
                    }
                    logger.warn("run: 暂停录制");
                    // The recorder stops before the file is flushed and closed, and only after
                    // stop_audio clears the flag.
                    audioRecord.stop();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }catch (Exception e){
                    logger.error(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /**
     * Only lowers the flag; the recording thread sees it at its next loop check, after its current
     * read returns.
     */
    private void stop_audio() {
        recordstart             = false;
    }

    /**
     * 8000 Hz of 16-bit mono PCM is 8000 × 2 = 16000 bytes per second of audio.
     */
    public int      SAMPLE_RATE = 8000;
    public int      AUDIO_SOURCE= MediaRecorder.AudioSource.MIC;   //  指的是麦克风
    //音频假如是CHANNEL_IN_STEREO为双通道，才可以取 CHANNEL_IN_LEFT 和 CHANNEL_IN_RIGHT
    public int      AUDIO_FORMAT= AudioFormat.ENCODING_PCM_16BIT;
    //外界给的数据
    public int      CHANNEL_IN  = AudioFormat.CHANNEL_IN_MONO;
    //数据输出
    public int      CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Loop flag for the recording thread; start_audio sets it to true and stop_audio to false.
     */
    private boolean recordstart = true;
    /**
     * Shared by recorder and player: play_audio overwrites it with the AudioTrack minimum before
     * reading the file.
     */
    private int     BufferSize  = -1;
    private AudioRecord audioRecord = null;
    private AudioTrack  audioTrack  = null;

    /**
     * Plays audio.pcm through a streaming AudioTrack. A track is built only on API 23 and above
     * and only when none exists. The read-and-write loop is posted to the main-thread handler.
     */
    private void play_audio() {
        try {
            logger.warn("开始播放");
            BufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, AUDIO_FORMAT);
            // getMinBufferSize returns a negative error code for unsupported parameters, so any
            // value of zero or less ends playback with a dialog.
            if (BufferSize <= 0) {
                DialogBuild.build(this, "音频播放器不可用");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (audioTrack == null) {
                    audioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AUDIO_FORMAT)
                                    .setSampleRate(SAMPLE_RATE)
                                    .setChannelMask(CHANNEL_OUT)
                                    .build())
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setBufferSizeInBytes(BufferSize)
                            .build();
                }
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    FileInputStream fis = null;
                    try {
                        int count = 0;
                        byte[] buffer = new byte[BufferSize];
                        fis = new FileInputStream(Config.storage + "/audio.pcm");
                        while(true){
                            // Reading stops once available() reports nothing left, which for a
                            // local file is end of file; the -1 check covers a read that still
                            // hits the end.
                            if(fis.available() > 0){
                                int readCount = fis.read(buffer);
                                count += readCount;
                                if(readCount == -1){
                                    logger.warn("没有更多数据可以读取了");
                                    break;
                                }

                                // In stream mode write queues the chunk; play() is called after
                                // every successful write, and calling it on a playing track keeps
                                // it playing.
                                int writeResult = audioTrack.write(buffer, 0, readCount);
                                if(writeResult >= 0){
                                    audioTrack.play();
                                }
                            }else{
                                break;
                            }
                        }

                        // The track is released and cleared so the next play_audio builds a new
                        // one.
                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;

                        logger.warn("count --> " + count);
                    } catch (Exception e) {
                        logger.error(Lib.getTrace(e));
                    } finally {
                        // If the file could not be opened fis is still null; the resulting
                        // exception from close is swallowed here.
                        try{
                            fis.close();
                        }catch (Exception e){

                        }

                    }
                }
            });

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }


//摄像头
    CameraManager       mCameraManager;
    /**
     * Set in onOpened and closed again on disconnect or surface destruction.
     */
    CameraDevice        mCameraDevice;
    /**
     * Handler on the "camera2" thread; reader callbacks, openCamera and session callbacks all run
     * there, off the UI thread.
     */
    Handler             mHandler;
    ImageReader         imageReader;
    SurfaceHolder       surfaceviewholder;
    CameraCaptureSession mSession;//会话
    String              mCameraId;
    Size                camera2size;
    /**
     * Picks the camera, works out preview rotation and size, sizes both preview layouts, and
     * registers a surface callback. That callback opens the camera with a JPEG preview reader and
     * a YUV encoder reader.
     */
    public void init_video() {
        logger.warn("init_video");
        mCameraManager  = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        // The second assignment wins, so camera "1" is used for characteristics, orientation and
        // opening.
        mCameraId = "0";
        mCameraId = "1";

        //SurfaceView 可以在子线程里面进行绘图，
        //其实SurfaceView 内部就是通过 SurfaceHolder 获取画布Canvas 在子线程画图。
        get_orientation();
        camera2size                 = get_camera2(mCameraId);
        // With a 640×480 size and a 90 or 270 degree preview, the layout becomes 480×640, each
        // side plus 10 px margins.
        LinearLayout.LayoutParams params    = new LinearLayout.LayoutParams(camera2size.getWidth(), camera2size.getHeight());
        if(orientation_bool) {
            params                          = new LinearLayout.LayoutParams(camera2size.getHeight(), camera2size.getWidth());
        }
        params.setMargins(10, 10, 10, 10);

        LinearLayout surfaceviewlayout = findViewById(R.id.surfaceviewlayout);
        surfaceviewlayout.setLayoutParams(params);
        LinearLayout surfaceviewlayout2 = findViewById(R.id.surfaceviewlayout2);
        surfaceviewlayout2.setLayoutParams(params);

        surfaceview                 = findViewById(R.id.surfaceview);
        surfaceviewholder           = surfaceview.getHolder();

        // The thread lives until onDestroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("camera2");
        handlerThread.start();
        mHandler                    = new Handler(handlerThread.getLooper());
        surfaceviewholder.addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // 1 权限判断
                    if (ActivityCompat.checkSelfPermission(TestActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // At most 5 JPEG images can be held at once; each frame is decoded and drawn
                    // onto surfaceview's canvas.
                    perviewReader = ImageReader.newInstance(camera2size.getWidth(), camera2size.getHeight(), ImageFormat.JPEG, 5);
                    perviewReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override public void onImageAvailable(ImageReader reader) {
                            //复制
                            Image image = reader.acquireNextImage();
                            // The canvas is locked before decoding; the finally block both closes
                            // the image, freeing one of the 5 slots, and posts the canvas, even
                            // when decoding fails.
                            Canvas canvas = surfaceviewholder.lockCanvas();
                            try{
                                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                                byte[] bytes = new byte[buffer.remaining()];
                                buffer.get(bytes);

                                Bitmap bm0      = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                Bitmap bm1_rotate  = bm0;
                                // Rotates around the bitmap centre with filtering; for 90 degrees
                                // a 640×480 frame becomes 480×640.
                                if (orientation != 0){
                                    Matrix m = new Matrix();
                                    m.setRotate(orientation, (float) bm0.getWidth() / 2, (float) bm0.getHeight() / 2);
                                    bm1_rotate = Bitmap.createBitmap(bm0, 0, 0, bm0.getWidth(), bm0.getHeight(), m, true);
                                }

                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(Color.RED);
                                // A red 480×640 background is painted, then the bitmap is scaled
                                // to exactly that box. A 640×480 bitmap is scaled by 0.75
                                // horizontally and about 1.333 vertically, while a 480×640 one
                                // stays at scale 1.
                                canvas.drawRect(new Rect(0, 0, 480, 640), paint);
                                Matrix matrix = new Matrix();
                                float wScake = 480f / bm1_rotate.getWidth();
                                float hScake = 640f / bm1_rotate.getHeight();
                                matrix.postScale(wScake, hScake); // 长和宽放大缩小的比例

                                Bitmap bm2_scake = Bitmap.createBitmap(bm1_rotate, 0, 0, bm1_rotate.getWidth(), bm1_rotate.getHeight(), matrix, true);

                                Matrix matrix2 = new Matrix();
                                // Identity matrix, so the scaled bitmap is drawn at the canvas
                                // origin.
                                matrix2.postScale(1, 1);
                                canvas.drawBitmap(bm2_scake, matrix2, paint);
                            }catch (Exception e){
                                logger.error(Lib.getTrace(e));
                            }finally {
                                image.close();
                                surfaceviewholder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }, mHandler);

                    // Same size as the JPEG reader, with YUV_420_888 frames meant for the encoder.
                    imageReader = ImageReader.newInstance(camera2size.getWidth(), camera2size.getHeight(), ImageFormat.YUV_420_888, 5);
                    imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override public void onImageAvailable(ImageReader reader) {
                            //复制
                            Image image = reader.acquireNextImage();
                            try{
                                Image.Plane[] planes = image.getPlanes();
                                // Plane 0 is luma and planes 1 and 2 are the chroma planes; each
                                // is copied out before the image is closed.
                                ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
                                ByteBuffer buffer1 = image.getPlanes()[1].getBuffer();
                                ByteBuffer buffer2 = image.getPlanes()[2].getBuffer();

                                byte[] bytes0 = new byte[buffer0.remaining()];
                                buffer0.get(bytes0);
                                byte[] bytes1 = new byte[buffer1.remaining()];
                                buffer1.get(bytes1);
                                byte[] bytes2 = new byte[buffer2.remaining()];
                                buffer2.get(bytes2);

                                // Prints plane count, sizes and strides only for the first frame
                                // after the screen is created.
                                if(printfirst) {
                                    logger.warn("image.getPlanes() " + image.getPlanes().length);
                                    logger.warn("bytes0 size = " + bytes0.length + " - " + planes[0].getRowStride() + " - " + planes[0].getPixelStride());
                                    logger.warn("bytes1 size = " + bytes1.length + " - " + planes[1].getRowStride() + " - " + planes[1].getPixelStride());
                                    logger.warn("bytes2 size = " + bytes2.length + " - " + planes[2].getRowStride() + " - " + planes[2].getPixelStride());
                                    printfirst = false;
                                }

                                // Frames are only queued while start_video's encoder exists.
                                if(avcEncoder != null) {
                                    if(image.getFormat() == ImageFormat.YUV_420_888) {
                                        // 640x480 YUV420 帧，仅填入旋转后的 Y 平面
                                        byte[] b = new byte[460800];

                                        // rotate270 walks the Y plane by its row stride. Only
                                        // bytes0.length bytes are copied into the 640×480 YUV420
                                        // buffer of 640 × 480 × 1.5 = 460800 bytes. The rest keeps
                                        // Java's default zeros.
                                        int rowStride = planes[0].getRowStride();
                                        byte[] b270 = new byte[bytes0.length];
                                        AvcEncoder.rotate270(bytes0, b270, rowStride);
                                        System.arraycopy(b270, 0, b, 0, bytes0.length);

                                        // Frames go to VideoActivity's queue, not this class's.
                                        // put blocks while that queue is full, which stalls this
                                        // camera handler thread.
                                        VideoActivity.YUVQueue.put(b);
                                    }
                                }
                            }catch (Exception e){
                                logger.error(Lib.getTrace(e));
                            }finally {
                                image.close();
                            }
                        }
                    }, mHandler);

                    // 进入相机，获取回调
                    mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                        // Builds one preview request aimed at both readers, then creates a session
                        // over the same two surfaces. Every surface targeted by a request has to
                        // belong to the session.
                        @Override public void onOpened(@NonNull CameraDevice camera) {
                            // 赋值本地
                            mCameraDevice = camera;
                            try{
                                final CaptureRequest.Builder mPreviewBuilder;
                                // 设置预览请求
                                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                // 设置预览请求 目标， 最终展示需要它，ImageReader 接收某块需要他
                                mPreviewBuilder.addTarget(perviewReader.getSurface());
                                // With both targets on the repeating request, each capture
                                // produces a JPEG frame and a YUV frame.
                                mPreviewBuilder.addTarget(imageReader.getSurface());

                                // 创建会话请求 参数一：输出 Surface 列表
                                mCameraDevice.createCaptureSession(Arrays.asList(perviewReader.getSurface(), imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                                    // Continuous-picture autofocus and auto-exposure with auto
                                    // flash are set before the request is built, so every repeated
                                    // capture carries them.
                                    @Override public void onConfigured(@NonNull CameraCaptureSession session) {
                                        //创建会话
                                        mSession = session;
                                        try{
                                            //4 设置捕获请求
                                            //设置自动对焦 这里一直对焦
                                            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                            //设置自曝光
                                            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                                            //设置预览时连续捕获图像数据

                                            mSession.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
                                        }catch (Exception e){
                                            logger.error(Lib.getTrace(e));
                                        }
                                    }

                                    // Runs on mHandler's looper thread, which is why a Toast can
                                    // be shown from here.
                                    @Override public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                        Toast.makeText(TestActivity.this, "配置失败", Toast.LENGTH_SHORT).show();
                                    }
                                }, mHandler);
                            }catch (Exception e){
                                logger.error(Lib.getTrace(e));
                            }
                        }

                        // Only the device is closed here; the session and readers are closed in
                        // surfaceDestroyed.
                        @Override public void onDisconnected(@NonNull CameraDevice camera) {
                            //关闭摄像头
                            mCameraDevice.close();
                        }

                        @Override public void onError(@NonNull CameraDevice camera, int error) {

                        }
                    }, mHandler);
                }catch (Exception e){
                    logger.error(Lib.getTrace(e));
                }
            }

            // Size or format changes are only logged; the camera stream keeps its original size.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                logger.warn("surfaceChanged");
            }

            // The session is closed before the device it belongs to, and the readers last.
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                logger.warn("surfaceDestroyed");
                // surfaceCreated opens all of these again when the surface comes back
                if (mSession != null) {
                    mSession.close();
                }
                if (mCameraDevice != null) {
                    mCameraDevice.close();
                }
                if (imageReader != null) {
                    imageReader.close();
                }
                if (perviewReader != null) {
                    perviewReader.close();
                }
            }
        });
    }

    /**
     * Picks the largest JPEG output by area, then scales it to width 640 keeping the aspect ratio.
     * 4032×3024 gives 640×480, and 4000×2250 gives 640×360, since integer division truncates.
     * 640×480 is returned when no sizes are listed or lookup throws.
     */
    public Size get_camera2(String mCameraId) {
        Size selectSize = new Size(640, 480);
        try {
            CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);

            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            //JPEG 支持的输出尺寸
            Size[] outputSizes      = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);

            if (outputSizes == null || outputSizes.length == 0) {
                return selectSize;
            }

            // Strict greater-than keeps the first of several sizes with equal area.
            int maxsize = 0;
            for (int i = 0; i < outputSizes.length; i++) {
                Size itemSize   = outputSizes[i];
                int xx          = itemSize.getWidth() * itemSize.getHeight();
                if (xx > maxsize) {
                    maxsize     = xx;
                    selectSize  = itemSize;
                }
            }

            int yw = 640;
            int yh = selectSize.getHeight() * yw / selectSize.getWidth();
            selectSize = new Size(yw, yh);

            // Only logs the supported output formats; the result is unaffected.
            StreamConfigurationMap map = cameraCharacteristics.
                    get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            int[] formats = map.getOutputFormats();
            logger.warn("camera supported format: " + Arrays.toString(formats));

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        logger.warn("get_camera2 -> " + selectSize.getWidth() + " - " + selectSize.getHeight());
        return selectSize;
    }

    SurfaceView surfaceview;
    SurfaceView surfaceview2;
    SurfaceHolder surfaceview2holder;
    ImageReader  perviewReader;
    /**
     * -1 until get_orientation stores the preview rotation in degrees.
     */
    int orientation = -1;
    /**
     * True when the preview rotation is 90 or 270, meaning the displayed frame is taller than wide
     * and layout sides are swapped.
     */
    boolean orientation_bool = false;
    boolean printfirst = true;
    /**
     * getMediaFormat ignores the format; only encoded frames are used.
     */
    private AvcEncoder.AvcEncoderListener avcEncoderListener = new AvcEncoder.AvcEncoderListener() {
        @Override
        public void getMediaFormat(MediaFormat mediaFormat) {
        }
        @Override
        public void getH264Data(ByteBuffer mH264Data, MediaCodec.BufferInfo mBufferInfo) {
            // Each encoded frame goes to decode_video, which renders it onto surfaceview2.
            byte[] frame = new byte[mH264Data.remaining()];
            // Copies the remaining bytes out, since the encoder reuses its buffer after the
            // callback returns.
            mH264Data.get(frame);
            DecodeQueue.offer(frame);
        }
    };

    /**
     * Also a running flag: the YUV reader enqueues only while it is non-null, and decode_video
     * sends end-of-stream once it is null.
     */
    AvcEncoder avcEncoder = null;
    /**
     * Encoder and decoder are sized from surfaceview's current width and height. The decoder
     * renders straight onto surfaceview2's surface. Bit rate is width × height × 10, so 480×640
     * gives 3,072,000 bits per second.
     */
    public void start_video() {
        logger.warn("start_video");
        try {
            avcEncoder = new AvcEncoder(surfaceview.getWidth(), surfaceview.getHeight(), 2, Utils.getRandomName("test.h264"), avcEncoderListener);
            avcEncoder.StartThread();

            surfaceview2                = findViewById(R.id.surfaceview2);
            surfaceview2holder          = surfaceview2.getHolder();
            // 配置解码器
            MediaFormat mediaFormat     = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, surfaceview.getWidth(), surfaceview.getHeight());
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, surfaceview.getWidth() * surfaceview.getHeight() * 10);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);//关键帧间隔时间 单位s

            // Asks for the software decoder by name; if the device lacks it, an exception is
            // thrown and caught below.
            decoder = MediaCodec.createByCodecName("OMX.google.h264.decoder");
            decoder.configure(mediaFormat, surfaceview2holder.getSurface(), null, 0);
            decoder.start();

            // The decoding thread starts only after the decoder is configured and started, since
            // it dequeues from it at once.
            Thread videothread = new Thread(new decode_video());
            videothread.start();

        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
            avcEncoder = null;
        }
    }

    public void stop_video() {
        logger.warn("stop_video");
        try {
            // Clearing the encoder also stops the camera thread from queueing more YUV frames.
            if (avcEncoder != null) {
                avcEncoder.StopThread();
                avcEncoder = null;
            }
            if (decoder != null) {
                // As in a video call: the decode thread, woken by an empty packet, finds its codec
                // gone and ends.
                decoder.stop();
                decoder.release();
                decoder = null;
                DecodeQueue.offer(new byte[0]);
            }
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
    }

    public void play_video() {

    }

    public MediaCodec decoder;
    /**
     * Alternates feeding and draining the decoder with zero-timeout dequeues. Each free input
     * buffer takes one frame from DecodeQueue. Every ready output buffer is rendered to
     * surfaceview2. The loop ends on the output end-of-stream flag or on any exception.
     */
    private class decode_video implements Runnable
    {
        @Override
        public void run()
        {
            try {
                logger.warn("decode start OK.");
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean isEOS = false;
                while (true)
                {
                    if (!isEOS) {
                        // A zero timeout returns at once; a negative index means no input buffer
                        // is free, and only the output side runs this pass.
                        int inIndex = decoder.dequeueInputBuffer(0);
                        if (inIndex >= 0) {
                            // Once the encoder is gone, an empty buffer flagged end-of-stream is
                            // queued and no further input is fed.
                            if (avcEncoder == null) {
                                logger.error("InputBuffer BUFFER_FLAG_END_OF_STREAM 1");
                                decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isEOS = true;
                            } else {
                                // Blocks until a frame or stop_video's empty packet arrives;
                                // output draining waits meanwhile.
                                byte[] input = DecodeQueue.take();
                                if (input == null) {
                                    logger.error("InputBuffer BUFFER_FLAG_END_OF_STREAM 2");
                                    decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isEOS = true;
                                } else {
                                    // Each frame is queued with presentation time 0 and no flags.
                                    ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                                    buffer.clear();
                                    buffer.put(input);
                                    decoder.queueInputBuffer(inIndex, 0, input.length, 0L, 0);
                                }
                            }
                        }
                    }

                    // Zero timeout, so an empty output side logs a timeout and loops again.
                    int outIndex = decoder.dequeueOutputBuffer(info, 0);
                    switch (outIndex)
                    {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: //新的输出流类型
                            logger.error("New format " + decoder.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            logger.error("dequeueOutputBuffer timed out!");
                            break;
                        default:
                            ByteBuffer outputBuffer = decoder.getOutputBuffer(outIndex);

                            // Every ready buffer is released with render true, which displays it
                            // on the configured surface, then the next one is dequeued until none
                            // remain.
                            while (outIndex >= 0)
                            {
                                decoder.releaseOutputBuffer(outIndex, true);
                                outIndex = decoder.dequeueOutputBuffer(info, 0);
                            }
                            break;
                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    {
                        logger.error("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                }
            }catch (Exception e){
                logger.error(Lib.getTrace(e));
            }
        }
    }

    /**
     * Combines sensor orientation with display rotation; front cameras subtract the display angle.
     * A back sensor at 90 with rotation 1 gives (90 + 90 + 360) % 360 = 180. A front sensor at 270
     * with rotation 1 gives (270 − 90 + 360) % 360 = 180. A front sensor at 270 with rotation 0
     * gives 270.
     */
    private void get_orientation() {
        try {
            int rotation                = getWindowManager().getDefaultDisplay().getRotation();
            CameraCharacteristics characteristics
                                        = mCameraManager.getCameraCharacteristics(mCameraId);

            if (rotation == -1) {return;}
            // rotation is a Surface.ROTATION_* constant, 0-3 quarter turns
            int degrees                 = rotation * 90;
            int cameraOrientation       = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            boolean facingFront         = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;

            //前置摄像头方向取反
            if (facingFront)            degrees = -degrees;
            // Adding 360 keeps the sum non-negative after a front-camera negation before the
            // modulo.
            int previewOrientation      = (cameraOrientation + degrees + 360) % 360;

            orientation                 = previewOrientation;
            // An even number of quarter turns, 0 or 180, keeps the frame's shape; 90 and 270 give
            // 1 and 3 and set the swap flag.
            if((previewOrientation / 90) % 2 == 0) {
                orientation_bool        = false;
            }else{
                orientation_bool        = true;
            }
        }catch (Exception e){
            logger.error(Lib.getTrace(e));
        }
    }


}
