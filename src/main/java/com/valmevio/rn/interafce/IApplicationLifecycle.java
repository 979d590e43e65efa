/*
 * Declares two lifecycle hooks: one takes the Application, one a Context.
 */
package com.valmevio.rn.interafce;

import android.app.Application;
import android.content.Context;

public interface IApplicationLifecycle {

    void onCrete(Application application);

    void onDestroy(Context context);
}
