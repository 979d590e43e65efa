package com.dortefen.loginsdk.external;

/**
 * The app's business hooks, handed in through LoginConfig.setLoginBusiness and kept by
 * LoginSetting.
 */
public interface ILoginBusiness {
}
