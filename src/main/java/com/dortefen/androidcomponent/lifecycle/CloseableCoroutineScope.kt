/*
 * A coroutine scope that can be closed: close cancels the whole context, which cancels its Job and
 * every coroutine launched in it.
 */
package com.dortefen.androidcomponent.lifecycle

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class CloseableCoroutineScope(override val coroutineContext: CoroutineContext) : Closeable, CoroutineScope {
    override fun close() {
        coroutineContext.cancel()
    }
}
