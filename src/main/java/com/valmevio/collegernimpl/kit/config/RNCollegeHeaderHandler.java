/*
 * Adds no common headers: every URL gets the shared immutable empty map, so callers cannot put
 * entries into it.
 */
package com.valmevio.collegernimpl.kit.config;

import com.dortefen.rn.config.IWubaRNHeaderHandler;

import java.util.Collections;
import java.util.Map;

public class RNCollegeHeaderHandler implements IWubaRNHeaderHandler {
    @Override
    public Map<String, String> getCommonHeaders(String url) {
        return Collections.emptyMap();
    }
}
