// Stand-in for React Native's native bridge under Robolectric: loads no native library.
package stubs.rn;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {
    @Implementation
    public static void staticInit() {
    }
}
