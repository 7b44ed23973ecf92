/*
 * Stand-in for the app's backend server (not part of the app): the line codec of NetServ.
 */
package stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * One frame per line, as NetServ.GZipBase64 / unBase64unGZip code it: the JSON text in UTF-8,
 * gzipped, the fixed 10-byte gzip header cut off, Base64 without line breaks. Used on the long
 * connection and on the short sockets, both ways.
 */
public final class Codec {

    private Codec() {
    }

    /** The line for one frame, without the "\r\n" the writer adds. */
    public static String encode(JSONObject json) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
                gzip.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            byte[] gz = bos.toByteArray();
            // Java writes exactly the 10 header bytes with no flags, which the client rebuilds.
            return Base64.getEncoder().encodeToString(Arrays.copyOfRange(gz, 10, gz.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses one received line; throws on anything that is not a frame. */
    public static JSONObject decode(String line) throws Exception {
        byte[] body = Base64.getMimeDecoder().decode(line.trim());
        byte[] gz = new byte[body.length + 10];
        gz[0] = 0x1f;
        gz[1] = (byte) 0x8b;
        gz[2] = 8;
        System.arraycopy(body, 0, gz, 10, body.length);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
