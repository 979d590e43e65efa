/*
 * Feeds a still picture as a video source. Each start() spawns a thread that scales the bitmap
 * once and uploads it into a GL texture attached to a framebuffer, inside an EGL environment built
 * on the shared context. At roughly the given frame rate, the thread then hands that framebuffer
 * and a timestamped TextureBundle to the renderer listener, and a block of zeroed audio bytes to
 * the audio listener. stop() and a newer start() both end the loop through the volatile fields the
 * thread polls. After the loop, the thread deletes its GL objects and gives back the shared
 * context.
 */
package com.zenvelor.capture.picture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.zenvelor.capture.IRendererListener;
import com.zenvelor.core.IAudioListener;
import com.zenvelor.core.preview.gl.EGL10SurfaceEnv;
import com.zenvelor.core.preview.gl.EGLShareContext;
import com.zenvelor.core.struct.TextureBundle;

import javax.microedition.khronos.egl.EGLContext;

public class PictureCapture {
    private final Bitmap bitmap;
    private final int width;
    private final int height;
    /**
     * Target frame rate; it must be positive, because the loop divides 1000 by it with integer
     * division.
     */
    private final int fps;
    private volatile boolean stopRequested;
    /**
     * The thread started by the latest start() call; older threads leave their loop once replaced.
     */
    private volatile PictureCaptureThread captureThread;
    private IRendererListener rendererListener;
    private IAudioListener audioListener;

    public PictureCapture(Bitmap bitmap, final int width, final int height,
                          int frameRate, IRendererListener renderCapture, IAudioListener audioListener) {
        this.bitmap = bitmap;
        this.width=width;
        this.height=height;
        fps = frameRate;
        this.rendererListener=renderCapture;
        this.audioListener=audioListener;
    }

    public void start() {
        stopRequested = false;
        // Each call starts a new thread; a thread keeps running only while stopRequested is unset
        // and it is still the current capture thread.
        PictureCaptureThread thread = new PictureCaptureThread();
        captureThread = thread;
        thread.start();
    }

    public void stop() {
        // Only sets the flag and does not wait for the thread; the thread sees it at its next loop
        // check, which can be up to one frame interval later.
        stopRequested = true;
    }

    class PictureCaptureThread extends Thread {

        @Override
        public void run() {
            // Scaled once per thread and without filtering, so every frame shows the same
            // width-by-height image.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            int textureId;
            int framebufferId;

            EGLShareContext shareContext = EGLShareContext.getInstance();
            EGLContext context = shareContext.getEGLContext();
            // Paired with deoccupyResource() after the loop ends.
            shareContext.occupyResource();
            EGL10SurfaceEnv eglEnv = new EGL10SurfaceEnv(null, context, 2);

            int[] textureIds = new int[1];
            int[] frameBufferIds = new int[1];
            // Called only after eglEnv has been constructed on this thread.
            setupTextures(textureIds, frameBufferIds, scaledBitmap);
            // Java zero-fills new arrays and nothing writes to this one, so the same 2048 bytes
            // are sent every frame.
            byte[] audioData = new byte[2048];    //静音数据
            textureId=textureIds[0];
            framebufferId=frameBufferIds[0];
            // One bundle is reused for every frame; only its nanoTime changes.
            TextureBundle bundle = new TextureBundle(textureId, width, height, 0);

            while (!stopRequested && captureThread == this){
                long startTime=System.currentTimeMillis();
                bundle.nanoTime = System.nanoTime();
                rendererListener.onRendering(framebufferId, bundle);
                try {
                    audioListener.onAudioOutput(audioData, 2048);  //输入静音数据
                }catch (Exception e){
                    e.printStackTrace();
                }
                long deltaTime=System.currentTimeMillis()-startTime;
                // Example at 30 fps: 1000/30 gives a 33 ms budget, so a 10 ms frame sleeps 23 ms,
                // while a 40 ms frame gives -7, which is clamped to 0 so the next frame starts at
                // once.
                long remainingTime=1000/fps-deltaTime;
                if (remainingTime<0){
                    remainingTime=0;
                }

                try {
                    Thread.sleep(remainingTime);
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only stopRequested or a newer start() does.
                    e.printStackTrace();
                }
            }

            // The texture and framebuffer are deleted before eglEnv.release() and before the
            // shared context is handed back.
            GLES20.glDeleteTextures(1, textureIds, 0);
            GLES20.glDeleteFramebuffers(1, frameBufferIds, 0);
            eglEnv.release();
            shareContext.deoccupyResource();
            shareContext.release();
        }

        /**
         * Leaves the framebuffer bound with the texture as its colour attachment, so framebufferId
         * refers to the picture texture.
         */
        private void setupTextures(int[] textureIds, int[] frameBufferIds, Bitmap bitmap) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glGenTextures(textureIds.length, textureIds, 0);
            GLES20.glGenFramebuffers(frameBufferIds.length, frameBufferIds, 0);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Uploads the scaled bitmap into level 0 of the bound texture, with the format taken
            // from the bitmap.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferIds[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureIds[0], 0);
        }
    }
}
