/*
 * Gives per-URL common HTTP headers through an eager singleton. It hands each request to one
 * shared IHeaderInfoImpl together with the application context from RNLifeCycle.
 */
package com.valmevio.collegernimpl.kit.utils;

import com.valmevio.collegernimpl.cube.RNLifeCycle;
import com.valmevio.collegernimpl.kit.config.actionlog.IHeaderInfoImpl;
import com.dortefen.commoncode.network.toolbox.ICommonHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * The common headers of the RN part's HTTP engine: the same headers as its action log
 * (IHeaderInfoImpl).
 */
public final class CommonHeaderImpl implements ICommonHeader {

    private static final CommonHeaderImpl instance = new CommonHeaderImpl();
    private final IHeaderInfoImpl headerInfo = new IHeaderInfoImpl();

    public static CommonHeaderImpl getInstance() {
        return instance;
    }

    private CommonHeaderImpl() {
    }

    @Override
    public Map<String, String> get(String url) {
        // Until the application context is set, it returns an empty, mutable map and does not call
        // the header source, so callers get no headers rather than null.
        if (RNLifeCycle.getApplicationContext() == null) {
            return new HashMap<>();
        }
        return headerInfo.getCommonHeader(RNLifeCycle.getApplicationContext(), url);
    }
}
