/*
 * IProvider service that returns a generated code string and handles a user change.
 */
package com.dortefen.mobile.router_base.dun;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

public interface IDunOptService extends IProvider{

    String generateCode();

    void changeUser();
}
