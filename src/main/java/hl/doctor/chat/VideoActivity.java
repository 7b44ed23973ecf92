/*
 * Records a clip while the record button is held: camera frames and microphone audio are encoded
 * and muxed into an MP4, and the MP4's name is returned to the calling screen. Once camera and
 * microphone permission is held, the TextureView listener opens a camera2 device. That device's
 * repeating request feeds both the on-screen texture and a 720x405 YUV ImageReader. Each reader
 * image is repacked to NV21, converted to I420, mirrored for the front lens, turned 90 degrees and
 * put on the static YUVQueue, but only while an AvcEncoder exists. start_video on touch down
 * builds the muxer and both encoders, whose listeners add tracks and samples to the VideoMuxer
 * singleton; stop_video on touch up stops audio, waits for the queue to empty and stops the video
 * thread.
 */
package hl.doctor.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.libyuv.YuvUtils;
import hl.doctor.utils.AudioChatUtils;
import hl.doctor.utils.AudioEncoder;
import hl.doctor.utils.AvcEncoder;
import hl.doctor.utils.Utils;
import hl.doctor.utils.VideoMuxer;
import hl.doctor.view.FixTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class VideoActivity extends BaseActivity {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    public VideoActivity(){
    }
    /**
     * Chooses the lens in initCamera2: false, the starting value, selects a back camera, and the
     * switch button flips it. When true, each frame is also mirrored left-right before it is
     * turned.
     */
    private boolean isFrontFacing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_video);

        initViews();
        initTexture();
        initListener();

        // Until both permissions are held, the texture listener stays cleared (see initTexture),
        // so the camera opens only from here, from permissionSuccess or on return from settings.
        if (checkAndRequestPermission(this,new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},REQUEST_PERMISSION_VIDEO)){
            fixTextureView.getTextureView().setSurfaceTextureListener(surfaceTextureListener);
            fixTextureView.setVisibility(View.VISIBLE);
        }
    }

    private SurfaceView surfaceView;

    private ImageView imageControl;

    private ImageView imageClose;

    private ImageView imageCameraChange;

    private FixTextureView fixTextureView;  //便于控制预览界面大小的TextureView

    private SurfaceTexture surfaceTexture;

    /**
     * Fixed capture size used for the preview buffer, the ImageReader and the view's aspect ratio;
     * after the 90-degree turn, queued frames are 405 wide by 720 tall.
     */
    Size previewSize;

    AudioChatUtils audioChatUtils;

    DoingDialog doingDialog;

    private void initViews() {
        surfaceView = findViewById(R.id.chat_short_video_surface);
        imageControl = findViewById(R.id.chat_short_video_control);
        imageClose = findViewById(R.id.chat_video_close);
        imageCameraChange = findViewById(R.id.chat_camera_change_button);
        fixTextureView = findViewById(R.id.chat_short_video_texture);

        previewSize = new Size(720,405);
    }

    private void initListener(){
        // Being clickable makes the view's own touch handling consume ACTION_DOWN even though
        // onTouch returns false, which keeps ACTION_UP arriving here.
        imageControl.setClickable(true);
        imageControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEvent.ACTION_DOWN == motionEvent.getAction()){
                    imageControl.setImageResource(R.drawable.video_stop);

                    // The random .h264 name goes to AvcEncoder in start_video; the file handed
                    // back on release is muxerName instead.
                    fileName = Utils.getRandomName("test.h264");

                    start_video();
                }else if (MotionEvent.ACTION_UP == motionEvent.getAction()){
                    imageControl.setImageResource(R.drawable.video_start);
                    // start_video failed (e.g. before the first frame gave the size): nothing was
                    // recorded, so nothing is handed back and the screen stays for another try.
                    if (avcEncoder == null) {
                        return false;
                    }

                    // The encoder is marked as ending before stop_video, which waits for YUVQueue
                    // to empty and stops the encoder thread; the result and finish come only after
                    // that wait returns.
                    avcEncoder.setEnd(true);

                    stop_video();
                    setResult(RESULT_OK, new Intent().putExtra("fileName", muxerName));
                    finish();
                }
                return false;
            }
        });
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing discards the recording: the video encoder is ended and stopped without
                // going through stop_video, and no result is set before finish.
                if (avcEncoder != null){
                    avcEncoder.setEnd(true);
                    avcEncoder.StopThread();
                    avcEncoder = null;
                }
                if (handlerThread != null){
                    handlerThread.interrupt();
                    handlerThread = null;
                }
                finish();
            }
        });
        imageCameraChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first and then reopening with the flipped flag builds a fresh
                // ImageReader and session for the other lens; closeCamera acts only if both the
                // device and the reader exist.
                closeCamera();
                if (isFrontFacing){
                    isFrontFacing = false;
                }else{
                    isFrontFacing = true;
                }
                initCamera2();
            }
        });
    }

    private void sendVideoFileName(){
        Intent intent = new Intent();
        intent.setAction("hl.doctor.short.video");
        intent.putExtra("fileName",fileName);
    }

    private void initTexture(){
        // Both views start hidden and without a listener, so onSurfaceTextureAvailable, and with
        // it the camera, cannot run before permission is granted.
        surfaceView.setVisibility(View.GONE);
        fixTextureView.setVisibility(View.GONE);
        fixTextureView.getTextureView().setSurfaceTextureListener(null);
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Opens the camera once the texture exists; onOpened later reads the surface texture
            // back from the view itself.
            initCamera2();
            surfaceTexture = surface;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Closes the device and the reader when the texture goes away, because the preview
            // target no longer exists.
            closeCamera();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Request code for the combined audio and camera request; permissionSuccess and permissionFail
     * react only to this code.
     */
    private final int REQUEST_PERMISSION_VIDEO = 0x1240;

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if (requestCode == REQUEST_PERMISSION_VIDEO) {
            fixTextureView.getTextureView().setSurfaceTextureListener(surfaceTextureListener);
            fixTextureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void permissionFail(int requestCode) {
        super.permissionFail(requestCode);
        if (requestCode == REQUEST_PERMISSION_VIDEO){
            showWaringDialog();
        }
    }

    private void showWaringDialog(){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status","warn");
            jsonObject.put("content","使用该功能需要拍照和麦克风权限，请前往系统设置开启权限");
            jsonObject.put("hascancel",true);
            StatusDialog dialog = DialogBuild.build(VideoActivity.this,jsonObject);
            // Confirming opens this app's system settings page with request code 1, which
            // onActivityResult checks; cancelling dismisses the dialog and closes the activity.
            DialogBuildInterface dialogBuildInterface = new PermissionWarningDialog(dialog);
            dialog.SetInterface(dialogBuildInterface);
            dialog.SetCancleName("取消");
            dialog.SetConfirmName("去设置");
            dialog.show();
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
    }

    private class PermissionWarningDialog implements DialogBuildInterface{

        private StatusDialog dialog;

        PermissionWarningDialog(StatusDialog dialog){
            this.dialog = dialog;
        }
        @Override
        public void exec_ok(JSONObject jsonObject) {
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivityForResult(intent,1);
        }

        @Override
        public void exec_cancel(JSONObject jsonObject) {
            dialog.dismiss();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the handler thread and releases the camera when the activity ends;
        // closeCamera does this only if both the device and the reader were created.
        if (handlerThread != null){
            handlerThread.interrupt();
            handlerThread = null;
        }
        closeCamera();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the settings page, the preview starts as in onCreate if both permissions
        // are now granted; otherwise the screen closes.
        if (requestCode == 1) {
            if (checkSinglePermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO})){
                fixTextureView.getTextureView().setSurfaceTextureListener(surfaceTextureListener);
                fixTextureView.setVisibility(View.VISIBLE);
            }else{
                finish();
            }
        }
    }

    private String cameraID;

    CameraManager cameraManager;

    /**
     * Recreated on every initCamera2 call with room for 5 images; its surface is the second
     * capture target next to the preview.
     */
    ImageReader mImageReader;

    Handler mHandler;

    CameraDevice mCameraDevice;

    private CaptureRequest.Builder mPreviewBuilder;

    HandlerThread handlerThread;

    /**
     * 初始化摄像头
     */
    private void initCamera2() {
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            // Takes the first camera whose lens matches isFrontFacing (true selects front, false
            // back). If that camera has no configuration map, the loop still stops and cameraID
            // keeps its previous value.
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null){
                    if (isFrontFacing){
                        if (facing == CameraCharacteristics.LENS_FACING_FRONT){
                            StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (streamConfigurationMap != null){
                                Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                                StringBuilder sbuf = new StringBuilder();
                                for (Size size : sizes){
                                    sbuf.append(size.getWidth()).append(" | ").append(size.getHeight()).append("     ");
                                }
                                logger.warn("size->"+sbuf.toString());
                                logger.warn("preview->"+previewSize.toString());
                                fixTextureView.setAspectRation(previewSize.getWidth(), previewSize.getHeight());
                                cameraID = id;
                            }
                            logger.warn("onSurfaceTextureAvailable: front camera is cameraid=" + id);
                            break;
                        }
                    }else{
                        if (facing == CameraCharacteristics.LENS_FACING_BACK){
                            StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (streamConfigurationMap != null){
                                Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                                StringBuilder sbuf = new StringBuilder();
                                for (Size size : sizes){
                                    sbuf.append(size.getWidth()).append(" | ").append(size.getHeight()).append("     ");
                                }
                                logger.warn("size->"+sbuf.toString());
                                logger.warn("preview->"+previewSize.toString());
                                fixTextureView.setAspectRation(previewSize.getWidth(), previewSize.getHeight());
                                cameraID = id;
                            }
                            logger.warn("onSurfaceTextureAvailable: front camera is cameraid=" + id);
                            break;
                        }
                    }
                }
            }
            // Created after the lens is chosen, at previewSize whatever sizes were just logged,
            // and registered before openCamera so it exists when onOpened adds its surface.
            mImageReader = ImageReader.newInstance(previewSize.getWidth(),previewSize.getHeight(), ImageFormat.YUV_420_888,5);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener,mHandler);
            // openCamera needs the CAMERA permission; without it the method returns with the
            // reader created but no camera opened.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            cameraManager.openCamera(cameraID,mCameraDeviceStateCallback,mHandler);
        } catch (CameraAccessException e) {
            logger.warn(Lib.getTrace(e));
        } catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }

    }

    ImageView imageView;

    /**
     * Size of the latest frame, written by the image listener and read in start_video; it stays 0
     * until the first frame arrives.
     */
    private int imageWidth;

    private int imageHeight;

    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images, so when conversion falls behind,
            // frames are skipped instead of piling up in the reader.
            Image image = reader.acquireLatestImage();
            if (image == null){
                return;
            }
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            imageView = findViewById(R.id.imageView);
            getBitmapFromImage(image);

            // Closing returns the buffer to the reader, which holds at most 5 images; images left
            // open would block further acquisition.
            image.close();
        }
    };

    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            try{
                mCameraDevice = cameraDevice;
                surfaceTexture = fixTextureView.getTextureView().getSurfaceTexture();
                // Sizes the texture buffer to previewSize so that the on-screen stream matches the
                // 720x405 stream the reader gets.
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(),previewSize.getHeight());
                Surface surface = new Surface(surfaceTexture);
                //创建一个CatpureRequest.Builder, 并设置目标Surface
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewBuilder.addTarget(surface);

                //添加目标Surface
                mPreviewBuilder.addTarget(mImageReader.getSurface());

                // The session outputs list the same two surfaces that were added as targets; a
                // request may only target surfaces configured in its session.
                mCameraDevice.createCaptureSession(Arrays.asList(surface,mImageReader.getSurface()), mStateCallBack, mHandler);
            }catch (CameraAccessException e){
                logger.warn(Lib.getTrace(e));
            }

            logger.warn("mStateCallback----onOpened---");
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            logger.warn("mStateCallback----onDisconnected---");
            cameraDevice.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            logger.warn("mStateCallback----onError---");
            camera.close();
        }
    };

    private CameraCaptureSession.StateCallback mStateCallBack = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
            //开始预览
            try {
                // The repeating request streams every frame to both the preview and the
                // ImageReader until the device closes; continuous-picture autofocus and auto-flash
                // exposure apply to all of these frames.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                CaptureRequest captureRequest = mPreviewBuilder.build();
                cameraCaptureSession.setRepeatingRequest(captureRequest, null, mHandler);
            } catch (CameraAccessException e) {
                logger.warn(Lib.getTrace(e));
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

        }
    };

    /**
     * Repacks a YUV_420_888 image into NV21, then into a turned I420 frame; it returns null on
     * every path, and the frame leaves only through YUVQueue. At 720x405, ySize is 291600 and
     * nv21Size is 437400: 291600 bytes are Y and 145799 are VU, so the last byte stays zero.
     */
    public Bitmap getBitmapFromImage(Image image){
        long currentTime = System.currentTimeMillis();
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int nv21Size = width * height * 3/2;
        int depth = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        int depth2 = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888);

        Image.Plane[] planes = image.getPlanes();

        int yrbsize = planes[0].getBuffer().remaining();
        int urbsize = planes[1].getBuffer().remaining();
        int vrbsize = planes[2].getBuffer().remaining();

        // The strides come from the V plane and decide the copy path below; a pixel stride other
        // than width, for example 2, selects the row-by-row path.
        int pixelStride = planes[2].getPixelStride();
        int rowStride = planes[2].getRowStride();
        byte[] nv21Bytes = new byte[nv21Size];
        byte[] y=new byte[yrbsize];
        byte[] u=new byte[urbsize];
        byte[] v=new byte[vrbsize];

        byte[] yPlane;


        planes[0].getBuffer().get(y);
        planes[1].getBuffer().get(u);
        planes[2].getBuffer().get(v);

        // Copies the Y buffer and the V buffer in one block each, padding included, with no
        // per-row repacking.
        if (pixelStride == width){
            System.arraycopy(y,0,nv21Bytes,0,rowStride*height);
            System.arraycopy(v,0,nv21Bytes,rowStride*height,rowStride*height/2-1);
        }else {
            yPlane = new byte[ySize];
            byte[] bb = new byte[ySize/2-1];
            byte[] vuPlane = new byte[ySize/2-1];
            for (int row = 0; row < height; row++){
                // Y rows are copied width bytes at a time, which drops the rowStride padding at
                // the end of each source row.
                System.arraycopy(y,rowStride*row,yPlane,row*width,width);
                // Each even image row yields one chroma row: width bytes of the V plane starting
                // at rowStride*row/2, written at row*width/2. When that plane holds V and U
                // interleaved, these bytes form the VU row that NV21 expects.
                if(row%2 == 0){
                    // The last chroma row fills what vuPlane has left: width-1 bytes for an even
                    // height, and part of a row for an odd one such as 405.
                    if (row >= height-2){
                        // For 405 rows, row 404 writes 145799-145440 = 359 bytes at offset 145440,
                        // right after row 402's 720 bytes at 144720.
                        System.arraycopy(v,rowStride*row/2,vuPlane,row*width/2,vuPlane.length-row*width/2);
                    }else{
                        System.arraycopy(v,rowStride*row/2,vuPlane,row*width/2,width);
                    }
                }
            }

            System.arraycopy(yPlane,0,nv21Bytes,0,width*height);
            System.arraycopy(vuPlane,0,nv21Bytes,width*height,ySize/2-1);
        }

        long nv21Time = System.currentTimeMillis()-currentTime;

        byte[] i420Bytes = new byte[nv21Size];
        // Rotation 0 makes this step only the NV21 to I420 conversion; the turn happens in the
        // next step.
        YuvUtils.yuvNV21ToI420AndRotate(nv21Bytes,width,height,i420Bytes,0);//顺时针旋转0
        byte[] i420Bytes2 = new byte[nv21Size];
        // Front-lens frames get a left-right mirror before the 90-degree turn; on both paths a
        // 720x405 input ends as a 405x720 frame in i420Bytes2.
        if (isFrontFacing) {
            byte[] i420Bytes2_1 = new byte[nv21Size];
            YuvUtils.yuvMirrorI420LeftRight(i420Bytes, width, height, i420Bytes2_1);//左右镜像
            YuvUtils.yuvRotateI420(i420Bytes2_1, width, height, i420Bytes2, 90);
        }else {
            YuvUtils.yuvRotateI420(i420Bytes, width, height, i420Bytes2, 90);
        }

        try{
            // Frames are queued only while recording; put blocks while the 10-slot queue is full,
            // which holds the image callback until a slot frees.
            if (avcEncoder!=null)
            YUVQueue.put(i420Bytes2);
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }


        return null;
    }

    public void closeCamera(){
        // Closes only when both exist; if the device is still null, for example before onOpened,
        // the reader is left open too.
        if(mCameraDevice != null && mImageReader != null) {
            mCameraDevice.close();
            mImageReader.close();
        }
    }

    AvcEncoder avcEncoder = null;

    AudioEncoder audioEncoder = null;

    private String fileName;

    private String muxerName;   // the MP4 under the user folder, handed back to the chat

    /**
     * Static with capacity 10, so one queue is shared by every instance; stop_video polls its size
     * to know when the video thread may stop.
     */
    public static BlockingQueue<byte[]> YUVQueue = new ArrayBlockingQueue<>(10);

    public void start_video(){
        logger.warn("start_video");

        try{
            // The muxer writes under the user file path, but only the bare name is kept in
            // muxerName and returned to the caller.
            muxerName = "muxer"+Utils.getRandomName("muxer.mp4");
            VideoMuxer.getInstance().initMediaMuxer(Utils.getUserFilePath()+muxerName);
            // Width and height are passed swapped because queued frames are turned 90 degrees, so
            // 720x405 images become 405x720 frames; both values are 0 if no frame has arrived yet.
            avcEncoder = new AvcEncoder(imageHeight,imageWidth,10,fileName,avcEncoderListener);

            audioEncoder = new AudioEncoder();
            audioEncoder.setAudioEncodeListener(audioEncodeListener);
            audioEncoder.start_audio();

            avcEncoder.StartThread();
        }catch (Exception e){
            logger.error(Lib.getTrace(e));
            // Clearing the encoder makes the touch-up handler skip stopping and returning a
            // result, and it stops frames from being queued.
            avcEncoder = null;
            return;
        }
    }

    private AvcEncoder.AvcEncoderListener avcEncoderListener = new AvcEncoder.AvcEncoderListener() {
        @Override
        public void getH264Data(ByteBuffer byteBuffer, MediaCodec.BufferInfo mBufferInfo) {
            Map<String,Object> vMap = new HashMap<>();
            vMap.put("index",VideoMuxer.getInstance().mVideoTrackIndex);
            vMap.put("data",byteBuffer);
            vMap.put("info",mBufferInfo);
            VideoMuxer.getInstance().muxVideo((Integer) vMap.get("index"), mBufferInfo, byteBuffer, true);
        }

        @Override
        public void getMediaFormat(MediaFormat format) {
            // Registers the encoder's output format as the video track; the audio listener does
            // the same with flag false.
            VideoMuxer.getInstance().addTrack(format,true);
        }
    };

    private AudioEncoder.AudioEncodeListener audioEncodeListener = new AudioEncoder.AudioEncodeListener() {
        @Override
        public void getAACData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            Map<String,Object> aMap = new HashMap<>();
            aMap.put("index",VideoMuxer.getInstance().mAudioTrackIndex);
            aMap.put("data",byteBuffer);
            aMap.put("info",bufferInfo);
            // Each encoded audio chunk goes to the muxer's audio track with flag false, mirroring
            // the video listener.
            VideoMuxer.getInstance().muxVideo((Integer) aMap.get("index"), bufferInfo, byteBuffer, false);
        }

        @Override
        public void getMediaFormat(MediaFormat format) {
            VideoMuxer.getInstance().addTrack(format,false);
        }

        @Override
        public void getAccTest(byte[] bytes) {
            //获取音频test aac
            try {
                // AAC bytes reported here are also written to fileOutputStream; any write error is
                // logged and recording goes on.
                fileOutputStream.write(bytes);
            }catch (Exception e){
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    public void stop_video(){
        logger.warn("stop_video");
        try{
            if (audioEncoder != null){
                // Audio is stopped and released first, before the wait on the video queue.
                audioEncoder.setRecordstart(false);
                audioEncoder.stopEncoding();
                audioEncoder.release();
                audioEncoder = null;
            }

            // wait until the encoder has drained all queued frames
            while (true){
                // The check spins without sleeping on the calling thread, here the touch
                // handler's, until the queue size reaches 0.
                if(YUVQueue.size()<=0){
                    break;
                }
            }
            // StopThread runs only after the queue is empty; any exception on the way is logged,
            // not thrown.
            avcEncoder.StopThread();
        }catch (Exception e){
            logger.error(Lib.getTrace(e));
        }
    }

    FileOutputStream cpmOutStream;
    FileOutputStream fileOutputStream;
    File pcmfile;
    File aacfile;

    private void closeTest(){
        try{
            cpmOutStream.flush();
            fileOutputStream.flush();
            cpmOutStream.close();
            fileOutputStream.close();
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
    }


}
