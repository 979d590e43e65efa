package com.dortefen.rn.supportor.pointcuts.base;

import com.dortefen.rn.supportor.WubaRNSupportor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base of the aspects around React Native calls: each delegates to the pointcut of type T that
 * the app registered with WubaRNSupportor, or to the original call when there is none.
 */
public abstract class BaseAspect<T> {

    /**
     * A new pointcut from the registered provider, or null when none is registered for T.
     */
    @SuppressWarnings("unchecked")
    protected T getPointcut() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            return null;
        }
        Type type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        if (!(type instanceof Class)) {
            return null;
        }
        return WubaRNSupportor.get().getPointcut((Class<T>) type);
    }
}
