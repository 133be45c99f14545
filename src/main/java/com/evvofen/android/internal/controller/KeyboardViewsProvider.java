package com.evvofen.android.internal.controller;

import com.evvofen.android.internal.controller.automation.ComponentViewsProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the keyboard's components by name, for the user-flow automation. A component
 * registered again under the same name replaces the earlier one.
 */
public class KeyboardViewsProvider {

    private static KeyboardViewsProvider sInstance;

    private final Map<String, ComponentViewsProvider> iProviders = new HashMap<String, ComponentViewsProvider>();

    public static synchronized KeyboardViewsProvider getInstance() {
        if (sInstance == null) {
            sInstance = new KeyboardViewsProvider();
        }
        return sInstance;
    }

    public synchronized void setComponentViewsProvider(String aName, ComponentViewsProvider aProvider) {
        iProviders.put(aName, aProvider);
    }
}
