package com.dortefen.mobile.middle.mis.base.route;

/**
 * A service the router creates from the provider table.
 */
public interface IProvider {
    void init();
}
