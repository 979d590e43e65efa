package com.dortefen.loginsdk.model;

import java.io.Serializable;

/**
 * Extra facts of a finished login passed on with its result.
 */
public class LoginStatusExtra implements Serializable {
    public boolean isLoginGuideBiometric;
}
