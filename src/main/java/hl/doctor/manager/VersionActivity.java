/*
 * Shows the app's own version next to the newest version the server reports and, on request,
 * downloads and installs a newer APK. Network work runs on plain threads that post Bundles to two
 * Handlers on the main thread: handler updates the version labels, and handler_update drives the
 * update flow. That flow runs checkUpdate, then handler_update's checks, then showDownloadDialog
 * with downloadApkThread, then installApk. Later steps read filename, filesize, md5value and
 * apkPath as set by earlier ones. Versions are compared as three dotted integers against the
 * current version 0.2.1, which is written into the code.
 */
package hl.doctor.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.lib.services.NetServ;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class VersionActivity extends BaseActivity {
    private Logger logger = Logger.getLogger(VersionActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_version);
        super.onCreate(savedInstanceState);
        // Buttons are wired before init_text, whose get_version call starts the first server query
        // as soon as the screen opens.
        this.init_btns();
        this.init_text();
    }

    private void init_btns() {
        LinearLayout activity_return = this.findViewById(R.id.activity_return);
        activity_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersionActivity.this.finish();
            }
        });
        // Tapping this text repeats the version query. It only refreshes labels and never starts a
        // download.
        TextView update_gerversion = this.findViewById(R.id.update_gerversion);
        update_gerversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersionActivity.this.get_version();
            }
        });
        // handler shows or hides this control according to its version comparison; tapping it
        // starts the full update flow through checkUpdate.
        TextView update_opterate = this.findViewById(R.id.update_opterate);
        update_opterate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersionActivity.this.checkUpdate();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4627 on Android O or later is handled. If install permission has since
        // been granted, the install is retried through installApk(), which checks size and MD5
        // again before launching the installer.
        if(requestCode == 4627 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            final boolean haveInstallPermission = this.getPackageManager().canRequestPackageInstalls();
            if (haveInstallPermission) {
                try {
                    this.installApk();
                }catch (Exception e){
                    logger.error(Lib.getTrace(e));
                }
            }
        }
    }

    private void init_text() {
        TextView view = this.findViewById(R.id.version_now);
        try {
            // The shown version is a literal, and the same literal is the base of both version
            // comparisons below, so a version change must update all three places.
            view.setText("0.2.1");
        }catch (Exception e){
            logger.error(Lib.getTrace(e));
        }
        this.get_version();
    }

    /**
     * Built while the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main looper and may touch views. It receives messages only from get_version.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                // An error entry takes priority: the server or network message replaces the
                // latest-version text in red, and no comparison is made.
                if (data.containsKey("error")) {
                    TextView version_last = (TextView) VersionActivity.this.findViewById(R.id.version_last);
                    version_last.setText(data.getString("error"));
                    version_last.setTextColor(Color.RED);
                    return;
                }
                String operate = data.getString("operate");
                if (operate.equals("version")) {
                    // The remote version is displayed before any checks, so it stays visible even
                    // when it cannot be compared.
                    String remoteversion = data.getString("version").trim();
                    TextView version_last = (TextView) VersionActivity.this.findViewById(R.id.version_last);
                    version_last.setText(remoteversion);
                    // current version is fixed in code
                    String versionName = "0.2.1";
                    String[] versions = versionName.trim().split("\\.");
                    // A version that does not split into three parts returns early, which leaves
                    // the update control as it was.
                    if(versions.length != 3) return;
                    String[] remoteversions = remoteversion.split("\\.");
                    if(remoteversions.length != 3) return;
                    boolean updateflag = false;
                    // Majors are compared first, minors only when majors match, and patches only
                    // when both match. Against 0.2.1, the versions 1.0.0, 0.3.0 and 0.2.5 set the
                    // flag, while 0.2.1, 0.2.0 and 0.1.9 do not. A non-numeric part throws
                    // NumberFormatException, which the outer catch logs.
                    if(Integer.parseInt(remoteversions[0])>Integer.parseInt(versions[0])){
                        updateflag = true;
                    }else if(Integer.parseInt(remoteversions[1])>Integer.parseInt(versions[1]) && Integer.parseInt(remoteversions[0])==Integer.parseInt(versions[0])){
                        updateflag = true;
                    }else if(Integer.parseInt(remoteversions[2])>Integer.parseInt(versions[2]) && Integer.parseInt(remoteversions[0])==Integer.parseInt(versions[0]) && Integer.parseInt(remoteversions[1])==Integer.parseInt(versions[1])){
                        updateflag = true;
                    }
                    TextView update_opterate = (TextView)VersionActivity.this.findViewById(R.id.update_opterate);
                    if(updateflag){
                        update_opterate.setVisibility(View.VISIBLE);
                        // get_version has already decoded the log from Base64 into UTF-8 text, and
                        // it is shown only when non-empty.
                        String version_log = data.getString("log").trim();
                        if(version_log != null && version_log.length()>0){
                            TextView text_log = (TextView) VersionActivity.this.findViewById(R.id.version_log);
                            text_log.setText(version_log);
                        }
                    }else{
                        update_opterate.setVisibility(View.GONE);
                    }
                }
            }catch (Exception e){
                VersionActivity.this.logger.error(Lib.getTrace(e));
            }
        }
    };

    /**
     * Sends an opt of version through the shared MainActivity.netserv off the main thread. It
     * forwards either an error or the version and decoded log to handler and touches none of the
     * update state.
     */
    public void get_version() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject senddata = new JSONObject();
                    senddata.put("opt", "version");
                    JSONObject recvdata = MainActivity.netserv.sendjson(senddata);
                    logger.warn(recvdata.toString());
                    if (recvdata.has("error")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("error", recvdata.getString("error"));
                        msg.setData(data);
                        VersionActivity.this.handler.sendMessage(msg);
                        return;
                    } else {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("operate", "version");
                        data.putString("version", recvdata.getString("version"));
                        // The log is decoded only when the version is longer than two characters
                        // and has three dotted parts, the same shape handler requires before it
                        // reads the log.
                        if(recvdata.getString("version").length() > 2 && recvdata.getString("version").split("\\.").length==3)
                        {
                            String version_log = new String(Base64.decode(recvdata.getString("log").getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
                            data.putString("log", version_log);
                        }
                        msg.setData(data);
                        VersionActivity.this.handler.sendMessage(msg);
                        return;
                    }
                } catch (ConnectException e) {
                    VersionActivity.this.logger.error(Lib.getTrace(e));
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("error", "请保证网络畅通");
                    msg.setData(data);
                    VersionActivity.this.handler.sendMessage(msg);
                } catch (SocketTimeoutException e) {
                    VersionActivity.this.logger.error(Lib.getTrace(e));
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("error", "获取超时");
                    msg.setData(data);
                    VersionActivity.this.handler.sendMessage(msg);
                } catch (Exception e) {
                    VersionActivity.this.logger.error(Lib.getTrace(e));
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("error", Lib.getTrace(e));
                    msg.setData(data);
                    VersionActivity.this.handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Drives the update flow on the main thread. It receives operate version from checkUpdate and
     * download, download_finish or error from the download thread. Any other operate value opens a
     * generic dialog.
     */
    private Handler handler_update = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                final Bundle data = msg.getData();
                String operate = data.getString("operate");
                if(operate.equals("version")) {
                    // The static nowversion and newversion saved here fill in the header text of
                    // the download dialog.
                    nowversion = "0.2.1";
                    String[] versions = nowversion.trim().split("\\.");
                    if (versions.length != 3) {
                        DialogBuild.build(VersionActivity.this, "当前软件版本错误，请卸载重新安装");
                        return;
                    }
                    newversion = data.getString("version");
                    final String[] remoteversions = data.getString("version").trim().split("\\.");
                    if (remoteversions.length != 3) {
                        DialogBuild.build(VersionActivity.this, "服务器软件版本错误，请通知运维人员");
                        return;
                    }
                    // Same major, minor, patch comparison as in handler. When the server version
                    // is not newer, nothing happens and no dialog appears.
                    boolean updateflag = false;
                    if (Integer.parseInt(remoteversions[0]) > Integer.parseInt(versions[0])) {
                        updateflag = true;
                    } else if (Integer.parseInt(remoteversions[1]) > Integer.parseInt(versions[1]) && Integer.parseInt(remoteversions[0]) == Integer.parseInt(versions[0])) {
                        updateflag = true;
                    } else if (Integer.parseInt(remoteversions[2]) > Integer.parseInt(versions[2]) && Integer.parseInt(remoteversions[0]) == Integer.parseInt(versions[0]) && Integer.parseInt(remoteversions[1]) == Integer.parseInt(versions[1])) {
                        updateflag = true;
                    }
                    if (updateflag) {
                        // Before downloading, the server data must pass three checks: a file name
                        // longer than three characters, an MD5 string longer than fifteen, and a
                        // size of at least 10000 bytes. A non-numeric size throws and is only
                        // logged. installApk later compares the file against these values.
                        VersionActivity.this.filename = data.getString("filename");
                        if(VersionActivity.this.filename.trim().length()<=3){
                            DialogBuild.build(VersionActivity.this, "服务器升级文件名太小");
                            return;
                        }
                        VersionActivity.this.md5value = data.getString("md5value");
                        if(VersionActivity.this.md5value.trim().length()<=15){
                            DialogBuild.build(VersionActivity.this, "服务器升级文件校验值太短");
                            return ;
                        }
                        VersionActivity.this.filesize = Long.parseLong(data.getString("filesize"));
                        if(VersionActivity.this.filesize<10000){
                            DialogBuild.build(VersionActivity.this, "服务器升级文件大小太短");
                            return ;
                        }
                        VersionActivity.this.showDownloadDialog();
                    }
                }else if(operate.equals("download")){
                    // The bar is set from the shared progress field written by the download
                    // thread, and the label from the percent carried in the message. Both come
                    // from the same computation.
                    VersionActivity.this.mProgress.setProgress(VersionActivity.this.progress);
                    VersionActivity.this.mProgressTextView.setText(data.getInt("progress",0)+"%");
                }else if(operate.equals("download_finish")){
                    logger.warn("download_finish");
                    // Installing only after download_finish keeps installApk off a partial file.
                    // installApk still checks size and MD5 itself.
                    VersionActivity.this.installApk();
                }else if(operate.equals("error")){
                    DialogBuild.build(VersionActivity.this, data.getString("log"));
                }else {
                    DialogBuild.build(VersionActivity.this, "通知类型错误");
                }
            }catch (Exception e){
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    /**
     * check Update
     */
    public void checkUpdate(){
        // Makes the same version request as get_version but passes filename, filesize, the md5
        // field and the raw log on to handler_update. A missing key throws JSONException, which is
        // reported as an error dialog with its trace.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject senddata = new JSONObject();
                    senddata.put("opt", "version");
                    JSONObject recvdata = MainActivity.netserv.sendjson(senddata);
                    logger.warn(recvdata.toString());
                    if (recvdata.has("error")) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("operate", "error");
                        data.putString("log", recvdata.getString("error"));
                        msg.setData(data);
                        VersionActivity.this.handler_update.sendMessage(msg);
                        return;
                    }
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("operate", "version");
                    data.putString("version", recvdata.getString("version"));
                    data.putString("filename", recvdata.getString("filename"));
                    data.putString("filesize", recvdata.getString("filesize"));
                    data.putString("md5value", recvdata.getString("md5"));
                    data.putString("log", recvdata.getString("log"));
                    msg.setData(data);
                    VersionActivity.this.handler_update.sendMessage(msg);
                }catch(Exception e){
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("operate", "error");
                    data.putString("log", Lib.getTrace(e));
                    msg.setData(data);
                    VersionActivity.this.handler_update.sendMessage(msg);
                    logger.error(e);
                }
            }
        }).start();
    }

    /**
     * Download dialog and its progress views, created in showDownloadDialog and updated by
     * handler_update.
     */
    private Dialog mDownloadDialog;

    private TextView mProgressTextView;
    private ProgressBar mProgress;

    /**
     * Directory under external storage chosen by downloadApkThread. installApk rebuilds the file
     * path from it and filename, so installing depends on a download having set it.
     */
    private String apkPath;

    /**
     * Last whole percent reported. It is shared between the download thread and handler_update and
     * stops repeated progress messages.
     */
    private int progress;
    /**
     * Static, so the values persist across instances of this activity. showDownloadDialog shows
     * them only when both are set.
     */
    private static String nowversion = null;
    private static String newversion = null;

    /**
     * Builds a non-cancelable dialog from the progress layout and starts downloadApkThread at
     * once. The negative button dismisses it and sets cancelUpdate, which the download loop checks
     * before reading each chunk.
     */
    private void showDownloadDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View v = LayoutInflater.from(this).inflate(R.layout.activity_update, null);
        mProgressTextView = v.findViewById(R.id.text_download_progress);
        mProgress = v.findViewById(R.id.update_progress);
        builder.setView(v);

        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelUpdate = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);

        if(nowversion!=null && newversion!=null) {
            TextView update_version = v.findViewById(R.id.update_version);
            update_version.setText("当前版本" + nowversion + "，最新版本" + newversion);
        }

        new Thread(new downloadApkThread()).start();
    }

    /**
     * Downloads the APK over its own short socket connection instead of netserv and writes the
     * chunks straight to the target file. Every path that does not throw past run() ends by
     * dismissing the dialog and posting download_finish or an error to handler_update.
     */
    private class downloadApkThread implements Runnable{
        @Override
        public void run() {
            try {
                boolean downOk = false;
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    // The target is external storage plus Config.default_storage plus the file
                    // name from the server. isInsideFolder rejects a name that resolves outside
                    // that directory, such as one starting with ../.
                    apkPath = Environment.getExternalStorageDirectory()
                            +"/"+Config.default_storage
                            +"/";
                    File apkFile = new File(apkPath + filename);
                    if(!isInsideFolder(new File(apkPath), apkFile)){
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("operate", "error");
                        data.putString("log", "服务器升级文件名错误");
                        msg.setData(data);
                        VersionActivity.this.handler_update.sendMessage(msg);
                        mDownloadDialog.dismiss();
                        return;
                    }
                    // Any earlier copy is deleted first, so the new chunks are not mixed with an
                    // old file.
                    if(apkFile.exists()){
                        apkFile.delete();
                    }

                    FileOutputStream fos  = null;
                    Socket sock = null;
                    BufferedWriter bw = null;
                    BufferedReader br = null;

                    try{
                        sock = new Socket();
                        SocketAddress socAddress = null;
                        // The server address comes from the loaded configuration when it has both
                        // data.domain and data.short.port, and from Config's defaults otherwise.
                        if(Config.Conf!=null && (Config.Conf.has("data.domain") && Config.Conf.has("data.short.port"))){
                            socAddress = new InetSocketAddress(Config.Conf.getString("data.domain"),Config.Conf.getInt("data.short.port"));
                        }else{
                            socAddress = new InetSocketAddress(Config.defServAddr,Config.defServShortPort);
                        }
                        // Connecting gives up after 3 seconds. Each read may then wait up to 500
                        // seconds before SocketTimeoutException, which the outer catch turns into
                        // a timeout message.
                        sock.connect(socAddress,  3000);
                        sock.setSoTimeout(500000);

                        bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
                        br = new BufferedReader(new InputStreamReader(sock.getInputStream()));

                        fos = new FileOutputStream(apkFile);
                        JSONObject request = new JSONObject();
                        request.put("opt", "getapk");
                        logger.warn(request.toString());
                        // Each message in either direction is JSON, gzipped, Base64-encoded and
                        // ended with CRLF, one per line.
                        bw.write(NetServ.GZipBase64(request.toString().getBytes())+"\r\n");
                        bw.flush();

                        // the server sends the apk in numbered chunks, one per line
                        int index = 1;
                        // The loop stops without success on cancel, an error key, a missing or
                        // different opt, or a count that is not the next expected one, so chunks
                        // must arrive in order from 1. If the server closes the stream, readLine
                        // returns null and trim throws, and the outer catch reports the failure.
                        while (!cancelUpdate) {
                            String line = br.readLine();
                            JSONObject data = new JSONObject(NetServ.unBase64unGZip(line.trim()));
                            if(data.has("error")){
                                break;
                            }
                            if(!data.has("opt")){
                                break;
                            }
                            if(!data.getString("opt").equals("getapk_ack")){
                                break;
                            }
                            if(data.getInt("count")!=index){
                                break;
                            }
                            byte[] buf = Base64.decode(data.getString("data"), Base64.DEFAULT);
                            fos.write(buf, 0, buf.length);
                            // The percent is count divided by sum times 100, truncated: chunk 3 of
                            // 8 gives 37.5, reported as 37. A message goes out only when that
                            // whole number changes, so a long download sends about one update per
                            // percent rather than one per chunk.
                            int _progress = (int) (((float) data.getInt("count") / data.getInt("sum"))*100);
                            if(VersionActivity.this.progress!=_progress) {
                                VersionActivity.this.progress = _progress;

                                Message msg = new Message();
                                Bundle datab = new Bundle();
                                datab.putString("operate", "download");
                                datab.putInt("progress", _progress);
                                datab.putInt("sum", data.getInt("sum"));
                                msg.setData(datab);
                                VersionActivity.this.handler_update.sendMessage(msg);
                            }
                            // The chunk whose count reaches sum is the last one. The client
                            // acknowledges it with ok and only then marks the download complete.
                            if(data.getInt("sum")<=data.getInt("count")){
                                downOk = true;

                                JSONObject backJSON = new JSONObject();
                                backJSON.put("opt","getapk_ack");
                                backJSON.put("ok","ok");
                                bw.write(NetServ.GZipBase64(backJSON.toString().getBytes())+"\r\n");
                                bw.flush();
                                break;
                            }
                            index ++;
                        }
                    }catch (Exception e){
                        // Rethrowing keeps the exception type for the outer catches, and the
                        // finally block closes reader, writer, socket and file in every case.
                        throw e;
                    }finally {
                        if(br!=null){try{br.close();}catch (Exception ee){}}
                        if(bw!=null){try{bw.close();}catch (Exception ee){}}
                        if(sock!=null){try{sock.close();}catch (Exception ee){}}
                        if(fos!=null){try{fos.close();}catch (Exception ee){}}
                    }

                    if(downOk){
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("operate", "download_finish");
                        msg.setData(data);
                        VersionActivity.this.handler_update.sendMessage(msg);
                    }else{
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("operate", "error");
                        data.putString("log", "APK下载失败");
                        msg.setData(data);
                        VersionActivity.this.handler_update.sendMessage(msg);
                    }
                }else{
                    // Without mounted external storage nothing is downloaded, and the user sees a
                    // write-permission error.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("operate", "error");
                    data.putString("log", "没有权限写文件");
                    msg.setData(data);
                    VersionActivity.this.handler_update.sendMessage(msg);
                }
            } catch (SocketTimeoutException e) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("operate", "error");
                data.putString("log", "网络超时");
                msg.setData(data);
                VersionActivity.this.handler_update.sendMessage(msg);
            } catch (Exception e) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("operate", "error");
                data.putString("log", Lib.getTrace(e));
                msg.setData(data);
                VersionActivity.this.handler_update.sendMessage(msg);
            }
            mDownloadDialog.dismiss();
        }
    };

    /**
     * Compares canonical paths, which resolve .. and symbolic links. A name like ../x.apk under
     * /sdcard/app becomes /sdcard/x.apk and fails. The added separator stops /sdcard/app from
     * matching a sibling such as /sdcard/app2.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Checks the downloaded file before installing: it must pass the same path rule, exist, have
     * exactly the size the server announced, and have an MD5 that matches regardless of case. A
     * bad path or a missing file returns silently; a size or MD5 mismatch shows a dialog.
     */
    public void installApk() throws Exception {
        File apkFile = new File(apkPath + filename);
        if(!isInsideFolder(new File(apkPath), apkFile)){
            return;
        }
        if(!apkFile.exists()){
            return;
        }
        long filesize = apkFile.length();
        if(filesize != VersionActivity.this.filesize){
            DialogBuild.build(VersionActivity.this, "升级文件下载错误，文件大小不一致");
            return;
        }

        String md5 = getMD5(apkPath + filename);
        // getMD5 prints a BigInteger, which drops leading zeros, so a digest starting with byte
        // 0x0a yields 31 hex digits. Zeros are added back up to 32 so it can match a normal MD5
        // string.
        if(md5.length()<32){
            for(int ii=md5.length();ii<32;ii++){
                md5 = "0"+md5;
            }
        }
        logger.warn("MD5 --> "+md5+" == "+VersionActivity.this.md5value);
        if(!md5.toLowerCase().equals(VersionActivity.this.md5value.toLowerCase())){
            DialogBuild.build(VersionActivity.this, "升级文件下载错误，文件校验错误");
            return;
        }

        installApk(apkFile);
    }

    /**
     * Launches the system package installer. Before Android N the file URI is passed directly.
     * From N on, file URIs handed to other apps are rejected, so a content URI from the
     * hl.doctor.fileprovider authority is used with a read grant. NEW_TASK starts the installer in
     * its own task.
     */
    public void installApk(File apkfile) throws Exception{
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            this.getPackageManager().canRequestPackageInstalls();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        } else {
            Uri uri = FileProvider.getUriForFile(this, "hl.doctor.fileprovider", apkfile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * cancelUpdate is set by the dialog's cancel button and read by the download loop.
     * handler_update fills the other three; the download thread and installApk read filename, and
     * installApk checks the file against filesize and md5value.
     */
    private boolean cancelUpdate = false;
    private String filename = "";
    private long filesize = 0;
    private String md5value = "";

    /**
     *
     * 获取md5
     *
     * @param path
     *            传入文件路径
     */
    public String getMD5(String path) {
        BigInteger bi = null;
        try {
            byte[] buffer = new byte[8192];
            int len = 0;
            // Streams the file through MD5 in 8 KB blocks and returns the digest as lowercase hex
            // without leading zeros, which installApk pads back to 32 digits.
            MessageDigest md = MessageDigest.getInstance("MD5");
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            try {
                while ((len = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            } finally {
                fis.close();
            }
            byte[] b = md.digest();
            bi = new BigInteger(1, b);
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
        return bi.toString(16);
    }

    class DownloadAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return null;
        }

    }
}
