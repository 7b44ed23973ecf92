/*
 * Rebuilds files that arrive as a series of Base64 chunks, each a map carrying fileName, data,
 * count and sum. The first chunk for a path starts a transfer: the file is emptied or created, and
 * its open stream is kept in list together with the expected sum. Later chunks with the same
 * fileName are decoded and appended to that stream. A transfer ends when a chunk's count equals
 * the stored sum, which closes the stream and drops the entry. clearUtils instead abandons every
 * open transfer on a background thread, and getNetVideoBitmap separately grabs one frame from a
 * video source.
 */
package hl.doctor.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import hl.doctor.lib.Lib;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class PictureUtils {

    private static Logger logger = Logger.getLogger(PictureUtils.class); //日志对象
    public static PictureUtils instance = null;
    private ProgressListener listener;
    /**
     * Only clearUtils runs on this thread; chunk saving runs on whichever thread calls
     * addPictureInfo.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * public static 单例模式 双锁机制
     *
     * @return
     */
    public static PictureUtils getInstance() {
        if (instance == null) {
            synchronized (PictureUtils.class) {
                if (instance == null) {
                    instance = new PictureUtils();
                }
            }
        }
        return instance;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Each entry describes one unfinished file: its path, last count, expected sum and open
     * FileOutputStream.
     */
    private volatile List<Map<String, Object>> list = new ArrayList<>();

    private PictureUtils() {
    }

    public void addPictureInfo(final Map<String, Object> map) {
        savePictureInfo(map);
    }

    private void savePictureInfo(Map<String, Object> map) {
        try {
            boolean isExist = false;
            Map<String, Object> listMap;
            for (int i = 0; i < list.size(); i++) {
                listMap = list.get(i);
                // Transfers are matched by the exact fileName string.
                if (list.get(i).get("fileName").toString().equals(map.get("fileName").toString())) {
                    isExist = true;
                    FileOutputStream outputStream = (FileOutputStream) list.get(i).get("stream");
                    byte[] bytes = android.util.Base64.decode(map.get("data").toString(), Base64.DEFAULT);
                    outputStream.write(bytes);
                    outputStream.flush();
                    listMap.remove("count");
                    listMap.put("count", map.get("count"));
                    // The sum compared is the one stored with the first chunk; sums sent in later
                    // chunks are ignored. Example: with sum 3 and chunks counted 1, 2, 3, the
                    // stream closes on the third chunk.
                    if (Integer.parseInt(listMap.get("sum").toString()) == Integer.parseInt(map.get("count").toString())) {
                        outputStream.close();
                        list.remove(i);
                    }
                    break;
                }
            }
            if (!isExist) {
                File file = new File(map.get("fileName").toString());
                // An existing file is deleted so the new stream starts from empty; its folder
                // already exists in that case.
                if (file.exists()) {
                    file.delete();
                } else {
                    // The parent folder is the text up to the last "/", so fileName must contain
                    // one; without it substring throws and the chunk is only logged.
                    File fileFolder = new File(map.get("fileName").toString().substring(0, map.get("fileName").toString().lastIndexOf("/")));
                    if (!fileFolder.exists()) {
                        fileFolder.mkdirs();
                    }
                    file.createNewFile();
                }
                FileOutputStream outputStream = new FileOutputStream(file);
                listMap = new HashMap<>();
                listMap.put("fileName", map.get("fileName"));
                listMap.put("count", map.get("count"));
                listMap.put("sum", map.get("sum"));
                listMap.put("stream", outputStream);
                byte[] bytes = android.util.Base64.decode(map.get("data").toString(), Base64.DEFAULT);
                outputStream.write(bytes);
                outputStream.flush();
                list.add(listMap);
                // A file sent as a single chunk, with count equal to sum, is closed and dropped
                // right after being added.
                if (Integer.parseInt(list.get(list.size() - 1).get("sum").toString()) == Integer.parseInt(map.get("count").toString())) {
                    outputStream.close();
                    list.remove(list.size() - 1);
                }
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public void clearUtils() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each open stream is closed and its partial file deleted, so an abandoned
                    // transfer does not stay on disk half-written.
                    if (list.size() > 0) {
                        FileOutputStream outputStream;
                        File file;
                        for (Map<String, Object> map : list) {
                            outputStream = (FileOutputStream) map.get("stream");
                            outputStream.flush();
                            outputStream.close();
                            file = new File(map.get("fileName").toString());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        // Closed streams leave the list, so a later transfer of the same file
                        // starts a new one.
                        list.clear();
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
    }

    /**
     * Returns a frame from the video at the given path or URL, or null when setDataSource or
     * getFrameAtTime rejects it with IllegalArgumentException; the empty map sends no request
     * headers.
     */
    public static Bitmap getNetVideoBitmap(String videoUrl) {

        Bitmap bitmap = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(videoUrl, new HashMap());

            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            logger.error(Lib.getTrace(e));
        } finally {
            // Releasing in finally frees the retriever on both paths; the catch is needed because
            // release is declared to throw IOException.
            try { retriever.release(); } catch (java.io.IOException e) { logger.warn(Lib.getTrace(e)); }
        }
        return bitmap;
    }

    /**
     * Callback that reports a file path together with its chunk count and total.
     */
    public interface ProgressListener {
        void getDownloadProgress(String path, int count, int sum);
    }

}
