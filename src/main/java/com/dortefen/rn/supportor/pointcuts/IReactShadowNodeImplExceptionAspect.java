package com.dortefen.rn.supportor.pointcuts;

/**
 * Gets what a React Native view call threw (the aspect returns without rethrowing).
 */
public interface IReactShadowNodeImplExceptionAspect {
    void handleException(Throwable throwable);
}
