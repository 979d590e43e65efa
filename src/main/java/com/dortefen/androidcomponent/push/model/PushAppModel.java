/*
 * Holds a push payload with its app id and module; getDataString returns the payload's text, or
 * null.
 */
package com.dortefen.androidcomponent.push.model;

import androidx.annotation.Nullable;

public class PushAppModel {
  public Object data;
  public String appId;
  public String module;

  @Nullable
  public String getDataString() {
    return data == null ? null : data.toString();
  }
}
