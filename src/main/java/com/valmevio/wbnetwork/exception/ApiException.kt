/*
 * Carries an API error's code and message as an IllegalStateException.
 */
package com.valmevio.wbnetwork.exception

data class ApiException(val code: String, override val message: String) :
    IllegalStateException(message)
