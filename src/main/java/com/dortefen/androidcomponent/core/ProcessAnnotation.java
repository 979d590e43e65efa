/*
 * Runtime type annotation listing process names; ComponentService keeps a delegate only when one
 * listed name equals the current process name.
 */
package com.dortefen.androidcomponent.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 组件可以运行的进程，进程名必须匹配上这里指定的参数名
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface ProcessAnnotation {
 String[] processName() ;
}
