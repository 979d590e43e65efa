package com.dortefen.rn.supportor.pointcuts;

/**
 * Gets what a React Native view call threw (the aspect returns without rethrowing).
 */
public interface IReactTextInputManagerInstanceExceptionPointcut {
    void handleException(Throwable throwable);
}
