/*
 * Gives each test a Robolectric activity, the stubs bridge and the native module and view managers
 * that CommonPackage creates for that bridge's context. Tests mount views by manager name and push
 * props through the same updateProperties path the UI manager uses. Async results come back
 * through Result, whose await pumps the main looper via idleUntil so that callbacks posted to the
 * main thread can run.
 */
package com.fenvofen.ts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenvofen.ts.NativeModule.CommonModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.rn.Bridge;

/** The host's part in tests: an activity, the stubs/ bridge, and what CommonPackage hands on. */
public class Host {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final Bridge bridge = new Bridge(RuntimeEnvironment.getApplication(), activity);
    public final CommonModule module;
    public final List<ViewManager> managers;

    public Host() {
        CommonPackage commonPackage = new CommonPackage();
        // The cast assumes CommonPackage lists CommonModule first among its native modules;
        // anything else there fails with ClassCastException when the host is built.
        module = (CommonModule) commonPackage.createNativeModules(bridge.context).get(0);
        managers = commonPackage.createViewManagers(bridge.context);
    }

    /** Mounts a view of the named manager and sets its props, as RN's UIManager does. */
    @SuppressWarnings("unchecked")
    public <T> T mount(String name, Object... props) {
        for (ViewManager manager : managers) {
            if (manager.getName().equals(name)) {
                // Each mounted view gets its own ThemedReactContext over the bridge context and
                // the activity; the second createView argument is passed as null.
                T view = (T) manager.createView(new ThemedReactContext(bridge.context, activity), null);
                update(view, props);
                return view;
            }
        }
        // The exception carries the unknown manager name.
        throw new IllegalArgumentException(name);
    }

    @SuppressWarnings("unchecked")
    public void update(Object view, Object... props) {
        for (ViewManager manager : managers) {
            // The manager is found by the view's simple class name, so this only reaches views
            // whose class is named like their manager (RnMarqueeLabel, RnAliyunVodPlayer); for any
            // other view the props are dropped without error.
            if (manager.getName().equals(view.getClass().getSimpleName())) {
                // JavaOnlyMap.of reads props as alternating key and value, so ("start", 1, "seek",
                // 2500) becomes {start: 1, seek: 2500}.
                manager.updateProperties((android.view.View) view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs whatever is queued on the main looper, then sleeps 5 ms so background
            // threads can progress before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A JS callback; await() gives its arguments once it is invoked. */
    public static class Result implements Callback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because invoke may run on a worker thread while await reads on the test thread.
         */
        private volatile Object[] args;

        @Override
        public void invoke(Object... args) {
            this.args = args;
            done.countDown();
        }

        public Object[] await() throws InterruptedException {
            // Pumping the main looper instead of blocking on the latch lets callbacks that are
            // posted to the main thread fire; the wait gives up after idleUntil's 20 s.
            idleUntil(() -> done.getCount() == 0);
            return args;
        }

        public Object first() throws InterruptedException {
            // Fails with ArrayIndexOutOfBoundsException if the callback was invoked with no
            // arguments.
            return await()[0];
        }
    }
}
