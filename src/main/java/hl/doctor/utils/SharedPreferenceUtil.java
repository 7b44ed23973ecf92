/*
 * Reads and writes small app settings in named Android SharedPreferences files: "LoginInfo" for
 * login data, "WithDraw" for payout details, and "Permission", "Guide" and "agreement" for
 * one-time flags. Save methods fill an editor and apply it asynchronously, while deleteAllInfo
 * commits synchronously and reports success. Readers fall back to "", false or 0 when a key is
 * missing, so a fresh install reads as logged out with no flags set. The sharedPreferences field
 * is reassigned on most calls and holds whichever file was opened last.
 */
package hl.doctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import hl.doctor.LoginActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;

import java.io.File;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 *
 * 进行sharedPreference的存储与存取
 */

public class SharedPreferenceUtil {

    private static SharedPreferenceUtil instance;
    private SharedPreferences sharedPreferences;
    private static Logger logger = Logger.getLogger(SharedPreferenceUtil.class); //日志对象

    private SharedPreferenceUtil() {
    }

    /**
     * Creates the shared instance on the first call; later calls return it.
     */
    public static SharedPreferenceUtil getInstance() {
        if (instance == null) {
            synchronized (SharedPreferenceUtil.class) {
                if (instance == null) {
                    instance = new SharedPreferenceUtil();
                }
            }
        }
        return instance;
    }

    /**
     *  保存用户登录信息
     * @param context
     */
    public void saveLoginInfo(Context context) {
        sharedPreferences = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // With no LoginInfo loaded nothing is put, and the empty edit applied below leaves the
            // stored values as they were.
            if(Config.LoginInfo != null) {
                if (Config.LoginInfo.has("username")) {
                    editor.putString("username",Config.LoginInfo.getString("username"));
                }
                if (Config.LoginInfo.has("password")) {
                    editor.putString("password",Config.LoginInfo.getString("password"));
                }
                if (Config.LoginInfo.has("identity")) {
                    // The value is read from "identity" but stored under "isVIP", and getLoginInfo
                    // maps it back, so the two methods must change together.
                    editor.putBoolean("isVIP",Config.LoginInfo.getBoolean("identity"));
                }
                if (Config.LoginInfo.has("isAutoLogin")) {
                    editor.putBoolean("isAutoLogin",Config.LoginInfo.getBoolean("isAutoLogin"));
                }
                if (LoginActivity.login_json != null) {
                    editor.putString("login_json", LoginActivity.login_json.toString());
                }
                if (Config.LoginInfo != null) {
                    editor.putString("LoginInfoJson", Config.LoginInfo.toString());
                }
            }
        } catch (Exception e) {
            // A getter that throws stops the remaining puts, but the values already put are still
            // saved by apply below.
            logger.warn(Lib.getTrace(e));
        }
        editor.apply();
    }

    /**
     *  获取用户登录信息
     * @param context
     * @return
     */
    public JSONObject getLoginInfo(Context context) {
        sharedPreferences = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        JSONObject loginJSON = new JSONObject();
        try {
            // Every key is always present in the result, with "" or false when it was never saved;
            // login_json and LoginInfoJson come back as strings, not nested objects.
            loginJSON.put("username",sharedPreferences.getString("username", ""));
            loginJSON.put("password",sharedPreferences.getString("password", ""));
            loginJSON.put("identity",sharedPreferences.getBoolean("isVIP",false));
            loginJSON.put("isAutoLogin",sharedPreferences.getBoolean("isAutoLogin",false));
            loginJSON.put("login_json",sharedPreferences.getString("login_json", ""));
            loginJSON.put("LoginInfoJson",sharedPreferences.getString("LoginInfoJson", ""));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        return loginJSON;
    }

    /**
     * 保存提现信息（用户名、真实姓名、账号、提现方式）
     * @param context
     * @param collection_name
     * @param collection_account
     * @param type
     */
    public void saveWithdrawInfo(Context context ,String collection_name, String collection_account,int type) {
        sharedPreferences = context.getSharedPreferences("WithDraw", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // The current login's username is stored so getWithDrawInfo can tell whose details
            // these are.
            editor.putString("username",Config.getLoginInfo("username", String.class, ""));
            editor.putString("collection_name",collection_name);
            editor.putString("collection_account",collection_account);
            editor.putInt("collection_type",type);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        editor.apply();
    }

    /**
     * 获取提现信息
     * @param context
     * @return
     */
    public JSONObject getWithDrawInfo(Context context) {
        sharedPreferences = context.getSharedPreferences("WithDraw", Context.MODE_PRIVATE);
        JSONObject jsonObject = null;
        try {
            // Details are returned only for the user who saved them, otherwise null. Example:
            // details saved by "alice" and read while "bob" is logged in give null. With nothing
            // saved, the stored name reads as "" and matches only a current username that is also
            // "".
            if(Objects.equals(sharedPreferences.getString("username", ""), Config.getLoginInfo("username", String.class, ""))) {
                jsonObject = new JSONObject();
                jsonObject.put("collection_name", sharedPreferences.getString("collection_name", ""));
                jsonObject.put("collection_account", sharedPreferences.getString("collection_account", ""));
                // collection_type reads as 0 when none was saved.
                jsonObject.put("collection_type", sharedPreferences.getInt("collection_type", 0));
            }
        }catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        return jsonObject;
    }

    /**
     * 保存是否已设置权限
     * @param context
     */
    public void savePermissionInfo(Context context) {
        sharedPreferences = context.getSharedPreferences("Permission",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        try {
            // This flag is only ever set to true here; no method in this class writes false.
            editor.putBoolean("isSetted", true);
        }catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        editor.apply();
    }

    /**
     * 判断是否设置权限
     * @param context
     * @return
     */
    public boolean getPermissionInfo(Context context) {
        sharedPreferences = context.getSharedPreferences("Permission",Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isSetted",false);
    }

    /**
     *  存储是否显示过指导
     * @param context
     */
    public void saveIsShowGuide(Context context) {
        sharedPreferences = context.getSharedPreferences("Guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isShown", true);
        editor.apply();
    }

    /**
     * 是否显示过指导
     * @param context
     * @return
     */
    public boolean getIsShown(Context context){
        // Reads the file directly without updating the sharedPreferences field.
        return context.getSharedPreferences("Guide", Context.MODE_PRIVATE).getBoolean("isShown", false);
    }

    /**
     *  存储是否已阅读了用户协议
     * @param context
     */
    public void saveAgreement(Context context) {
        sharedPreferences = context.getSharedPreferences("agreement", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isagree", true);
        editor.apply();
    }

    /**
     * 是否阅读了用户协议
     * @param context
     * @return
     */
    public boolean getAgreement(Context context){
        return context.getSharedPreferences("agreement", Context.MODE_PRIVATE).getBoolean("isagree", false);
    }

    /**
     * 删除所有登陆信息
     * @param context
     * @return
     */
    public boolean deleteAllInfo(Context context) {
        // clear wipes every key in the LoginInfo file, including isAutoLogin and the JSON copies,
        // not only the removed ones; commit writes synchronously and returns whether it succeeded.
        sharedPreferences = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("username");
        editor.remove("password");
        editor.remove("identity");
        editor.clear();
        return editor.commit();
    }

    /**
     * 清除sharedPreference
     *
     * @param context
     * @return
     */
    public boolean cleanSharedPreference(Context context) {
        // Builds the app's shared_prefs directory path from its package name and returns whatever
        // FileUtils.deleteFilesByDirectory reports for it.
        return FileUtils.getInstance().deleteFilesByDirectory(new File("/data/data/" + context.getPackageName() + "/shared_prefs"));
    }
}
