/*
 * Holds app-wide static state: login data, device and server settings, file names, and a JSON
 * settings map that lives in config.ini under storage. getConfig rebuilds Conf from that file,
 * reports a missing storage path through ErrorCache, and adds a generated uuid, which setConfig
 * saves. has and get load Conf on first use and read typed values from it. setLog4j sets up file
 * and logcat logging.
 */
package hl.doctor.lib;

import android.app.Activity;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Config {
    /**
     * Replaced by a fresh object on each getConfig call, so values put here but not saved by
     * setConfig are lost.
     */
    public static JSONObject Conf = null;            //配置文件

    public static boolean isLogin = false;            //是否登陆标志
    public static JSONObject LoginInfo = null;            //登陆返回信息
    public static JSONObject login_json = null;            //登陆json字符串


    public static String WX_Auth_CODE = "";
    public static String WX_OPENID = "";
    public static String WX_ACCESS_TOKEN = "";

    public static int phone_status = 1;    //手机设备状态
    public static boolean isOnline = false;    //是否在线标志

    //服务器信息
    public static String defServAddr = "203.0.113.10";
    public static int defServPort = 43309;
    public static int defServShortPort = 43310;
    public static String data_domain_ip = "data.domain";
    public static String data_domain_port = "data.port";
    public static String data_domain_short_port = "data.short.port";

    public static int SAVE_INTO_TYPE = 0;

    public static int user_status = 0;

    public static int distance = 500;

    //设备信息
    public static String AndroidID = null;

    public static String AndroidImei = null;

    public static String AndroidName = null;

    public static String AndroidModel = null;

    public static String AndroidBrand = null;

    public static String AndroidVersion = null;

    public static String AndroidMAC = null;

    //文件存放
    public static String storage = null;    //应用存储路径

    /**
     * Folder name under external storage that holds log.log (see setLog4j).
     */
    public static String default_storage = "hldoctor";

    public static String cache = "cache";

    public static String user = "user";

    public static String noticeFileName = "notice.dat";
    public static String chatFile = "LocalData";
    public static String friendApplyFileName = "apply.dat";
    public static String personFileName = "personal.ini";
    public static String healthFileName = "health.ini";
    public static String knowledgeCache = "knowledgeCache";
    public static String chatListCache = "chatlist.dat";
    public static String friendListCache = "friendlist.dat";
    public static String knowledgeBasicCache = "knowledgeBasic.dat";
    public static String knowledgeListCache = "knowledgelist.dat";
    public static String default_sosMusic = "default_sos.mp3";
    /**
     * Filled by getConfig from the config.ini keys sos_music and sos_music_path when they are
     * present; otherwise left unchanged.
     */
    public static String sosMusic = "";
    public static String sosMusicPath = null;


    public static String agreementPath = "http://203.0.113.10:43307/web/agreement.html";
    public static String policyPath = "http://203.0.113.10:43307/web/agreement.html";

    public static Logger logger = Logger.getLogger(Config.class);

    public static boolean isHelping = false;
    public static boolean isMainShow = false;
    /**
     * Set by getConfig from the knowledge_count key of config.ini when it is present.
     */
    public static int tourist_knowledge_count = 0;
    public static int USER_SOS_STATUS = 0;

    public static void setLoginInfo(JSONObject retjson) throws Exception {

    }

    /**
     * 获取登陆信息当中的某一项
     * @param <T>
     *
     * @throws Exception
     */
    public static <T> T getLoginInfo(String key, final Class<T> type, T defaultValue) throws Exception  {
        // The getter is chosen by the runtime type of defaultValue, not by type; type is used only
        // to cast. With LoginInfo {"age":30}, getLoginInfo("age", Integer.class, 0) calls getInt
        // and returns 30. A null default matches no branch and yields null. A missing key or no
        // login yields the default, while a value of the wrong kind makes the getter throw.
        T reValue = null;

        if (LoginInfo == null) {
            return defaultValue;
        }else {
            if(LoginInfo.has(key)) {
                if(defaultValue instanceof String) {
                    reValue = type.cast(LoginInfo.getString(key));
                }else if(defaultValue instanceof Integer){
                    reValue = type.cast(LoginInfo.getInt(key));
                }else if(defaultValue instanceof Boolean) {
                    reValue = type.cast(LoginInfo.getBoolean(key));
                }else if(defaultValue instanceof Long) {
                    reValue = type.cast(LoginInfo.getLong(key));
                }else if(defaultValue instanceof Double) {
                    reValue = type.cast(LoginInfo.getDouble(key));
                }else if(defaultValue instanceof JSONArray) {
                    reValue = type.cast(LoginInfo.getJSONArray(key));
                }else if(defaultValue instanceof JSONObject) {
                    reValue = type.cast(LoginInfo.getJSONObject(key));
                }
            }
        }

        if(reValue != null){
            return reValue;
        }else {
            return defaultValue;
        }
    }

    /**
     * 设置log4j配置文件
     */
    public static void setLog4j() {
        // The log goes to log.log in the default_storage folder of external storage, and root
        // level WARN drops debug and info. The file rolls at 1024*1024*10 = 10,485,760 bytes and
        // keeps one backup.
        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(Environment.getExternalStorageDirectory() + "/" + Config.default_storage + "/log.log");
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setImmediateFlush(true);
        logConfigurator.setRootLevel(Level.WARN);
        logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss}[%c:%L] %m%n");
        logConfigurator.setLogCatPattern("[%L] %m%n");
        logConfigurator.setMaxFileSize(1024 * 1024 * 10);
        logConfigurator.setMaxBackupSize(1);
        logConfigurator.configure();
    }

    /**
     * 获取系统配置文件,进行系统需求环境配置
     */
    public static boolean getConfig(Activity activity) {
        FileInputStream fis = null;
        try {
            String errlog = "";

            // Conf is reset first so it is never null afterwards, even when storage is unset or
            // the file can't be read; has and get depend on this to stop reloading.
            Conf = new JSONObject();

            //环境部分进行准备操作
            errlog = "没有读写手机内部存储权限";
            // The do/while(false) lets break skip reading the file while still running the uuid
            // step below.
            do {
                // The permission message stays in ErrorCache while storage is unset and is removed
                // once storage is set. Each change moves ErrorCache's timestamp, so a
                // BaseErrorActivity redraws its error view.
                if (storage == null) {
                    if (!ErrorCache.has(errlog)) {
                        ErrorCache.add(errlog);
                    }
                    break;
                } else {
                    if (ErrorCache.has(errlog)) {
                        ErrorCache.del(errlog);
                    }
                }

                if (new File(storage + "/config.ini").exists()) {
                    fis = new FileInputStream(storage + "/config.ini");
                    try {
                        // The buffer is sized from available() and filled by one read. The JSON is
                        // parsed only when more than 5 bytes came back, so an empty or tiny file
                        // leaves Conf empty.
                        byte[] buff = new byte[fis.available()];
                        if (fis.read(buff) > 5) {
                            Conf = new JSONObject(new String(buff));
                            if(Conf.has("sos_music")) {
                                sosMusic = Conf.getString("sos_music");
                            }
                            if(Conf.has("sos_music_path")) {
                                sosMusicPath = Conf.getString("sos_music_path");
                            }
                            if(Conf.has("knowledge_count")) {
                                tourist_knowledge_count = Conf.getInt("knowledge_count");
                            }
                        }
                    } finally {
                        fis.close();
                    }
                }
            } while (false);


            boolean isNeedUpdate = false;
            //生成设备UUID
            if (!Conf.has("uuid")) {
                Conf.put("uuid", UUID.randomUUID().toString().replaceAll("-", ""));
                isNeedUpdate = true;
            }

            if (isNeedUpdate) {
                setConfig(activity);
            }
        } catch (Exception e) {
            // Any failure, such as invalid JSON, is only logged; true is still returned and Conf
            // keeps what it held at that point.
            logger.warn(Lib.getTrace(e));
        }
        return true;
    }

    /**
     * 重置配置文件
     *
     * @param activity
     */
    public static void setConfig(Activity activity) {
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates config.ini, so the serialized Conf replaces the whole
            // file.
            fos = new FileOutputStream(Config.storage + "/config.ini");
            fos.write(Conf.toString().getBytes());
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ee) {
                    logger.warn(Lib.getTrace(ee));
                }
            }
        }
    }

    /**
     * 返回是否存在某个变量
     *
     * @param key 变量名称
     * @return boolean
     */
    public static boolean has(String key) {
        return has(null, key);
    }

    /**
     * 返回是否存在某个变量
     *
     * @param activity
     * @param key      变量名称
     * @return boolean
     */
    public static boolean has(Activity activity, String key) {
        // Conf is loaded on first use. getConfig leaves it non-null, so later calls read the
        // in-memory map without touching the file.
        if (Conf == null) {
            if (!getConfig(activity)) {
                return false;
            }
        }
        return Conf.has(key);
    }

    /**
     * 返回参数
     *
     * @param key 变量名称
     * @param _class 对应变量类型
     * @return Object
     */
    public static Object get(String key, Class _class) {
        return get(null, key, _class);
    }

    /**
     * 返回参数
     *
     * @param activity
     * @param key
     * @param _class
     * @return
     */
    public static Object get(Activity activity, String key, Class _class) {
        if (Conf == null) {
            if (!getConfig(activity)) {
                return false;
            }
        }

        // A missing key returns null without checking _class.
        if (!Conf.has(key)) {
            return null;
        }

        // Each supported class selects the matching JSONObject getter. For UUID, a stored
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef before
        // parsing. A value of the wrong kind throws, the exception is swallowed, and the result is
        // null.
        try {
            if (_class.equals(Integer.class)) {
                return Conf.getInt(key);
            } else if (_class.equals(Long.class)) {
                return Conf.getLong(key);
            } else if (_class.equals(String.class)) {
                return Conf.getString(key);
            } else if (_class.equals(Boolean.class)) {
                return Conf.getBoolean(key);
            } else if (_class.equals(UUID.class)) {
                // Stored as a string of 32 hex digits: the dashes are put back before parsing.
                return UUID.fromString(Conf.getString(key).replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})", "$1-$2-$3-$4-"));
            } else if (_class.equals(JSONArray.class)) {
                return Conf.getJSONArray(key);
            } else if (_class.equals(JSONObject.class)) {
                return Conf.getJSONObject(key);
            } else {
                // For an unsupported class a dialog is shown only when an activity was given; the
                // result is null either way.
                if (activity != null) {
                    DialogBuild.build(activity, "获取配置文件参数格式不支持");
                }
            }
        } catch (Exception e) {
        }

        return null;
    }
}
