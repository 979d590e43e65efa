// Stand-in for the ReLinker bundled in the org.wrtc media engine (served by no registry). The
// engine stand-in has no native library, so loading always reports success.
package org.wrtc.relinker;

import android.content.Context;

public class ReLinker {

    public interface Logger {
        void log(String message);
    }

    public interface LoadListener {
        void success();

        void failure(String errorMsg, Throwable t);
    }

    private final Logger logger;

    private ReLinker(Logger logger) {
        this.logger = logger;
    }

    public static ReLinker log(Logger logger) {
        return new ReLinker(logger);
    }

    public void loadLibrary(Context context, String library, String version, LoadListener listener) {
        if (logger != null) {
            logger.log("loadLibrary " + library + " " + version + ": Java engine stand-in, nothing to load");
        }
        if (listener != null) {
            listener.success();
        }
    }
}
