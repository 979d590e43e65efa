/*
 * Contact item contract that joins ISuperDomain's extra() with Android Parcelable, so
 * implementations can be written to a Parcel, and adds display getters.
 */
package com.dortefen.mobile.router_base.addressbook;

import android.os.Parcelable;

import com.dortefen.mobile.router_base.ISuperDomain;

/**
 * <p>
 * Description: 超级实体类，提供了一个所需要展示的字段
 */
public interface IContact extends ISuperDomain, Parcelable {

    /**
     * 返回对应的类型
     */
    int getType();

    /**
     * 返回对应的实体类
     */
    Object getModel();

    String getId();

    String getName();

    String getOaName();

    String getDeptId();

    String getHeadUrl();

    int getSize();

    int getGender();

    String getStatus();
}
