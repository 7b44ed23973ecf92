/*
 * Collects the details of a new AED site, checks them and submits them to the server in two steps:
 * first the record, then its photo. onCreate finds the views, fills the applicant name and phone
 * from the login info, and wires the listeners. The photo comes from the camera or the album
 * through a reused popup, and the location comes from GetAddrActivity. onActivityResult scales,
 * rotates and saves the picture under imageFileName and sets hasPhoto. The submit button runs
 * checkInputData, then sendApplyAED on a worker thread. Its reply reaches handler on the main
 * thread, which starts sendImage on success and closes the progress dialog on the final reply or
 * on any error.
 */
package hl.doctor.sos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.getaddr.GetAddrActivity;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.utils.JsonPackUtils;
import hl.doctor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AddAEDActivity extends BaseActivity{

    /**
     * Form fields: applicant and telephone are prefilled in initData, address and coordinates can
     * be filled from the location picker, and every one must be non-blank before submitting.
     */
    private EditText editAEDName, editAEDPlacement, editAEDLongitude, editAEDLatitude, editAEDLandMark, editAEDApplicant,
    editAEDAddress, editAEDTelephone;

    private TextView buttonAddAED;

    private ImageView imageAED, imageLocation;

    /**
     * Set only after a camera or album picture has been decoded, scaled and saved; checkInputData
     * refuses to submit while it is false.
     */
    private boolean hasPhoto;

    /**
     * Request code for the camera permission; permissionSuccess and onActivityResult both open the
     * camera when they see it.
     */
    private final int CAMERA_PERMISSION_APPLY = 2;
    /**
     * Activity-result codes; onActivityResult tells the camera, album and location replies apart
     * by these values, so they must stay distinct.
     */
    private final int CAMERA_REQUEST_CODE = 0x1340;
    private final int ALBUM_REQUEST_CODE = 0x1331;

    private final int LOCATION_REQUEST_CODE = 0x1351;

    /**
     * Built on first use in showPopupCamera and then kept, so its listeners are set up only once.
     */
    private PopupWindow popupWindow;

    /**
     * Name of the saved photo under Utils.getUserFilePath(); it is sent as the record's "image"
     * field and read back by sendImage.
     */
    private String imageFileName;

    /**
     * The file the camera is asked to write; it becomes imageFileName only when a photo comes
     * back, so a cancelled capture keeps the photo taken before.
     */
    private String cameraFileName;

    /**
     * Progress dialog shown for the whole two-step submit; only handler dismisses it.
     */
    private DoingDialog doingDialog;

    private static Logger logger = Logger.getLogger(AddAEDActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_aed);
        // initViews must run first because initData and initListener use the fields it sets.
        initViews();
        initData();
        initListener();
    }

    /**
     * 初始化View
     */
    private void initViews(){
        editAEDName = findViewById(R.id.edit_add_aed_name);
        editAEDPlacement = findViewById(R.id.edit_add_aed_placement);
        editAEDLongitude = findViewById(R.id.edit_add_aed_longitude);
        editAEDLatitude = findViewById(R.id.edit_add_aed_latitude);
        editAEDLandMark = findViewById(R.id.edit_add_aed_landmark);
        editAEDApplicant = findViewById(R.id.edit_add_aed_applicant);
        editAEDAddress = findViewById(R.id.edit_add_aed_address);
        editAEDTelephone = findViewById(R.id.edit_add_aed_telephone);


        imageAED = findViewById(R.id.add_aed_picture);

        imageLocation = findViewById(R.id.image_add_aed_location);

        buttonAddAED = findViewById(R.id.button_add_aed_info);

        doingDialog = new DoingDialog(this);
    }


    /**
     * 初始化数据
     */
    private void initData(){
        // The login name goes into the applicant field and the login phone into telephone; if the
        // lookup throws, the fields stay blank and checkInputData later asks the user to log in
        // again.
        try {
            hasPhoto = false;
            popupWindow = null;

            //填入登录用户的信息
            editAEDApplicant.setText(Config.getLoginInfo("user",String.class,""));
            editAEDTelephone.setText(Config.getLoginInfo("username",String.class,""));
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
    }


    /**
     * 初始化监听器
     */
    private void initListener(){
        LinearLayout linearBack = findViewById(R.id.activity_add_aed_return);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddAEDActivity.this.finish();
            }
        });

        imageAED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupCamera();
            }
        });

        imageLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GetAddrActivity returns the address and coordinates under LOCATION_REQUEST_CODE;
                // see onActivityResult.
                Intent intent = new Intent(AddAEDActivity.this, GetAddrActivity.class);
                startActivityForResult(intent, LOCATION_REQUEST_CODE);
            }
        });
        buttonAddAED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every check passes.
                if(checkInputData()){
                    sendApplyAED();
                }
            }
        });
    }


    /**
     * 检查数据完整性
     * @return 是否都填写完毕
     */
    private boolean checkInputData(){
        //检查急救箱名称
        if(isEmpty(editAEDName)){
            // The checks stop at the first blank field in this order, so only one dialog shows at
            // a time.
            DialogBuild.build(this,"急救箱名称不能为空！");
            return false;
        }
        //检查地址信息
        if(isEmpty(editAEDAddress)){
            DialogBuild.build(this,"地址不能为空!");
            return false;
        }
        //检查地标
        if(isEmpty(editAEDLandMark)){
            DialogBuild.build(this,"地标不能为空!");
            return false;
        }
        //检查经纬度
        if(isEmpty(editAEDLongitude) || isEmpty(editAEDLatitude)){
            DialogBuild.build(this,"经纬度不能为空!");
            return false;
        }
        //检查详细位置
        if(isEmpty(editAEDPlacement)){
            DialogBuild.build(this,"详细位置不能为空!");
            return false;
        }

        //检查登录用户信息
        if(isEmpty(editAEDApplicant)){
            DialogBuild.build(this,"获取用户名失败，请重新登录！");
            return false;
        }

        //检查联系方式
        if(isEmpty(editAEDTelephone)){
            DialogBuild.build(this,"获取联系方式失败，请重新登录！");
            return false;
        }

        // The photo is checked last; hasPhoto turns true only in onActivityResult after a picture
        // is saved.
        if(!hasPhoto){
            DialogBuild.build(this,"请添加现场照片！");
            return false;
        }

        return true;

    }


    /**
     * 提交申请
     */
    private void sendApplyAED(){

        // The dialog stays up across both requests; handler closes it after the photo upload
        // succeeds or any step fails.
        doingDialog.setMessage("正在提交中...");
        doingDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Field values are trimmed; lat and lon are parsed to doubles, so text that is
                    // not a number throws and lands in the catch below.
                    jsonObject.put("opt","AED_add");
                    jsonObject.put("name",editAEDName.getText().toString().trim());
                    jsonObject.put("address",editAEDAddress.getText().toString().trim());
                    jsonObject.put("lat",Double.parseDouble(editAEDLatitude.getText().toString().trim()));
                    jsonObject.put("lon",Double.parseDouble(editAEDLongitude.getText().toString().trim()));
                    jsonObject.put("username",editAEDTelephone.getText().toString().trim());
                    jsonObject.put("user",editAEDApplicant.getText().toString().trim());
                    jsonObject.put("place",editAEDPlacement.getText().toString().trim());
                    jsonObject.put("landmark",editAEDLandMark.getText().toString().trim());
                    // Only the photo's file name goes with the record; the bytes follow in
                    // sendImage once the record is accepted.
                    jsonObject.put("image",imageFileName);


                    // netserv is a shared static connection; when it is null, the user is told
                    // there is no server connection.
                    if(MainActivity.netserv != null) {
                        JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);

                        // A reply with an "error" key is a refusal and its text is shown; any
                        // other reply counts as success and triggers the photo upload through the
                        // handler.
                        if(retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("AED_add", retJSON.getString("error")));
                        }else {
                            handler.sendMessage(getHandlerMessage("AED_add", "ok"));
                        }
                    }else {
                        handler.sendMessage(getHandlerMessage("AED_add", "未连接到服务器"));
                    }
                }catch (Exception e){
                    logger.warn(Lib.getTrace(e));
                    // For example a latitude of "-": the handler closes the dialog and shows it.
                    handler.sendMessage(getHandlerMessage("AED_add", Lib.getTrace(e)));
                }
            }
        }).start();

    }


    /**
     * 设置图片
     */
    private void showPopupCamera() {

        // The popup is created once per activity and reused on later taps.
        if(popupWindow == null) {
            popupWindow = new PopupWindow(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            View popupView = View.inflate(AddAEDActivity.this, R.layout.popup_camera, null);
            popupWindow.setContentView(popupView);

            popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(AddAEDActivity.this, R.color.colorPrimary)));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.PopFromBottom);
            // With outside touches enabled, a tap outside the popup arrives as ACTION_OUTSIDE;
            // consuming it and dismissing closes the sheet.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });


            //添加拍照
            LinearLayout linearCameraPhoto = popupView.findViewById(R.id.camera_photo);
            linearCameraPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    //申请拍照权限
                    if (checkAndRequestPermission(AddAEDActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_APPLY)) {
                        takePhoto();
                    }
                    popupWindow.dismiss();
                }
            });
            //相册选择
            LinearLayout linearCameraAlbum = popupView.findViewById(R.id.camera_album);
            linearCameraAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goPhotoAlbum();
                    popupWindow.dismiss();
                }
            });
            linearCameraAlbum.setVisibility(View.VISIBLE);

            //取消
            LinearLayout linearCameraCancel = popupView.findViewById(R.id.camera_cancel);
            linearCameraCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
        }
        // Shown at the bottom of the main layout, centred, each time the photo is tapped.
        popupWindow.showAtLocation((View) findViewById(R.id.linear_add_aed), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 去相册
     */
    private void goPhotoAlbum() {
        Intent intent = new Intent();
        // ACTION_PICK with an image type lets the user choose a picture; the result comes back
        // under ALBUM_REQUEST_CODE.
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*"); //选择图片
        startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // A fresh random name for each capture means imageFileName still points at the earlier
        // photo until a new one is returned.
        cameraFileName = Utils.getRandomName("photo.jpg");
        File image = new File(Utils.getUserFilePath(), cameraFileName);
        if (image.exists())
            image.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //android7.0及以上的拍照方法
            imageUri = FileProvider.getUriForFile(AddAEDActivity.this, "hl.doctor.fileprovider", image);
        } else {
            imageUri = Uri.fromFile(image);
        }
        // The camera writes the full-size picture to this Uri instead of returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        this.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    /**
     * 发送现场照片数据
     */
    private void sendImage(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the photo saved by onActivityResult into memory in one piece.
                    File imagefile = new File(Utils.getUserFilePath(), imageFileName);
                    FileInputStream fileInputStream = new FileInputStream(imagefile);
                    byte[] datas = new byte[fileInputStream.available()];
                    fileInputStream.read(datas);
                    fileInputStream.close();

                    // JsonPackUtils turns the bytes and file name into a list of JSON messages
                    // that sendJsonList sends in one call.
                    List<JSONObject> list = JsonPackUtils.getJsonList(datas,imageFileName);
                    if(MainActivity.netserv != null){
                        JSONObject retJson = MainActivity.netserv.sendJsonList(list,20000);
                        logger.warn(retJson.toString());

                        // On a refusal, the handler shows the error text whatever step name is
                        // attached; only an "ok" result for AED_add_image completes the submit.
                        if(retJson.has("error")) {
                            handler.sendMessage(getHandlerMessage("AED_add_image1", retJson.getString("error")));
                        }else {
                            handler.sendMessage(getHandlerMessage("AED_add_image", "ok"));
                        }

                    }else{
                        handler.sendMessage(getHandlerMessage("AED_add_image","未连接到服务器"));
                    }

                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                    handler.sendMessage(getHandlerMessage("AED_add_image", Lib.getTrace(e)));
                }
            }
        }).start();
    }

    /**
     * Created on the main thread with the no-argument constructor, so it runs messages on that
     * thread's Looper; both workers post here, so only the main thread touches the views. The
     * bundle carries the step under "opt" and the result under "error", where "ok" means success.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                if (data.containsKey("error")) {
                    String error = data.getString("error", "");
                    // Success on AED_add starts the photo upload, and success on AED_add_image
                    // ends the flow with a toast. Any other text is an error: the dialog closes
                    // and the text is shown, e.g. a server refusal or an exception trace.
                    if(error.equals("ok")) {
                        if (data.containsKey("opt")) {
                            String opt = data.getString("opt", "");
                            if (opt.equals("AED_add")) {
                                sendImage();
                            } else if (opt.equals("AED_add_image")) {
                                if (doingDialog.isShowing()) {
                                    doingDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), "提交添加急救箱申请成功！请耐心等待管理员审核。", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else {
                        if (doingDialog.isShowing()) {
                            doingDialog.dismiss();
                        }
                        DialogBuild.build(AddAEDActivity.this,error);
                    }
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    /**
     * Writes the bitmap as a quality-50 JPEG into fileOri, replacing any existing file; camera
     * photos are overwritten in place, while album pictures go to a new file under the user path.
     */
    private void savebitmap(File fileOri, Bitmap bitmap) {
        try {

            if (fileOri.exists())
                fileOri.delete();
            else
                fileOri.createNewFile();

            FileOutputStream fos = new FileOutputStream(fileOri);

            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
    }



    /**
     * Blank means empty after trimming, so a field holding only spaces fails the check.
     */
    private boolean isEmpty(EditText editText){
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }


    /**
     * The CAMERA grant asked for with CAMERA_PERMISSION_APPLY arrives here (not in
     * onActivityResult): the camera opens.
     */
    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if (requestCode == CAMERA_PERMISSION_APPLY) {
            takePhoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result carrying the camera permission code opens the camera only when CAMERA is now
        // granted.
        if (requestCode == CAMERA_PERMISSION_APPLY && checkSinglePermission(this, Manifest.permission.CAMERA)) {
            takePhoto();
        }

        // Cancelled or failed results are ignored, so an aborted pick, capture or location lookup
        // changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ALBUM_REQUEST_CODE) {
                // getFilePathByUri maps the picked Uri to a file path so the picture can be
                // decoded from disk.
                Uri uri = data.getData();
                String path = Utils.getFilePathByUri(getApplicationContext(), uri);
                File file = new File(path);
                // The new name replaces imageFileName only once the picture is saved, so a
                // rejected pick keeps the photo chosen before.
                String name = Utils.getRandomName(file.getName());
                if (file.exists()) {
                    // The text after the last dot of the generated name must be exactly ".jpg"; a
                    // name ending in ".png" or ".JPG" is refused and the earlier photo stays.
                    if (!name.substring(name.lastIndexOf(".")).equals(".jpg")) {
                        DialogBuild.build(AddAEDActivity.this, "暂不支持此图片格式");
                        return;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A full decode, which also fills the outWidth and outHeight used below.
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    //按高度2048缩放
                    Matrix matrix = new Matrix();
                    // Scales so the height becomes 2048 pixels while keeping the aspect ratio: a
                    // 3000×4000 picture gets a scale of 0.512 and becomes 1536×2048, and a picture
                    // 1024 pixels tall is enlarged ×2.
                    float scale = 2048.0f / options.outHeight;
                    matrix.postScale(scale, scale);
                    Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                    // Turned by the angle getBitmapDegree reads from the original file, so the
                    // saved and shown picture use that orientation.
                    newbitmap = Utils.rotateBitmap(newbitmap, Utils.getBitmapDegree(file.getPath()));
                    File fileOri = new File(Utils.getUserFilePath(), name);
                    //保存位图
                    savebitmap(fileOri, newbitmap);
                    // The preview shows the in-memory bitmap, not the saved file.
                    Glide.with(AddAEDActivity.this).load(newbitmap).into(imageAED);
                    imageFileName = name;
                    hasPhoto = true;
                } else
                    DialogBuild.build(getApplicationContext(), "图片不存在！");
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                // The capture succeeded, so its file becomes the current photo.
                imageFileName = cameraFileName;
                File fileOri = new File(Utils.getUserFilePath(), imageFileName);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(fileOri.getAbsolutePath(), options);

                Matrix matrix = new Matrix();
                float scale = 2048.0f / options.outHeight;
                matrix.postScale(scale, scale);
                Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                newbitmap = Utils.rotateBitmap(newbitmap, Utils.getBitmapDegree(fileOri.getPath()));
                //保存缩略图
                savebitmap(fileOri, newbitmap);
                Glide.with(AddAEDActivity.this).load(newbitmap).into(imageAED);
                hasPhoto = true;
            }else if(requestCode == LOCATION_REQUEST_CODE){
               // Each extra is applied only if present, so the -1 defaults never reach the fields;
               // a missing coordinate leaves the old text.
               if(data.hasExtra("getaddr")){
                   editAEDAddress.setText(data.getStringExtra("getaddr"));
               }
               if(data.hasExtra("latitude")){
                   editAEDLatitude.setText(String.valueOf(data.getDoubleExtra("latitude",-1)));
               }
               if(data.hasExtra("longitude")){
                   editAEDLongitude.setText(String.valueOf(data.getDoubleExtra("longitude",-1)));
               }
            }
        }
    }


}
