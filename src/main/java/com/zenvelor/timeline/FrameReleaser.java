/*
 * Moves frame release off the calling thread through one process-wide singleton. Callers hand
 * frames to release(), which puts them on an unbounded blocking queue. A single Runnable posted
 * once to a dedicated HandlerThread takes each frame in arrival order and calls its release(). The
 * queue is the only state shared between the caller threads and the release thread.
 */
package com.zenvelor.timeline;

import android.os.Handler;
import android.os.HandlerThread;

import com.zenvelor.core.recorder.BaseFrame;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stage帧释放收集器
 */
public class FrameReleaser{
    /**
     * Created eagerly, so the release thread starts when the class is first loaded.
     */
    private static final FrameReleaser instance = new FrameReleaser();
    /**
     * Unbounded, so put only blocks if capacity Integer.MAX_VALUE is reached and callers
     * effectively never wait.
     */
    private final LinkedBlockingQueue<BaseFrame> frameQueue = new LinkedBlockingQueue<>();
    private Handler handler;
    private HandlerThread releaseThread = new HandlerThread("FrameReleaseThread");

    private FrameReleaser(){
        releaseThread.start();
        handler = new Handler(releaseThread.getLooper());
        // Posted once; it keeps running on the release thread for as long as the take loop runs.
        handler.post(new ReleaseLoop());
    }


    public static FrameReleaser getInstance(){
        return instance;
    }

    /**
     * 将帧放入队列，由释放线程统一释放
     */
    public synchronized void release(BaseFrame frame){

        // Nulls are filtered here because LinkedBlockingQueue.put throws on a null element.
        if(frame!=null){
            try {
                 frameQueue.put(frame);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class ReleaseLoop implements Runnable{
        private ReleaseLoop(){

        }

        @Override
        public void run() {
            BaseFrame baseFrame;
            try {
                do{
                    // take blocks until a frame arrives and never returns null, so the loop runs
                    // until an exception such as interruption reaches the outer catch.
                    baseFrame = frameQueue.take();
                    // A RuntimeException from one frame's release is logged and the loop continues
                    // with the next frame. Other exceptions end the loop through the outer catch.
                    try {
                        baseFrame.release();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }while (baseFrame!=null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
