/*
 * Caches one IWubaRNTrigger per fragment, keyed by the fragment's identity hash code. get creates
 * a _WubaRNTrigger the first time a fragment is seen, and remove drops that fragment's entry.
 */
package com.dortefen.rn;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class WubaRNTrigger {

  private static final WubaRNTrigger instance = new WubaRNTrigger();

  private final Map<Integer, IWubaRNTrigger> triggers = new HashMap<>();

  private static WubaRNTrigger getInstance() {
    return instance;
  }

  private WubaRNTrigger() {

  }

  public static IWubaRNTrigger get(@NonNull Fragment fragment) {
    // The identity hash ignores any equals or hashCode override in Fragment subclasses, so each
    // instance keeps its own trigger until remove is called with that same instance.
    int code = System.identityHashCode(fragment);
    IWubaRNTrigger iTrigger = getInstance().triggers.get(code);
    if (iTrigger == null) {
      iTrigger = new _WubaRNTrigger(fragment);
      getInstance().triggers.put(code, iTrigger);
    }

    return iTrigger;
  }

  public static void remove(Fragment fragment) {
    int code = System.identityHashCode(fragment);
    getInstance().triggers.remove(code);
  }
}
