/*
 * Gives React Native one native module and two view managers for the app's package list.
 * createNativeModules builds a CommonModule on the context it is handed, and createViewManagers
 * builds a video player manager and a marquee label manager.
 */
package com.fenvofen.ts;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenvofen.ts.NativeModule.CommonModule;
import com.fenvofen.ts.view.RnAliyunVodPlayerManager;
import com.fenvofen.ts.view.RnMarqueeLabelManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands CommonModule and the two view managers to React Native: list it in MainApplication's
 * getPackages().
 */
public class CommonPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list holds exactly one module, so callers can take index 0 as the CommonModule.
        return Collections.<NativeModule>singletonList(new CommonModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The order is relied on: the player manager is at index 0 and the marquee manager at
        // index 1.
        return Arrays.<ViewManager>asList(new RnAliyunVodPlayerManager(), new RnMarqueeLabelManager());
    }
}
