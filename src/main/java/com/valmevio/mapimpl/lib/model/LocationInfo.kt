/*
 * Holds one location fix. Only latitude, longitude, radius and direction are in the primary
 * constructor, so the data-class equals, hashCode, toString and copy use just those four. The
 * address parts are mutable properties set by the secondary constructors.
 */
package com.valmevio.mapimpl.lib.model

/**
 * @Description: 定位信息
 */

//TODO:根据LocationInfo场景确定是否提供一个为空的构造，方便不使用某些字段时是否可以不传
data class LocationInfo @JvmOverloads constructor(
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val direction: Float
){

    var province: String? = ""
    var city: String = ""
    var district: String? = ""
    var street: String? = ""
    var town: String? = ""
    var address: String = ""

    constructor(
        address: String,
        latitude: Double,
        longitude: Double,
        radius: Float,
        direction: Float
    ): this(latitude, longitude, radius, direction){
        this.address = address
    }

    /**
     * Chains through the address constructor, which sets address before the five parts are
     * assigned.
     */
    constructor(
        province: String?,
        city: String,
        district: String?,
        street: String?,
        town: String?,
        address: String,
        latitude: Double,
        longitude: Double,
        radius: Float,
        direction: Float
    ):this(address,latitude, longitude, radius, direction) {
        this.province = province
        this.city = city
        this.district = district
        this.street = street
        this.town = town
    }

}
