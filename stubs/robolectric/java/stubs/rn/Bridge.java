// Stand-in for React Native's native bridge (JNI and a JS engine, which don't run on the JVM): a
// CatalystInstance whose JS modules record every event that the native code sends to JS through
// RCTDeviceEventEmitter.emit and RCTEventEmitter.receiveEvent.
package stubs.rn;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge implements InvocationHandler {
    /** An event sent to JS: viewTag is -1 for a device event. */
    public static class Event {
        public final int viewTag;
        public final String name;
        public final ReadableMap data;

        Event(int viewTag, String name, Object data) {
            this.viewTag = viewTag;
            this.name = name;
            this.data = (ReadableMap) data;
        }

        @Override
        public String toString() {
            return (viewTag == -1 ? "" : viewTag + " ") + name + " " + data;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;

    /** A context bound to this bridge, with activity as its current activity when not null. */
    public Bridge(Context application, Activity activity) {
        context = new ReactApplicationContext(application);
        context.initializeWithInstance(proxy(CatalystInstance.class));
        if (activity != null) {
            context.onHostResume(activity);
        }
    }

    /** The data of the events of that name, in the order they were sent. */
    public List<ReadableMap> events(String name) {
        List<ReadableMap> found = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) {
                found.add(event.data);
            }
        }
        return found;
    }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                return proxy(ReactQueueConfiguration.class);
            case "getUIQueueThread":
            case "getNativeModulesQueueThread":
            case "getJSQueueThread":
                return proxy(MessageQueueThread.class);
            case "getJSModule":
                return proxy((Class<?>) args[0]);
            case "emit":
                events.add(new Event(-1, (String) args[0], args[1]));
                return null;
            case "receiveEvent":
                events.add(new Event((Integer) args[0], (String) args[1], args[2]));
                return null;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Bridge";
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
        }
    }
}
