/*
 * Marks event-handler methods; ParseState reads async, delay, priority and sticky at runtime to
 * build an AsyncAction or a SyncAction.
 */
package com.dortefen.androidcomponent.annotation

import com.google.common.annotations.Beta
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
@Beta
annotation class Subscribe(val async: Boolean = false, val delay: Long = 0L, val priority: Int = 0, val sticky:Boolean = false)
