/*
 * Main screen of the app after login. It binds the network and location services, builds a
 * four-page tabbed pager whose fragments do most of the work, and checks membership and login
 * state on start and resume. It registers a receiver for the app's own broadcast actions and
 * passes each one to the matching fragment or to the SOS flow. Network calls run on short-lived
 * worker threads and report back through two main-thread Handlers as Bundles keyed by "opt" and
 * "error". Static fields (netserv, amapserv, helper, the marker lists, distance, amap, marker)
 * hold state that this class's static and instance members read and write.
 */
package hl.doctor;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import hl.doctor.chat.bean.ChatMsg;
import hl.doctor.fragment.ChatFragment;
import hl.doctor.fragment.FriendFragment;
import hl.doctor.fragment.KnowledgeFragment;
import hl.doctor.fragment.MeFragment;
import hl.doctor.fragment.SOSFragment;
import hl.doctor.fragment.SchoolFragment;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.guide.Component;
import hl.doctor.guide.Guide;
import hl.doctor.guide.GuideActivity;
import hl.doctor.guide.GuideBuilder;
import hl.doctor.lib.ActivityUtils;
import hl.doctor.lib.BaseErrorActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.lib.services.AmapServ;
import hl.doctor.lib.services.NetServ;
import hl.doctor.manager.VersionActivity;
import hl.doctor.utils.BadgeUtils;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.RomUtil;
import hl.doctor.utils.SharedPreferenceUtil;
import hl.doctor.utils.Utils;
import hl.doctor.view.HLViewPager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getHandlerMessage, checkLocationPermission, checkAlertWindow, checkNotifySetting and
 * isIgnoringBatteryOptimizations are not defined in this class, so they come from the inherited
 * base activity.
 */
public class MainActivity extends BaseErrorActivity {
    public static Logger logger = Logger.getLogger(MainActivity.class);

    /**
     * Used both as the outgoing "opt" value in sendReturnSOS and as an opt value that handler
     * routes to the accepted-help toast. Renaming it changes the request payload and the handler
     * branch together.
     */
    private final String OPT_RETURN_SOS = "result_sos";
    /**
     * Both request codes are matched in onActivityResult. The guide code leads to the SOS button
     * highlight and the SOS code leads to sending the SOS message.
     */
    private final int GUIDE_REQUEST_CODE = 10000;
    private final int SOS_REQUEST_CODE = 3333;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so this activity owns it
     * for its whole lifetime.
     */
    private MainBroadcastReceiver mainBroadcastReceiver;
    /**
     * Kept as fields so onDestroy can stop the same service components that start_net_gps_server
     * bound.
     */
    private Intent netIntent;
    private Intent aMapIntent;
    /**
     * Static JSON read by setViewNum and setAids. setViewNum returns early while it is null.
     */
    public static JSONObject helper = null;
    /**
     * Static lists of map markers. setAids removes the old ones from the map before it replaces
     * this list.
     */
    public static List<Marker> aid_markers = null;
    public static List<Marker> helper_markers = null;

    /**
     * Page count for both adapters. getTabView indexes fragmentTitles and fragmentIcons by tab
     * position, so both arrays need at least this many entries.
     */
    private final int NUM_PAGES = 4;
    /**
     * Indexed by tab position. Index 2 is the SOS page that the pager opens on.
     */
    String[] fragmentTitles=new String[]{"橙信","知识","一键救援","我的"};
    Integer[] fragmentIcons = new Integer[]{
            R.drawable.selector_menu_chat,
            R.drawable.selector_menu_knowledge,
            R.drawable.selector_menu_sos,
            R.drawable.selector_menu_me};

    private LinearLayout linearSOSMainInfo;
    private TextView textAcceptSum, textNoRespondCount, textRefuseCount, textPageTitle;
    private LinearLayout imageSOS;

    /**
     * Read from login info in onCreate. The value 3 skips every startup prompt, 0 runs the
     * membership expiry check, and any other value runs the overlay-window check.
     */
    private int person_type;

    /**
     * Time of the last back press in milliseconds, used by onBackPressed for the two-press exit.
     */
    private long lastOnBack = 0;

    private PopupWindow popupSOSWindow = null;
    private View popupView = null;

    private long lastgetperson = 0;
    private long lasthospital = 0;

    private TabLayout tabLayout;
    HLViewPager viewPager;
    ViewPager2 viewPager2;

    /**
     * Each fragment field is set only when an adapter builds that page. It stays null until then,
     * and the receiver, the popup and the handlers call into these fields directly.
     */
    ChatFragment chatFragment;
    KnowledgeFragment knowledgeFragment;
    SOSFragment sosFragment;
    FriendFragment friendFragment;
    MeFragment meFragment;
    SchoolFragment schoolFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Services are bound first so that netserv has time to connect before the delayed version
        // check reads it three seconds later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        start_net_gps_server();
        checkLocationPermission();
        clear_upgrade();
        initViews();

