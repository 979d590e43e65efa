package com.dortefen.rn.supportor.pointcuts.base;

/**
 * A pointcut type and the provider that makes it.
 */
public class PointcutSpec<T> {
    private final Class<T> type;
    private final Provider<T> provider;

    public PointcutSpec(Class<T> type, Provider<T> provider) {
        this.type = type;
        this.provider = provider;
    }

    public Class<T> getType() {
        return type;
    }

    public Provider<T> getProvider() {
        return provider;
    }
}
