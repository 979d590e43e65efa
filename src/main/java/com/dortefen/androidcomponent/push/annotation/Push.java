package com.dortefen.androidcomponent.push.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a push handler
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Push{
    /**
     * unique name
     */
     String name();
    /**
     * priority
     */
     int priority() default 0;
}
