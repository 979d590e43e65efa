package com.dortefen.rn.buzpreload;

/**
 * Gives the current value of a dynamic prefetch parameter (a "${name}" in a prefetch URL); null
 * puts "" in the URL.
 */
public interface ValueGetter {
    String get();
}
