package com.dortefen.rn.supportor;

import com.dortefen.rn.supportor.pointcuts.base.PointcutSpec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the pointcuts that the aspects (supportor.pointcuts) delegate to, by pointcut type. A later
 * registration of a type replaces the earlier one.
 */
public final class WubaRNSupportor {

    public interface PointcutsRegistry {
        List<PointcutSpec> getPointcuts();
    }

    private static final WubaRNSupportor instance = new WubaRNSupportor();

    private final Map<Class<?>, PointcutSpec> pointcuts = new ConcurrentHashMap<>();

    public static WubaRNSupportor get() {
        return instance;
    }

    private WubaRNSupportor() {
    }

    public void regist(PointcutsRegistry registry) {
        if (registry == null || registry.getPointcuts() == null) {
            return;
        }
        for (PointcutSpec spec : registry.getPointcuts()) {
            pointcuts.put(spec.getType(), spec);
        }
    }

    /**
     * A new instance from the provider registered for the type, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getPointcut(Class<T> type) {
        PointcutSpec spec = pointcuts.get(type);
        if (spec == null) {
            return null;
        }
        return (T) spec.getProvider().get();
    }
}
