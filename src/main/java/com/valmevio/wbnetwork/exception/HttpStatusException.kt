/*
 * Exception for an HTTP failure that carries a status code string with its message.
 */
package com.valmevio.wbnetwork.exception

class HttpStatusException(val code: String, override val message: String) :
    RuntimeException(message) {

    override fun toString(): String {
        // Output is a banner line, the class name, the code, a blank line, then the message with a
        // trailing space.
        val sb = StringBuilder()
            .append("<------ userAgent  request end ------>").append("\n")
            .append(this.javaClass.name).append(":\n")
            .append("code ").append(code).append("\n\n")
            .append(message).append(" ")
        return sb.toString()
    }
}
