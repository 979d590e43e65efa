/*
 * Turns frames written into a SurfaceTexture into processed GL textures. onSurfaceCreated() makes
 * an external OES texture with its SurfaceTexture and starts an EffectRenderer that reads from it.
 * Each onDrawFrame() latches the newest frame, runs the effect pipeline, optionally renders a
 * circular timeline over the result, stamps it with the frame timestamp and hands the framebuffer
 * and texture to the listener. parse() swaps the timeline from JSON, with a flag rejecting
 * overlapping calls. onSurfaceCreated() has to run before getSurface() returns anything or
 * onDrawFrame() can run.
 */
package com.zenvelor.capture.screen;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import androidx.annotation.RequiresApi;

import com.zenvelor.capture.IRendererListener;
import com.zenvelor.capture.EffectRenderer;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.ITimeline;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.LogUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

@RequiresApi(api = 18)
public class ScreenEGLRender implements GLSurfaceView.Renderer{

    private EffectRenderer pipeline;
    /**
     * Describes the OES input texture; textureId -1 means no texture exists, which release()
     * checks.
     */
    private TextureBundle bundle ;
    private ITimeline timeline;
    /**
     * The timeline whose circular start time was last set, compared by identity in
     * renderTimeline().
     */
    private ITimeline startedTimeline;
    /**
     * Guards parse() against a second call while one is running.
     */
    private boolean parsing=false;
    private int width,height;
    private IRendererListener captureListener;
    private SurfaceTexture surfaceTexture;
    public ScreenEGLRender(int width,int height) {
        bundle =  new TextureBundle(-1, 0, 0, 0);
        this.width=width;
        this.height=height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The bundle is filled before setInput() so the pipeline is given the OES texture id and
        // size.
        bundle.width = width;
        bundle.height = height;
        bundle.textureId = createOesTexture();

        surfaceTexture =new SurfaceTexture(bundle.textureId);
        // Producer buffers are sized to match the pipeline input.
        surfaceTexture.setDefaultBufferSize(width,height);

        pipeline = new EffectRenderer();
        pipeline.setInputMode(EffectRenderer.INPUT_MODE_OES);
        pipeline.setInput(bundle, width, height);
        pipeline.start();
    }

