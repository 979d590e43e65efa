/*
 * Checked IOException for a parse failure that keeps a code string and the original cause.
 */
package com.valmevio.wbnetwork.exception

import androidx.annotation.NonNull
import java.io.IOException

class ParseException(@NonNull val code: String, message: String?, throwable: Throwable) :
    IOException(message, throwable)
