/*
 * Holds one process-wide loader that BuzDataPreLoader uses for prefetch entries of type "encrypt".
 * While it is null, those entries are answered with STATUS_ERROR and no request is made.
 */
package com.dortefen.rn.buzpreload

import rx.Observable

object BuzDataLoaderManager {
    internal var goldenShieldDataLoader: GoldenShieldDataLoader? = null

    fun setGoldenShieldDataLoader(goldenShieldDataLoader: GoldenShieldDataLoader?) {
        this.goldenShieldDataLoader = goldenShieldDataLoader
    }


    /**
     * golden加密的dataLoader
     */
    interface GoldenShieldDataLoader {

        /**
         * 创建加密接口请求
         */
        fun createLoaderObservable(
            url: String?,
            method: Int,
            headers: Map<String, String>?,
            params: Map<String, String>?
        ): Observable<Map<String, Any>>?
    }
}
