/*
 * Catches whatever a wrapped join point throws, gives it to the IReactViewGroupAspect handler and
 * returns null. The single instance comes from the static block. If construction failed, aspectOf
 * fails with initError as its cause, and hasAspect reports whether an instance exists.
 */
package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ReactViewGroupAspect extends BaseAspect<IReactViewGroupAspect> {


    /**
     * Set once in the static block through createInstance and not reset anywhere in this class.
     */
    public static ReactViewGroupAspect instance = null;

    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            initError = t;
        }
    }

    public static ReactViewGroupAspect aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.dortefen.rn.supportor.pointcuts.ReactViewGroupAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ReactViewGroupAspect();
    }

    public static boolean hasAspect() {
        return instance != null;
    }

    /**
     * Runs the join point; a thrown error is passed to the pointcut handler and null is returned.
     */
    public Object handleException(ProceedingJoinPoint joinPoint) {
        try {
            return joinPoint.proceed(joinPoint.getArgs());
        } catch (Throwable throwable) {
            // Fetched from BaseAspect on each failure, so a handler installed after class
            // initialization still takes effect.
            IReactViewGroupAspect pointcut = getPointcut();
            if (null != pointcut) {
                pointcut.handleException(throwable);
            }
        }
        // A caller expecting a value receives null after any caught error.
        return null;

    }
}
