/*
 * Retrofit factory that claims only service methods returning Call<Either<NetError, T>> and builds
 * an adapter for T. Every other return shape yields null, so Retrofit moves on to its next
 * factory.
 */
package com.valmevio.wbnetwork.calladapter

import arrow.core.Either
import com.valmevio.wbnetwork.exception.NetError
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

class NetWorkErrorCallAdapterFactory : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java) {
            return null
        }
        // A bare Call with no type arguments fails here with IllegalStateException rather than
        // falling through.
        check(returnType is ParameterizedType) { "Return type must be a parameterized type." }
        val responseType = getParameterUpperBound(0, returnType)
        if (getRawType(responseType) != Either::class.java) {
            return null
        }
        check(responseType is ParameterizedType) { "Response type must be a parameterized type." }
        val leftType = getParameterUpperBound(0, responseType)
        // The left type must be exactly NetError, so a declaration such as Either<HttpError, T> is
        // not claimed.
        if (getRawType(leftType) != NetError::class.java) {
            return null
        }
        // For Call<Either<NetError, User>>, the adapter gets User. A wildcard such as out User
        // resolves to its upper bound, User.
        val rightType = getParameterUpperBound(1, responseType)
        return NetWorkCallAdapter<Any>(rightType)
    }

    /**
     * Returns the type argument at index, replacing a wildcard with its first upper bound. An
     * index outside the argument list fails require with IllegalArgumentException.
     */
    private fun resolveParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val types = type.actualTypeArguments
        require(index >= 0 && index < types.size) {
            "Index $index not in range [0," + types.size + ") for " + type
        }
        val paramType = types[index]
        return if (paramType is WildcardType) {
            paramType.upperBounds[0]
        } else {
            paramType
        }
    }

}
