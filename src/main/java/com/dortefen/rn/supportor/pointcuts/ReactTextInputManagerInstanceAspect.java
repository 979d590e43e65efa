/*
 * Lets an IReactTextInputManagerInstanceAspect handler take over two join points, one around
 * instance creation and one around setting a maximum length. For each, with no handler the
 * original call simply proceeds. With a handler, the join point is passed to it, and the handler
 * decides whether and how to proceed. The single instance is set up as in the other aspects, with
 * any failure reported through aspectOf.
 */
package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ReactTextInputManagerInstanceAspect extends BaseAspect<IReactTextInputManagerInstanceAspect> {

    public static ReactTextInputManagerInstanceAspect instance = null;

    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            initError = t;
        }
    }

    public static ReactTextInputManagerInstanceAspect aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.dortefen.rn.supportor.pointcuts.ReactTextInputManagerInstanceAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ReactTextInputManagerInstanceAspect();
    }

    public static boolean hasAspect() {
        return instance != null;
    }


    /**
     * Returns whatever the handler returns, so the handler must supply the call's result itself.
     */
    public Object afterInstanceCreated(ProceedingJoinPoint joinPoint) throws Throwable {
        IReactTextInputManagerInstanceAspect pointcut = getPointcut();
        if (null == pointcut) {
            // Proceeds with the join point's own arguments; any exception propagates, unlike in
            // the exception-catching advice.
            return joinPoint.proceed();
        }
        return pointcut.instanceCreated(joinPoint);
    }


    public void patchSetMaxLength(ProceedingJoinPoint joinPoint) throws Throwable {
        IReactTextInputManagerInstanceAspect pointcut = getPointcut();
        if (null == pointcut) {
            // The return value is discarded because this advice is void.
            joinPoint.proceed();
        } else {
            pointcut.patchSetMaxLength(joinPoint);
        }
    }

}
