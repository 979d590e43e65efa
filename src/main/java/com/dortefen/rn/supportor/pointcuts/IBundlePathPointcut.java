package com.dortefen.rn.supportor.pointcuts;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Around the loading of a bundle file: checks (and signs) its path.
 */
public interface IBundlePathPointcut {
    Object checkBundlePath(ProceedingJoinPoint proceedingJoinPoint);

    Object singBundlePath(ProceedingJoinPoint proceedingJoinPoint);
}
