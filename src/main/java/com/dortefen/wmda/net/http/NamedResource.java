package com.dortefen.wmda.net.http;

/**
 * Read access to the HTTP resource descriptor.
 */
public interface NamedResource extends HeaderData {
    /**
     * Get the name of the http resource.
     *
     * @return The name of the http resource.
     */
    public String getName();

}
