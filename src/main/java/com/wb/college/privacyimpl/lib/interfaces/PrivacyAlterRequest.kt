package com.wb.college.privacyimpl.lib.interfaces

import arrow.core.Either
import com.wb.college.privacyimpl.lib.model.PrivacyAlterInfo
import com.valmevio.wbnetwork.exception.NetError
import retrofit2.http.GET
import retrofit2.http.Query

interface PrivacyAlterRequest {
    /**
     * The result is an Either holding NetError on the left and the agreement on the right.
     */
    @GET("/agreement/getUpgradeAgreement?")
    suspend fun getData(
        @Query("agreementCode") code: String,
        @Query("clientVersion") version: Int
    ):
            Either<NetError, PrivacyAlterInfo>
}