        // If getLoginInfo throws, person_type keeps its field default of 0, so the membership
        // check below still runs.
        try {
            person_type = Config.getLoginInfo("persontype", Integer.class, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each login type other than 3 gets the notification-settings check. Type 0 also gets the
        // membership expiry dialog, and every other type gets the overlay-window check instead.
        if (person_type != 3) {
            if (person_type == 0){
                showVIPMaturity();
            } else {
                checkAlertWindow();
            }
            checkNotifySetting();
            // Runs only on API levels above M (23) and only while the SharedPreferenceUtil
            // permission flag is unset. The flag is saved right after the prompt is shown.
            if(!SharedPreferenceUtil.getInstance().getPermissionInfo(MainActivity.this) && Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                isIgnoringBatteryOptimizations();
                SharedPreferenceUtil.getInstance().savePermissionInfo(MainActivity.this);
            }
        }

        // One receiver handles every custom action listed below, and onReceive dispatches on the
        // action string. Actions added here without a branch in onReceive are received and
        // ignored.
        mainBroadcastReceiver = new MainBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.notice");
        intentFilter.addAction("hl.doctor.sos");
        intentFilter.addAction("hl.doctor.location.changed");
        intentFilter.addAction("hl.doctor.notice.apply");
        intentFilter.addAction("hl.doctor.respond.sos");
        intentFilter.addAction("hl.doctor.message");
        intentFilter.addAction("hl.doctor.arrive");
        intentFilter.addAction("hl.doctor.person");
        intentFilter.addAction("hl.doctor.update.fixlist");
        intentFilter.addAction("hl.doctor.broadcast.knowledge.update");
        intentFilter.addAction("hl.doctor.cancel.sos");
        intentFilter.addAction("hl.doctor.netserv.disconnect");
        // RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this receiver, so
        // only the app's own broadcasts arrive.
        ContextCompat.registerReceiver(this, mainBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // This Handler is created on the main thread, so the runnable runs there after 3000 ms.
        // sendVersionCheck then moves the network call onto its own thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if (Config.isLogin) {
                        sendVersionCheck();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
        // On first launch the guide screen opens for a result. Its return through
        // GUIDE_REQUEST_CODE triggers the SOS button highlight in onActivityResult.
        if (!SharedPreferenceUtil.getInstance().getIsShown(getApplicationContext())) {
            Intent intent = new Intent(MainActivity.this, GuideActivity.class);
            startActivityForResult(intent, GUIDE_REQUEST_CODE);
        }
    }

    /**
     * Compares today's date with the stored membership end date and picks a dialog. An empty end
     * date or a negative result both force the user back to the login screen.
     */
    private void showVIPMaturity() {
        try {
            String endStr = Config.getLoginInfo("closetime", String.class, "");
            if (TextUtils.isEmpty(endStr)) {
                DialogBuild.build(MainActivity.this, "获取会员信息失败，请重新登录", false, new DialogBuildInterface() {
                    @Override
                    public void exec_ok(JSONObject params) {
                        // startActivity only queues the launch, so clearing the static login
                        // fields afterwards in the same callback still happens before
                        // LoginActivity runs.
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                        Config.isLogin = false;
                        LoginActivity.login_json = null;
                        Config.login_json = null;
                        Config.LoginInfo = null;
                    }

                    @Override
                    public void exec_cancel(JSONObject params) {

                    }
                });
            } else {
                // The result is shown to the user as a count of days. The check distance + 1 > 0
                // on a long is the same as distance >= 0.
                long distance = Utils.getTimeDistance(Utils.getNowDate(), endStr);
                if (distance + 1 > 0) {
                    // Example: 0 shows the expires-today warning, and 1, 7, 15 or 30 show a
                    // reminder with that number. Any other non-negative value, such as 5, shows
                    // nothing.
                    switch ((int)distance) {
                        case 0:
                            DialogBuild.build(MainActivity.this, "<font color='#FF0000'>您的会员今天结束就到期了，请尽快充值！</font>");
                            break;
                        case 1:
                        case 7:
                        case 15:
                        case 30:
                            DialogBuild.build(MainActivity.this, "您的会员还有<strong><font color='#FF0000'>" + String.valueOf(distance) + "天</font></strong>即将到期，请尽快充值！");
                            break;
                    }
                } else {
                    // A negative distance means the end date has passed. Confirming this dialog
                    // clears login state and returns to LoginActivity, the same as the
                    // missing-date case.
                    DialogBuild.build(MainActivity.this, "您已欠费，续费后才可登录", false, new DialogBuildInterface() {
                        @Override
                        public void exec_ok(JSONObject params) {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            MainActivity.this.startActivity(intent);
                            MainActivity.this.finish();
                            Config.isLogin = false;
                            LoginActivity.login_json = null;
                            Config.login_json = null;
                            Config.LoginInfo = null;
                        }

                        @Override
                        public void exec_cancel(JSONObject params) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any parse or dialog failure is only logged, so no membership prompt appears at all.
            MainActivity.logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Looks up the SOS summary strip, page title and SOS button before building the pager, because
     * initViewPager's listeners use these views.
     */
    private void initViews() {
        linearSOSMainInfo = findViewById(R.id.linear_main_sos_dialog);
        textAcceptSum = findViewById(R.id.text_main_dialog_sos_sum);
        textNoRespondCount = findViewById(R.id.text_main_dialog_sos_no_respond);
        textRefuseCount = findViewById(R.id.text_main_dialog_sos_refuse);

        textPageTitle = findViewById(R.id.title);
        imageSOS = findViewById(R.id.image_main_sos);

        // Both pagers are in the layout. initViewPager shows the HLViewPager and hides viewPager2,
        // and initViewPager2 does the reverse.
        viewPager = findViewById(R.id.main_viewpager);
        viewPager2 = findViewById(R.id.main_viewpager2);
        initViewPager();
    }

    private void  initViewPager(){
        viewPager2.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        // getItem runs only when the FragmentManager has no fragment for that position yet. Each
        // call stores the new instance in its field, so a field always points at the most recently
        // built page of that type. Positions 0 to 3 follow the fragmentTitles order.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                if(position == 0) {
                    chatFragment = new ChatFragment();
                    return chatFragment;
                } else if (position ==1) {
                    knowledgeFragment  = new KnowledgeFragment();
                    return  knowledgeFragment;
                } else if (position == 2){
                    sosFragment = new SOSFragment();
                    return sosFragment;
                } else {
                    meFragment = new MeFragment();
                    return meFragment;
                }
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Tab labels come from here through setupWithViewPager, but the custom tab views
                // set below replace what is displayed.
                return fragmentTitles[position];
            }

        });

        // Opens on the SOS page. An offscreen limit of 5 is more than the 4 pages, so once laid
        // out every page stays built and the fragment fields stay populated.
        viewPager.setCurrentItem(2);
        viewPager.setOffscreenPageLimit(5);
        tabLayout = findViewById(R.id.main_tab_layout);
        // setupWithViewPager creates one tab per adapter page. The loop then swaps in the
        // icon-and-title views, skipping any position that has no tab.
        tabLayout.setupWithViewPager(viewPager);
        for(int i=0;i<fragmentTitles.length;i++){
            if (tabLayout.getTabAt(i)!=null){
                tabLayout.getTabAt(i).setCustomView(getTabView(i));
            }
        }
        // This selection happens before the listener below is added, so it does not reach
        // onTabSelected and the title keeps its layout text.
        tabLayout.getTabAt(2).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Clears the new-item badge that the receiver shows on tabs 0 and 1. getCustomView
                // is non-null because every tab got a custom view above.
                tab.getCustomView().findViewById(R.id.tab_badge).setVisibility(View.GONE);
                viewPager.setCurrentItem(tab.getPosition());
                textPageTitle.setText(fragmentTitles[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The SOS button always switches to the SOS tab first. The popup opens only for a
        // logged-in user, and anyone else gets a members-only notice.
        imageSOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(2).select();
                if (Config.isLogin)
                    show_popup_sos();
                else
                    DialogBuild.build(MainActivity.this, "此功能仅限注册会员使用！");
            }
        });
    }

    /**
     * ViewPager2 variant. Swiping is disabled so pages change only through tabs, and labels still
     * come from getTabView(position), which follows the fragmentTitles order.
     */
    private void initViewPager2() {
        viewPager.setVisibility(View.GONE);
        viewPager2.setVisibility(View.VISIBLE);
        viewPager2.setAdapter(new ScreenSlidePagerAdapter(this));
        TabLayout tabLayout = findViewById(R.id.main_tab_layout);
        new TabLayoutMediator(tabLayout, viewPager2,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override public void onConfigureTab(TabLayout.Tab tab, int position) {
                        View view = getTabView(position);
                        tab.setCustomView(view);
                    }
                }).attach();
        tabLayout.getTabAt(1).select();
        viewPager2.setUserInputEnabled(false);
        viewPager2.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Inflated with no parent, so the tab supplies the layout params. position indexes both arrays
     * and must be below their length of 4.
     */
    private View getTabView(int position){
        View view = LayoutInflater.from(this).inflate(R.layout.item_tab, null);
        TextView tab_text = view.findViewById(R.id.tab_title);
        tab_text.setText(fragmentTitles[position]);
        ImageView tab_icon = view.findViewById(R.id.tab_icon);
        tab_icon.setImageResource(fragmentIcons[position]);
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets the launcher badge count to 0 whenever the activity starts, but only when
        // RomUtil.isEmui() reports true.
        if (RomUtil.isEmui()) {
            BadgeUtils.setHuaweiBadge(getApplicationContext(), 0);
        }
    }

    /**
     * Lets a new launch intent switch pages. A missing extra or a value of -1 leaves the current
     * page unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (intent.hasExtra("tab_index")) {
                int index = intent.getIntExtra("tab_index", -1);
                if (index != -1) {
                    viewPager.setCurrentItem(index);
                }
            }
        }
    }

    /**
     * Not calling super means no view or fragment state is written to the Bundle. After recreation
     * the adapter builds fresh fragments instead of restoring old ones.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //不保存状态
    }

    @Override
    public void onResume() {
        super.onResume();
        // netserv may still be null if the service connection has not arrived yet, hence the
        // check.
        if (MainActivity.netserv!=null){
            MainActivity.netserv.cancelNotification();
        }
        // Set while the activity is in the foreground and cleared in onPause, so other code can
        // tell whether this screen is showing.
        Config.isMainShow = true;
        // Missing login info at resume forces a dialog. Its OK button clears login state, finishes
        // all activities and opens LoginActivity with the isLogined extra.
        if (Config.LoginInfo == null) {
            DialogBuild.build(MainActivity.this, "未检测到登录信息或登录信息已过期，请重新登录！", false, new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject params) {
                    Config.isLogin = false;
                    LoginActivity.login_json = null;
                    Config.login_json = null;
                    ActivityUtils.finishAllActivity(false);
                    Config.LoginInfo = null;
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    intent.putExtra("isLogined", true);
                    MainActivity.this.startActivity(intent);
                }

                @Override
                public void exec_cancel(JSONObject params) {
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Config.isMainShow = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's registration and both bindings. Each call needs the same receiver or
        // connection object used to register it.
        unregisterReceiver(mainBroadcastReceiver);
        unbindService(conn_net);
        unbindService(conn_amap);

        stopService(netIntent);
        stopService(aMapIntent);
    }

    @Override
    public void onBackPressed() {
        // A first press, or a press more than 2000 ms after the last, only shows a toast and
        // records the time. A second press within 2000 ms moves the task to the back instead of
        // finishing, so the activity and its bindings stay alive.
        if (System.currentTimeMillis() - lastOnBack > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastOnBack = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Deletes leftover .apk files directly inside Config.storage without going into subfolders.
     * listFiles returns null when the path is not a readable directory, so the method returns
     * early.
     */
    private void clear_upgrade() {
        if (Config.storage != null) {
            File files = new File(Config.storage);
            File[] listfiles = files.listFiles();
            if (listfiles == null)
                return;
            for (File _file : listfiles) {
                if (_file.getName().endsWith(".apk")) {
                    _file.delete();
                }
            }
        }
    }

    /**
     * Set from the service connections below. They stay null until onServiceConnected arrives
     * after bindService and go back to null on disconnect. Worker threads in this class read
     * netserv as well.
     */
    public static NetServ netserv;
    public static AmapServ amapserv;

    /**
     * The binder is cast to NetServ.ServiceBinder, and getService hands back the service object
     * itself for direct method calls.
     */
    private ServiceConnection conn_net = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            netserv = ((NetServ.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            netserv = null;
        }
    };

    private ServiceConnection conn_amap = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            amapserv = ((AmapServ.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            amapserv = null;
        }
    };

    /**
     * Services are only bound, never started here. BIND_AUTO_CREATE creates them on first bind,
     * and they are stopped again in onDestroy.
     */
    private void start_net_gps_server() {
        aMapIntent = new Intent(this, AmapServ.class);
        netIntent = new Intent(this, NetServ.class);
        bindService(netIntent, conn_net, Context.BIND_AUTO_CREATE);
        bindService(aMapIntent, conn_amap, Context.BIND_AUTO_CREATE);
    }

    /**
     * The popup and its click listeners are built once and reused. Each later call only refreshes
     * the cancel-row visibility, dims the window and shows it again.
     */
    private void show_popup_sos() {
        if (popupSOSWindow == null) {
            popupSOSWindow = new PopupWindow(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupView = View.inflate(MainActivity.this, R.layout.popup_sos, null);
            popupSOSWindow.setContentView(popupView);
            popupSOSWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
            // With focus and outside touch enabled, a tap outside reaches the interceptor as
            // ACTION_OUTSIDE and dismisses the popup. Every dismiss path ends in the dismiss
            // listener, which restores window brightness.
            popupSOSWindow.setFocusable(true);
            popupSOSWindow.setOutsideTouchable(true);

            popupSOSWindow.setAnimationStyle(R.style.PopFromBottom);

            popupSOSWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupSOSWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            popupSOSWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    lighton();
                }
            });

            LinearLayout sos_helper = popupView.findViewById(R.id.sos_helper);
            sos_helper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order of choices: with no helper data it calls straight away. If the
                    // volunteer and doctor arrays hold anyone (for example 2 + 0 > 0), it shows
                    // the list. Otherwise it falls through to the permission-checked call.
                    popupSOSWindow.dismiss();
                    sosFragment.sendPersonJSON();
                    if (sosFragment.helper == null) {
                        sosFragment.call_e120();
                        return;
                    }
                    try {
                        if (sosFragment.helper.getJSONArray("data_vol").length() + sosFragment.helper.getJSONArray("data_doc").length() > 0) {
                            // isFixList picks which list SOSFragment shows, and either branch
                            // returns without calling.
                            if (sosFragment.isFixList)
                                sosFragment.show_helping_list();
                            else
                                sosFragment.show_list();
                            return;
                        }
                    } catch (Exception e) {
                        logger.error(Lib.getTrace(e));
                    }

                    // A JSON error above is only logged and also falls through to here. Without
                    // CALL_PHONE this click requests the permission with code 120 and places no
                    // call.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 120);
                    } else
                        sosFragment.call_e120();

                }
            });

            LinearLayout sos_120 = popupView.findViewById(R.id.sos_120);
            sos_120.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call is placed only if CALL_PHONE is already granted when tapped.
                    // Otherwise this click only requests it.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 120);
                    } else
                        sosFragment.call_120();
                }
            });

            LinearLayout linear_cancel_sos = popupView.findViewById(R.id.sos_popup_cancel_sos);
            linear_cancel_sos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is dismissed whether or not the cancel message throws.
                    try {
                        sosFragment.sendCancelSOSMessage(sosFragment.send_sos_id);
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                    popupSOSWindow.dismiss();
                }
            });

            LinearLayout sos_cancel = popupView.findViewById(R.id.sos_cancel);
            sos_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupSOSWindow.dismiss();
                }
            });

        }
        LinearLayout linear_cancel_sos = popupView.findViewById(R.id.sos_popup_cancel_sos);
        // TextUtils.isEmpty treats null and "" the same, so the cancel-own-SOS row appears only
        // while SOSFragment holds a sent SOS id.
        if (TextUtils.isEmpty(sosFragment.send_sos_id)) {
            linear_cancel_sos.setVisibility(View.GONE);
        } else {
            linear_cancel_sos.setVisibility(View.VISIBLE);
        }

        // Dims the window before showing. lighton in the dismiss listener undoes it.
        lightoff();

        // Anchored to the bottom centre of the container view, matching the bottom-up
        // PopFromBottom animation.
        popupSOSWindow.showAtLocation((View) findViewById(R.id.container), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Sets the whole window's alpha to 0.3 while the SOS popup is open.
     */
    private void lightoff() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
    }

    private void lighton() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    /**
     * Returns false only when the process whose name equals the package name is at
     * IMPORTANCE_FOREGROUND. A null process list or no match returns true, and processes with a
     * ":suffix" name never match.
     */
    public static boolean isRunBackground(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = activity.getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return true;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the "name" of every data_fs entry with no separator, so "A" and "B" become "AB". A
     * missing key or any parse error gives "".
     */
    public String getAidStr(JSONObject json) {
        if (!json.has("data_fs"))
            return "";
        try {
            String aid = "";
            JSONArray aids = json.getJSONArray("data_fs");
            for (int i = 0; i < aids.length(); i++) {
                aid += aids.getJSONObject(i).getString("name");
            }
            return aid;
        } catch (Exception e) {
            MainActivity.logger.warn(Lib.getTrace(e));
        }
        return "";
    }


    /**
     * Filters data_fs, data_doc and data_vol in place to entries closer than the static distance
     * radius, then returns the same object. When latest_lat or latest_lon is 0 or below, every
     * entry is copied unfiltered. Example with distance 500: an entry at 320 is kept and one at
     * 800 is dropped.
     */
    public JSONObject recalc(JSONObject _one) {
        logger.warn(_one.toString());
        if (_one.has("data_fs")) {
            // Each list has its own try and is only replaced after its loop finishes, so a bad
            // entry leaves that list untouched while the other two still get filtered.
            try {
                JSONArray data_fs = _one.getJSONArray("data_fs");
                JSONArray new_data_fs = new JSONArray();
                for (int i = 0; i < data_fs.length(); i++) {
                    if (AmapServ.latest_lat <= 0 || AmapServ.latest_lon <= 0) {
                        new_data_fs.put(data_fs.get(i));
                    } else {
                        JSONObject _onex = data_fs.getJSONObject(i);
                        if (AmapServ.get_distance(_onex.getDouble("latitude"), _onex.getDouble("longitude")) < distance)
                            new_data_fs.put(_onex);
                    }
                }
                _one.put("data_fs", new_data_fs);
            } catch (Exception e) {
                MainActivity.logger.error(Lib.getTrace(e));
            }
        }
        if (_one.has("data_doc")) {
            try {
                JSONArray data_doc = _one.getJSONArray("data_doc");
                JSONArray new_data_doc = new JSONArray();
                for (int i = 0; i < data_doc.length(); i++) {
                    if (AmapServ.latest_lat <= 0 || AmapServ.latest_lon <= 0) {
                        new_data_doc.put(data_doc.get(i));
                    } else {
                        JSONObject _onex = data_doc.getJSONObject(i);
                        if (AmapServ.get_distance(_onex.getDouble("latitude"), _onex.getDouble("longitude")) < distance)
                            new_data_doc.put(_onex);
                    }
                }
                _one.put("data_doc", new_data_doc);
            } catch (Exception e) {
                MainActivity.logger.error(Lib.getTrace(e));
            }
        }
        if (_one.has("data_vol")) {
            try {
                JSONArray data_vol = _one.getJSONArray("data_vol");
                JSONArray new_data_vol = new JSONArray();
                for (int i = 0; i < data_vol.length(); i++) {
                    if (AmapServ.latest_lat <= 0 || AmapServ.latest_lon <= 0) {
                        new_data_vol.put(data_vol.get(i));
                    } else {
                        JSONObject _onex = data_vol.getJSONObject(i);
                        if (AmapServ.get_distance(_onex.getDouble("latitude"), _onex.getDouble("longitude")) < distance)
                            new_data_vol.put(_onex);
                    }
                }
                _one.put("data_vol", new_data_vol);
            } catch (Exception e) {
                MainActivity.logger.error(Lib.getTrace(e));
            }
        }
        return _one;
    }

    /**
     * Fills four counters from helper. Registered counts come from the num_* integers, and online
     * counts are the lengths of the data_doc and data_vol arrays. Each counter has its own try, so
     * one bad field does not block the others, and a missing key shows "0".
     */
    public void setViewNum() {
        if (helper == null)
            return;
        TextView volunteer_register = findViewById(R.id.volunteer_register);
        TextView volunteer_online = findViewById(R.id.volunteer_online);
        TextView doctor_register = findViewById(R.id.doctor_register);
        TextView doctor_online = findViewById(R.id.doctor_online);
        try {
            if (helper.has("num_doc_register")) {
                doctor_register.setText("" + helper.getInt("num_doc_register"));
            } else {
                doctor_register.setText("0");
            }
        } catch (Exception e) {
            MainActivity.logger.warn(Lib.getTrace(e));
        }

        try {
            if (helper.has("data_doc")) {
                doctor_online.setText("" + helper.getJSONArray("data_doc").length());
            } else {
                doctor_online.setText("0");
            }
        } catch (Exception e) {
            MainActivity.logger.warn(Lib.getTrace(e));
        }

        try {
            if (helper.has("num_vol_register")) {
                volunteer_register.setText("" + helper.getInt("num_vol_register"));
            } else {
                volunteer_register.setText("0");
            }
        } catch (Exception e) {
            MainActivity.logger.warn(Lib.getTrace(e));
        }

        try {

            if (helper.has("data_vol")) {
                volunteer_online.setText("" + helper.getJSONArray("data_vol").length());
            } else {
                volunteer_online.setText("0");
            }
        } catch (Exception e) {
            MainActivity.logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Shows the count of data_fs entries, then rebuilds the aid markers on the static amap. Old
     * markers are removed from the map first so repeated calls do not stack them.
     */
    public void setAids() {
        try {
            TextView aid_online = findViewById(R.id.aid_online);
            if (helper.has("data_fs")) {
                aid_online.setText("" + helper.getJSONArray("data_fs").length());
            } else {
                aid_online.setText("0");
            }
        } catch (Exception e) {
            MainActivity.logger.warn(Lib.getTrace(e));
        }

        //清空之前的marker
        if (aid_markers != null) for (Marker _aid : aid_markers) _aid.remove();
        aid_markers = null;

        //获取最新的marker
        try {
            if (helper.has("data_fs")) {
                JSONArray data_fs = helper.getJSONArray("data_fs");
                // An empty or missing data_fs leaves aid_markers null rather than an empty list.
                if (data_fs.length() > 0) {
                    aid_markers = new ArrayList<Marker>();
                    for (int i = 0; i < data_fs.length(); i++) {
                        JSONObject _one = data_fs.getJSONObject(i);
                        // Entries without latitude, longitude or name are skipped silently, so the
                        // marker count can be lower than the online count shown above.
                        if (!_one.has("latitude") || !_one.has("longitude") || !_one.has("name"))
                            continue;
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(_one.getDouble("latitude"), _one.getDouble("longitude")));
                        markerOptions.visible(true);
                        // Each marker icon is rendered from a freshly inflated marker_aid layout.
                        // The 0.5, 0.5 anchor centres the icon on the position.
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(getLayoutInflater().inflate(R.layout.marker_aid, null));
                        markerOptions.anchor(0.5f, 0.5f);
                        markerOptions.icon(bitmapDescriptor);
                        markerOptions.title(_one.getString("name"));
                        String address = "";
                        if (_one.has("address"))
                            address = _one.getString("address");
                        markerOptions.snippet(address);
                        Marker _marker = amap.addMarker(markerOptions);
                        aid_markers.add(_marker);
                    }
                    logger.warn("aid_markers --> " + aid_markers.size());
                }
            }
        } catch (Exception e) {
            // On any failure the markers added so far are removed and the list is cleared, so the
            // map never keeps a partial set.
            MainActivity.logger.warn(Lib.getTrace(e));
            if (aid_markers != null) for (Marker _marker : aid_markers) _marker.remove();
            aid_markers = null;
        }

    }

    /**
     * StatusDialog is built from a params object with status, content and hascancel keys. Only OK
     * opens VersionActivity, and cancel does nothing.
     */
    private void showUpdateDialog() throws Exception {
        JSONObject params = new JSONObject();
        params.put("status", "warn");
        params.put("content", "检查到新版本APP，是否更新？");
        params.put("hascancel", true);
        StatusDialog dialog = DialogBuild.build(MainActivity.this, params);
        dialog.SetInterface(new DialogBuildInterface() {
            @Override
            public void exec_ok(JSONObject params) {
                Intent intent = new Intent(MainActivity.this, VersionActivity.class);
                MainActivity.this.startActivity(intent);
            }

            @Override
            public void exec_cancel(JSONObject params) {

            }
        });
        dialog.show();
    }

    /**
     * Runs on its own thread because netserv.sendjson blocks on the network. Results go to handler
     * with opt "version". Any error string is shown as a dialog, and "ok" carries the updateflag.
     */
    private void sendVersionCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "version");
                    JSONObject retJSON = null;
                    // If the service has not connected yet, retJSON stays null and the
                    // failed-to-get-version message is posted.
                    if (netserv != null)
                        retJSON = netserv.sendjson(jsonObject);
                    if (retJSON != null) {
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("version", retJSON.getString("error")));
                        } else {
                            Bundle data = new Bundle();
                            data.putString("version", retJSON.getString("version"));
                            // The local version is hard-coded here. Both versions must split into
                            // exactly three dot-separated parts, or an error message is posted
                            // instead of comparing.
                            String nowversion = "0.2.1";
                            String[] versions = nowversion.trim().split("\\.");
                            if (versions.length != 3) {
                                handler.sendMessage(getHandlerMessage(data, "version", "当前软件版本错误，请卸载重新安装"));
                                return;
                            }

                            String[] remoteversions = data.getString("version").trim().split("\\.");
                            if (remoteversions.length != 3) {
                                handler.sendMessage(getHandlerMessage(data, "version", "服务器软件版本错误，请通知运维人员"));
                                return;
                            }
                            boolean updateflag = false;
                            // Compares major, then minor, then patch, each only when the higher
                            // parts are equal. Example against 0.2.1: remote 0.3.0 sets the flag,
                            // while 0.2.1 and 0.1.9 do not. A non-numeric part throws, and the
                            // exception is only logged.
                            if (Integer.parseInt(remoteversions[0]) > Integer.parseInt(versions[0]))
                                updateflag = true;
                            else if (Integer.parseInt(remoteversions[1]) > Integer.parseInt(versions[1]) && Integer.parseInt(remoteversions[0]) == Integer.parseInt(versions[0]))
                                updateflag = true;
                            else if (Integer.parseInt(remoteversions[2]) > Integer.parseInt(versions[2]) && Integer.parseInt(remoteversions[0]) == Integer.parseInt(versions[0]) && Integer.parseInt(remoteversions[1]) == Integer.parseInt(versions[1])) {
                                updateflag = true;
                            }
                            data.putBoolean("updateflag", updateflag);
                            handler.sendMessage(getHandlerMessage(data, "version", "ok"));
                            return;
                        }
                    } else {
                        handler.sendMessage(getHandlerMessage("version", "获取APP版本失败！"));
                    }
                } catch (Exception e) {
                    MainActivity.logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }


    /**
     * Maps the radius to its label. Any value other than 1000, 2000 or 3000 is reset to 500 and
     * shown as "500m".
     */
    public void init_view() {
        TextView helper_distance_num = findViewById(R.id.helper_distance_num);
        if (distance == 1000)
            helper_distance_num.setText("1km");
        else if (distance == 2000)
            helper_distance_num.setText("2km");
        else if (distance == 3000)
            helper_distance_num.setText("3km");
        else {
            helper_distance_num.setText("500m");
            distance = 500;
        }
    }

    /**
     * Search radius used by recalc. init_view labels its values in metres (500 as "500m", 1000 as
     * "1km").
     */
    public static int distance = 500;
    /**
     * Map and location marker are shared statically. setAids adds aid markers to amap, and
     * setRotate turns marker.
     */
    public static AMap amap = null;
    public static Marker marker = null;

    /**
     * Turns the marker by 360 minus the heading, so 90 becomes 270 and 0 becomes 360. Nothing
     * happens while marker is null.
     */
    public static void setRotate(float rotate) {
        if (marker != null) {
            marker.setRotateAngle(360 - rotate);
        }
    }

    /**
     * Shows or hides the SOS summary strip. Showing it resets the three labels to their text with
     * no counts filled in.
     */
    public void updateFixList(boolean isFixList) {
        if (isFixList) {
            linearSOSMainInfo.setVisibility(View.VISIBLE);
            textRefuseCount.setText("拒绝：人");
            textNoRespondCount.setText("未响应：人");
            textAcceptSum.setText("已接收：人");
        }
        else
            linearSOSMainInfo.setVisibility(View.GONE);
    }

    class MainBroadcastReceiver extends BroadcastReceiver {

        /**
         * Registered without a handler, so it runs on the main thread. Every branch shares one
         * try, so an exception, such as from a fragment field that is still null, is only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("hl.doctor.notice")) {

                } else if (intent.getAction().equals("hl.doctor.netserv.disconnect")) {

                } else if (intent.getAction().equals("hl.doctor.sos")) {//接受求救信号
                    // The SOS payload is parsed and measured on a worker thread in dealSOS, and
                    // the prompt comes back through handler.
                    String data = intent.getStringExtra("data");

                    dealSOS(data);

                } else if (intent.getAction().equals("hl.doctor.location.changed")) {//接受到定位改变消息
                    // Redraws the accuracy circle from the latest fix that AmapServ holds
                    // statically, not from the intent.
                    sosFragment.setCircle(AmapServ.latest_latlon, AmapServ.latest_accuracy);
                } else if (intent.getAction().equals("hl.doctor.notice.apply")) {//接受到申请信息
                    friendFragment.showNewApply();
                } else if (intent.getAction().equals("hl.doctor.respond.sos")) {
                    // Three outcomes. An error clears that SOS marker and shows the error. A tel
                    // value marks acceptance when non-empty and result is true, and counts a
                    // refusal otherwise. No tel posts "ok", which shows the accepted-help toast.
                    String data = intent.getStringExtra("data");
                    JSONObject retJson = new JSONObject(data);
                    if (retJson.has("error")) {
                        sosFragment.clearSOSMarker(retJson.getString("sos_id"));
                        handler.sendMessage(getHandlerMessage(OPT_RETURN_SOS, retJson.getString("error")));
                    } else {
                        if (retJson.has("tel")) {
                            if (!TextUtils.isEmpty(retJson.getString("tel")) && retJson.getBoolean("result")) {
                                sosFragment.respondSOS(retJson);
                                sosFragment.setAcceptCount();
                            } else {
                                sosFragment.addRefuseCount();
                            }
                        } else {
                            handler.sendMessage(getHandlerMessage(OPT_RETURN_SOS, "ok"));
                        }
                    }
                } else if (intent.getAction().equals("hl.doctor.message")) {//接收到橙信
                    // The chat message goes to SOSFragment. The badge on tab 0 appears only when
                    // another tab is selected, and onTabSelected hides it again.
                    sosFragment.updateSOSChatMsg((ChatMsg) intent.getParcelableExtra("data"));
                    if (tabLayout.getSelectedTabPosition() != 0)
                        tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_badge).setVisibility(View.VISIBLE);
                } else if (intent.getAction().equals("hl.doctor.arrive")) {//接受救援者的到达信息
                    sosFragment.helperArrive(intent);
                } else if (intent.getAction().equals("hl.doctor.person")) {
                    sosFragment.update_person(MainActivity.this, intent.getStringExtra("data"));
                } else if (intent.getAction().equals("hl.doctor.broadcast.knowledge.update")) {
                    // Refreshes the knowledge page and shows the badge on tab 1 unless that tab is
                    // already selected.
                    knowledgeFragment.sendKnowledgeBasic();
                    if (tabLayout.getSelectedTabPosition() != 1)
                        tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_badge).setVisibility(View.VISIBLE);

                } else if (intent.getAction().equals("hl.doctor.cancel.sos")) {
                    sosFragment.cancelSOS(intent.getStringExtra("sos_id"));
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }

    public DoingDialog doingDialog = null;

    /**
     * Created in a field initializer while the activity is built on the main thread, so messages
     * from worker threads are handled on the main thread. Keys are tested in order and the first
     * match wins, so a Bundle with both "person" and "error" only runs setViewNum.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                if (data.containsKey("person")) {
                    setViewNum();
                } else if (data.containsKey("aid")) {
                    setAids();

                } else if (data.containsKey("dismiss")) {
                    // doingDialog is cleared either way, so a later "dismiss" message does
                    // nothing.
                    if (doingDialog != null)
                        doingDialog.dismiss();
                    doingDialog = null;
                } else if (data.containsKey("address")) {
                    TextView helper_address = findViewById(R.id.helper_address);
                    helper_address.setText(AmapServ.latest_address);
                } else if (data.containsKey("countdown")) {
                    TextView helper_timer = findViewById(R.id.helper_timer);
                    helper_timer.setText(data.getString("countdown"));
                } else if (data.containsKey("helperall")) {
                    DialogBuild.build(MainActivity.this, "呼叫所有人员");
                } else if (data.containsKey("error")) {
                    // The string "ok" means success and dispatches on opt. Any other value is the
                    // message text shown in a dialog.
                    if (data.getString("error").equals("ok")) {
                        if (data.containsKey("opt")) {
                            String opt = data.getString("opt", "");
                            if (opt.equals("sos_dialog")) {
                                // Switches to the SOS page before asking whether to help, so the
                                // map with the new SOS marker is on screen.
                                viewPager.setCurrentItem(2);
                                showSOSDialog((FriendsData) data.getParcelable("helper_data"), data.getString("distance"));
                            } else if (opt.equals(OPT_RETURN_SOS)) {
                                viewPager.setCurrentItem(2);
                                // The accept reply marks this user as helping, which showSOSDialog
                                // checks on the next incoming SOS.
                                Config.USER_SOS_STATUS = ConstantUtils.USER_SOS_ACCEPT_HELP;
                                Toast.makeText(MainActivity.this, "已接受求救信号，请尽快前往救助！", Toast.LENGTH_SHORT).show();
                            } else if (opt.equals("clear_marker")) {
                                sosFragment.clearSOSMarker(data.getString("sos_id"));
                            } else if (opt.equals("version")) {
                                if (data.getBoolean("updateflag")) {
                                    showUpdateDialog();
                                }
                            } else if (opt.equals("refuse_sos")) {
                                sendReturnSOS((FriendsData) data.getParcelable("helper_data"), false);
                            }
                        }
                    } else {
                        DialogBuild.build(MainActivity.this, data.getString("error"));
                    }
                }

            } catch (Exception e) {
                MainActivity.logger.warn(Lib.getTrace(e));
            }
        }
    };

    /**
     * distance is the metres string from getDistance. Accepting while this user has their own call
     * for help open needs a second confirmation, and confirming it replaces their request. Each
     * path sends exactly one reply and stops the alert sound.
     */
    private void showSOSDialog(FriendsData helperData, String distance) {
        try {
            String message = "距离您" + distance + "米处，有人发出了求救信号，是否前往救助？";
            JSONObject params = new JSONObject();
            params.put("status", "warn");
            params.put("content", message);
            params.put("hascancel", true);
            StatusDialog statusDialog = DialogBuild.build(MainActivity.this, params);
            statusDialog.SetInterface(new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject params) {
                    try {
                        if (Config.USER_SOS_STATUS == ConstantUtils.USER_SOS_CALL_FOR_HELP) {
                            String content = "接受此求救信号将取消您之前自己发出的求救信号，是否确认接受此求救信号？";
                            JSONObject confirmParams = new JSONObject();
                            confirmParams.put("status", "warn");
                            confirmParams.put("content", content);
                            confirmParams.put("hascancel", true);
                            StatusDialog confirmDialog = DialogBuild.build(MainActivity.this, confirmParams);
                            confirmDialog.SetInterface(new DialogBuildInterface() {
                                @Override
                                public void exec_ok(JSONObject params) {
                                    // On accept, the reply is sent before the helping SOS id is
                                    // recorded.
                                    sendReturnSOS(helperData, true);
                                    netserv.exit_mp3();
                                    sosFragment.setHelpingSOSID(helperData);
                                }

                                @Override
                                public void exec_cancel(JSONObject params) {
                                    sendReturnSOS(helperData, false);
                                    netserv.exit_mp3();
                                }
                            });
                            confirmDialog.show();
                        } else {
                            sendReturnSOS(helperData, true);
                            netserv.exit_mp3();
                            sosFragment.setHelpingSOSID(helperData);
                        }
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }

                @Override
                public void exec_cancel(JSONObject params) {
                    sendReturnSOS(helperData, false);
                    netserv.exit_mp3();
                }
            });
            statusDialog.show();

            // Auto-refuses after 30000 ms only if this first dialog is still open, so an answered
            // dialog is not refused again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (statusDialog.isShowing()) {
                        statusDialog.dismiss();
                        sendReturnSOS(helperData, false);
                        netserv.exit_mp3();
                    }
                }
            }, 30000);

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Sends the accept or refuse reply on a worker thread. On refusal the clear_marker message is
     * posted before the network send, so the map marker goes even if the send fails.
     */
    private void sendReturnSOS(FriendsData helperData, boolean result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", OPT_RETURN_SOS);
                    jsonObject.put("username", helperData.getTel());
                    jsonObject.put("helper_username", Config.getLoginInfo("username", String.class, ""));
                    jsonObject.put("result", result);
                    jsonObject.put("time", Utils.getNowTime());
                    jsonObject.put("sos_id", helperData.getId());
                    if (!result) {
                        Bundle data = new Bundle();
                        data.putString("sos_id", helperData.getId());
                        handler.sendMessage(getHandlerMessage(data, "clear_marker", "ok"));
                    }
                    netserv.sendjson(jsonObject);

                } catch (Exception e) {
                    MainActivity.logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /**
     * The coordinates are read with getString and parsed, which works whether the JSON holds them
     * as numbers or strings. Missing username or user become "". The prompt is posted to handler,
     * then the SOS is added to SOSFragment.
     */
    private void dealSOS(String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    double latitude = Double.parseDouble(jsonObject.getString("latitude"));
                    double longitude = Double.parseDouble(jsonObject.getString("longitude"));

                    String distance = getDistance(latitude, longitude);
                    Bundle data = new Bundle();
                    data.putString("distance", distance);
                    FriendsData helperData = new FriendsData();
                    if (jsonObject.has("username") && jsonObject.getString("username") != null)
                        helperData.setTel(jsonObject.getString("username"));
                    else
                        helperData.setTel("");
                    if (jsonObject.has("user") && jsonObject.getString("user") != null)
                        helperData.setName(jsonObject.getString("user"));
                    else
                        helperData.setName("");
                    // Without sos_id the FriendsData id stays unset, and the later reply and
                    // marker clearing use that value.
                    if (jsonObject.has("sos_id")) {
                        helperData.setId(jsonObject.getString("sos_id"));
                    }
                    data.putParcelable("helper_data", helperData);
                    handler.sendMessage(getHandlerMessage(data, "sos_dialog", "ok"));

                    sosFragment.addSOSInfo(jsonObject);
                } catch (Exception e) {
                    MainActivity.logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    private LatLng sosLatLng;

    /**
     * Straight-line distance in metres from the SOS point to the latest location fix, with two
     * decimals, so 123.456 becomes "123.46". The SOS point is also kept in sosLatLng.
     */
    private String getDistance(double latitude, double longitude) {
        sosLatLng = new LatLng(latitude, longitude);
        float distance = AMapUtils.calculateLineDistance(sosLatLng, AmapServ.latest_latlon);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(distance);
    }

    /**
     * Highlights the given view with alpha 150, corner radius 20 and padding 10. It shows the
     * layer_sos layout above it, centred and shifted 75 to the left, and on dismiss hands over to
     * the next guide step in SOSFragment.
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
                sosFragment.showGuideView2();
            }
        });
        builder.addComponent(new Component() {
            @Override
            public View getView(LayoutInflater inflater) {
                return inflater.inflate(R.layout.layer_sos, null);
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
                return -75;
            }

            @Override
            public int getYOffset() {
                return 0;
            }
        });
        Guide guide = builder.createGuide();
        guide.show(this);
    }

    /**
     * Holds the call_sos sender thread. sendCallSOS interrupts the previous one before starting a
     * new one.
     */
    private Thread thread_sos = null;

    /**
     * Shows a progress dialog, then sends the user's latest location and address. The reply goes
     * to sosHandler with opt "call_sos", carrying sos_id when present on both the error and
     * success paths.
     */
    private void sendCallSOS() {
        doingDialog = new DoingDialog(this);
        doingDialog.setMessage("正在发送求救信号...");
        doingDialog.show();
        if (thread_sos != null) {
            thread_sos.interrupt();
            thread_sos = null;
        }
        thread_sos = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "call_sos");
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    jsonObject.put("lat", AmapServ.latest_lat);
                    jsonObject.put("lon", AmapServ.latest_lon);
                    jsonObject.put("address", AmapServ.latest_address);
                    jsonObject.put("time", Utils.getNowTime());

                    // The second argument, 10000L, is passed to this sendjson variant.
                    JSONObject retJson = netserv.sendjson(jsonObject, 10000L);
                    Bundle data = new Bundle();
                    if (retJson.has("error")) {
                        if (retJson.has("sos_id")) {
                            data.putString("sos_id", retJson.getString("sos_id"));
                        }
                        sosHandler.sendMessage(getHandlerMessage(data, "call_sos", retJson.getString("error")));
                    } else {
                        if (retJson.has("sos_id")) {
                            data.putString("sos_id", retJson.getString("sos_id"));
                        }
                        sosHandler.sendMessage(getHandlerMessage(data, "call_sos", "ok"));
                    }

                } catch (Exception e) {
                    logger.error(Lib.getTrace(e));
                }
            }
        });
        thread_sos.start();
    }

    /**
     * Dispatches on opt, and only "call_sos" does anything. A Bundle without opt makes opt.equals
     * throw, and the catch only logs it.
     */
    private Handler sosHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                String opt = data.getString("opt");
                if (opt.equals("call_sos")) {
                    dealCallSOS(data);
                } else if (opt.equals("")) {

                }
            } catch (Exception e) {
                logger.error(Lib.getTrace(e));
            }
        }
    };

    /**
     * "ok" gives a short success toast, and any other error text is shown in a dialog.
     */
    private void dealCallSOS(Bundle data) throws Exception {
        if (data.getString("error").equals("ok")) {
            showToast("求救信号发送成功");
        } else {
            DialogBuild.build(this, data.getString("error"));
        }
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * The guide highlight runs whenever the guide returns, whatever its result code. An SOS result
     * sends the SOS only on RESULT_OK and otherwise shows a cancelled toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GUIDE_REQUEST_CODE) {
            showGuideView(imageSOS);
        } else if (requestCode == SOS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                sosFragment.sendSOSMessage();
            } else {
                Toast.makeText(MainActivity.this, "取消求救", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adapter for the ViewPager2 variant. It builds a fresh fragment per position and stores it in
     * the shared field, ordered chat, SOS, knowledge, then me for any other position.
     */
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        public ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            if(position == 0) {
                chatFragment = new ChatFragment();
                return chatFragment;
            } else if (position ==1) {
                sosFragment = new SOSFragment();
                return sosFragment;
            } else if (position == 2){
                knowledgeFragment  = new KnowledgeFragment();
                return  knowledgeFragment;
            }
            meFragment = new MeFragment();
            return meFragment;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }
}
