/*
 * Converts, scales and rotates raw pictures in the I420, NV21 and RGBA layouts, selected by the
 * format codes. toI420 and toRgba treat any unknown code as I420. Colour conversion uses the
 * integer BT.601 limited-range coefficients, scaled by 1024 for YUV to RGB and by 256 for RGB to
 * YUV. The RGB-to-YUV chroma comes from the top-left pixel of each 2x2 block rather than an
 * average. Scaling is nearest-neighbour and is done plane by plane. scaleI420, scaleRgba and
 * rotateI420 return the input array itself when the size or angle leaves the picture unchanged.
 */
package stubs.media;

/**
 * Stand-in helper (media device layer, not app code): pixel layouts the FFmpeg stand-in and the
 * software GL renderer pass between them. I420 = planar Y, U, V (AV_PIX_FMT_YUV420P); NV21 = Y then
 * interleaved V/U (camera preview); RGBA = 4 bytes a pixel.
 */
public final class Pixels {

    public static final int FORMAT_I420 = 0;
    public static final int FORMAT_NV21 = 26;
    public static final int FORMAT_RGBA = 28;

    private Pixels() {
    }

    public static int i420Size(int width, int height) {
        return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    public static byte[] toI420(byte[] data, int format, int width, int height) {
        switch (format) {
            case FORMAT_NV21:
                return nv21ToI420(data, width, height);
            case FORMAT_RGBA:
                return rgbaToI420(data, width, height);
            default:
                return data;
        }
    }

    public static byte[] toRgba(byte[] data, int format, int width, int height) {
        switch (format) {
            case FORMAT_NV21:
                return i420ToRgba(nv21ToI420(data, width, height), width, height);
            case FORMAT_RGBA:
                return data;
            default:
                return i420ToRgba(data, width, height);
        }
    }

    public static byte[] nv21ToI420(byte[] nv21, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        byte[] out = new byte[i420Size(width, height)];
        System.arraycopy(nv21, 0, out, 0, width * height);
        int u = width * height;
        int v = u + cw * ch;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int src = width * height + y * width + x * 2;
                if (src + 1 < nv21.length) {
                    out[v + y * cw + x] = nv21[src];
                    out[u + y * cw + x] = nv21[src + 1];
                }
            }
        }
        return out;
    }

    public static byte[] i420ToNv21(byte[] i420, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        byte[] out = new byte[width * height + width * ch];
        System.arraycopy(i420, 0, out, 0, width * height);
        int u = width * height;
        int v = u + cw * ch;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw && width * height + y * width + x * 2 + 1 < out.length; x++) {
                out[width * height + y * width + x * 2] = i420[v + y * cw + x];
                out[width * height + y * width + x * 2 + 1] = i420[u + y * cw + x];
            }
        }
        return out;
    }

    public static byte[] i420ToRgba(byte[] i420, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        int uBase = width * height;
        int vBase = uBase + cw * ch;
        byte[] out = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = i420[y * width + x] & 0xff;
                int ci = (y / 2) * cw + x / 2;
                int u = (i420[uBase + ci] & 0xff) - 128;
                int v = (i420[vBase + ci] & 0xff) - 128;
                int c = Math.max(0, luma - 16) * 1192;
                int o = (y * width + x) * 4;
                out[o] = (byte) clamp((c + 1634 * v) >> 10);
                out[o + 1] = (byte) clamp((c - 833 * v - 400 * u) >> 10);
                out[o + 2] = (byte) clamp((c + 2066 * u) >> 10);
                out[o + 3] = (byte) 0xff;
            }
        }
        return out;
    }

    public static byte[] rgbaToI420(byte[] rgba, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        byte[] out = new byte[i420Size(width, height)];
        int uBase = width * height;
        int vBase = uBase + cw * ch;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = (y * width + x) * 4;
                int r = rgba[o] & 0xff;
                int g = rgba[o + 1] & 0xff;
                int b = rgba[o + 2] & 0xff;
                out[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int ci = (y / 2) * cw + x / 2;
                    out[uBase + ci] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[vBase + ci] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /**
     * Nearest-neighbour scaling of an I420 picture.
     */
    public static byte[] scaleI420(byte[] src, int sw, int sh, int dw, int dh) {
        if (sw == dw && sh == dh) {
            return src;
        }
        byte[] out = new byte[i420Size(dw, dh)];
        scalePlane(src, 0, sw, sh, out, 0, dw, dh);
        int scw = (sw + 1) / 2;
        int sch = (sh + 1) / 2;
        int dcw = (dw + 1) / 2;
        int dch = (dh + 1) / 2;
        scalePlane(src, sw * sh, scw, sch, out, dw * dh, dcw, dch);
        scalePlane(src, sw * sh + scw * sch, scw, sch, out, dw * dh + dcw * dch, dcw, dch);
        return out;
    }

    private static void scalePlane(byte[] src, int srcOff, int sw, int sh, byte[] dst, int dstOff, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int sy = Math.min(sh - 1, y * sh / dh);
            for (int x = 0; x < dw; x++) {
                int sx = Math.min(sw - 1, x * sw / dw);
                dst[dstOff + y * dw + x] = src[srcOff + sy * sw + sx];
            }
        }
    }

    public static byte[] scaleRgba(byte[] src, int sw, int sh, int dw, int dh) {
        if (sw == dw && sh == dh) {
            return src;
        }
        byte[] out = new byte[dw * dh * 4];
        for (int y = 0; y < dh; y++) {
            int sy = Math.min(sh - 1, y * sh / dh);
            for (int x = 0; x < dw; x++) {
                int sx = Math.min(sw - 1, x * sw / dw);
                System.arraycopy(src, (sy * sw + sx) * 4, out, (y * dw + x) * 4, 4);
            }
        }
        return out;
    }

    /**
     * Clockwise rotation of an I420 picture by 90, 180 or 270 degrees; the result is h x w for 90
     * and 270.
     */
    public static byte[] rotateI420(byte[] src, int w, int h, int degrees) {
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees == 0) {
            return src;
        }
        int dw = (degrees == 180) ? w : h;
        int dh = (degrees == 180) ? h : w;
        byte[] out = new byte[i420Size(dw, dh)];
        rotatePlane(src, 0, w, h, out, 0, degrees);
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        int dcw = (dw + 1) / 2;
        int dch = (dh + 1) / 2;
        rotatePlane(src, w * h, cw, ch, out, dw * dh, degrees);
        rotatePlane(src, w * h + cw * ch, cw, ch, out, dw * dh + dcw * dch, degrees);
        return out;
    }

    private static void rotatePlane(byte[] src, int srcOff, int w, int h, byte[] dst, int dstOff, int degrees) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte value = src[srcOff + y * w + x];
                int dx;
                int dy;
                int dw;
                if (degrees == 90) {
                    dx = h - 1 - y;
                    dy = x;
                    dw = h;
                } else if (degrees == 180) {
                    dx = w - 1 - x;
                    dy = h - 1 - y;
                    dw = w;
                } else {
                    dx = y;
                    dy = w - 1 - x;
                    dw = h;
                }
                dst[dstOff + dy * dw + dx] = value;
            }
        }
    }

    public static int[] rgbaToArgb(byte[] rgba, int width, int height) {
        int[] out = new int[width * height];
        for (int i = 0; i < out.length; i++) {
            int o = i * 4;
            out[i] = ((rgba[o + 3] & 0xff) << 24) | ((rgba[o] & 0xff) << 16) | ((rgba[o + 1] & 0xff) << 8)
                    | (rgba[o + 2] & 0xff);
        }
        return out;
    }

    public static byte[] argbToRgba(int[] argb) {
        byte[] out = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            out[i * 4] = (byte) (c >> 16);
            out[i * 4 + 1] = (byte) (c >> 8);
            out[i * 4 + 2] = (byte) c;
            out[i * 4 + 3] = (byte) (c >>> 24);
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
