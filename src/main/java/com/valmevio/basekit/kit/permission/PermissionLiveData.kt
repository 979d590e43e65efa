package com.valmevio.basekit.kit.permission

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class PermissionLiveData<T>(): MutableLiveData<T>(){

    /**
     * Only setValue sets this flag. The value replayed on registration is skipped, and the first
     * observer to receive a value clears it for the others.
     */
    private var valueSet = false

    //Maps each observer passed to observeForever to the wrapper that is actually registered
    private val wrappers = HashMap<Observer<in T>, Observer<in T>>()

    //Marks that a new value has been set through this method
    override fun setValue(value: T) {
        valueSet = true
        super.setValue(value)
    }

    /**
     * Wraps the observer so that each value set through setValue is delivered only once.
     */
    override fun observeForever(observer: Observer<in T>) {
        val singleObserver = SingleObserver(observer)
        wrappers[observer] = singleObserver
        super.observeForever(singleObserver)
    }

    override fun removeObserver(observer: Observer<in T>) {
        val registered: Observer<in T> = wrappers.remove(observer) ?: observer
        super.removeObserver(registered)
    }

    private inner class SingleObserver<T>(mObserver: Observer<in T>) : Observer<T> {
        private val delegate: Observer<in T> = mObserver

        override fun onChanged(t: T) {
            if (valueSet) {
                delegate.onChanged(t)
                valueSet = false
            }
        }
    }
}