    /**
     * The size is fixed at construction, so surface changes are ignored.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Latches the newest frame into the OES texture; this must happen before the pipeline
        // reads it.
        surfaceTexture.updateTexImage();
        stepPipeline();
        // The pipeline output is the default; a timeline render replaces both texture and
        // framebuffer, and a null result keeps the pipeline output.
        TextureBundle resultBundle = pipeline.getOutputTexture();
        int fbo = pipeline.getOutputFramebuffer();
        if(timeline!=null){
            RenderResult renderResult=renderTimeline(resultBundle);
            if(renderResult!=null){
                resultBundle=renderResult.renderContext.getDefaultTexture();
                fbo=renderResult.fbo;
            }
        }
        // SurfaceTexture timestamps are in nanoseconds and are written onto whichever bundle is
        // sent.
        resultBundle.nanoTime=surfaceTexture.getTimestamp();
        if(captureListener!=null){
            captureListener.onRendering(fbo,resultBundle);
        }
    }
    public void setCaptureListener(IRendererListener captureListener){
        this.captureListener=captureListener;
    }

    public SurfaceTexture getSurface() {
        return surfaceTexture;
    }

    /**
     * SurfaceTexture needs a texture on the external OES target, and that target accepts only
     * clamp-to-edge wrapping, set below together with nearest filtering.
     */
    private int createOesTexture() {
        int[] textureId = new int[1];
        GLES20.glGenTextures(1, textureId, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

        return textureId[0];
    }


    /**
     * The field is always cleared, even when release() throws, so a broken timeline is not reused.
     */
    private void releaseTimeline() {
        if(timeline != null){
            try {
                timeline.release();
            }catch (Exception e){
                LogUtils.e("ScreenEGLRender","Error:loadjson " + e.getMessage());
            }
            timeline = null;
        }
    }

    /**
     * Returns true on success and reports every failure by throwing.
     */
    public boolean parse(JSONObject json, String jsonId) throws Exception {
        if (parsing) {
            LogUtils.d("ScreenEGLRender", "parse is doing");
            throw new CodeMessageException(525057,
                    "正在加载特效，请勿重复调用。");
        }
        parsing = true;
        try {

            // The old timeline is released first, so a null json just removes the effect, and
            // onJsonLoaded(null) still fires.
            releaseTimeline();

            if(json != null){
                EntityGeneratorProtocol.EntityGenerator timelineGenerator = EntityGeneratorProtocol.getGenerator("Timeline");
                if(timelineGenerator==null){
                    throw new CodeMessageException(525058,
                            "无法加载Timeline，请确认Timeline的Generator已注册。");
                }

                timeline = (ITimeline)timelineGenerator.generateEntity();
                if(timeline == null){
                    throw new CodeMessageException(525058,
                            "无法生成Timeline，请检查Timeline的Generator。");
                }
                timeline.setOutputSize(width,height);
                timeline.parseJson(json, jsonId);
                // Only timelines reporting type "circular" are accepted; this is checked after
                // parsing, and a rejected timeline is released in the catch block.
                if(!"circular".equals(timeline.getType())){
                    throw new CodeMessageException(525060,
                            "Timeline类型不合法，请使用循环类型的Timeline。");
                }


                // prepare() and renderStart() run only once the type check has passed.
                timeline.prepare();
                timeline.renderStart();
            }
            if(captureListener!=null){
                captureListener.onJsonLoaded(json);
            }
        } catch (Exception exception) {
            LogUtils.e("ScreenEGLRender", "parse run timeline exception:" + exception.getMessage());
            // Any failure leaves no timeline, so onDrawFrame() falls back to the pipeline output.
            releaseTimeline();
            throw exception;
        } finally {
            // Cleared even on failure, so a later parse() is not blocked.
            parsing = false;
        }
        return true;
    }
    /**
     * Returns null when there is no timeline, when its state is not 17, 20 or 21, or when resource
     * loading fails; onDrawFrame() then uses the pipeline output.
     */
    private RenderResult renderTimeline(TextureBundle resultBundle) {
        if(timeline == null ){
            return null;
        }
        RenderResult renderResult=null;
        int timelineState = timeline.getState();
        boolean shouldRender = timelineState == 17
                || timelineState == 21
                || timelineState == 20;
        if (shouldRender) {
            long time= System.currentTimeMillis();
            // The start time is set once per timeline; the timestamp is refreshed every frame.
            if (startedTimeline != timeline) {
                timeline.setCircularStartRealTime(time);
                startedTimeline = timeline;
            }
            // Each frame, the pipeline output is bound as the timeline's "default" input before it
            // renders.
            timeline.setInputTextureBundle("default", "", resultBundle);
            timeline.refreshCircularTimestamp(time);

            // Resources are loaded on the GL thread on a frame where the timeline asks for them; a
            // failed load skips this frame's timeline render.
            boolean needLoad = timeline.needLoadResource();
            if (needLoad) {
                try {
                    timeline.loadResource();
                }catch (Exception exception){
                    LogUtils.e("ScreenEGLRender", "timeline loadResource exception:" + exception.getMessage());
                    return null;
                }
            }
            // beforeRender, render and afterRender run as a fixed sequence for each frame.
            timeline.beforeRender();
            renderResult = timeline.render();
            timeline.afterRender();
        }
        return renderResult;
    }
    public void release(){
        if(pipeline!=null){
            pipeline.onRemoved(null);
            pipeline=null;
        }
        // Resetting the id to -1 keeps a second release() from deleting the texture again.
        if(bundle.textureId!=-1){
            GLES20.glDeleteTextures(1,new int[]{bundle.textureId},0);
            bundle.textureId=-1;
        }
        if(surfaceTexture!=null){
            // The frame listener is detached before the SurfaceTexture is released, so no further
            // onFrameAvailable callbacks are delivered.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture=null;
        }
        if(captureListener!=null){
            captureListener=null;
        }
        if(timeline!=null){
            timeline.release();
        }
    }

    /**
     * Runs the pipeline's three per-frame steps in order on the current GL thread.
     */
    private void stepPipeline() {
        pipeline.prepareFrame();
        pipeline.drawFrame();
        pipeline.finishFrame();
    }
}
