/*
 * Serializable holder of a contract's code and its signing state, both as text.
 */
package com.telnetor.sdk.core.model;

import java.io.Serializable;

/**
 * 签约信息，contractState "1" 签约成功，"0" 未签约
 */
public class ContractInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String contractCode;
    public String contractState;
}
