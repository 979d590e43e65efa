/*
 * A single shared Router returns the gateway login page: the app's ComponmentFactory page when
 * that is set and non-null, otherwise the SDK's own GatewayLoginFragment.
 */
package com.dortefen.loginsdk.router;

import androidx.fragment.app.Fragment;

import com.dortefen.loginsdk.activity.account.gatewaylogin.GatewayLoginFragment;

/**
 * Gives the SDK's pages, or the app's replacements from its ComponmentFactory.
 */
public class Router {
    private static final Router instance = new Router();
    private volatile ComponmentFactory factory;

    public static Router get() {
        return instance;
    }

    public void setComponmentFactory(ComponmentFactory factory) {
        this.factory = factory;
    }

    public Fragment getGatewayLoginFragmentPage() {
        // Read once into a local so a concurrent setComponmentFactory cannot change it between the
        // null check and the call.
        ComponmentFactory f = factory;
        Fragment fragment = f != null ? f.createGatewayLoginFragment() : null;
        return fragment != null ? fragment : GatewayLoginFragment.createInstance();
    }
}
