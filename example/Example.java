import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenvofen.ts.CommonPackage;
import com.fenvofen.ts.NativeModule.CommonModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.rn.Bridge;
import stubs.vod.VodService;

/**
 * The host's part, under Robolectric: React Native's side is played by the stubs/ bridge, Aliyun's
 * VOD service by its stand-in on 127.0.0.1. Run it with:
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The VOD service holds one video, "demo", and accepts the key "demo-key"
        File media = Files.createTempDirectory("vod").toFile();
        new File(media, "demo").mkdirs();
        Files.write(new File(media, "demo/OD.mp4").toPath(), new byte[1024]);
        VodService service = new VodService(media, "demo-key", "demo-secret");
        System.setProperty("aliyun.vod.endpoint", service.endpoint());
        System.setProperty("aliyun.vod.accessKeyId", "demo-key");
        System.setProperty("aliyun.vod.accessKeySecret", "demo-secret");
        // The device: a 5 s video at the URL that the service gives for it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + service.endpoint() + "/media/demo/OD.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge bridge = new Bridge(RuntimeEnvironment.getApplication(), activity);

        // What MainApplication's getPackages() hands to React Native
        CommonPackage commonPackage = new CommonPackage();
        List<NativeModule> modules = commonPackage.createNativeModules(bridge.context);
        List<ViewManager> managers = commonPackage.createViewManagers(bridge.context);
        CommonModule module = (CommonModule) modules.get(0);

        // JS: NativeModules.CommonModule.getPlayAuth("demo", cb)
        module.getPlayAuth("demo", args -> System.out.println("getPlayAuth -> " + args[0]));

        // JS: <RnAliyunVodPlayer autoPlay={true} prepareByVid={{vid: "demo", ...}} />
        ViewManager manager = managers.get(0);
        android.view.View player = manager.createView(new ThemedReactContext(bridge.context, activity), null);
        player.setId(11); // its react tag, as RN's NativeViewHierarchyManager sets it
        manager.updateProperties(player, new ReactStylesDiffMap(JavaOnlyMap.of("autoPlay", true,
                "prepareByVid", JavaOnlyMap.of("vid", "demo", "accessKeyId", "demo-key",
                        "accessKeySecret", "demo-secret", "securityToken", ""))));

        // Two seconds of the app's life; the service is asked from background threads
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        for (Bridge.Event event : bridge.events) {
            System.out.println("event to JS: " + event);
        }
        service.close();
    }
}
