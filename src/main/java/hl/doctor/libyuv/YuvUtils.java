package hl.doctor.libyuv;

/**
 * YUV 4:2:0 conversions in Java. width and height are those of the source frame; src and dst hold
 * width*height*3/2 bytes. I420 is the Y plane, then the U plane, then the V plane, each chroma plane
 * (width/2)x(height/2); NV21 is the Y plane, then V,U pairs for the same chroma grid. Rotation is
 * clockwise by 90, 180 or 270 degrees (any other value copies); after 90 or 270 the frame in dst is
 * height wide and width high.
 */
public class YuvUtils {

    public static void yuvNV21ToI420AndRotate(byte[] src, int width, int height, byte[] dst, int degrees) {
        byte[] i420 = degrees % 360 == 0 ? dst : new byte[dst.length];
        int ySize = width * height;
        int cSize = (width / 2) * (height / 2);
        System.arraycopy(src, 0, i420, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            i420[ySize + i] = src[ySize + 2 * i + 1];
            i420[ySize + cSize + i] = src[ySize + 2 * i];
        }
        if (i420 != dst) {
            yuvRotateI420(i420, width, height, dst, degrees);
        }
    }

    public static void yuvMirrorI420LeftRight(byte[] src, int width, int height, byte[] dst) {
        int ySize = width * height;
        int cSize = (width / 2) * (height / 2);
        mirrorPlane(src, dst, 0, width, height);
        mirrorPlane(src, dst, ySize, width / 2, height / 2);
        mirrorPlane(src, dst, ySize + cSize, width / 2, height / 2);
    }

    public static void yuvRotateI420(byte[] src, int width, int height, byte[] dst, int degrees) {
        int ySize = width * height;
        int cSize = (width / 2) * (height / 2);
        rotatePlane(src, dst, 0, width, height, degrees);
        rotatePlane(src, dst, ySize, width / 2, height / 2, degrees);
        rotatePlane(src, dst, ySize + cSize, width / 2, height / 2, degrees);
    }

    private static void mirrorPlane(byte[] src, byte[] dst, int offset, int w, int h) {
        for (int y = 0; y < h; y++) {
            int row = offset + y * w;
            for (int x = 0; x < w; x++) {
                dst[row + x] = src[row + w - 1 - x];
            }
        }
    }

    /**
     * Example for 90 degrees: a 3x2 plane with rows abc/def becomes the 2x3 plane da/eb/fc.
     */
    private static void rotatePlane(byte[] src, byte[] dst, int offset, int w, int h, int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int to;
                if (d == 90) {
                    to = x * h + (h - 1 - y);
                } else if (d == 180) {
                    to = (h - 1 - y) * w + (w - 1 - x);
                } else if (d == 270) {
                    to = (w - 1 - x) * h + y;
                } else {
                    to = y * w + x;
                }
                dst[offset + to] = src[offset + y * w + x];
            }
        }
    }
}
