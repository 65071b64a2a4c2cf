package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selmeno.dmhubsdk.example.ExampleApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DMHubCollector;

/**
 * Runs each test as a fresh start of the example app (example/AndroidManifest.xml), in the host
 * that ExampleApp sets up, with the backend stand-in on the port its manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String APP_ID = "example-app";
    static final int PORT = 8089;
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    protected Application app;
    protected DMHubCollector collector;

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        forgetProcessState();
        ExampleApp.startAppProcess(app);
        collector = new DMHubCollector(PORT, APP_ID);
        collector.start();
    }

    @After
    public void stopBackend() {
        collector.stop();
    }

    /** A new process starts with none of the SDK's static state: clear what the last test left. */
    static void forgetProcessState() throws IllegalAccessException {
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        Class<?>[] sdkClasses = {DMHubSDK.class, DMHubTracker.class, DMHubConfig.class, AnalyticsMessages.class,
                PreferenceStore.class, DMHubDbAdapter.class, SystemInfo.class, ExceptionHandler.class,
                DMHubActivityLifecycleCallbacks.class};
        for (Class<?> sdkClass : sdkClasses) {
            for (Field field : sdkClass.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                } else if (field.get(null) instanceof Map) {
                    ((Map<?, ?>) field.get(null)).clear();
                }
            }
        }
    }

    static void settle() {
        ExampleApp.runDueWork();
    }

    static void passTime(long millis) {
        ExampleApp.passTime(millis);
    }

    /** Moves the clock past the default flush interval, so that queued events are posted. */
    static void deliver() {
        passTime(31_000);
    }

    List<Map<String, Object>> posted(String path) {
        return collector.posts().stream().filter(post -> post.path().equals(path))
                .map(DMHubCollector.Post::body).collect(Collectors.toList());
    }

    /** Checks the first push info posted: its provider, push id and app key. */
    void assertFirstPushInfo(String provider, String pushId, String appKey) {
        Map<String, Object> pushInfo = posted(DMHubCollector.PUSH_INFO).get(0);
        assertEquals(provider, pushInfo.get("provider"));
        assertEquals(pushId, pushInfo.get("pushId"));
        assertEquals(appKey, pushInfo.get("appKey"));
    }

    List<Map<String, Object>> events(String name) {
        return posted(DMHubCollector.EVENTS).stream().filter(event -> name.equals(event.get("event")))
                .collect(Collectors.toList());
    }
}
