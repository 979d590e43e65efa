package com.valmevio.collegernimpl.provider;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmevio.collegernimpl.lib.interfaces.IOpenRNContainer;
import com.valmevio.collegernimpl.lib.jump.JumpProtocolParse;
import com.valmevio.collegernimpl.lib.model.JumpProtocolParams;
import com.valmevio.collegernimpl.lib.model.RouterControl;
import com.valmevio.collegernimpl.lib.model.RouterUiConfig;
import com.valmevio.collegernimpl.lib.reposityImp.OpenRNContainerImpl;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://rn/ReactContainer")
public class ControlRNContainer extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> map, IRequestCallBack requestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, map, requestCallBack, delegateCallBack);
        // params is converted with toString and must be non-null. The same string is parsed here
        // and stored as the protocol below.
        JumpProtocolParams<RouterUiConfig, RouterControl> jumpProtocolParams = JumpProtocolParse.parseJumpProtocol(requestProviderBean.params.toString());
        // If the protocol cannot be parsed, failure is reported with code -1 and this returns.
        if (jumpProtocolParams == null) {
            callbackFail(-1,"open failure");
            return ;
        }
        // Filling in a default here means the opener never receives a null control.
        if (jumpProtocolParams.getControl() == null) {
            jumpProtocolParams.setControl(new RouterControl());
        }
        jumpProtocolParams.setProtocol(requestProviderBean.params.toString());
        // Uses the activity field filled in by super.onCreate rather than the method parameter.
        IOpenRNContainer openRNContainer = new OpenRNContainerImpl(this.activity);
        boolean isSuccess = openRNContainer.openRNContainer(jumpProtocolParams);
        if (isSuccess) {
            callbackSuccess(null);
        } else {
            callbackFail(-1,"open failure");
        }
    }
}
