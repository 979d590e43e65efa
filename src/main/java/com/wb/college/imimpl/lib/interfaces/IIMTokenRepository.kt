/*
 * Contract for fetching an IM token response; the call can throw InterruptedException.
 */
package com.wb.college.imimpl.lib.interfaces

import com.wb.college.imimpl.lib.model.CollegeIMInfo
import com.wb.college.imimpl.lib.model.CollegeResponseBean

interface IIMTokenRepository {
    @Throws(InterruptedException::class)
    fun getIMToken(): CollegeResponseBean<CollegeIMInfo>

}
