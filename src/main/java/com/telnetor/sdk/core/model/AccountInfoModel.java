/*
 * Serializable holder of one account's display texts, amounts included; GetInfoModel.accountInfo
 * holds a list of these.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 账户信息（余额账户、充值账户）
 */
public class AccountInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String accountName;
    public String freeMoney;
    public String remainMoney;
    public String accountUnitCNY;
    public String inputTitle;
    public String inputMsg;
    public String giftMsg;
}
