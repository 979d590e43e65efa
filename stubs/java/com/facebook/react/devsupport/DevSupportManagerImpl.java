// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl).
// Downloads the bundle from the packager (PackagerConnectionSettings' debug server host) and
// hands it to the instance; errors go to the RedBoxHandler (the real one also shows a red box).
package com.facebook.react.devsupport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.devsupport.interfaces.StackFrame;
import com.facebook.react.packagerconnection.PackagerConnectionSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds the bundle URL from the packager host and the bundle name, then downloads the bundle on a
 * new thread into a fixed file in the app's files directory. It posts either the loaded-bundle
 * callback or showNewJavaError back to the main looper. handleException reports through that same
 * error path while dev support is enabled, and rethrows otherwise.
 */
public class DevSupportManagerImpl implements DevSupportManager {
    private static final String BUNDLE_URL_FORMAT = "http://%s/%s.bundle?platform=android&dev=true&minify=false";

    private final Context mApplicationContext;
    private final ReactInstanceDevHelper mReactInstanceManagerHelper;
    private final String mJSAppBundleName;
    private final File mJSBundleTempFile;
    private final RedBoxHandler mRedBoxHandler;
    private boolean mIsDevSupportEnabled = true;
    private String mLastErrorTitle;

    public DevSupportManagerImpl(Context applicationContext, ReactInstanceDevHelper reactInstanceManagerHelper,
                                 String packagerPathForJSBundleName, RedBoxHandler redBoxHandler) {
        mApplicationContext = applicationContext;
        mReactInstanceManagerHelper = reactInstanceManagerHelper;
        mJSAppBundleName = packagerPathForJSBundleName;
        mJSBundleTempFile = new File(applicationContext.getFilesDir(), "ReactNativeDevBundle.js");
        mRedBoxHandler = redBoxHandler;
    }

    @Override
    public void showNewJavaError(String message, Throwable e) {
        mLastErrorTitle = message;
        Log.e("ReactNative", "Exception in native call", e);
        if (mRedBoxHandler != null) {
            mRedBoxHandler.handleRedbox(message, new StackFrame[0], RedBoxHandler.ErrorType.NATIVE);
        }
    }

    /** The title of the last red box (the stand-in shows no dialog). */
    public String getLastErrorTitle() {
        return mLastErrorTitle;
    }

    @Override
    public void setDevSupportEnabled(boolean isDevSupportEnabled) {
        mIsDevSupportEnabled = isDevSupportEnabled;
    }

    @Override
    public boolean getDevSupportEnabled() {
        return mIsDevSupportEnabled;
    }

    @Override
    public String getSourceUrl() {
        return String.format(BUNDLE_URL_FORMAT, new PackagerConnectionSettings(mApplicationContext).getDebugServerHost(), mJSAppBundleName);
    }

    @Override
    public void handleReloadJS() {
        final String url = getSourceUrl();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, mJSBundleTempFile);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            mReactInstanceManagerHelper.onJSBundleLoadedFromServer(url, mJSBundleTempFile.getAbsolutePath());
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            showNewJavaError("Could not connect to development server.\n\nURL: " + url, e);
                        }
                    });
                }
            }
        }, "DevServerBundleDownload").start();
    }

    private static void download(String url, File into) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("The development server returned response error code: " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(into)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void handleException(Exception e) {
        if (mIsDevSupportEnabled) {
            showNewJavaError(e.getMessage(), e);
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else {
            throw new RuntimeException(e);
        }
    }
}
