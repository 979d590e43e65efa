package com.dortefen.wmda.net.http;

/*
 * HTTP resource descriptor whose name can be changed.
 */
public interface MutableResource extends MutableHeaderData, NamedResource {

    /**
     * Sets the name of the http resource.
     *
     * @param name name to set
     * @throws java.lang.IllegalArgumentException If the name is null.
     */
    void setName(String name);

}
