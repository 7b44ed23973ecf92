package hl.doctor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Static helpers for the user folder, times, pictures and device facts. Message and notice times
 * are "yyyy-MM-dd HH:mm:ss"; membership dates (closetime) are "yyyy年MM月dd日".
 */
public class Utils {
    private static Logger logger = Logger.getLogger(Utils.class);

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy年MM月dd日";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    //两次点击的最小间隔
    private static final long MIN_CLICK_DELAY = 500;
    private static long lastClickTime = -MIN_CLICK_DELAY;

    /**
     * 当前登录用户的数据目录: storage/user/uuid/username/LocalData/, where the chat files are. It
     * ends with a separator and is created if missing. Null without storage or without a
     * logged-in username.
     */
    public static String getUserFilePath() {
        try {
            String username = Config.getLoginInfo("username", String.class, "");
            if (Config.storage == null || TextUtils.isEmpty(username)) {
                return null;
            }
            File file = new File(Config.storage + File.separator + Config.user + File.separator
                    + Config.get("uuid", String.class) + File.separator + username + File.separator + Config.chatFile);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getPath() + File.separator;
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return null;
        }
    }

    public static String getNowTime() {
        return new SimpleDateFormat(TIME_PATTERN).format(new Date());
    }

    public static String getNowDate() {
        return new SimpleDateFormat(DATE_PATTERN).format(new Date());
    }

    /**
     * 两个日期相差的天数 (yyyy年MM月dd日): 0 for the same day, negative when to lies before from.
     */
    public static long getTimeDistance(String from, String to) throws ParseException {
        // Both dates are read as UTC midnights, so the difference is a whole number of days.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return (format.parse(to).getTime() - format.parse(from).getTime()) / DAY_MILLIS;
    }

    /**
     * A unique name that keeps the extension: "photo.jpg" gives "photo_<32 hex>.jpg".
     */
    public static String getRandomName(String name) {
        int dot = name.lastIndexOf(".");
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return base + "_" + UUID.randomUUID().toString().replace("-", "") + extension;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 读取图片EXIF中的旋转角度: 0, 90, 180 or 270, and 0 when it cannot be read.
     */
    public static int getBitmapDegree(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return 0;
        }
    }

    /**
     * A readable file path for a picked Uri. A file Uri gives its path; a content Uri is copied
     * into the cache folder under its display name, so the extension is kept. "" when it cannot be
     * read, so the caller's exists() check fails.
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            String name = null;
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
            if (TextUtils.isEmpty(name)) {
                name = uri.getLastPathSegment();
            }
            // A name without extension gets the one of its MIME type, e.g. ".jpg" for image/jpeg.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (!name.contains(".") && extension != null) {
                name = name + "." + extension;
            }
            File file = new File(context.getCacheDir(), new File(name).getName());
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            inputStream.close();
            return file.getPath();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return "";
        }
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }

    /**
     * 判断应用是否已安装
     */
    public static boolean isAvilible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Spanned getHtmlText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

    /**
     * 防止快速重复点击: true when less than MIN_CLICK_DELAY ms passed since the last accepted
     * click. One state is shared by all buttons.
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        if (time - lastClickTime < MIN_CLICK_DELAY) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * The wlan0 MAC address. Android 6 and later hide it, and then the fixed value
     * 02:00:00:00:00:00 is returned, never null.
     */
    public static String getMacFromHardware() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    break;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    if (builder.length() > 0) {
                        builder.append(":");
                    }
                    builder.append(String.format("%02X", b & 0xFF));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        return "02:00:00:00:00:00";
    }

    /**
     * 是否为今天的时间
     */
    public static boolean compareDate(String time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            return format.format(new SimpleDateFormat(TIME_PATTERN).parse(time)).equals(format.format(new Date()));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return false;
        }
    }

    /**
     * True when both times fall in the same minute, so the second message's time header would
     * repeat the first one's.
     */
    public static boolean compareTime(String preTime, String time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
            return format.parse(preTime).getTime() / 60000 == format.parse(time).getTime() / 60000;
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return false;
        }
    }

    /**
     * 是否已过去一天: true when time lies 24 hours or more in the past.
     */
    public static boolean checkIsOneDayAgo(String time) {
        try {
            return System.currentTimeMillis() - new SimpleDateFormat(TIME_PATTERN).parse(time).getTime() >= DAY_MILLIS;
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return false;
        }
    }

    /**
     * 会话列表的时间: "HH:mm" today, "昨天" yesterday, "MM-dd" this year, else "yyyy-MM-dd". A
     * time that is not "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" is returned as it is.
     */
    public static String getChatRoomMsgTime(String time) {
        if (time == null) {
            return "";
        }
        Date date = null;
        for (String pattern : new String[]{TIME_PATTERN, "yyyy-MM-dd"}) {
            try {
                date = new SimpleDateFormat(pattern).parse(time);
                break;
            } catch (ParseException e) {
            }
        }
        if (date == null) {
            return time;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(calendar, today)) {
            return new SimpleDateFormat("HH:mm").format(date);
        } else if (isSameDay(calendar, yesterday)) {
            return "昨天";
        } else if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd").format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" shown as "yyyy-MM-dd HH:mm"; any other text is returned as it is.
     */
    public static String getTimeNoSecond(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat(TIME_PATTERN).parse(time));
        } catch (Exception e) {
            return time;
        }
    }
}
