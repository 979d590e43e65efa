/*
 * Maps each NetError case to a thrown exception: API and HTTP errors keep their code and message,
 * and parse errors get a fixed code.
 */
package com.valmevio.wbnetwork.exception

class DefaultExceptionHandler : IExceptionHandler {
    @Throws(ParseException::class)
    override fun throwIfFatal(type: NetError) {
        // Every branch throws; for UnKnowError, that is whatever wrapOrThrow returns, or what it
        // throws itself.
        when (type) {
            is NetError.ApiError -> throw ApiException(
                type.code,
                type.message
            )
            is NetError.HttpError -> throw HttpStatusException(
                type.code,
                type.message
            )
            is NetError.ParseError -> throw ParseException(
                "-201",
                "parse data failure",
                type.throwable
            )
            is NetError.UnKnowError -> throw wrapOrThrow(type.throwable)
            else -> throw RuntimeException(
                "失败"
            )
        }

    }

    override fun wrapOrThrow(error: Throwable): RuntimeException {
        // Errors are rethrown unwrapped, and any other non-runtime throwable becomes the cause of
        // a new RuntimeException.
        if (error is Error) throw error
        return if (error is RuntimeException) {
            error
        } else RuntimeException(error)
    }
}
