/*
 * Static helpers used across the app: copying text to the clipboard with a toast, building
 * error-trace strings that also report the exception, showing and hiding the soft keyboard,
 * blocking sleeps, and recursive delete and size over file trees. The methods share only the class
 * logger and keep no other state.
 */
package hl.doctor.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class Lib {
    private static Logger logger = Logger.getLogger(Lib.class);


    /**
     * Stores the text as a plain-text clip labelled "text", then shows a short toast with the text
     * and a Chinese note saying it was copied.
     */
    public static void clipboard(Context context,String text) {
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip;
        myClip = ClipData.newPlainText("text", text);
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(context, text + " 已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }



    /**
     * Every throwable except InterruptedException is also sent to
     * CrashReport.postCatchedException, so calling this only to format an error still reports it.
     * The result is e.toString() followed by one indented line for each stack frame whose text
     * starts with hl.doctor; library and framework frames are dropped.
     */
    public static String getTrace(Throwable e) {
        if(!(e instanceof InterruptedException)) {
            CrashReport.postCatchedException(e);
        }
        String errorlog = e.toString();

        StackTraceElement[] trace = e.getStackTrace();
        for (StackTraceElement traceElement : trace) {
            if(traceElement.toString().startsWith("hl.doctor"))errorlog += ("\n\t\t " + traceElement);
        }
        return errorlog;

    }


    // 隐藏虚拟键盘
    public static void hide_input(Activity activity) {
        // Does nothing when no view has focus, because there is then no window token to hide from.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Uses the given view's window token instead of the focused view; v must not be null.
     */
    public static void hide_input(Activity activity, View v) {
        InputMethodManager imm =  (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /*显示虚拟键盘*/
    public static void show_input(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }



    /*

    输入法和窗口之间的正常交互方式是有用的，但有时（特别是对于干净本机接口）确实想告诉更多是如何使用输入法。
    最常见的是提供一些使用它们的课程的窗口类型：在你的Activity中有一些EditText输入的文本，你默认希望用户单击它时，您希望输入法显示在窗口上。
    不使用它时，您希望输入法默认情况下处于隐藏状态。
    为了让你的活动能够处理后一种情况，你希望默认隐藏输入法，可以在你的活动上设置android：windowSoftInputMode属性，使用与上述相同规则的值。
    例如：
    <activity android:windowSoftInputMode="stateVisible"....>
    例如使Activity启动时隐藏键盘

    这可以在AndroidManifest.xml文件中设置，也可以通过activity类动态设置, 例如在onCreate(Bundle savedInstanceState)中添加代码:
    防止键盘自动弹出
    */

    public static void forbid_input(Activity activity) {
        // Keeps the keyboard hidden when the window gains focus and leaves resizing to the system;
        // call it before the window appears, such as in onCreate.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
    }

    /**
     * Takes seconds, so sleep(3) blocks for 3000 ms; an interruption is printed and ends the wait
     * early.
     */
    public static void sleep(long sec) {
        try {
            Thread.sleep(1000 * sec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void msleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Walks the tree depth first, deleting files. It returns false if the path does not exist, or
     * at the first entry that fails, leaving later entries untouched. The path must be a
     * directory, because its listing is iterated.
     */
    public static boolean FilesDelete(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] _files = file.listFiles();
        for (File _file : _files) {
            if (_file.isFile() && !_file.delete()) {
                return false;
            }
            if (_file.isDirectory() && !FilesDelete(_file)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums file lengths in bytes over the whole tree and returns them as a double; a folder with
     * files of 100 and 250 bytes and a subfolder holding 50 gives 400. A path that is not a
     * directory counts its own length, which is 0 if it does not exist.
     */
    public static double FilesSize(File file) {
        double count = 0;
        if (file.isDirectory()) {
            File[] zFiles = file.listFiles();
            for (File zFile : zFiles) {
                count += FilesSize(zFile);
            }

        } else {
            count += file.length();

        }
        return count;
    }



    private static JSONObject getReportJSON(Throwable throwable) {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("opt", "log");
            jsonObject.put("uuid", Config.Conf.getString("uuid"));
            jsonObject.put("phone_id", Config.AndroidID);
            jsonObject.put("imei", Config.AndroidImei);
            jsonObject.put("name", Config.AndroidName);
            jsonObject.put("model", Config.AndroidModel);
            jsonObject.put("brand", Config.AndroidBrand);
            jsonObject.put("version", Config.AndroidVersion);
            jsonObject.put("mac", Config.AndroidMAC);

            if (throwable == null) {
                jsonObject.put("throwable", "throwable is null, just return");
                return jsonObject;
            }
            jsonObject.put("throwable", throwable.getMessage());
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        return jsonObject;
    }




}
