/* Stand-in for the Baidu location SDK's Address (the SDK is not served by a registry here). */
package com.baidu.location;

public final class Address {
    public final String address;
    public final String province;
    public final String city;
    public final String district;
    public final String street;
    public final String town;

    Address(String address, String province, String city, String district, String street, String town) {
        this.address = address;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
        this.town = town;
    }
}
