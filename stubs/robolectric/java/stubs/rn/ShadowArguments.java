// Stand-in for React Native's native bridge under Robolectric: Arguments builds RN's pure-Java maps
// and arrays instead of JNI ones.
package stubs.rn;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
