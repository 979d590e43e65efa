// Stand-in for the Getui (个推) push SDK, which no registry here serves: only the members the app
// calls. The app catches it beside Exception, so it is not an Exception itself.
package com.igexin.sdk;

public class GetuiPushException extends Throwable {
    public GetuiPushException(String message) {
        super(message);
    }
}
