/*
 * Shields a join point from its own exceptions: the Throwable goes to the
 * IViewManageChildrenExceptionAspect handler and the advice returns null. One instance is created
 * when the class initializes, and aspectOf and hasAspect report on it. If creation failed,
 * aspectOf includes the construction error as the cause.
 */
package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ViewManageChildrenExceptionAspect extends BaseAspect<IViewManageChildrenExceptionAspect> {

    public static ViewManageChildrenExceptionAspect instance = null;

    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            // The instance then remains null, so every later aspectOf call throws and hasAspect
            // returns false.
            initError = t;
        }
    }

    public static ViewManageChildrenExceptionAspect aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.dortefen.rn.supportor.pointcuts.ViewManageChildrenExceptionAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ViewManageChildrenExceptionAspect();
    }

    public static boolean hasAspect() {
        return instance != null;
    }

    /**
     * Runs the join point; a thrown error is passed to the pointcut handler and null is returned.
     */
    public Object handleException(ProceedingJoinPoint joinPoint) {
        try {
            // Proceeds with the same arguments; a normal result is returned unchanged.
            return joinPoint.proceed(joinPoint.getArgs());
        } catch (Throwable throwable) {
            IViewManageChildrenExceptionAspect pointcut = getPointcut();
            // A null handler means the Throwable is discarded with no trace, and null is returned.
            if (null != pointcut) {
                pointcut.handleException(throwable);
            }
        }
        return null;

    }
}
