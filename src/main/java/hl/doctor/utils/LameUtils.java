package hl.doctor.utils;

public class LameUtils {


    // Loads the 'LameUtils' native library when the class is first used.
    static {
        // If the library cannot be loaded, the first use of this class throws
        // UnsatisfiedLinkError.
        System.loadLibrary("LameUtils");
    }

    /**
     * A native method that is implemented by the 'LameUtils' native library.
     */
    public static native String stringFromJNI();

    public static native void init(int inSamplerate, int inChannelCount, int outSamplerate, int outBitrate, int quality);
    public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);
    public static native int flush(byte[] mp3buf);
    public static native void close();
}
