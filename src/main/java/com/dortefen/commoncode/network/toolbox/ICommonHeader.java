package com.dortefen.commoncode.network.toolbox;

import java.util.Map;

/**
 * Headers the app adds to every request, by url.
 */
public interface ICommonHeader {
    Map<String, String> get(String url);
}
