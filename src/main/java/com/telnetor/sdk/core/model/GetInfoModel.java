/*
 * Serializable getinfo answer: the account fields as text, plus an account list, merchant info and
 * channel ids held in other model classes.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * getinfo 返回的账户与渠道信息
 */
public class GetInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String accountName;
    public String accountBalance;
    public String accountUnit;
    public String accountNotice;
    public List<AccountInfoModel> accountInfo;
    public MerInfoModel merInfo;
    public ChannelInfo channelInfo;
}
