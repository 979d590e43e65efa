/*
 * Handles an intercepted React Native exception by wrapping it in ReactContextHandleException and
 * passing it to WubaRNManager.handleException; proceed is never called, so the join point itself
 * is not resumed here.
 */
package com.dortefen.rn.hack.pointcut;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.supportor.pointcuts.IRNExceptionInvokePointcut;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * WubaRN插入点，将捕获的异常交给WubaRNManager处理
 *
 */
@SuppressWarnings("unused")
public class RNExceptionPointcut implements IRNExceptionInvokePointcut {

    @Override
    public void pointcut(ProceedingJoinPoint proceedingJoinPoint, Throwable throwable) {
        WubaRNManager.getInstance()
                .handleException(new ReactContextHandleException(throwable));
    }

    /**
     * handleException
     * 异常回调标识
     *
     */
    public static class ReactContextHandleException extends Throwable {
        private static final long serialVersionUID = -5784133751524610420L;

        /**
         * Keeps the original throwable as the cause, so handlers can unwrap it.
         */
        public ReactContextHandleException(Throwable cause) {
            super(cause);
        }
    }
}
