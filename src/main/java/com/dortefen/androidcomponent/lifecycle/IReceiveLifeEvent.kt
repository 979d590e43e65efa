/*
 * Callback contract for objects that accept a LifeEvent passed to onReceiveData.
 */
package com.dortefen.androidcomponent.lifecycle

import com.dortefen.androidcomponent.event.LifeEvent

interface IReceiveLifeEvent {
    fun onReceiveData(event: LifeEvent)
}
