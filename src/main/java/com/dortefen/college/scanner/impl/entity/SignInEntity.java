/*
 * Mutable bean that carries one name string through a package-private field and a public accessor
 * pair.
 */
package com.dortefen.college.scanner.impl.entity;

public class SignInEntity {
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
