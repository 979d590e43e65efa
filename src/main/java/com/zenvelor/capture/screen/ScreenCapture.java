/*
 * Captures the device screen through MediaProjection and renders it on its own GL thread. The
 * constructor validates the size, builds a ScreenEGLRender and starts this thread. run() prepares
 * a Looper and Handler, builds an EGL environment on the shared context, lets the renderer create
 * its SurfaceTexture, and then blocks in the message loop. The caller asks for permission with
 * requestScreenPermissions() and forwards the result to onActivityResult(); startProjection() then
 * points a virtual display at that SurfaceTexture, and each frame it produces is posted to the
 * Handler and drawn there. release() quits the loop, which lets run() tear down the renderer and
 * EGL state on the same thread.
 */
package com.zenvelor.capture.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.zenvelor.capture.IRendererListener;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.preview.gl.EGL10SurfaceEnv;
import com.zenvelor.core.preview.gl.EGLShareContext;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

@RequiresApi(api = 21)
public class ScreenCapture extends Thread implements SurfaceTexture.OnFrameAvailableListener{
    private EGL10SurfaceEnv eglEnv;
    private Handler handler;
    private int width,height,dpi;
    private final String tag="ScreenCapture";
    private ScreenEGLRender render;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private boolean capturing;//是否正在录屏
    private IScreenCaptureListener screenListener;
    private IRendererListener rendererListener;
    /**
     * On an invalid size or dpi, the constructor reports through the listener and returns early,
     * so no renderer is created and the thread is never started; rendererListener is set first
     * only so reportError can reach it. A null listener is just logged.
     */
    public ScreenCapture(int width,int height,int dpi,IRendererListener listener,IScreenCaptureListener screenListener){
        if(width<=0||height<=0||dpi<=0){//出现录屏参数非法的情况
            Log.e(tag,"屏幕录制参数非法");
            this.rendererListener=listener;
            reportError(525316,"初始化失败-屏幕录制参数非法，请仔细检查");
            return;
        }
        if(null==listener){
            Log.e(tag,"回调监听为空");
        }
        this.width=width;
        this.height=height;
        this.dpi=dpi;
        this.rendererListener=listener;
        this.screenListener=screenListener;
        // The renderer is created before start() so that run() finds it when calling
        // onSurfaceCreated().
        render=new ScreenEGLRender(width,height);
        render.setCaptureListener(rendererListener);
        start();
    }

    /**
     * 请求开启录屏权限，并开启录屏这个过程中插入一系列的回调
     * @return 返回的请求码，失败时为-1
     */
    public int requestScreenPermissions(Activity activity) {
        // onScreenCapturePreOpen fires before any check, even on the paths that return -1.
        if(screenListener!=null){
            screenListener.onScreenCapturePreOpen();
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            Toast.makeText(activity,"录屏需要5.0版本以上",Toast.LENGTH_LONG).show();
            return -1;
        }
        if(null == activity){
            Log.e(tag,"传入activity为空");
            reportError(525312,"申请权限的Activity为null");
            return -1;
        }
        projectionManager = (MediaProjectionManager) AndroidGlobalResource.getApplication()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // This request code must stay equal to the one onActivityResult() checks.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 4097);
        return 4097;
    }

    /**
     * 释放录屏的所有资源，并退出Handler的消息队列。
     */
    public void release(){
        // Unlike stopScreenCapture(), this also quits the Looper below, letting run() continue
        // past Looper.loop() to free the renderer and EGL state.
        if(null!=mediaProjection){
            mediaProjection.stop();
            mediaProjection=null;
        }
        if(null!=virtualDisplay){
            virtualDisplay.release();
            virtualDisplay=null;
            // The closed callback fires only when a virtual display existed.
            if(screenListener!=null){
                screenListener.onScreenCaptureClosed();
            }
        }
        if(null!=projectionManager){
            projectionManager=null;
        }
        if(null!=rendererListener){
            // With the listener cleared, later reportError calls report nothing.
            rendererListener=null;
        }
        if(null!=handler) {
            handler.getLooper().quit();
        }
        capturing=false;
    }

