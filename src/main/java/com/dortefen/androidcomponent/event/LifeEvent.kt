/*
 * Immutable value carrying target, action and data strings, compared by all three fields.
 */
package com.dortefen.androidcomponent.event

data class LifeEvent (val target: String, val action: String, val data: String)
