/*
 * Serializable holder of the transfer account's type, name and available amount, as text.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 平台回款（转账）账户信息
 */
public class TransferInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String accountType;
    public String accountName;
    public String freeMoney;
}
