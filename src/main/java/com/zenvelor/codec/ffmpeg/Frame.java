/*
 * Wraps a native media frame that can carry video pixels or audio samples. The Java object holds
 * only a handle marker plus the metadata toBitmap needs to turn the video into a bitmap. The
 * static initializer loads the native libraries before any constructor can call into native
 * allocation. Video enters either as YUV bytes through copyYUVData or from a GL texture through
 * gatherFromGL, and each path records a pixel type that toBitmap later switches on. Audio is read
 * from native samples unless copyAudio has supplied a replacement array, and the nested generator
 * builds frames from loose parameter arrays for the shared registry.
 */
package com.zenvelor.codec.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.util.BitmapUtils;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.core.util.OpenGlUtils;
import com.zenvelor.ffmpegloader.FFmpegLoader;
import com.zenvelor.yuv.YUVLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;

public class Frame extends BaseFrame {

    private static final String TAG = "FFmpegFrame";
    /**
     * Handle marker where -1 means no native allocation; releaseNativeAllocation resets it to -1,
     * so a second release does nothing.
     */
    private int nativeId = -1;
    private int width;
    private int height;
    /**
     * Rotation in degrees as passed to copyYUVData; gatherFromGL forces it to 0, and toBitmap
     * swaps the requested size when it is 90 or 270.
     */
    private int degree;
    private int pixType;
    private boolean isFront;
    private long mAbsoluteTimestamp = 0;
    /**
     * Replacement audio set by copyAudio; while it is non-null it shadows the native samples in
     * getAudioData.
     */
    private short[] mProcessedChunk = null;

    static {
        // Runs once when the class loads; load failures are only logged, so the class still loads
        // and a later native call fails with UnsatisfiedLinkError instead.
        loadLibrary();
    }

    public Frame() {
        nativeAllocate();
    }

    public Frame(Frame frame) {
        nativeCopyAllocate(frame);
    }

    public Frame(Frame frame, int width, int height, int autoFlipDir) {
        nativeCopyWHAllocate(frame, width, height, autoFlipDir);
    }

