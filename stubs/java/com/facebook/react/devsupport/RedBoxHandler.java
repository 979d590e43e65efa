// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl).
package com.facebook.react.devsupport;

import android.content.Context;

import com.facebook.react.devsupport.interfaces.StackFrame;

public interface RedBoxHandler {
    enum ErrorType {
        JS("JS"),
        NATIVE("Native");

        private final String name;

        ErrorType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    interface ReportCompletedListener {
        void onReportSuccess(CharSequence spannedString);

        void onReportError(CharSequence spannedString);
    }

    void handleRedbox(String title, StackFrame[] stack, ErrorType errorType);

    boolean isReportEnabled();

    void reportRedbox(Context context, String title, StackFrame[] stack, String sourceUrl, ReportCompletedListener reportCompletedListener);
}
