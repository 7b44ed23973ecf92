/*
 * Shows the signed-in user's profile page when Config.isLogin is set, and a login prompt
 * otherwise. The page holds name, phone, role and avatar, plus the membership expiry and the
 * shipping and bill rows for role 0. On every resume the fragment reads Config.isLogin and the
 * Config login info to pick and fill the view. Tapping the avatar offers camera or album;
 * onActivityResult scales the returned image to 2048 px high, rotates it, saves it as header.jpg
 * and displays it. A renewal result reaches the main-thread handler as a "buyVIP" message, which
 * adds one year to the stored expiry and refreshes the screen.
 */
package hl.doctor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.guide.Component;
import hl.doctor.guide.Guide;
import hl.doctor.guide.GuideBuilder;
import hl.doctor.lib.BaseFragment;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.manager.SystemActivity;
import hl.doctor.me.AccountBindActivity;
import hl.doctor.me.HealthInfoActivity;
import hl.doctor.me.InvitationActivity;
import hl.doctor.me.PayBillsActivity;
import hl.doctor.me.PersonalInfoActivity;
import hl.doctor.me.RenewActivity;
import hl.doctor.me.ShippingActivity;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.JsonPackUtils;
import hl.doctor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MeFragment extends BaseFragment {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_me_info;
    }

    /**
     * These view references are looked up once in initView and reused by every later resume;
     * noLoginView and linearMe are the two roots that onFragmentResume switches between.
     */
    View noLoginView;
    LinearLayout linearMe;
    LinearLayout linearPersonalInfo;
    LinearLayout linearHealthInfo;
    LinearLayout linearSystemConfig;
    LinearLayout linearInvitationInfo;
    LinearLayout linearShippingInfo;
    LinearLayout linearPayBills;
    LinearLayout linearAccountBind;
    ImageView imageUserHeader;
    TextView textUsername;
    TextView textUserType;
    TextView textUserTel;
    LinearLayout linearVIPInfo;
    TextView textExpireDate;
    TextView textVIPRenew;

    @Override

    protected void initView(View rootView) {
        super.initView(rootView);

        // The guest layout included in the page; it holds the login button wired below.
        noLoginView = rootView.findViewById(R.id.fragment_include_me_no_login);

        linearMe = rootView.findViewById(R.id.linear_me);

        // Only the guest layout's login button is wired here; the signed-in menu listeners are
        // attached in initViews, which needs every field below to be assigned first.
        Button button = rootView.findViewById(R.id.button_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        linearSystemConfig = rootView.findViewById(R.id.linear_system_config);
        linearPersonalInfo = rootView.findViewById(R.id.me_menu_personal_info);
        linearHealthInfo = rootView.findViewById(R.id.me_menu_health_info);
        linearInvitationInfo = rootView.findViewById(R.id.linear_invitation_info);
        linearShippingInfo = rootView.findViewById(R.id.linear_shipping_info);
        linearPayBills = rootView.findViewById(R.id.linear_pay_bills);
        linearAccountBind = rootView.findViewById(R.id.me_menu_account_bind);
        imageUserHeader = rootView.findViewById(R.id.me_image_header);
        textUsername = rootView.findViewById(R.id.me_user_name);
        textUserType = rootView.findViewById(R.id.me_user_type);
        textUserTel = rootView.findViewById(R.id.me_user_tel);
        linearVIPInfo = rootView.findViewById(R.id.linear_vip_info);
        textExpireDate = rootView.findViewById(R.id.text_me_vip_expire_date);
        textVIPRenew = rootView.findViewById(R.id.text_vip_renew);

        // Must run after the findViewById calls above, because it sets listeners on those fields.
        initViews();

    }

    @Override
    public void onFragmentFirstVisiable() {

        super.onFragmentFirstVisiable();

    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Checked on every resume rather than once, so returning from LoginActivity after signing
        // in swaps the guest view for the profile and refills it.
        if (Config.isLogin) {
            linearMe.setVisibility(View.VISIBLE);
            noLoginView.setVisibility(View.GONE);
            showPersonalInfo();
        } else {
            noLoginView.setVisibility(View.VISIBLE);
            linearMe.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches one click handler per profile row; each opens its activity, and only the renew link
     * uses startActivityForResult so that onActivityResult can react to a completed renewal.
     */
    private void initViews() {

        imageUserHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopMenu(v);
            }
        });

        linearSystemConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SystemActivity.class);
                startActivity(intent);
            }
        });

        linearPersonalInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PersonalInfoActivity.class);
                startActivity(intent);
            }
        });

        linearHealthInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HealthInfoActivity.class);
                startActivity(intent);
            }
        });

        linearInvitationInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), InvitationActivity.class);
                startActivity(intent);
            }
        });

        linearShippingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), ShippingActivity.class);
                startActivity(intent);

            }
        });

        linearPayBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PayBillsActivity.class);
                startActivity(intent);
            }
        });

        linearAccountBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AccountBindActivity.class);
                startActivity(intent);
            }
        });

        textVIPRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getContext(), RenewActivity.class);
                    // Passes the stored username, or "" when none is stored; if anything here
                    // throws, the exception is logged and no screen opens.
                    intent.putExtra("username", (String) Config.getLoginInfo("username", String.class, ""));
                    startActivityForResult(intent, VIP_RENEW_REQUEST_CODE);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
    }


    /**
     * Fills the profile texts from the Config login info, with fallback messages (phone or name
     * not retrieved) when a key is absent, then switches the membership rows by role and loads the
     * avatar; any exception is logged and the remaining steps are skipped.
     */
    private void showPersonalInfo() {

        try {
            if (Config.isLogin) {
                textUserTel.setText(Config.getLoginInfo("username", String.class, "未获取到手机号"));

                textUsername.setText(Config.getLoginInfo("user", String.class, "未获取到用户名"));

                textUserType.setText(getPersonType(Config.getLoginInfo("persontype", Integer.class, -1)));

                // Role 0 shows the expiry date and the shipping and bill rows; every other role,
                // including the missing-value default -1, hides all three.
                if ((Integer) Config.getLoginInfo("persontype", Integer.class, -1) == 0) {
                    linearVIPInfo.setVisibility(View.VISIBLE);
                    textExpireDate.setText((String) Config.getLoginInfo("closetime", String.class, ""));
                    linearShippingInfo.setVisibility(View.VISIBLE);
                    linearPayBills.setVisibility(View.VISIBLE);

                } else {
                    linearVIPInfo.setVisibility(View.GONE);
                    linearShippingInfo.setVisibility(View.GONE);
                    linearPayBills.setVisibility(View.GONE);
                }

                // Runs after the texts so a failure while loading the avatar cannot leave the name
                // and phone empty.
                setHeader();

            } else {
                textUserTel.setText(Config.getLoginInfo("username", String.class, "未获取到手机号"));
                // Guest fallback: the label reads "游客" (guest) and the role text is cleared.
                textUsername.setText("游客");
                textUserType.setText("");
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * 根据登录类型数字标志返回类型名
     *
     * @param persontype 登录时服务器返回的登录类型
     * @return 手机登陆类型的汉字标志：注册用户、自愿者、医生
     */
    private String getPersonType(int persontype) {
        // Maps the three role constants to localized labels; any other value, such as the -1
        // default, yields "", so the role text is blank.
        switch (persontype) {
            case ConstantUtils.STATUS_USER:
                return getString(R.string.user);
            case ConstantUtils.STATUS_VOLUNTEER:
                return getString(R.string.volunteer);
            case ConstantUtils.STATUS_DOCTOR:
                return getString(R.string.doctor);
        }
        return "";
    }

    /**
     * Runs sendDownloadHeader off the UI thread and then reloads the avatar on the UI thread in
     * onPostExecute.
     */
    class UserHeaderDownload extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            logger.warn("User Header Download ready!");
        }

        @Override
        protected String doInBackground(String... strings) {
            // sendDownloadHeader starts its own thread and returns at once, so onPostExecute calls
            // setHeader without waiting for the server reply.
            sendDownloadHeader();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            setHeader();
        }
    }

    /**
     * Chooses the avatar image: a saved header.jpg wins; otherwise the drawable for the stored
     * role is used; for any other role the view keeps whatever it showed before.
     */
    private void setHeader() {
        try {
            File file = new File(Utils.getUserFilePath(), "header.jpg");

            // -1 when no role is stored, which matches none of the branches below.
            int type = Config.getLoginInfo("persontype", Integer.class, -1);

            if (file.exists()) {
                // Placeholder and error both fall back to the generic user drawable, so an
                // unreadable header.jpg still shows an image.
                Glide.with(MeFragment.this)
                        .load(Utils.getUserFilePath() + "header.jpg")
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .fitCenter()
                        .into(imageUserHeader);
            } else if (type == ConstantUtils.STATUS_USER) {
                Glide.with(this).load(R.drawable.user).fitCenter().into(imageUserHeader);
            } else if (type == ConstantUtils.STATUS_VOLUNTEER) {
                Glide.with(this).load(R.drawable.volunteer).fitCenter().into(imageUserHeader);
            } else if (type == ConstantUtils.STATUS_DOCTOR) {
                Glide.with(this).load(R.drawable.doctor).fitCenter().into(imageUserHeader);
            }

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Sends an "opt":"header" request with the username on a new thread; the reply is discarded.
     * If MainActivity.netserv is null, the call throws and the exception is only logged.
     */
    private void sendDownloadHeader() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "header");
                    jsonObject.put("username",
                            Config.getLoginInfo("username", String.class, ""));
                    MainActivity.netserv.sendjson(jsonObject);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();


    }

    /**
     * Requests a membership purchase on a worker thread and reports the outcome to the main-thread
     * handler as a "buyVIP" message.
     */
    public void sendBuyVIPJSON() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "buyVIP");
                    jsonObject.put("username",
                            Config.getLoginInfo("username",
                                    String.class,
                                    ""));
                    // Without a connection, the handler gets the "not connected to server" text
                    // instead of "ok", and dealHandlerBuyVIP shows that text in a dialog.
                    if (MainActivity.netserv != null) {
                        JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
                        // A reply with "error" forwards the server's message; otherwise "ok" is
                        // sent, together with the server's closetime when the reply has one.
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("buyVIP",
                                    retJSON.getString("error")));
                        } else {
                            Bundle data = new Bundle();
                            if (retJSON.has("closetime")) {
                                data.putString("closetime", retJSON.getString("closetime"));
                            }
                            handler.sendMessage(getHandlerMessage(data, "buyVIP", "ok"));

                        }
                    } else {
                        handler.sendMessage(getHandlerMessage("buyVIP", "未连接到服务器！"));
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();

    }

    /**
     * Distinct request codes let onActivityResult tell camera, album and renewal results apart;
     * VIP_RENEW_REQUEST_CODE is also used by the renew link in initViews.
     */
    private final int CAMERA_REQUEST_CODE = 0x1441;
    private final int ALBUM_REQUEST_CODE = 0x1442;
    private final int VIP_RENEW_REQUEST_CODE = 0x1444;

    /**
     * Shows the avatar menu; the camera and album items each start an activity whose result comes
     * back through onActivityResult.
     */
    private void showPopMenu(View v) {

        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.image_header_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.take_photo_camera) {

                    takePhoto();

                } else if (item.getItemId() == R.id.take_photo_album) {
                    goPhotoAlbum();
                }
                // Returning false leaves the click unconsumed; both actions have already started
                // by this point.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Displays the in-memory bitmap directly, so the new avatar appears without rereading
     * header.jpg from disk.
     */
    private void setImageUserHeader(Bitmap bitmap) {

        Glide.with(MeFragment.this)
                .load(bitmap)
                .fitCenter()
                .into(imageUserHeader);

    }

    //拍照
    private void takePhoto() {
        // The old capture is removed first so that the file decoded after the camera returns is
        // the new photo and not a stale one.
        File file = new File(Utils.getUserFilePath(), "headerCache.jpg");
        if (file.exists()) {
            file.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //设置FileProvider
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(getContext(), "hl.doctor.fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    //跳转到相册
    private void goPhotoAlbum() {
        // ACTION_PICK limited to images; the chosen item's Uri comes back in the result Intent's
        // data.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");//选择图片
        startActivityForResult(intent, ALBUM_REQUEST_CODE);//打开相册
    }

    //保存bitmap到本地
    private void savebitmap(Bitmap bitmap) {

        // Overwrites header.jpg, the file that setHeader prefers over the role drawables; a
        // failure is logged at error level and the previous display stays.
        File file = new File(Utils.getUserFilePath(), "header.jpg");

        try {

            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file);
            // Compresses at JPEG quality 50 and flushes only when compress reports success; the
            // stream is closed either way unless an exception is thrown first.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
                out.flush();
            }
            out.close();

        } catch (Exception e) {

            logger.error(Lib.getTrace(e));

        }

    }

    //发送user的header.jpg到服务器
    private void sendImageHeader() {
        // Uploads header.jpg on a worker thread: the bytes and key/value metadata are packed by
        // JsonPackUtils into a list of JSON objects sent in one call, and the reply is only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(Utils.getUserFilePath(), "header.jpg");
                    FileInputStream fileInputStream = new FileInputStream(file);
                    // Sizes the buffer from available() and fills it with a single read call.
                    byte[] datas = new byte[fileInputStream.available()];
                    fileInputStream.read(datas);
                    fileInputStream.close();

                    // Metadata is a JSONArray of {key, value} objects: opt=header, then the
                    // username read from Config.Conf.
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("key", "opt");
                    jsonObject.put("value", "header");
                    jsonArray.put(jsonObject);
                    jsonObject = new JSONObject();
                    jsonObject.put("key", "username");
                    jsonObject.put("value", Config.Conf.getString(getString(R.string.app_username)));
                    jsonArray.put(jsonObject);
                    List<JSONObject> jsonObjectList = JsonPackUtils.getJsonList(datas, jsonArray);

                    // 20000 is passed as the second argument of sendJsonList along with the packed
                    // list.
                    JSONObject retJSON = MainActivity.netserv.sendJsonList(jsonObjectList, 20000);

                    logger.warn(retJSON.toString());
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();

    }


    /**
     * Handles a "buyVIP" message whose "error" entry is "ok" on success or a message to show. On
     * success the new expiry is the stored closetime plus one year, not the closetime the server
     * may have sent.
     */
    private void dealHandlerBuyVIP(Bundle data) throws Exception {
        if (data.containsKey("error")) {
            String error = data.getString("error", "");

            if (error.equals("ok")) {
                String closetime = (String) Config.getLoginInfo("closetime", String.class, "");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
                // An empty or differently formatted closetime makes parse throw; the exception
                // reaches handleMessage's catch, so neither dialog is shown and nothing is
                // updated.
                Date closeDate = simpleDateFormat.parse(closetime);
                Calendar closeCalendar = Calendar.getInstance();
                closeCalendar.setTime(closeDate);
                // Only the year field changes, so a stored value in the yyyy年MM月dd日 pattern comes
                // out with the same month and day and the year one higher.
                closeCalendar.set(Calendar.YEAR, closeCalendar.get(Calendar.YEAR) + 1);
                closetime = simpleDateFormat.format(closeCalendar.getTime());
                logger.warn(closetime);

                // The success dialog is shown before the new date is written to the view and to
                // Config.LoginInfo.
                DialogBuild.build(getContext(), "续费成功！");
                if (!TextUtils.isEmpty(closetime)) {
                    textExpireDate.setText(closetime);
                    // Saving it to Config.LoginInfo makes the next showPersonalInfo, and the next
                    // renewal, start from the extended date.
                    Config.LoginInfo.put("closetime", closetime);
                } else {
                    DialogBuild.build(getContext(), "获取会员到期日期失败！");
                }
            } else {
                DialogBuild.build(getContext(), error);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the avatar and expiry stay as they were.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == CAMERA_REQUEST_CODE) {

                // Reads the file the camera wrote through EXTRA_OUTPUT in takePhoto; the result
                // Intent carries no image here.
                File file = new File(Utils.getUserFilePath(), "headerCache.jpg");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // false means a full decode, which also fills outWidth and outHeight for the scale
                // below.
                options.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // No picture (the camera wrote none, or not one that decodes): the header stays.
                if (bitmap == null) return;

                Matrix matrix = new Matrix();
                // Scales the height to 2048 px: a 3072×4096 photo gives scale 0.5 and a 1536×2048
                // bitmap; an image 1024 px high is enlarged by 2.
                float scale = (float) (2048) / options.outHeight;
                matrix.postScale(scale, scale);
                //创建新的图片
                Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                // Rotates by the angle Utils.getBitmapDegree reads for the original file, so the
                // saved avatar is upright.
                newbitmap = Utils.rotateBitmap(newbitmap, Utils.getBitmapDegree(file.getPath()));
                savebitmap(newbitmap);
                setImageUserHeader(newbitmap);

            } else if (requestCode == ALBUM_REQUEST_CODE) {

                try {
                    // The picked Uri is resolved to a file path; a null path or an undecodable
                    // image throws inside this try, and the exception is logged with the avatar
                    // left unchanged.
                    Uri uri = data.getData();
                    String path = Utils.getFilePathByUri(getContext(), uri);
                    File file = new File(path);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;

                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    Matrix matrix = new Matrix();
                    float scale = (float) (2048) / options.outHeight;
                    matrix.postScale(scale, scale);
                    Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                    newbitmap = Utils.rotateBitmap(newbitmap, Utils.getBitmapDegree(file.getPath()));
                    savebitmap(newbitmap);
                    setImageUserHeader(newbitmap);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }

            } else if (requestCode == VIP_RENEW_REQUEST_CODE) {
                // A successful renewal is reported as "buyVIP" with "ok", which makes
                // dealHandlerBuyVIP extend the expiry by one year.
                handler.sendMessage(getHandlerMessage("buyVIP", "ok"));
            }

        }
    }

    /**
     * Created while the fragment is constructed, so it is bound to that thread's Looper; worker
     * threads post "buyVIP" results here to update views safely.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();

                // Messages without an "opt" entry, or with another opt value, are ignored; any
                // exception from handling is logged.
                if (data.containsKey("opt")) {

                    String opt = data.getString("opt");
                    if (opt.equals("buyVIP")) {
                        dealHandlerBuyVIP(data);
                    }
                }

            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    /**
     * Builds a highlight overlay around the given view: backdrop alpha 150, highlight corner
     * radius 20 and padding 10. It adds a single component from layer_guide, with empty text,
     * anchored above the target and centered on it.
     */
    private void showGuideView(View view) {

        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(view)
                .setAlpha(150)
                .setHighTargetCorner(20)
                .setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {

            }
        });
        builder.addComponent(new Component() {
            @Override
            public View getView(LayoutInflater inflater) {
                View v = inflater.inflate(R.layout.layer_guide, null);
                TextView textView = v.findViewById(R.id.layer_guide_text);
                textView.setText("");
                ImageView view = v.findViewById(R.id.layer_guide_image);
                return v;
            }

            @Override
            public int getAnchor() {
                return Component.ANCHOR_TOP;
            }

            @Override
            public int getFitPosition() {
                return Component.FIT_CENTER;
            }

            @Override
            public int getXOffset() {
                // Moves the guide layer 75 to the left of the centered position, with no vertical
                // shift.
                return -75;
            }

            @Override
            public int getYOffset() {
                return 0;
            }
        });
        Guide guide = builder.createGuide();
        guide.show(getActivity());

    }
}
