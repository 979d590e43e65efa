/*
 * Supplies a map from string keys to PushListener classes.
 */
package com.dortefen.androidcomponent.push;

import java.util.Map;

public interface PushLoadPath {
    Map<String,Class<? extends PushListener>> loadPath();
}
