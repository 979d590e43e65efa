/*
 * Contract for caching a token response: read it (possibly null), store it from a result string,
 * or clear it.
 */
package com.wb.college.imimpl.lib.interfaces

import com.wb.college.imimpl.lib.model.CollegeResponseBean

interface IIMTokenStorage<T> {
    fun getIMTokenFromStorage(): CollegeResponseBean<T>?
    fun storageIMToken(isSuccess: Boolean, result: String)
    fun clearIMToken()
}
