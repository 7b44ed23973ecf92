package hl.doctor.chat.bean;

/**
 * One encoded audio frame and the number of bytes of it in use, as queued into AACDecoder.
 */
public class Mp3Buffer {
    private byte[] data;
    private int length;

    public Mp3Buffer(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
