/*
 * Delegate that builds an RNCommonFragment from the given initial props string, registers itself
 * as that fragment's delegate, and hands the fragment out through getRealFragment, which hosts add
 * to their containers.
 */
package com.dortefen.rn.base;

import androidx.annotation.NonNull;

import com.dortefen.rn.common.RNCommonFragment;
import com.dortefen.rn.common.RNCommonFragmentDelegate;

public class WubaRNFragment extends RNCommonFragmentDelegate {

    private static final long serialVersionUID = -2877085788488064694L;

    private final RNCommonFragment rnCommonFragment;

    public static WubaRNFragment create(String initProps) {
        return new WubaRNFragment(initProps);
    }

    public WubaRNFragment(String initProps) {
        rnCommonFragment = RNCommonFragment.create(initProps);
        rnCommonFragment.setRNCommonFragmentDelegate(this);
    }

    @NonNull
    @Override
    public RNCommonFragment getRealFragment() {
        return rnCommonFragment;
    }
}
