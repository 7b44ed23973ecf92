/*
 * Splits a payload into a list of JSON objects, each carrying one piece in its data field, for
 * sending in order. Pieces are fixed-size slices of a byte array or a string, and byte slices are
 * Base64 encoded with Base64.DEFAULT. The key-based byte variant starts its list with a
 * putresource header and tags every piece as putresource_ack with the same id. The other variants
 * copy key/value pairs from a JSONArray into each piece through putKeyValue, and subByte does the
 * byte slicing.
 */
package hl.doctor.utils;

import android.util.Base64;

import hl.doctor.lib.services.NetServ;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPackUtils {
    private static final String OPT_PUT_RESOURCE = "putresource";
    private static final String OPT_PUT_RESOURCE_ACK = "putresource_ack";

    /** 数据分割编码 */
    public static final int SEPARATE_TYPE_ENCRYPTION = 0x01;   /** 按字符串读取 */
    /**
     * SEPARATE_TYPE_ENCRYPTION encodes the whole string first and splits the encoded text by
     * characters; SEPARATE_TYPE_SUBCONTRACT splits the raw string bytes and Base64 encodes each
     * piece.
     */
    public static final int SEPARATE_TYPE_SUBCONTRACT = 0x02;  /** 按字节读取 */
    /** 编码方式 */
    public static final int ENCRYPTION_TYPE_BASE64 = 0x01;
    /**
     * Chooses the encoding applied before a SEPARATE_TYPE_ENCRYPTION split; any value other than
     * ENCRYPTION_TYPE_BASE64 goes through NetServ.GZipBase64.
     */
    public static final int ENCRYPTION_TYPE_NETSERV = 0x02;

    /**
     * Example: 12000 bytes give the header and three pieces of 5000, 5000 and 2000 bytes, four
     * objects in all. An empty array gives the header alone.
     */
    public static List<JSONObject> getJsonList(byte[] datas, String key) throws Exception{
        List<JSONObject> jsonObjectList = new ArrayList<>();
        jsonObjectList.add(getHeaderJSON(key));
        for (int i = 0; i < datas.length; i += 5000){
            JSONObject jsonObject = putKeyValue(key);
            if (datas.length - i >= 5000){
                byte[] piece = subByte(datas, i, 5000);
                // Base64.DEFAULT inserts line breaks into the encoded text.
                jsonObject.put("data", Base64.encodeToString(piece, Base64.DEFAULT));
            } else {
                byte[] piece = subByte(datas, i, datas.length - i);
                jsonObject.put("data", Base64.encodeToString(piece, Base64.DEFAULT));
            }
            jsonObjectList.add(jsonObject);
        }
        return jsonObjectList;
    }

    /**
     * Splits the text as is, 4000 characters per piece. Example: 9000 characters give pieces of
     * 4000, 4000 and 1000, and an empty string gives an empty list. A data entry among the pairs
     * is overwritten by the piece.
     */
    public static List<JSONObject> getJsonList(String str, JSONArray jsonArray) throws Exception{
        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (int i = 0; i < str.length(); i += 4000){
            JSONObject jsonObject = putKeyValue(jsonArray);
            if (str.length() >= i + 4000){
                jsonObject.put("data", str.substring(i, i + 4000));
            } else {
                jsonObject.put("data", str.substring(i));
            }
            jsonObjectList.add(jsonObject);
        }
        return jsonObjectList;
    }

    /**
     * Works like the 4000-character split but with forSize characters per piece. forSize must be
     * above zero, since at zero the index never advances.
     */
    public static List<JSONObject> getJsonList(String str, JSONArray jsonArray, int forSize) throws Exception{
        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (int i = 0; i < str.length(); i += forSize){
            JSONObject jsonObject = putKeyValue(jsonArray);
            if (str.length() >= i + forSize){
                jsonObject.put("data", str.substring(i, i + forSize));
            } else {
                jsonObject.put("data", str.substring(i));
            }
            jsonObjectList.add(jsonObject);
        }
        return jsonObjectList;
    }

    /**
     * Works like the key-based byte split but with 2000 bytes per piece, no header, and the pairs
     * from jsonArray on each piece.
     */
    public static List<JSONObject> getJsonList(byte[] datas, JSONArray jsonArray) throws Exception{
        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (int i = 0; i < datas.length; i += 2000){
            JSONObject jsonObject = putKeyValue(jsonArray);
            if (datas.length - i >= 2000){
                byte[] piece = subByte(datas, i, 2000);
                jsonObject.put("data", Base64.encodeToString(piece, Base64.DEFAULT));
            } else {
                byte[] piece = subByte(datas, i, datas.length - i);
                jsonObject.put("data", Base64.encodeToString(piece, Base64.DEFAULT));
            }
            jsonObjectList.add(jsonObject);
        }
        return jsonObjectList;
    }

    /**
     * String bytes come from the platform default charset. Any separateType other than the two
     * constants still splits by characters but puts no data into the objects, so only the pairs
     * are sent.
     */
    public static List<JSONObject> getJsonList(String str, JSONArray jsonArray,
                                               int forSize, int separateType, int encryptionType) throws Exception{
        List<JSONObject> jsonObjectList = new ArrayList<>();
        if (separateType == SEPARATE_TYPE_ENCRYPTION){
            if (encryptionType == ENCRYPTION_TYPE_BASE64) {
                str = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
            } else {
                str = NetServ.GZipBase64(str.getBytes());
            }
        }
        // Split by bytes, each piece holds forSize of the text's bytes and the last one the rest;
        // split by characters, forSize characters.
        byte[] bytes = str.getBytes();
        int length = separateType == SEPARATE_TYPE_SUBCONTRACT ? bytes.length : str.length();
        for (int i = 0; i < length; i += forSize){
            JSONObject jsonObject = putKeyValue(jsonArray);
            if (length >= i + forSize){
                if (separateType == SEPARATE_TYPE_ENCRYPTION){
                    jsonObject.put("data", str.substring(i, i + forSize));
                } else if (separateType == SEPARATE_TYPE_SUBCONTRACT){
                    byte[] piece = subByte(bytes, i, forSize);
                    jsonObject.put("data", Base64.encodeToString(piece, Base64.DEFAULT));
                }
            } else {
                if (separateType == SEPARATE_TYPE_ENCRYPTION){
                    jsonObject.put("data", str.substring(i));
                } else if (separateType == SEPARATE_TYPE_SUBCONTRACT){
                    byte[] piece = subByte(bytes, i, length - i);
                    jsonObject.put("data", Base64.encodeToString(piece, Base64.DEFAULT));
                }
            }
            jsonObjectList.add(jsonObject);
        }
        return jsonObjectList;
    }

    /**
     * Copies length bytes starting at off into a new array. off plus length must not exceed
     * b.length, which the callers keep by cutting the last piece to the bytes left.
     */
    private static byte[] subByte(byte[] b,int off,int length){
        byte[] b1 = new byte[length];
        System.arraycopy(b, off, b1, 0, length);
        return b1;
    }

    /**
     * Header that opens the list from the key-based byte split, sharing its id with every piece
     * that follows.
     */
    private static JSONObject getHeaderJSON(String key) throws Exception{
        JSONObject j = new JSONObject();
        j.put("opt", OPT_PUT_RESOURCE);
        j.put("id", key);
        return j;
    }

    private static JSONObject putKeyValue(String key) throws Exception{
        JSONObject j = new JSONObject();
        j.put("opt", OPT_PUT_RESOURCE_ACK);
        j.put("id", key);
        return j;
    }

    /**
     * Each element must be an object with a string key and a value, and a repeated key keeps the
     * last value.
     */
    private static JSONObject putKeyValue(JSONArray keyValues) throws Exception{
        JSONObject j = new JSONObject();
        for (int i = 0; i < keyValues.length(); i++){
            JSONObject keyValue = keyValues.getJSONObject(i);
            j.put(keyValue.getString("key"), keyValue.get("value"));
        }
        return j;
    }
}
