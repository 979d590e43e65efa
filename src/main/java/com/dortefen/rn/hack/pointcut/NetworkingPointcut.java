package com.dortefen.rn.hack.pointcut;

import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.supportor.pointcuts.INetworkingModulePointcut;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Requests of React Native's networking module: logged, and a failure is handed to WubaRNManager
 * instead of crashing the page.
 */
public class NetworkingPointcut implements INetworkingModulePointcut {
    @Override
    public Object pointcut(ProceedingJoinPoint proceedingJoinPoint) {
        WubaRNManager.getInstance().writeLog(NetworkingPointcut.class, "networking ", proceedingJoinPoint.getSignature());
        try {
            return proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            WubaRNLogger.e(throwable);
            WubaRNManager.getInstance().handleException(throwable);
            return null;
        }
    }
}
