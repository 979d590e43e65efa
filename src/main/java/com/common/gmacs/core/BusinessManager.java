package com.common.gmacs.core;

public class BusinessManager implements IBusinessManager {
    public interface GetCaptcha2Cb {
    }
    public interface GrabIMOrderCb {
    }
}
