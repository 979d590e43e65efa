// Stand-in for the MobTech SDK (com.mob), which no registry here serves: only the members the app
// calls.
package com.mob;

public abstract class OperationCallback<T> {
    public abstract void onComplete(T result);

    public abstract void onFailure(Throwable error);
}
