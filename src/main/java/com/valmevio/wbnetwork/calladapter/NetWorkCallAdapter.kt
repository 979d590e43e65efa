/*
 * Retrofit adapter that wraps each Call in a NetWorkCall. responseType reports the Either's
 * right-hand type, so the converter decodes bodies into that type.
 */
package com.valmevio.wbnetwork.calladapter

import arrow.core.Either
import com.valmevio.wbnetwork.exception.NetError
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter

class NetWorkCallAdapter<R : Any>(private val successType: Type) : CallAdapter<R, Call<Either<NetError, R>>> {

    override fun adapt(call: Call<R>): Call<Either<NetError, R>> {
        return NetWorkCall(call,successType)
    }

    override fun responseType() = successType

}
