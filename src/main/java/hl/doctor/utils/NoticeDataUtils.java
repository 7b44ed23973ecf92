/*
 * Keeps per-user notice records in text files under Config.storage/Config.user/<uuid>, one JSON
 * object per line, each ending in ";". Saves and updates are queued on one background thread, so
 * they run one at a time in submission order. getNoticeData reads on the caller's thread and is
 * also reused inside those queued tasks. A save appends a record unless the file already holds one
 * with the same "id". An update reads every record, changes one key on the matching ids and
 * rewrites the whole file. Failures are logged and swallowed, never thrown to the caller.
 */
package hl.doctor.utils;

import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class NoticeDataUtils {

    private Logger logger = Logger.getLogger(NoticeDataUtils.class); //日志对象
    //按user存各自的notice
    public static NoticeDataUtils instance = null;
    /**
     * There is only one worker thread, so a save submitted before an update on the same file
     * finishes before the update starts reading it.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static NoticeDataUtils getInstance() {
        if (instance == null) {
            synchronized (NoticeDataUtils.class) {
                if (instance == null) {
                    instance = new NoticeDataUtils();
                }
            }
        }
        return instance;
    }

    /**
     * @return 按user和UUID划分的存储目录路径
     */
    private String getFilePathByUUID() {
        // The random value is used only when the "uuid" lookup in Config.Conf throws.
        String uuid = UUID.randomUUID().toString();
        try {
            uuid = Config.Conf.getString("uuid");
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        // The user folder is made first because mkdir creates only the last level of a path;
        // Config.storage itself must already exist, or the later file access throws and is logged.
        File fileUser = new File(Config.storage + File.separator + Config.user + File.separator);
        if (!fileUser.exists()) {
            fileUser.mkdir();
        }
        File file = new File(Config.storage + File.separator + Config.user + File.separator + uuid + File.separator);
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getPath();
    }

    //写入文件，id已存在则不写入; the Future tells when the write is done
    public Future<?> saveNoticeData(final JSONObject data, final String fileName) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                // The folder is resolved when the task runs, so it uses the Config values current
                // at that moment, not those current when the task was queued.
                String path = getFilePathByUUID() + File.separator + fileName;
                File file = new File(path);
                boolean isExist = false;
                try {
                    //文件不存在则创建
                    if (file.exists()) {
                        List<JSONObject> list = getNoticeData(fileName);
                        for (JSONObject jsonObject : list) {
                            // A stored record without "id" reads as "" here. When the file already
                            // holds records, a new record without "id" makes getString throw on
                            // the first comparison, so it is logged and not written.
                            if (jsonObject.optString("id").equals(data.getString("id"))) {
                                isExist = true;
                                break;
                            }
                        }
                    } else {
                        file.createNewFile();
                    }
                    if (!isExist) {
                        // Append mode keeps the earlier records; the ";" plus newline after each
                        // object is the separator getNoticeData splits on.
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true)));
                        bufferedWriter.write(data.toString());
                        bufferedWriter.write(";");
                        bufferedWriter.newLine();//换行
                        bufferedWriter.flush();//清空
                        bufferedWriter.close();//关闭
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
    }


    //获取文件信息
    public List<JSONObject> getNoticeData(String fileName) {
        // A new or empty file yields an empty list; if a record fails to parse, the records before
        // it are still returned.
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        try {
            String path = getFilePathByUUID() + File.separator + fileName;
            // Creating the file here means even a plain read leaves an empty file behind for that
            // name.
            File file = new File(getFilePathByUUID() + File.separator, fileName);
            //文件不存在则创建
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String lines;
            String datas = "";
            // Each record is written on its own line ending with ";", so records are split on
            // ";" at a line end: a ";" inside a notice's text splits nothing.
            while ((lines = bufferedReader.readLine()) != null) {
                datas += lines + "\n";
            }
            bufferedReader.close();
            // Example: saved lines {"id":"a"}; and {"id":"b"}; join to {"id":"a"};\n{"id":"b"};\n
            // and split into two objects. split drops the trailing empty piece, and an empty file
            // yields one "" that the check below skips.
            String[] data = datas.split(";\n");
            for (String str : data) {
                if (!str.equals("")) {
                    JSONObject jsonObject = new JSONObject(str);
                    jsonList.add(jsonObject);
                }
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        return jsonList;
    }

    public void updateNoticeData(final String fileName, final String id, final String key, final boolean value) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole file is read before it is reopened, because opening it with append
                    // false truncates it at once.
                    List<JSONObject> list = getNoticeData(fileName);
                    String path = getFilePathByUUID() + File.separator + fileName;
                    // Closed however the writing ends; a record without id is written back as it is.
                    try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, false)))) {
                        for (JSONObject jsonObject : list) {
                            // Every record with a matching id is changed, not only the first, and
                            // all records keep their file order.
                            if (id.equals(jsonObject.optString("id"))) {
                                jsonObject.remove(key);
                                jsonObject.put(key, value);
                            }
                            bufferedWriter.write(jsonObject.toString());
                            bufferedWriter.write(";");
                            bufferedWriter.newLine();//换行
                            bufferedWriter.flush();//清空
                        }
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
    }

    /**
     * Same read-and-rewrite as the boolean overload, but it stores an int value under key.
     */
    public void updateNoticeData(final String fileName, final String id, final String key, final int value) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<JSONObject> list = getNoticeData(fileName);
                    String path = getFilePathByUUID() + File.separator + fileName;
                    // Closed however the writing ends; a record without id is written back as it is.
                    try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, false)))) {
                        for (JSONObject jsonObject : list) {
                            if (id.equals(jsonObject.optString("id"))) {
                                jsonObject.remove(key);
                                jsonObject.put(key, value);
                            }
                            bufferedWriter.write(jsonObject.toString());
                            bufferedWriter.write(";");
                            bufferedWriter.newLine();//换行
                            bufferedWriter.flush();//清空
                        }
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
    }
}
