/*
 * Success state, which DataWrapper.success sets together with its data.
 */
package com.valmevio.basekit.lib.model

object SUCCESS : Status()
