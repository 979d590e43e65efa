package com.dortefen.rn.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a fragment that hosts an RN page. containerId 0 means the id comes from the method marked
 * ReactRootViewContainer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WubaRNVector {
    int containerId() default 0;
}
