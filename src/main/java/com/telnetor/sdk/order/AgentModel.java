/*
 * Serializable holder of an agent's alias and contact details: contact name, mobile and telephone.
 */
package com.telnetor.sdk.order;

import java.io.Serializable;

/**
 * 代理商信息：不能在线支付时，联系代理商完成
 */
public class AgentModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String agentalias;
    public String linkMan;
    public String mobile;
    public String tel;
}
