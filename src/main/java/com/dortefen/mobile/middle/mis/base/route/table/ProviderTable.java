package com.dortefen.mobile.middle.mis.base.route.table;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

import java.util.Map;

/**
 * Provider table, router will add the mapping of Service interface and its implementation via register method
 */
public interface ProviderTable{

    /**
     * Map the IProvider Subclass and its Implementation in the current mis
     *
     * @param providers Mis name and {@link IProvider} subclass
     */
    void register(Map<String, Class<? extends IProvider>> providers);

}
