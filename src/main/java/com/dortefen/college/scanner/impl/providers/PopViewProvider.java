/*
 * Route provider that shows or closes a bottom sheet holding a view supplied by the caller. A
 * method parameter equal to close dismisses the sheet. Any other value, or none, puts the view
 * parameter into the sheet and shows it. The sheet is created once per provider instance and
 * reused, and its previous content is removed before each show.
 */
package com.dortefen.college.scanner.impl.providers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.college.scanner.impl.view.BottomSheet;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://scanner/popView")
public class PopViewProvider extends AbsServiceProvider {
    /**
     * Stays null until the first show; isShow requires that a show has already happened.
     */
    private  BottomSheet mBottomSheet;
    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> parameters, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, parameters, callBack, delegateCallBack);
        String method = (String) parameters.get("method");
        View view = (View) parameters.get("view");
        if ("close".equals(method)){
            closeBottomSheet();

        }else {
            LinearLayout popView = null;
            if (parameters.get("view")!=null){

                // The view parameter must be a LinearLayout; any other View type throws
                // ClassCastException.
                popView = (LinearLayout)parameters.get("view");
            }
            popView(activity,popView);
        }
    }


    public void closeBottomSheet(){
        if (mBottomSheet!=null)
            mBottomSheet.dismiss();
    }

    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> parameters, IRequestCallBack callBack, DelegateCallBack delegateCallBack, View popView) {
        super.onCreate(activity, parameters, callBack, delegateCallBack);

    }

    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> parameters, IRequestCallBack callBack, DelegateCallBack delegateCallBack, int height) {
        super.onCreate(activity, parameters, callBack, delegateCallBack);

    }

    public boolean isShow() {

        return mBottomSheet.isShowing();
    }

    private void popView(@NonNull Activity activity, View view) {
        if (mBottomSheet == null)
            mBottomSheet = new BottomSheet(activity);
        // Clears the previous request's view first, so the sheet holds only the latest one. A null
        // view is passed on as given.
        mBottomSheet.removeSub();
        mBottomSheet.addSub(view);
        // Set non-cancelable before every show; this provider dismisses the sheet only when a
        // close request arrives.
        mBottomSheet.setCancelable(false);
        mBottomSheet.show();


    }
}
