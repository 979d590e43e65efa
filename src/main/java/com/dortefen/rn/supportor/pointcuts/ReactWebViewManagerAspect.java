/*
 * Hands a destroy-related join point to an IReactWebViewManagerPointcut handler when one is set,
 * and otherwise lets the original call run. The instance is created in the static block and served
 * by aspectOf, which throws with the saved initError if creation failed.
 */
package com.dortefen.rn.supportor.pointcuts;

import com.dortefen.rn.supportor.pointcuts.base.BaseAspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;

public class ReactWebViewManagerAspect extends BaseAspect<IReactWebViewManagerPointcut> {
    public static ReactWebViewManagerAspect instance = null;

    private static Throwable initError;

    static {
        try {
            createInstance();
        } catch (Throwable t) {
            initError = t;
        }
    }

    public static ReactWebViewManagerAspect aspectOf() {
        if (instance == null) {
            throw new NoAspectBoundException("com.dortefen.rn.supportor.pointcuts.ReactWebViewManagerAspect", initError);
        }
        return instance;
    }

    private static void createInstance() {
        instance = new ReactWebViewManagerAspect();
    }

    public static boolean hasAspect() {
        return instance != null;
    }

    public void injectDestroy(ProceedingJoinPoint joinPoint) throws Throwable{
        IReactWebViewManagerPointcut pathPointcut = getPointcut();
        // Without a handler, the original method runs with its own arguments and any exception
        // propagates.
        if(pathPointcut == null){
            joinPoint.proceed();
        }else{
            // The handler receives the join point and must call proceed itself if the original
            // method should still run.
            pathPointcut.pointcut(joinPoint);
        }
    }
}
