/*
 * Carries one search result: identifier, full and short address, coordinates.
 */
package com.valmevio.mapimpl.lib.model

data class AddressInfo (
    val id: String,
    val address: String,
    var shortAddress:String,
    var latitude: Double,
    var longitude: Double,
)
