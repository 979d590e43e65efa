/*
 * Lets JavaScript get a value back from ResultActivity. getResult stores the JS callback and
 * launches that activity from the current RN fragment with a fixed request code. onActivityResult
 * later hands the activity's "result" extra to the stored callback. Only one callback is held at a
 * time, so calling getResult again before the first call completes replaces the pending callback.
 */
package com.valmevio.collegernimpl.kit.module;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.valmevio.collegernimpl.kit.activities.CollegeActivity;
import com.valmevio.collegernimpl.kit.activities.ResultActivity;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.IRNInitialInterface;

public class ResultManager extends WubaReactContextBaseJavaModule {

    private static final int REQUESTCODE = 0x111;

    /**
     * Pending JS callback, cleared after one invocation because a React Native callback can be
     * invoked only once.
     */
    private Callback callback;

    public ResultManager(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Results that arrive with no pending request are ignored.
        if (this.callback == null) {
            return;
        }
        // Only an OK result carrying this module's request code completes the call; a cancel or
        // another code leaves the callback pending.
        if (requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            this.callback.invoke(result);
            this.callback = null;
        }
    }

    @ReactMethod
    public void getResult(Callback callback) {
        this.callback = callback;
        Activity activity = getActivity();
        // CollegeActivity is checked first and its fragment null-checked; any other host
        // implementing IRNInitialInterface is used as well. With neither, nothing is launched and
        // the callback stays stored.
        if (activity != null && activity instanceof CollegeActivity) {
            if (((CollegeActivity)activity).getCurrentRNFragment() != null) {
                ((CollegeActivity)activity)
                    .getCurrentRNFragment()
                    .startActivityForResult(new Intent(getActivity(), ResultActivity.class),
                        REQUESTCODE);
            }
        } else if (activity != null && activity instanceof IRNInitialInterface) {
            ((IRNInitialInterface)activity).getCurrentRNFragment()
                .startActivityForResult(new Intent(getActivity(), ResultActivity.class), REQUESTCODE);
        }
    }

}
