/*
 * Renders camera preview frames on the GLSurfaceView thread, on demand, because each new camera
 * frame requests one render. onDrawFrame pulls the frame into an external OES texture and converts
 * it through EffectRenderer. It then runs the current effect timeline over the result, if there is
 * one, hands the result and its framebuffer to the listener, and draws it on screen through
 * Preview. parse builds, checks and starts a new timeline from JSON and swaps it into a volatile
 * field; the old timeline is released later on the GL thread, and release tears down the GL
 * objects the same way. The capture size from updateCaptureImageSize takes precedence over the
 * target size, both for rendering and for new timelines.
 */
package com.zenvelor.capture;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.ICamera;
import com.zenvelor.core.ITimeline;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.preview.Preview;
import com.zenvelor.core.preview.gl.EGLShareContext;
import com.zenvelor.core.struct.ActionMessage;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.BitmapUtils;
import com.zenvelor.core.util.LogUtils;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * 相机预览渲染：相机画面经SurfaceTexture进入OES纹理，EffectRenderer转为2D纹理，再经特效时间轴
 * （loadJson载入的循环类型Timeline）处理，结果交给录制（onRendering）并画到预览窗口。
 */
public class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "CameraRenderer";

    private final ICamera camera;
    private final CustomGLSurfaceView surfaceView;
    private IRendererListener listener;
    /**
     * Reused on every frame for the camera's OES texture; its size and rotation are refreshed in
     * onDrawFrame.
     */
    private final TextureBundle cameraBundle = new TextureBundle(-1, 0, 0, 0);
    private SurfaceTexture surfaceTexture;
    private EffectRenderer pipeline;
    private Preview preview;
    /**
     * Written by parse and release and read by the GL thread on every frame; volatile so the
     * render thread sees a swap.
     */
    private volatile ITimeline timeline;
    /**
     * Set while parse runs, so a second call made in the meantime fails with code 525057.
     */
    private volatile boolean parsing = false;
    private int targetWidth;
    private int targetHeight;
    /**
     * Capture width and height are in upright orientation. Both are 0 until updateCaptureImageSize
     * is called, and until then the target size is used.
     */
    private int captureWidth;
    private int captureHeight;
    private int captureDegree;
    private boolean captureFront;
    private int surfaceWidth;
    private int surfaceHeight;
    private int deviceOrient;
    /**
     * Holds the callback for the one pending photo; it is consumed and cleared when the photo data
     * arrives.
     */
    private ICameraPictureCallback pictureCallback;

    public CameraRenderer(ICamera camera, CustomGLSurfaceView surfaceView, IRendererListener listener,
                          int width, int height) {
        this.camera = camera;
        this.surfaceView = surfaceView;
        this.listener = listener;
        this.targetWidth = width;
        this.targetHeight = height;
        if (surfaceView != null) {
            // Requests a GLES 2 context and renders only on requestRender, which onFrameAvailable
            // issues once per camera frame.
            surfaceView.setEGLContextClientVersion(2);
            surfaceView.setRenderer(this);
            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    public void updateWidthAndHeight(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

    /**
     * 相机确认的预览尺寸（传感器方向）与画面需要旋转的角度。
     */
    public void updateCaptureImageSize(int width, int height, int degree, boolean front) {
        // Width and height are swapped for 90 or 270 degrees so the size matches the upright
        // image: a 1280x720 preview at 90 degrees becomes 720x1280.
        if (degree == 90 || degree == 270) {
            this.captureWidth = height;
            this.captureHeight = width;
        } else {
            this.captureWidth = width;
            this.captureHeight = height;
        }
        this.captureDegree = degree;
        this.captureFront = front;
    }

    public void updateDeviceOrient(int orientation) {
        this.deviceOrient = orientation;
        // Passed on to the current timeline; parse also applies the stored value to each timeline
        // it creates.
        ITimeline current = timeline;
        if (current != null) {
            current.updateDeviceOrient(orientation);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        EGLContext context = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        EGLShareContext.getInstance().setEGLContext(context);
        // onSurfaceCreated runs again when the GL context is recreated, so the previous
        // SurfaceTexture, pipeline and preview are released before new ones are made.
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
        }
        if (pipeline != null) {
            pipeline.onRemoved(null);
        }
        if (preview != null) {
            preview.release();
        }
        int[] textures = new int[1];
        // This OES texture, with linear filtering and edge clamping, receives camera frames
        // through the SurfaceTexture.
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        cameraBundle.textureId = textures[0];
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        // Hands the new SurfaceTexture to the camera as its preview target.
        camera.setSurfaceTexture(surfaceTexture);

        pipeline = new EffectRenderer();
        pipeline.setInputMode(EffectRenderer.INPUT_MODE_OES);
        pipeline.start();
        preview = new Preview(false);
        // On first creation the surface size can still be 0 here, since onSurfaceChanged runs
        // after onSurfaceCreated.
        preview.onAdded(surfaceWidth, surfaceHeight);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May run on a thread other than the GL thread; it only asks the GL thread to draw one
        // frame.
        surfaceView.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // There is nothing to draw before onSurfaceCreated has run or after release has cleared
        // the SurfaceTexture.
        if (surfaceTexture == null) {
            return;
        }
        // Latches the newest camera frame into the OES texture; this must run on the GL thread
        // that owns the texture.
        surfaceTexture.updateTexImage();
        // Falls back to the target size until the camera has reported its preview size.
        int width = captureWidth > 0 ? captureWidth : targetWidth;
        int height = captureHeight > 0 ? captureHeight : targetHeight;
        cameraBundle.width = width;
        cameraBundle.height = height;
        cameraBundle.orientation = captureDegree;
        pipeline.setInput(cameraBundle, width, height);
        pipeline.prepareFrame();
        pipeline.drawFrame();
        pipeline.finishFrame();
        // The pipeline's texture and framebuffer are the defaults. The texture is replaced by the
        // timeline's when the timeline returned a render context, and the framebuffer only when
        // the returned fbo is positive.
        TextureBundle result = pipeline.getOutputTexture();
        int fbo = pipeline.getOutputFramebuffer();
        RenderResult renderResult = renderTimeline(result);
        if (renderResult != null && renderResult.renderContext != null) {
            result = renderResult.renderContext.getDefaultTexture();
            if (renderResult.fbo > 0) {
                fbo = renderResult.fbo;
            }
        }
        // Stamps the output with the SurfaceTexture timestamp, in nanoseconds, before it reaches
        // the listener.
        result.nanoTime = surfaceTexture.getTimestamp();
        if (listener != null) {
            listener.onRendering(fbo, result);
        }
        if (preview != null) {
            // Preview receives the timeline's render context, or null when the timeline produced
            // no result.
            preview.onRenderPrepare(renderResult == null ? null : renderResult.renderContext);
            preview.onRender(result, surfaceWidth, surfaceHeight);
        }
    }

    private RenderResult renderTimeline(TextureBundle input) {
        // Reads the volatile field once, so a concurrent parse or release cannot swap the timeline
        // in the middle of a frame.
        ITimeline current = timeline;
        if (current == null) {
            return null;
        }
        int state = current.getState();
        // Only states 17, 21 and 20 render; in any other state the timeline is skipped and the
        // frame is shown as the pipeline produced it.
        if (state != 17 && state != 21 && state != 20) {
            return null;
        }
        long time = System.currentTimeMillis();
        // Feeds the converted camera texture in as the "default" input and advances the circular
        // timeline to the wall-clock time in milliseconds.
        current.setInputTextureBundle("default", "", input);
        current.refreshCircularTimestamp(time);
        try {
            // A failed resource load drops the effect for this frame only; the load is attempted
            // again on the next frame whenever needLoadResource still returns true.
            if (current.needLoadResource()) {
                current.loadResource();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "loadResource failed: " + e.getMessage());
            return null;
        }
        // beforeRender, render and afterRender always run together, in this order.
        current.beforeRender();
        RenderResult result = current.render();
        current.afterRender();
        return result;
    }

    public boolean isParsing() {
        return parsing;
    }

    /**
     * 载入特效Json，替换当前的特效时间轴；json为null时清除特效。时间轴必须为循环类型。
     */
    public boolean parse(final JSONObject json, final String jsonId) throws Exception {
        // Rejects a call made while another parse is still running, instead of building two
        // timelines at once.
        if (parsing) {
            throw new CodeMessageException(525057, "正在加载特效，请勿重复调用。");
        }
        parsing = true;
        try {
            ITimeline next = null;
            if (json != null) {
                EntityGeneratorProtocol.EntityGenerator generator = EntityGeneratorProtocol.getGenerator("Timeline");
                if (generator == null) {
                    throw new CodeMessageException(525058, "无法加载Timeline，请确认Timeline的Generator已注册。");
                }
                next = generator.generateEntity(null);
                if (next == null) {
                    throw new CodeMessageException(525058, "无法生成Timeline，请检查Timeline的Generator。");
                }
                // The output size is set before the JSON is parsed, using the capture size when it
                // is known and the target size otherwise.
                next.setOutputSize(captureWidth > 0 ? captureWidth : targetWidth,
                        captureHeight > 0 ? captureHeight : targetHeight);
                try {
                    // Every failure after the timeline exists releases it before rethrowing, so a
                    // rejected JSON leaves the current effect in place.
                    next.parseJson(json, jsonId);
                } catch (Exception e) {
                    next.release();
                    throw e;
                }
                // Only a timeline whose type is "circular" is accepted; any other type is released
                // and reported with code 525060.
                if (!"circular".equals(next.getType())) {
                    next.release();
                    throw new CodeMessageException(525060, "Timeline类型不合法，请使用循环类型的Timeline。");
                }
                next.updateDeviceOrient(deviceOrient);
                try {
                    next.prepare();
                    next.renderStart();
                } catch (Exception e) {
                    next.release();
                    throw e;
                }
                // Anchors circular playback to the wall clock, the same millisecond clock that
                // renderTimeline passes on each frame.
                next.setCircularStartRealTime(System.currentTimeMillis());
            }
            // The new timeline is visible to the next frame at once, while the old one is released
            // on the GL thread and so not in the middle of a frame that uses it.
            final ITimeline old = timeline;
            timeline = next;
            if (old != null) {
                queueOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        old.release();
                    }
                });
            }
            if (listener != null) {
                // Called with null when the effects were cleared.
                listener.onJsonLoaded(json);
            }
            return true;
        } finally {
            // Cleared even when parse fails, so it can be called again.
            parsing = false;
        }
    }

    public boolean changeGlobalFilter(JSONObject param, boolean recordRevert) {
        ITimeline current = timeline;
        if (current == null) {
            return false;
        }
        try {
            // A failure is reported through onError with the exception's own code, or with 525059
            // for exceptions without one, and false is returned.
            return current.changeGlobalFilter(param, recordRevert);
        } catch (Exception e) {
            LogUtils.e(TAG, "changeGlobalFilter failed: " + e.getMessage());
            if (listener != null) {
                listener.onError(e instanceof CodeMessageException ? ((CodeMessageException) e).getCode() : 525059,
                        e.getMessage());
            }
            return false;
        }
    }

    public boolean updateFeatureParams(String id, String param) {
        ITimeline current = timeline;
        if (current == null) {
            return false;
        }
        // Returns true whenever a timeline exists, whatever the update does.
        current.updateFeatureParams(id, param);
        return true;
    }

    public List<ActionMessage> getActionMessage() {
        ITimeline current = timeline;
        return current == null ? null : current.getActionMessage();
    }

    /**
     * 请求相机拍照，照片到达后（setTakePhotoData）转正并交给callback。
     */
    public boolean takePhoto(ICameraPictureCallback callback) {
        // Only the latest callback is kept, so a second request made before the data arrives
        // replaces the first.
        this.pictureCallback = callback;
        return camera.takePhoto();
    }

    public void setTakePhotoData(byte[] data, int degree) {
        ICameraPictureCallback callback = pictureCallback;
        // The callback is cleared before it is used, so each photo is delivered to it at most
        // once.
        pictureCallback = null;
        if (callback == null) {
            return;
        }
        // Builds the bitmap from the data and the degree, passing the front flag from the last
        // updateCaptureImageSize; a null result is reported as error 525061.
        Bitmap bitmap = BitmapUtils.makeFitBitmap(data, degree, captureFront);
        if (bitmap != null) {
            callback.onPictureTaken(bitmap);
        } else {
            callback.onPictureError(525061, "照片数据无法解析");
        }
    }

    private void queueOnGlThread(Runnable runnable) {
        if (surfaceView != null) {
            surfaceView.queueEvent(runnable);
        } else {
            // Without a surface view there is no GL thread, so the task runs immediately on the
            // caller's thread.
            runnable.run();
        }
    }

    public void release() {
        // The listener and timeline are cleared at once, so frames drawn before the queued task
        // runs skip the timeline and notify no listener.
        listener = null;
        pictureCallback = null;
        final ITimeline current = timeline;
        timeline = null;
        // The texture id is captured here because cameraBundle.textureId is reset to -1 at the end
        // of this method.
        final int textureId = cameraBundle.textureId;
        queueOnGlThread(new Runnable() {
            @Override
            public void run() {
                // The fields are set to null on the GL thread, where onDrawFrame also runs, so
                // later frames find surfaceTexture null and return early.
                final EffectRenderer currentPipeline = pipeline;
                final Preview currentPreview = preview;
                final SurfaceTexture currentTexture = surfaceTexture;
                pipeline = null;
                preview = null;
                surfaceTexture = null;
                if (current != null) {
                    current.release();
                }
                if (currentPipeline != null) {
                    currentPipeline.onRemoved(null);
                }
                if (currentPreview != null) {
                    currentPreview.release();
                }
                if (textureId > 0) {
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                }
                if (currentTexture != null) {
                    currentTexture.setOnFrameAvailableListener(null);
                    currentTexture.release();
                }
            }
        });
        cameraBundle.textureId = -1;
    }
}
