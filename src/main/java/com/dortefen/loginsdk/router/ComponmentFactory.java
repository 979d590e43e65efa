package com.dortefen.loginsdk.router;

import androidx.fragment.app.Fragment;

/**
 * Lets the app supply its own pages in place of the SDK's; null keeps the SDK's.
 */
public interface ComponmentFactory {
    Fragment createGatewayLoginFragment();
}
