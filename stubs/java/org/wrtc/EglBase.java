// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// the shared EGL context holder. Nothing is rendered through EGL here.
package org.wrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        if (released) {
            throw new RuntimeException("EglBase already released");
        }
        released = true;
    }
}
