/*
 * Declares an empty class with no members or behavior.
 */
package com.valmevio.cofigkit.utils

class JsonParse
