/*
 * Supplies React Native's main package native modules without LocationModule. It copies the
 * parent's list, finds the first spec whose class name matches LocationModule and removes it.
 */
package com.dortefen.rn;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.location.LocationModule;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.List;

public class StripMainReactPackage extends MainReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext context) {
        // Works on a copy so the removal leaves the parent's returned list untouched.
        List<ModuleSpec> moduleSpecs = new ArrayList<>(super.getNativeModules(context));
        ModuleSpec removeModule = null;
        for (ModuleSpec moduleSpec : moduleSpecs) {
            if (moduleSpec.getClassName().equals(LocationModule.class.getName())) {
                removeModule = moduleSpec;
                break;
            }
        }
        // Only the first match is removed; when nothing matches, the copy is returned unchanged.
        if (removeModule != null) {
            moduleSpecs.remove(removeModule);
        }
        return moduleSpecs;
    }

}
