/*
 * Static helpers that build and show StatusDialog popups. Text-only forms create the dialog
 * directly. Forms taking a DialogBuildInterface pack status, content and hascancel into a
 * JSONObject for build(Context, JSONObject), which fills in defaults, and the callback is attached
 * before show. A null context shows nothing, and failures in the showing forms are logged rather
 * than thrown.
 */
package hl.doctor.lib;

import android.app.Activity;
import android.content.Context;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DialogBuild {

    public static Logger logger = Logger.getLogger(DialogBuild.class);

    /**
     * An Activity argument selects this overload over build(Context, String); both show status
     * "tips".
     */
    public static void build(Activity context, String content) {
        build(context, "tips", content);
    }

    public static void build(Context context, String content) {
        if(context != null) {
            try {
                StatusDialog dialog = new StatusDialog(context, "tips", content);
                dialog.show();
            }catch(Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }

    public static void build(Context context, String status, String content) {
        if(context != null) {
            try {
                StatusDialog dialog = new StatusDialog(context, status, content);
                dialog.show();
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }

    public static void build(Context context, String content, boolean hascancel, final DialogBuildInterface dialogBuildInterface) {
        try {
            JSONObject params = new JSONObject();
            params.put("status", "tips");
            params.put("content", content);
            params.put("hascancel", hascancel);

            DialogBuild.build(context, params, dialogBuildInterface);
        }catch(Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public static void build(Context context, JSONObject params, final DialogBuildInterface dialogBuildInterface) {
        if(context != null) {
            try{
                StatusDialog dialog = build(context, params);
                // The callback is attached before show, so it is in place for the first user
                // action.
                dialog.SetInterface(dialogBuildInterface);
                dialog.show();
            }catch(Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }

    public static void build(Context context, String status, String content, final DialogBuildInterface dialogBuildInterface) {
        try {
            JSONObject params = new JSONObject();
            params.put("status", status);
            params.put("content", content);
            params.put("hascancel", false);

            DialogBuild.build(context, params, dialogBuildInterface);
        }catch(Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public static void build(Context context, String status, String content, boolean hascancel, final DialogBuildInterface dialogBuildInterface) {
        try{
            JSONObject params = new JSONObject();
            params.put("status", status);
            params.put("content", content);
            params.put("hascancel", hascancel);

            DialogBuild.build(context, params, dialogBuildInterface);
        }catch(Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Each field is read in its own try, so a bad value falls back on its own. Status defaults to
     * "tips" and content to "错误" when missing or empty, and hascancel is true only for a boolean
     * true. For example {"content":""} gives a tips dialog reading 错误 with SetCancle(false).
     */
    public static StatusDialog build(Context context, JSONObject params) {
        String status = "tips";
        try{
            if(params.has("status") && params.getString("status").length() > 0) {
                status = params.getString("status");
            }
        }catch(Exception e) {
            logger.error(Lib.getTrace(e));
        }
        String content = "错误";
        try{
            if(params.has("content") && params.getString("content").length() > 0) {
                content = params.getString("content");
            }
        }catch(Exception e) {
            logger.error(Lib.getTrace(e));
        }

        StatusDialog dialog = new StatusDialog(context, status, content);
        // Touching outside does not dismiss the dialog, but the back key can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        try {
            boolean hascancel = false;
            if (params.has("hascancel")) {
                if (params.getBoolean("hascancel")) {
                    hascancel = true;
                }
            }
            dialog.SetCancle(hascancel);
        }catch(Exception e) {
            logger.error(Lib.getTrace(e));
        }

        return dialog;
    }

}
