/*
 * Wraps a Retrofit call so that every asynchronous outcome reaches the caller as a successful
 * Response holding an Either. Left carries a NetError and Right carries the body. enqueue maps
 * thrown failures by exception type and maps HTTP replies through toEither. The remaining Call
 * methods pass straight to the wrapped call, and execute is not supported.
 */
package com.valmevio.wbnetwork.calladapter

import arrow.core.Either
import com.valmevio.wbnetwork.exception.ApiException
import com.valmevio.wbnetwork.exception.NetError
import java.io.IOException
import java.lang.reflect.Type
import java.net.ConnectException
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NetWorkCall<R : Any>(
    private val delegate: Call<R>,
    private val successType: Type
) : Call<Either<NetError, R>> {

    override fun enqueue(callback: Callback<Either<NetError, R>>) {
        delegate.enqueue(
                object : Callback<R> {
                    override fun onFailure(call: Call<R>, throwable: Throwable) {
                        // ConnectException is itself an IOException, so it must be tested first,
                        // or connection failures would become ParseError.
                        val networkResponse = when (throwable) {
                            is ConnectException -> {
                                NetError.HttpError("-1", "网络连接失败")
                            }
                            is IOException ->{
                                NetError.ParseError(throwable)
                            }
                            is ApiException ->{
                                NetError.ApiError(throwable.code,throwable.message)
                            }
                            else -> {
                                NetError.UnKnowError(throwable)
                            }
                        }
                        // Failures are delivered through onResponse as Left, so the caller's
                        // onFailure is never invoked from here.
                        callback.onResponse(this@NetWorkCall, Response.success(Either.Left(networkResponse)))
                    }

                    override fun onResponse(call: Call<R>, response: Response<R>) {
                        callback.onResponse(this@NetWorkCall, Response.success(response.toEither()))
                    }
                }
        )
    }

    override fun isExecuted() = delegate.isExecuted

    override fun timeout(): Timeout = delegate.timeout()

    /**
     * The copy wraps a clone of the delegate and keeps successType, so it can be enqueued again.
     */
    override fun clone(): Call<Either<NetError, R>> = NetWorkCall(delegate.clone(), successType)

    override fun isCanceled() = delegate.isCanceled

    override fun cancel() = delegate.cancel()

    override fun execute(): Response<Either<NetError, R>> {
        throw UnsupportedOperationException()
    }

    override fun request(): Request = delegate.request()

    private fun Response<R>.toEither(): Either<NetError, R> {

        // Any non-2xx status, for example 404, becomes Left(HttpError("404", message())).
        if (!isSuccessful) {
            val code = code()

            val errorBody = errorBody()?.string()

            val message = message()
            val httpError = NetError.HttpError(code.toString(), message)
            return Either.Left(httpError)
        }

        // A 2xx reply with a body becomes Right(body).
        val body = body()
        if (body != null) {
            return Either.Right(body)
        }

        // Empty body
        if (successType == Unit::class.java) {
            // An empty body counts as success only when the declared type is Unit, as with a 204
            // reply.
            return Either.Right(Unit as R)
        }

        // Any other missing body is reported as Left(UnKnowError).
        return Either.Left(NetError.UnKnowError(java.lang.UnknownError("Response body was null")))
    }

}
