/*
 * Adds itself to an activity as a fragment with no view, so that subclasses get componentCreate
 * and componentExit hooks tied to that activity's lifecycle and stay registered with
 * CubeEmit.instance between those hooks.
 */
package com.dortefen.androidcomponent.subscribeevent

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dortefen.androidcomponent.CubeEmit

abstract class LifecycleScribeService() : Fragment() {

    fun injectIfNeededIn(activity: AppCompatActivity) {
        val lifeTag = javaClass.name
        val manager = activity.supportFragmentManager
        // The class name is the tag, so each subclass is added at most once per activity; if one
        // is already present, this instance is never added.
        if (manager.findFragmentByTag(lifeTag) == null) {
            manager.beginTransaction().add(this, lifeTag).commit()
            // Runs the add at once, so a repeated call right after this one finds the tag.
            manager.executePendingTransactions()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        componentCreate()
        CubeEmit.instance.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        componentExit()
        CubeEmit.instance.unRegister(this)
    }

    abstract fun componentCreate()
    abstract fun componentExit()

}
