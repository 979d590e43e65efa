/*
 * Error state, which LiveDataObserver reports through onError with DataWrapper's error.
 */
package com.valmevio.basekit.lib.model

object ERROR : Status()
