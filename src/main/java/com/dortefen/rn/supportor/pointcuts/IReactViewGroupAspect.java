package com.dortefen.rn.supportor.pointcuts;

/**
 * Gets what a React Native view call threw (the aspect returns without rethrowing).
 */
public interface IReactViewGroupAspect {
    void handleException(Throwable throwable);
}
