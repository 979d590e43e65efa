package com.dortefen.wmda.net.http;

/**
 * Record implementation holding a string value; the priority is ignored.
 */
public class ResourceRecord extends HeaderMap implements MutableRecord {
    private String value;

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The priority is accepted and discarded; this record never stores it.
     */
    @Override
    public void setPriority(short priority) {
    }

}
