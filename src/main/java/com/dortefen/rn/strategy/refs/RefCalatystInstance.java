/*
 * Wraps a CatalystInstance so that its non-public loadScriptFromFile method can be called through
 * reflection; any reflection failure propagates to the caller.
 */
package com.dortefen.rn.strategy.refs;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.CatalystInstanceImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefCalatystInstance {
    private final CatalystInstance catalystInstance;

    private RefCalatystInstance(CatalystInstance catalystInstance) {
        this.catalystInstance = catalystInstance;
    }


    public static RefCalatystInstance wrap(CatalystInstance catalystInstance) {
        return new RefCalatystInstance(catalystInstance);
    }
    public void loadScriptFromFile(String buzBundlePath) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
        // The method is looked up on CatalystInstanceImpl, so the wrapped instance must be that
        // class or a subclass of it; otherwise invoke throws IllegalArgumentException.
        Method loadScripFromFileMethod = CatalystInstanceImpl.class.getDeclaredMethod("loadScriptFromFile", String.class, String.class, boolean.class);
        loadScripFromFileMethod.setAccessible(true);
        // The bundle path is passed as both the file name and the source URL, with false as the
        // final boolean argument.
        loadScripFromFileMethod.invoke(catalystInstance, buzBundlePath, buzBundlePath, false);
    }
}
