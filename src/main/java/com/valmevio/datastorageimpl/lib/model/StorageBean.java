/*
 * Carries the JSON request parameters that the storage providers parse with Gson. A single key and
 * value serve one-entry operations, a list of keys serves multi-read, and a list of nested beans
 * serves multi-write. Each constructor fills only its own fields and leaves the others null.
 */
package com.valmevio.datastorageimpl.lib.model;

import java.util.ArrayList;

public class StorageBean {

    private String key;
    private String value;
    /**
     * Read by the multi-get provider, and null when the request omits it.
     */
    private ArrayList<String> keys;
    /**
     * Nested entries for the multi-set provider; each entry uses only its key and value.
     */
    private ArrayList<StorageBean> items;

    public StorageBean(String key, String value) {
        this.key = key;
        this.value = value;
    }
    public StorageBean(ArrayList<String> keys, ArrayList<StorageBean> items) {
        this.keys = keys;
        this.items = items;
    }
    public StorageBean(String key, String value, ArrayList<String> keys, ArrayList<StorageBean> items) {
        this.key = key;
        this.value = value;
        this.keys = keys;
        this.items = items;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ArrayList<String> getKeys() {
        return keys;
    }

    public void setKeys(ArrayList<String> keys) {
        this.keys = keys;
    }

    public ArrayList<StorageBean> getItems() {
        return items;
    }

    public void setItems(ArrayList<StorageBean> items) {
        this.items = items;
    }
}