    public static class EntityGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params) throws Exception {
            // The constructor is chosen by the arguments. A Frame alone is copied, a Frame plus
            // three Integers is copied with a width, height and flip direction, and any other
            // count after a Frame yields null. Null, empty or non-Frame first arguments give a
            // fresh empty frame. A null or non-Integer among the last three fails while casting or
            // unboxing.
            if (params != null && params.length >= 1 && params[0] instanceof Frame) {
                if (params.length == 1) {
                    return (ENTITY) new Frame((Frame) params[0]);
                } else if (params.length == 4) {
                    return (ENTITY) new Frame((Frame) params[0], (Integer) params[1], (Integer) params[2], (Integer) params[3]);
                } else {
                    return null;
                }
            } else {
                return (ENTITY) new Frame();
            }
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] params) throws Exception {
            // No static methods are exposed, so every name yields null.
            return null;
        }
    }

    /**
     * Synchronized like hasNativeAllocation, so the check and reset of nativeId cannot interleave
     * with another thread's release.
     */
    public synchronized void releaseNativeAllocation() {
        if (hasNativeAllocation()) {
            nativeDeallocate();
            nativeId = -1;
        }
    }

    public synchronized boolean hasNativeAllocation() {
        return nativeId != -1;
    }

    @Override
    public void release() {
        releaseNativeAllocation();
    }

    @Override
    public int getTextureId() {
        // The frame keeps no texture of its own; toTexture produces one on demand, which is why
        // the setter below stores nothing.
        return -1;
    }

    @Override
    public void setTextureId(int textureId) {
    }

    @Override
    public void setAbsoluteTimeStamp(long absoluteTimestamp) {
        mAbsoluteTimestamp = absoluteTimestamp;
    }

    @Override
    public long getAbsoluteTimeStamp() {
        return mAbsoluteTimestamp;
    }

    @Override
    public Bitmap toBitmap(int width, int height) {
        Bitmap bitmap = null;
        // 28: frame gathered from GL, 26: frame holding YUV data
        if (pixType == 28) {
            int[] newTexture = new int[1];
            // The -1 argument makes toTexture hand back a new texture that the caller owns, so it
            // is deleted right after it has been read into the bitmap.
            newTexture[0] = toTexture(-1);
            bitmap = OpenGlUtils.saveTexture(newTexture[0], width, height);
            GLES20.glDeleteTextures(1, newTexture, 0);
        } else if (pixType == 26) {
            // The requested size is swapped for a quarter-turn rotation: a 720 by 1280 request at
            // 90 degrees becomes width 1280 and height 720. The source size and degree are passed
            // unchanged. Any other pixType skips both branches and returns null.
            if (degree == 90 || degree == 270) {
                int temp = height;
                height = width;
                width = temp;
            }
            bitmap = BitmapUtils.dataToBitmap(getYUVData(), this.width, this.height, this.degree, width, height);
        }
        return bitmap;
    }

    @Override
    public void copyAudio(short[] newAudio) {
        mProcessedChunk = newAudio;
    }

    @Override
    public void copyFrame(BaseFrame frame, boolean isReverse) {
        // The cast means a BaseFrame of another subclass fails here with ClassCastException.
        copyFromFrame((Frame) frame, isReverse);
    }

    @Override
    public short[] getAudioData() {
        // Calling copyAudio with null switches back to the native samples.
        return mProcessedChunk == null ? getSampleData() : mProcessedChunk;
    }

    @Override
    public void copyYUVData(byte[] data, int width, int height, int pixType, int degree, boolean isFront) throws Exception {
        // Metadata is stored before the native copy, so if that copy throws, the fields already
        // describe the new frame.
        this.width = width;
        this.height = height;
        this.pixType = pixType;
        this.degree = degree;
        this.isFront = isFront;
        nativeCopyYUVData(data, width, height, pixType, degree, isFront);
    }

    @Override
    public void gatherFromGL(int textureId, int textureType, int width, int height) throws FFmpegException {
        this.width = width;
        this.height = height;
        // Marks the frame as GL-gathered with no rotation, so toBitmap takes the texture path.
        this.pixType = 28;
        this.degree = 0;
        gatherFromGl(textureId, width, height);
    }

    /**
     * Public so callers can trigger loading early; the static initializer calls it too. Because
     * all three steps share one try block, an UnsatisfiedLinkError in one step skips the steps
     * after it.
     */
    public static void loadLibrary() {
        try {
            FFmpegLoader.loadLibrariesOnce();
            YUVLoader.loadLibrariesOnce();
            System.loadLibrary("engine");
        } catch (UnsatisfiedLinkError e) {
            LogUtils.d(TAG, "load all library failed");
            LogUtils.d(TAG, "" + e.getMessage());
        }
    }

    /**
     * Logs the primary ABI, using the older single-ABI field before API 21. It then loads the
     * library only when the asset copy reports success, so a failed copy leaves the library
     * unloaded without an error.
     */
    private static void loadLibrary(Context context, String soName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.d("ABI_LESS_21", Build.CPU_ABI);
        } else {
            LogUtils.d("ABI_MORE_21", Build.SUPPORTED_ABIS[0]);
        }
        File cutFile = new File("/storage/emulated/0/Android/data/com.example.videodemo/files/videos" + File.separator + soName);
        if (copyFileFromAssets(context, soName, cutFile.getAbsolutePath())) {
            System.load(cutFile.getAbsolutePath());
        }
    }

    /**
     * Streams the asset to the target path in 1 KB chunks and returns true only after the whole
     * copy. An IOException is logged and yields false, and both streams are closed in every case.
     * An existing file is overwritten, since the result of createNewFile is ignored and
     * FileOutputStream truncates.
     */
    private static boolean copyFileFromAssets(Context context, String fileName, String path) {
        boolean copyIsFinish = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(fileName);
            File file = new File(path);
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            copyIsFinish = true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "[copyFileFromAssets] IOException " + e.toString());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copyIsFinish;
    }

    /************************************************************
     * Native methods
     ************************************************************/

    /**
     * 为 ffmpegFrame 分配底层操作的句柄
     */
    private native boolean nativeAllocate();

    private native boolean nativeCopyAllocate(Frame inframe);

    private native boolean nativeCopyWHAllocate(Frame frame, int width, int height, int autoFlipDir);

    private native boolean nativeDeallocate();

    @Override
    public native boolean hasVideoFrame();

    @Override
    public native boolean hasAudioFrame();

    @Override
    public native long getTimeStamp();

    @Override
    public native void setTimeStamp(long timeStamp);

    public native byte[] getByteSampleData();

    /**
     * to texture
     *
     * @param textureId -1 for generate new texture(you should manually delete it)
     */
    @Override
    public native int toTexture(int textureId);

    private native void gatherFromGl(int texture, int width, int height) throws FFmpegException;

    @Override
    public native byte[] copyDataToParam(byte[] bytes);

    private native void copySampleDataToParam(short[] container);

    private native void copyFromFrame(Frame frame, boolean isReverse);

    @Override
    public native int getSampleSize();

    @Override
    public native void fromNioBufferSamples(Buffer[] audioSamples, int chunkSizePerChannel, int sampleRate);

    /**
     * Backs getAudioData whenever no replacement audio has been set.
     */
    private native short[] getSampleData();

    @Override
    public native byte[] getYUVData();

    /**
     * Called by copyYUVData only after it has recorded the size, pixel type, degree and facing.
     */
    private native void nativeCopyYUVData(byte[] data, int width, int height, int pixType, int frameDeg, boolean isFront) throws FFmpegException;


}
