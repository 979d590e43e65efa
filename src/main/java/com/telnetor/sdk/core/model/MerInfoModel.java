/*
 * Serializable class with no fields; only its serialVersionUID is fixed.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 商户信息（getinfo 的 merInfo；页面不读其中的字段）
 */
public class MerInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;
}
