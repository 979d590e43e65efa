// Stand-in for the MobPush SDK (com.mob.pushsdk), which no registry here serves.
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T result);
}
