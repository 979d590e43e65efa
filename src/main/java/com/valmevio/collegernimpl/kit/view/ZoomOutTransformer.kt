/*
 * Holds file-private constants for a minimum scale of 0.85 and a minimum alpha of 0.5.
 */
package com.valmevio.collegernimpl.kit.view

private const val MIN_SCALE = 0.85f
private const val MIN_ALPHA = 0.5f
