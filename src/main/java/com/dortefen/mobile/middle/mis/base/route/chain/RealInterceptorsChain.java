package com.dortefen.mobile.middle.mis.base.route.chain;

import android.app.Fragment;
import android.content.Context;

import com.dortefen.mobile.middle.mis.base.route.RouteRequest;
import com.dortefen.mobile.middle.mis.base.route.RouteResponse;
import com.dortefen.mobile.middle.mis.base.route.RouteStatus;
import com.dortefen.mobile.middle.mis.base.route.RouterInterceptor;

import java.util.List;

/**
 * Runs the interceptors one after another. Each process() call hands the request to the next
 * one; past the last one the chain answers SUCCED with the target object as result.
 */
public class RealInterceptorsChain implements RouterInterceptor.Chain {
    private final Object source;
    private final RouteRequest request;
    private final List<RouterInterceptor> interceptors;
    private int index;
    private Object targetObject;
    private Class<?> targetClass;

    public RealInterceptorsChain(Object source, RouteRequest request, List<RouterInterceptor> interceptors) {
        this.source = source;
        this.request = request;
        this.interceptors = interceptors;
    }

    /**
     * The context of the object the request was started from: a context itself, or the activity a
     * fragment is attached to.
     */
    @Override
    public Context getContext() {
        if (source instanceof Context) {
            return (Context) source;
        } else if (source instanceof Fragment) {
            return ((Fragment) source).getActivity();
        } else if (source instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) source).getActivity();
        }
        return null;
    }

    public Object getSource() {
        return source;
    }

    @Override
    public RouteRequest getRequest() {
        return request;
    }

    @Override
    public RouteResponse process() {
        if (index >= interceptors.size()) {
            RouteResponse response = RouteResponse.assemble(RouteStatus.SUCCED, "success");
            response.setResult(targetObject);
            return response;
        }
        RouterInterceptor interceptor = interceptors.get(index++);
        return interceptor.intercept(this);
    }

    public Object getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(Object targetObject) {
        this.targetObject = targetObject;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
    }
}
