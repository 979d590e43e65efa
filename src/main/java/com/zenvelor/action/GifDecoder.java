/*
 * read buffers the whole stream in memory and has Glide's StandardGifDecoder check and decode it.
 * It then copies each frame into a list, next to that frame's delay, so frames and delays share
 * indices. This object owns the copied bitmaps until release recycles them. A later read also
 * releases the earlier frames, but only after the new data passes the status check.
 */
package com.zenvelor.action;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF解码：read一次解出全部帧，按序号取帧与帧间隔。解码由glide的gifdecoder完成。
 */
public class GifDecoder {

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        // Copies in 16 KB chunks until read returns -1 at the end of the stream.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        byte[] data = out.toByteArray();
        StandardGifDecoder decoder = new StandardGifDecoder(new SimpleBitmapProvider());
        int status = decoder.read(data);
        // A bad status or a GIF with no frames throws before release runs, so a failed read keeps
        // the previous frames.
        if (status != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK || decoder.getFrameCount() <= 0) {
            throw new IOException("GIF解析失败，状态：" + status);
        }
        release();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // advance must come before getNextFrame. The first call moves from no frame to frame
            // 0, so index i lines up with getDelay(i).
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                throw new IOException("GIF第" + i + "帧解析失败");
            }
            // The decoder can hand its bitmaps back to SimpleBitmapProvider.release, which
            // recycles them, so each frame is copied into an immutable ARGB_8888 bitmap that this
            // class keeps.
            frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
            delays.add(decoder.getDelay(i));
        }
        // Lets the decoder drop its own buffers; the copied frames stay usable.
        decoder.clear();
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int index) {
        return frames.get(index);
    }

    /**
     * 第index帧的显示时长（毫秒）。
     */
    public int getDelay(int index) {
        return delays.get(index);
    }

    /**
     * After this, earlier bitmaps are recycled and must not be drawn, and the frame count is 0
     * until the next successful read.
     */
    public void release() {
        for (Bitmap frame : frames) {
            frame.recycle();
        }
        frames.clear();
        delays.clear();
    }

    private static class SimpleBitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            // Bitmaps the decoder gives back are recycled at once; byte and int arrays are simply
            // left to the garbage collector.
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
