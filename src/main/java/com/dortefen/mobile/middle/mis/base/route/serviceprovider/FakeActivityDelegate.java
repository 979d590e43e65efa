/*
 * Contract for a provider that borrows a host activity: onCreate hands over the activity, request
 * data and callbacks, and the other two methods forward that activity's results and permission
 * responses.
 */
package com.dortefen.mobile.middle.mis.base.route.serviceprovider;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

import java.util.HashMap;

public interface FakeActivityDelegate extends IProvider {
    @Nullable
    void onCreate(@NonNull Activity context, HashMap<Object, Object> map, IRequestCallBack callBack, DelegateCallBack delegateCallBack);

    @Nullable
    void onActivityResult(Activity context, int requestCode, int resultCode, Intent intent);

    @Nullable
    void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
