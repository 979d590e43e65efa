/*
 * Marks a function with a LifecycleOwner class, kept at runtime so the value can be read back
 * through reflection.
 */
package com.dortefen.androidcomponent.annotation

import androidx.lifecycle.LifecycleOwner
import com.google.common.annotations.Beta
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
@Beta
annotation class CubeLifecycle(val lifecycleOwner: KClass<out LifecycleOwner>)
