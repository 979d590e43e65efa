package com.dortefen.androidcomponent.app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a micro app module
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MicroApp {
    /**
     * the micro app id
     */
    String id() default "";

    /**
     * the micro app ids
     */
    String[] ids() default {};
}
