import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenvofen.ts.CommonPackage;
import com.fenvofen.ts.NativeModule.CommonModule;
import com.fenvofen.ts.view.RnMarqueeLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.rn.Bridge;

/**
 * The host's part, under Robolectric: React Native's side is played by the stubs/ bridge. Run it
 * with: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge bridge = new Bridge(RuntimeEnvironment.getApplication(), activity);

        // What MainApplication's getPackages() hands to React Native
        CommonPackage commonPackage = new CommonPackage();
        List<NativeModule> modules = commonPackage.createNativeModules(bridge.context);
        List<ViewManager> managers = commonPackage.createViewManagers(bridge.context);
        CommonModule module = (CommonModule) modules.get(0);
        System.out.println("modules: " + module.getName() + ", views: " + managers.get(0).getName()
                + ", " + managers.get(1).getName());

        // JS: NativeModules.CommonModule.getVersion(cb)
        module.getVersion(args -> System.out.println("getVersion -> " + args[0]));

        // JS: <RnMarqueeLabel sources={["hello", "world"]} visable={true} />
        ViewManager manager = managers.get(1);
        RnMarqueeLabel label = (RnMarqueeLabel) manager.createView(new ThemedReactContext(bridge.context, activity), null);
        manager.updateProperties(label, new ReactStylesDiffMap(JavaOnlyMap.of(
                "sources", JavaOnlyArray.of("hello", "world"), "visable", true)));
        System.out.println("RnMarqueeLabel mounted: " + label.getChildAt(0));
        System.out.println("events sent to JS: " + bridge.events);
    }
}
