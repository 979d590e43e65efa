/*
 * Holds one process-wide IHttpEngine in a lazily created singleton. prepareNetEngine installs it
 * once, and getHttpEngine hands it out, so prepareNetEngine must run first.
 */
package com.valmevio.wbnetwork

import com.valmevio.wbnetwork.interfaces.IHttpEngine
import java.util.concurrent.atomic.AtomicReference

class CollegeHttpManager private constructor() {

    private val mHttpEngine: AtomicReference<IHttpEngine> = AtomicReference()


    private object HOLDER {
        val INSTANCE = CollegeHttpManager()
    }


    companion object {
        private val INSTANCE by lazy { HOLDER.INSTANCE }

        @JvmStatic
        fun getHttpEngine(): IHttpEngine {
            // Reading before prepareNetEngine has run throws instead of returning null.
            if (INSTANCE.mHttpEngine.get() == null) {
                throw  RuntimeException("httpEngine must be init before use")
            }
            return INSTANCE.mHttpEngine.get()
        }

        @JvmStatic
        fun prepareNetEngine(httpEngine: IHttpEngine): CollegeHttpManager {

            // compareAndSet only succeeds while the slot is empty, so a second call throws, even
            // when it races from another thread.
            if (!INSTANCE.mHttpEngine.compareAndSet(null, httpEngine)) {
                throw  IllegalArgumentException(" the engine is have init")
            }

            return INSTANCE
        }
    }

}
