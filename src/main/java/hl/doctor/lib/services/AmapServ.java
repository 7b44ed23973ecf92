/*
 * Runs the AMap location client in the background, polling every 3 seconds in high-accuracy mode.
 * Each successful fix is published into static volatile fields that other code reads directly,
 * followed by a location-changed broadcast. Failed fixes are mapped through a static
 * code-to-message table and recorded once each in ErrorCache. The service also keeps a throttled,
 * rotation-adjusted compass heading for MainActivity, schedules a one-shot wake alarm to
 * SystemNotify and holds a partial wake lock. onCreate starts these in that order and onDestroy
 * stops them; bound clients reach the instance through ServiceBinder.
 */
package hl.doctor.lib.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.APSService;
import com.amap.api.maps.model.LatLng;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.ErrorCache;
import hl.doctor.lib.Lib;
import hl.doctor.lib.SystemNotify;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class AmapServ extends APSService{
    private static Logger logger = Logger.getLogger(AmapServ.class.getName());
    /**
     * Shared by every instance: filled by the first constructor call, then read by the location
     * listener to turn an error code into a cached message.
     */
    public static HashMap<Integer,String> amap_error_code = null;
    /**
     * The latest-fix fields start at -1 and are overwritten only by successful fixes, so they keep
     * the last good position while errors arrive; volatile lets other threads see each write.
     */
    public static volatile double latest_lat = -1.0;
    public static volatile double latest_lon = -1.0;
    public static volatile String latest_address = "";
    public static volatile float latest_accuracy = -1;
    public static volatile LatLng latest_latlon = null;
    /**
     * Last accepted heading in degrees, kept within -180 to 180 by SensorListener and read from
     * outside without synchronization.
     */
    public static  float mAngle = 0.0f;
    /**
     * In kilometres, so get_distance computes in km before converting to metres.
     */
    private static double EARTH_RADIUS = 6378.137;
    /**
     * Degrees-to-radians factor used by rad().
     */
    private static double jiaodu = Math.PI / 180;
    private NetServ netserv;
    PowerManager pm;
    PowerManager.WakeLock wakeLock = null;//申明PowerManager.WakeLock对象
    /**
     * Holds the NetServ instance while a binding through this connection is live; it is reset to
     * null on disconnect, so callers must check for null.
     */
    private ServiceConnection conn_net = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            netserv = ((NetServ.ServiceBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            netserv = null;
        }
    };
    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明AMapLocationListener监听器类
    public AMapLocationListener mLocationListener = new AMapLocationListener(){
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // A null location is ignored silently, leaving the published fields and ErrorCache
            // unchanged.
            if (amapLocation != null) {

                int errorcode = amapLocation.getErrorCode();
                // Error code 0 means a usable fix; any other code falls through to error
                // reporting.
                if (errorcode == 0){
                    logger.warn("高德地图定位：" + latest_lat + " --> " + latest_lon  );
                    latest_lat = amapLocation.getLatitude();
                    latest_lon = amapLocation.getLongitude();
                    latest_accuracy = amapLocation.getAccuracy();
                    // The LatLng is rebuilt from the two fields just written, so it matches this
                    // fix.
                    latest_latlon = new LatLng(latest_lat, latest_lon);
                    if (ErrorCache.has("高德地图:")){ ErrorCache.del("高德地图:");}
                    latest_address = amapLocation.getAddress();
                    Intent intent = new Intent();
                    intent.setAction("hl.doctor.location.changed");
                    // The broadcast carries no extras, so receivers must read the static fields to
                    // get the new fix.
                    sendBroadcast(intent);
                }else {
                    try{
                        // Known codes cache their table message; any code missing from the table,
                        // such as 17 or 20, is cached under one generic unknown-error entry. The
                        // has() checks keep repeated failures from adding duplicate entries.
                        if (amap_error_code.containsKey(errorcode) ){
                            if (! ErrorCache.has(amap_error_code.get(errorcode))) ErrorCache.add(amap_error_code.get(errorcode));
                        }else{
                            if (! ErrorCache.has("高德地图:未知错误")) ErrorCache.add("高德地图:未知错误");
                        }
                    }catch (Exception e){
                        logger.error(Lib.getTrace(e));
                    }
                }

            }
        }
    };

    private SensorManager mSensorManager = null;
    private Sensor mOrientationSensor = null;
    private SensorListener sensorlistener = null;
    private long TIME_SENSOR = 1000, lastTime = 0;
    private NotificationManager notificationManager = null;
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    boolean isCreateChannel = false;

    /**
     * The table is built only when it is still null, so later instances reuse it; the check is not
     * synchronized.
     */
    public AmapServ(){
        if (amap_error_code == null ) {
            amap_error_code = new HashMap<>();
            amap_error_code.put(0,"高德地图:定位成功"); amap_error_code.put(1,"高德地图:一些重要参数为空，如context");
            amap_error_code.put(2,"高德地图:定位失败，由于仅扫描到单个wifi，且没有基站信息");
            amap_error_code.put(3,"高德地图:获取到的请求参数为空，可能获取过程中出现异常");
            amap_error_code.put(4,"高德地图:请求服务器过程中的异常，多为网络情况差，链路不通导致");
            amap_error_code.put(5,"高德地图:请求被恶意劫持，定位结果解析失败");
            amap_error_code.put(6,"高德地图:定位服务返回定位失败");
            amap_error_code.put(7,"高德地图:KEY鉴权失败");
            amap_error_code.put(8,"高德地图:Android exception常规错误");
            amap_error_code.put(9,"高德地图:定位初始化时出现异常");
            amap_error_code.put(10,"高德地图:定位客户端启动失败");
            amap_error_code.put(11,"高德地图:定位时的基站信息错误");
            amap_error_code.put(12,"高德地图:缺少定位权限,或定位服务没有开启");
            amap_error_code.put(13,"高德地图:定位失败，由于未获得WIFI列表和基站信息，且GPS当前不可用");
            amap_error_code.put(14,"高德地图:GPS 定位失败，由于设备当前 GPS 状态差");
            amap_error_code.put(15,"高德地图:定位结果被模拟导致定位失败");
            amap_error_code.put(16,"高德地图:当前POI检索条件、行政区划检索条件下，无可用地理围栏");
            amap_error_code.put(18,"高德地图:定位失败，由于手机WIFI功能被关闭同时设置为飞行模式");
            amap_error_code.put(19,"高德地图:定位失败，由于手机没插sim卡且WIFI功能被关闭");
            amap_error_code.put(21,"高德地图:IO操作异常");
            amap_error_code.put(22,"高德地图:连接异常");
            amap_error_code.put(23,"高德地图:连接超时");
            amap_error_code.put(24,"高德地图:无效的参数");
            amap_error_code.put(25,"高德地图:空指针异常");
            amap_error_code.put(26,"高德地图:URL异常");
            amap_error_code.put(27,"高德地图:未知主机");
            amap_error_code.put(28,"高德地图:连接服务器失败");
            amap_error_code.put(29,"高德地图:通信协议解析错误");
            amap_error_code.put(30,"高德地图:http 连接失败");
            amap_error_code.put(31,"高德地图:未知的错误");
            amap_error_code.put(32,"高德地图:Key鉴权验证失败，请检查key绑定的sha1值、包名与apk信息是否对应，或通过高频问题查找相关解决办法。");
            amap_error_code.put(33,"高德地图:没有获取到设备的定位权限");
            amap_error_code.put(34,"高德地图:无法获取城市信息");
            amap_error_code.put(35,"高德地图:当前ip请求次数超过配额");
            amap_error_code.put(1001,"高德地图:开发者签名未通过");
            amap_error_code.put(1002,"高德地图:用户Key不正确或过期");
            amap_error_code.put(1003,"高德地图:没有权限使用相应的接口");
            amap_error_code.put(1008,"高德地图:MD5安全码未通过验证");
            amap_error_code.put(1009,"高德地图:请求Key与绑定平台不符");
            amap_error_code.put(1012,"高德地图:权限不足，服务请求被拒绝");
            amap_error_code.put(1013,"高德地图:该Key被删除");
            amap_error_code.put(1100,"高德地图:引擎服务响应错误");
            amap_error_code.put(1101,"高德地图:引擎返回数据异常");
            amap_error_code.put(1102,"高德地图:高德服务端请求链接超时");
            amap_error_code.put(1103,"高德地图:读取服务结果返回超时");
            amap_error_code.put(1200,"高德地图:请求参数非法");
            amap_error_code.put(1201,"高德地图:请求条件中，缺少必填参数");
            amap_error_code.put(1202,"高德地图:服务请求协议非法");
            amap_error_code.put(1203,"高德地图:服务端未知错误");
            amap_error_code.put(1800,"高德地图:服务端新增错误");
            amap_error_code.put(1801,"高德地图:协议解析错误");
            amap_error_code.put(1802,"高德地图:socket 连接超时");
            amap_error_code.put(1803,"高德地图:url异常");
            amap_error_code.put(1804,"高德地图:未知主机 - UnKnowHostException");
            amap_error_code.put(1806,"高德地图:http或socket连接失败");
            amap_error_code.put(1900,"高德地图:未知错误");
            amap_error_code.put(1901,"高德地图:参数无效");
            amap_error_code.put(1902,"高德地图:IO 操作异常");
            amap_error_code.put(1903,"高德地图:空指针异常");
            amap_error_code.put(2000,"高德地图:Tableid格式不正确");
            amap_error_code.put(2001,"高德地图:数据ID不存在");
            amap_error_code.put(2002,"高德地图:云检索服务器维护中");
            amap_error_code.put(2003,"高德地图:Key对应的tableID不存在");
            amap_error_code.put(2100,"高德地图:找不到对应的userid信息");
            amap_error_code.put(2101,"高德地图:App Key未开通“附近”功能");
            amap_error_code.put(2200,"高德地图:在开启自动上传功能的同时对表进行清除或者开启单点上传的功能");
            amap_error_code.put(2201,"高德地图:USERID非法");
            amap_error_code.put(2202,"高德地图:NearbyInfo对象为空");
            amap_error_code.put(2203,"高德地图:两次单次上传的间隔低于7秒");
            amap_error_code.put(2204,"高德地图:Point为空，或与前次上传的相同");
            amap_error_code.put(3000,"高德地图:规划点（包括起点、终点、途经点）不在中国陆地范围内");
            amap_error_code.put(3001,"高德地图:规划点（包括起点、终点、途经点）附近搜不到路");
            amap_error_code.put(3002,"高德地图:路线计算失败，通常是由于道路连通关系导致");
            amap_error_code.put(3003,"高德地图:步行算路起点、终点距离过长导致算路失败");
            amap_error_code.put(4000,"高德地图:短串分享认证失败");
            amap_error_code.put(4001,"高德地图:短串请求失败");
        }
    }

    /**
     * Every bind gets a new ServiceBinder, and each one resolves to this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder result = null;
        if (result == null) result = new ServiceBinder();
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn("create Service");
        // One try covers all four steps, so an exception in an earlier step skips the later ones.
        // For example, if startLocation throws, no alarm, sensor listener or wake lock is set up;
        // the error is only logged.
        try {
            startLocation();
            startalarm();
            startSensor();
            pm=(PowerManager)getSystemService(POWER_SERVICE);
            //新建一个wakelock：PARTIAL_WAKE_LOCK（保持CPU运转，屏幕和键盘灯有可能是关闭的）
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUKeepRunning");
            //获得wakelock
            wakeLock.acquire();
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
    }


    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * and restarts location again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown relies on onCreate having created the location client and the sensor manager.
        super.onDestroy();
        stopLocation();
        stopSensor();
        // The isHeld check avoids releasing a lock that was never acquired or is already released.
        if (this.wakeLock != null && this.wakeLock.isHeld()) this.wakeLock.release();

    }
    /**
     * Creates a fresh client on each call, so it must be paired with stopLocation to avoid leaving
     * an earlier client running.
     */
    private void  startLocation(){
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //声明AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(false); //设置是否只定位一次
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setInterval(3000); //设置定位间隔,单位毫秒
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // Gives the client the notification from buildNotification so that location keeps running
        // while the app is in the background.
        mLocationClient.enableBackgroundLocation(2001, buildNotification());
        //启动定位
        mLocationClient.startLocation();
    }
    /**
     * Turns off background mode and stops the client before destroying it, then drops the
     * reference so a later startLocation begins from a clean state.
     */
    public void stopLocation(){
        mLocationClient.disableBackgroundLocation(true);
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        mLocationClient = null;
    }
    // 周期唤醒
    public void startalarm() {
        // The alarm fires a broadcast with action LOCATION_CLOCK to SystemNotify. It is a single
        // shot, so repeating it depends on the receiver rescheduling.
        Intent intent = new Intent(this, SystemNotify.class);
        intent.setAction("LOCATION_CLOCK");         // 自定义的唤醒动作
        int ID = 34824;
        // Reusing the same request code and intent means a new call replaces a pending alarm
        // rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(this, ID, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long delayMillis = 15 * 1000; // 15秒
        // From Android M on, setExactAndAllowWhileIdle lets the alarm fire in Doze. Older versions
        // use setExact, and both wake the device at current time plus 15 000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pi);
        else  am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pi);

    }
    public void startSensor(){
        // The manager, sensor and listener are created once, so calling this again after
        // stopSensor re-registers the same listener.
        if (mSensorManager == null){
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            sensorlistener = new SensorListener();
        }
        mSensorManager.registerListener(sensorlistener, mOrientationSensor,SensorManager.SENSOR_DELAY_NORMAL);
    }
    public void stopSensor(){
        mSensorManager.unregisterListener(sensorlistener);
    }
    // 计算距离
    private static double rad(double d) {
        return d * jiaodu;
    }
    /**
     * Haversine distance from the point (latitude, longitude, in degrees) to the latest fix.
     * Each coordinate is read separately, so a fix arriving mid-call can mix old and new values.
     */
    public static double get_distance(double latitude,double longitude){
            double radLat1 = rad(latitude); // 北纬
            double radLat2 = rad(latest_lat); //北纬
            double a = radLat1 - radLat2;
            double b = rad(longitude) - rad(latest_lon); //东经

            // Haversine: a and b are the latitude and longitude differences in radians, and
            // 2·asin(√(sin²(a/2) + cos φ1·cos φ2·sin²(b/2))) is the central angle.
            double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                    + Math.cos(radLat1) * Math.cos(radLat2)
                    * Math.pow(Math.sin(b / 2), 2)));
            // Multiplying the central angle by the radius in km gives the arc length in km.
            s = s * EARTH_RADIUS;
            s = Math.round(s * 10000) / 10.0;
        return s;
    }
    //创建notification
    private Notification buildNotification(){
        Notification.Builder builder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = getPackageName();
            // The channel, whose id is the package name, is created only once per service
            // instance; later calls reuse it.
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Intent intent = new Intent("hl.doctor.notification");
        // Tapping the notification sends the hl.doctor.notification broadcast. FLAG_UPDATE_CURRENT
        // makes repeated builds update the same pending intent instead of creating new ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在后台运行")
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }
    /**
     * Converts orientation readings into a screen-relative heading and pushes each accepted value
     * to MainActivity.
     */
    public class SensorListener implements SensorEventListener {

        //当传感器精度改变时回调该方法，Do nothing.
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        //当传感器的值改变时回调该方法
        @Override
        public final void onSensorChanged(SensorEvent event) {
            // Throttles to one accepted reading per TIME_SENSOR ms. lastTime moves only when a
            // heading is accepted, so readings rejected by the 3-degree check below do not restart
            // the wait.
            if(System.currentTimeMillis()-lastTime < TIME_SENSOR){
                return ;
            }

            // values[0] is the azimuth in degrees. Adding the display rotation and taking % 360
            // gives a value between -360 and 360, which the next lines fold into -180 to 180. For
            // example, 300 + 0 gives 300, which becomes -60, and 350 + 90 gives 440, which becomes
            // 80.
            float x = event.values[0];
            x += getScreenRotationOnPhone();
            x %= 360.0F;
            if (x > 180.0F)
                x -= 360.0F;
            else if (x < -180.0F)
                x += 360.0F;
            // Changes under 3 degrees are dropped to avoid jitter. A NaN heading fails this
            // comparison, so it passes and is then stored as 0.
            if (Math.abs(mAngle - x) < 3.0f) {
                return;
            }
            mAngle = Float.isNaN(x) ? 0 : x;
            MainActivity.setRotate(mAngle);
            lastTime = System.currentTimeMillis();
        }

        //根据不同手机的朝向确定侦听事件的返回方向值
        public int getScreenRotationOnPhone() {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    return 0;
                case Surface.ROTATION_90:
                    return 90;
                case Surface.ROTATION_180:
                    return 180;
                case Surface.ROTATION_270:
                    return -90;
                default:
                    return 0;
            }
        }
    }

    /**
     * Lets components bound through onBind call the service's public methods directly.
     */
    public class ServiceBinder extends Binder {
        public AmapServ getService(){
            return AmapServ.this;
        }
    }

}
