/*
 * Keeps each chat's messages in one file under the user file path, named by the chat id, as one
 * JSON object per line followed by a comma. saveChatMsg appends a line. modifyChatMsg and
 * modifyAllChatMsg read the whole file through getAllData, then truncate it and write every record
 * back. The other read methods filter the parsed array, and readFileData pages backward from the
 * end of the file. getAllData builds a JSON array by wrapping the lines in brackets and turning
 * the final comma into a closing bracket, so every writer must keep the comma-per-line format.
 */
package hl.doctor.utils;

import hl.doctor.lib.Lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMsgUtils {
    private static Logger logger = Logger.getLogger(ChatMsgUtils.class);
    /**
     * Appends one record as its JSON text plus a comma and a line break, creating the file if it
     * is absent. Errors are logged rather than thrown, so a caller cannot tell that a save failed.
     */
    public static void saveChatMsg(String chatId, JSONObject data){
        String path = Utils.getUserFilePath() + chatId;
        try{
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true)));
            bufferedWriter.write(data.toString());
            bufferedWriter.write(",");
            bufferedWriter.newLine();
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Replaces every record whose id equals the new object's id and writes the others back
     * unchanged, keeping their order. Returns false without touching anything when the chat file
     * does not exist. newJSONObject must carry an id, or its getString throws an exception that
     * reaches the caller.
     */
    public static boolean modifyChatMsg(JSONObject newJSONObject, String chatID) throws Exception{
        String path = Utils.getUserFilePath() + chatID;
        // The file is read before the writer below is opened, because opening with append false
        // truncates it; in the reverse order every record would be lost.
        JSONArray jsonArray = getAllData(chatID);
        if (jsonArray != null) {
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, false)));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Records without an id are copied as they are.
                if (jsonObject.has("id") && jsonObject.getString("id").equals(newJSONObject.getString("id"))) {
                    jsonObject = newJSONObject;
                }
                bufferedWriter.write(jsonObject.toString());
                bufferedWriter.write(",");
                bufferedWriter.newLine();
                bufferedWriter.flush();
            }
            bufferedWriter.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when no file exists for the chat, and callers treat that as no messages.
     */
    private static JSONArray getAllData(String chatID) throws  Exception{
        File file = new File(Utils.getUserFilePath() + chatID);
        if (file.exists()) {
            return getAllData(file);
        }
        return null;
    }

    /**
     * Lines are joined with no separator after an opening bracket, so each line must already end
     * in its comma. Example: the lines {"a":1}, and {"b":2}, give [{"a":1},{"b":2}, and replacing
     * the last character yields [{"a":1},{"b":2}]. An empty file gives [].
     */
    private static JSONArray getAllData(File file) throws  Exception{
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        StringBuilder datas = new StringBuilder();
        datas.append("[");
        String lines;
        while ((lines = bufferedReader.readLine()) != null) {
            datas.append(lines);
        }
        bufferedReader.close();
        if (datas.length() > 1){
            datas.replace(datas.length() - 1, datas.length(), "]");
        } else {
            datas.append("]");
        }

        JSONArray jsonArray = new JSONArray(datas.toString());
        return jsonArray;
    }

    /**
     * 获取该会话的最后一条消息
     */
    public static JSONObject getNoReadChatMsg(String chatId, String uuid, String username){
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray jsonArray = getAllData(chatId);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Only records whose chatid equals chatId count, and the last one in file
                    // order is returned, or null when none match. On a read or parse error the
                    // error is logged and the last match found before it, if any, is returned.
                    if (jsonObject.has("chatid") && jsonObject.getString("chatid").equals(chatId)){
                        list.add(jsonObject);
                    }
                }
            }
        }
        catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
        if (list.size() > 0){
            return list.get(list.size()-1);
        }
        return null;
    }

    /**
     * Collects this chat's records in file order: every unread one, plus each read one for which
     * Utils.compareDate on its time holds. The size check runs only after a read record is added,
     * and it removes just the first element, read or unread. Example: six unread records followed
     * by one qualifying read record make seven entries, and the trim leaves six. A record without
     * isread makes getBoolean throw; the error is logged and the records gathered so far are
     * returned.
     */
    public static List<JSONObject> getNoReadChatMsgList(String chatId){
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray jsonArray = getAllData(chatId);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("chatid") && jsonObject.getString("chatid").equals(chatId)){
                        if (!jsonObject.getBoolean("isread")){
                            list.add(jsonObject);
                        }
                        else {
                            if (Utils.compareDate(jsonObject.getString("time"))){
                                list.add(jsonObject);
                                if (list.size() > 5){
                                    list.remove(0);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
        return list;
    }

    /**
     * Marks every record whose isread is false as read and rewrites the file in the same order,
     * keeping records without isread as they are. The file is read before the truncating writer
     * opens. When no file exists, opening the writer still creates an empty one. Errors are
     * logged, not thrown.
     */
    public static void modifyAllChatMsg(String chatId, String uuid, String username){
        try {
            String path = Utils.getUserFilePath() + chatId;
            JSONArray jsonArray = getAllData(chatId);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, false)));
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("isread")) {
                        Boolean isRead = jsonObject.getBoolean("isread");
                        if (!isRead) {
                            jsonObject.remove("isread");
                            jsonObject.put("isread", true);
                        }
                    }
                    bufferedWriter.write(jsonObject.toString());
                    bufferedWriter.write(",");
                    bufferedWriter.newLine();
                    bufferedWriter.flush();
                }
            }
            bufferedWriter.close();
        }
        catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Deletes the chat file that saveChatMsg writes. Returns false when no regular file exists at
     * that path.
     */
    public static boolean deleteChatMsgFile(String uuid, String username, String chatId){
        String path = Utils.getUserFilePath() + chatId;
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 从文件末尾向前读取数据
     * @param size          已读条数
     * @param line          请求条数
     * @return
     */
    public static JSONArray readFileData(int size, int line, String chatId){
        JSONArray jsonArray = null;
        String path = Utils.getUserFilePath() + chatId;
        File file = new File(path);
        if (file.exists()) {
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
                long len = randomAccessFile.length();
                // The pointer starts at 0, so start is 0 and nextEnd is the offset of the last
                // byte. The first pass of the loop reads byte 0, and later passes read backward
                // from the last byte but one, so the final line break is never counted.
                long start = randomAccessFile.getFilePointer();
                long nextEnd = start + len - 1;
                int line_ = 0;
                StringBuffer datas = new StringBuffer();
                datas.append("[");
                while (nextEnd > start && line_ != size + line){
                    int c = randomAccessFile.read();
                    if (c == '\n' || c == '\r'){
                        line_++;
                        if (line_ > size){
                            // readLine resumes just after the newline, so it returns the whole
                            // record that follows it.
                            String str = randomAccessFile.readLine();
                            if (str != null){
                                // RandomAccessFile.readLine widens each byte to a char without
                                // decoding. Taking the bytes back as ISO-8859-1 restores them
                                // unchanged, so they can then be decoded as UTF-8.
                                logger.warn(new String(str.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                                datas.append(new String(str.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                            }
                        }
                        // Steps back over one more byte, the one before the newline, on top of the
                        // usual step.
                        nextEnd --;
                    }
                    nextEnd --;
                    randomAccessFile.seek(nextEnd);
                    // The loop condition stops before offset 0 is read, so the first record, which
                    // has no newline before it, is read here from the start of the file.
                    if (nextEnd == 0) {
                        if (line_ + 1 != size){
                            String str = randomAccessFile.readLine();
                            datas.append(new String(str.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                        }
                        break;
                    }
                }
                randomAccessFile.close();
                // As in getAllData, the trailing comma of the last appended record becomes the
                // closing bracket.
                if (datas.length() > 1){
                    datas.replace(datas.length() - 1, datas.length(), "]");
                } else {
                    datas.append("]");
                }

                jsonArray = new JSONArray(datas.toString());
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
        // Null when the file is missing or reading fails.
        return jsonArray;
    }
}