    /**
     * 在Activity的onActivityResult中调用。可以开启录屏。
     * @param requestCode 请求码，如果请求码为4097，则执行录屏流程。
     * @param resultCode 回调码，如果回调码是Activity.RESULT_OK，则开启录屏。
     * @param data 请求开启录屏时返回的Intent。
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so this can be called for every activity result.
        if (requestCode == 4097) {
            if (resultCode == Activity.RESULT_OK) {
                startProjection(resultCode, data);
            } else {
                // A refusal still clears any earlier projection state before
                // onScreenCaptureRefused fires.
                stopScreenCapture();
                if(screenListener!=null){
                    screenListener.onScreenCaptureRefused();
                }
            }
        }
    }

    /**
     * 开始录屏，将屏幕内容输出到内部渲染的texture。
     * @param resultCode 回调码，如果回调码是Activity.RESULT_OK，则开启录屏。
     * @param data 请求开启录屏时返回的Intent。
     */
    private void startProjection(int resultCode, Intent data) {
        // projectionManager is set only by requestScreenPermissions() and cleared by
        // stopScreenCapture() and release(), so the permission request must come first.
        if (projectionManager != null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        }
        if(mediaProjection!=null){
            if(render!=null){
                // getSurface() is non-null only after onSurfaceCreated() has run on the capture
                // thread.
                SurfaceTexture surfaceTexture=render.getSurface();
                surfaceTexture.setOnFrameAvailableListener(this);//新帧到达时在渲染线程绘制
                Surface surface=new Surface(surfaceTexture);
                // The display uses the same width and height as the SurfaceTexture's default
                // buffer size, so each frame fills the texture; the frame listener is attached
                // before this call so early frames are not missed.
                virtualDisplay=mediaProjection.createVirtualDisplay("screen",width,height,dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,surface,null,null);
                if(screenListener!=null){
                    screenListener.onScreenCaptureOpened();
                }
                capturing=true;
            }else{
                reportError(525318,"ScreenEglRender is null");
            }
        }else {
            reportError(525317,"getMediaProjection is null");
        }
    }

    /**
     * 在用户在关闭录屏的时候调用
     */
    public void stopScreenCapture() {
        // Leaves the capture thread and its Looper running, so a new permission request can start
        // another projection.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay=null;
            if(screenListener!=null){
                screenListener.onScreenCaptureClosed();
            }
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (projectionManager != null) {
            projectionManager = null;
        }
        capturing=false;
    }

    /**
     * 录屏是否已经开启，以及处理结束
     * @return boolean 状态标识
     */
    public boolean isScreenCapturing(){
        return capturing;
    }

    /**
     * 渲染线程：初始化EGL环境并运行消息循环
     */
    @Override
    public void run() {
        // prepare() must run before a Handler can be built on this thread's Looper.
        Looper.prepare();
        handler=new Handler(Looper.myLooper());//这个handler是Render的handler
        EGLShareContext shareContext = EGLShareContext.getInstance();//这里要初始化EGLContext
        EGLContext context = shareContext.getEGLContext();
        shareContext.occupyResource();
        eglEnv=new EGL10SurfaceEnv(null, context, 2);//初始化
        // gl stays null when the environment has no context; the renderer receives it either way.
        GL10 gl = null;
        EGLContext eglContext = eglEnv.getEGLContext();
        if(eglContext != null){
            gl = (GL10) eglContext.getGL();
        }
        if(null!=render){
            render.onSurfaceCreated(gl,eglEnv.getEglConfig());
        }
        Looper.loop();//Handler的无限循环
        // Reached only after release() quits the Looper, so the renderer's GL deletes run on the
        // thread that created its objects.
        if(render!=null){
            render.release();
        }
        eglEnv.release();//Render中的无限循环自此结束，所有资源都可以释放了
        // Pairs with the occupyResource() call above.
        shareContext.deoccupyResource();
        shareContext.release();
    }

    public void loadJson(JSONObject json, String jsonId) {
        // parse() runs on the calling thread, not through the Handler; every exception, including
        // the one for a parse already in progress, is printed and swallowed.
        try {
            if(render!=null){
                render.parse(json,jsonId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Silent when no listener is set, as after release() or an early constructor return.
     */
    private void reportError(int ERROR_CODE, String s) {
        if(rendererListener!=null){
            rendererListener.onError(ERROR_CODE,s);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Called on another thread; frames that arrive before run() has created the Handler and
        // EGL environment are skipped.
        if(handler!=null&&render!=null&&eglEnv!=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drawing is posted so that updateTexImage() runs on the capture thread, whose
                    // GL context created the texture; the fields are checked again when the task
                    // runs.
                    if(render!=null&&eglEnv!=null){
                        EGLContext eglContext=eglEnv.getEGLContext();
                        GL10 gl=null;
                        if(eglContext!=null){
                            gl=(GL10)eglContext.getGL();
                        }
                        render.onDrawFrame(gl);
                    }
                }
            });

        }
    }

}
