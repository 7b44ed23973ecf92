package hl.doctor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import hl.doctor.lib.Lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Text files in a folder, local pictures and file copies. Failures are logged and never thrown.
 */
public class FileUtils {

    private static Logger logger = Logger.getLogger(FileUtils.class);

    private static FileUtils instance = null;

    public static FileUtils getInstance() {
        if (instance == null) {
            synchronized (FileUtils.class) {
                if (instance == null) {
                    instance = new FileUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 读取文件全部内容 (UTF-8). Null when the file is missing or cannot be read.
     */
    public String getFileData(String dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return null;
        }
    }

    /**
     * 覆盖写入文件, creating the folder if needed.
     */
    public void saveFileData(String dir, String fileName, String data) {
        writeFileData(dir, fileName, data, false);
    }

    /**
     * 追加写入, with the separator after the data.
     */
    public void appendFileData(String dir, String fileName, String data, String separator) {
        writeFileData(dir, fileName, data + separator, true);
    }

    private void writeFileData(String dir, String fileName, String data, boolean append) {
        try {
            File file = new File(dir, fileName);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            OutputStream outputStream = new FileOutputStream(file, append);
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * 加载本地图片; null when the file is missing or is no picture.
     */
    public Bitmap getLoacalBitmap(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return null;
        }
    }

    /**
     * 复制文件到用户目录, as Utils.getUserFilePath() + destName.
     */
    public void copyFile(String srcPath, String destName) {
        String userPath = Utils.getUserFilePath();
        if (userPath == null) {
            logger.warn("no user folder, " + srcPath + " not copied");
            return;
        }
        try {
            // Copying a file onto itself would truncate it before it is read.
            if (new File(srcPath).getCanonicalPath().equals(new File(userPath + destName).getCanonicalPath())) {
                return;
            }
            InputStream inputStream = new FileInputStream(srcPath);
            OutputStream outputStream = new FileOutputStream(userPath + destName);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * 删除目录下的文件 (not the folders). True when no file in it is left undeleted, so a missing
     * folder also gives true.
     */
    public boolean deleteFilesByDirectory(File directory) {
        boolean result = true;
        if (directory != null && directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.isFile() && !file.delete()) {
                    result = false;
                }
            }
        }
        return result;
    }
}
