package com.selmeno.dmhubsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.selmeno.dmhubsdk.DMHubSDK;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * An app that embeds the SDK (its manifest is example/AndroidManifest.xml), run with Robolectric as
 * its Android host. Start the backend stand-in first, then run the app:
 * <pre>
 *   java stubs/DMHubCollector.java &amp;
 *   mvn -q test -Dtest=ExampleApp
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static Process namedProcess;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startAppProcess(app);

        // What the app does.
        DMHubSDK.init(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        DMHubSDK.trackOpenView("ProductPage");
        DMHubSDK.track("add_to_cart", new JSONObject().put("sku", "A-100").put("price", 25));
        DMHubSDK.setIdentity("mobile", "13800000000");

        // What JPush broadcasts to the app, and the app's JPushReceiver hands on.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.APPKEY", "example-jpush-key")
                .putExtra("cn.jpush.android.REGISTRATION_ID", "example-registration"));
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"c_42_3_spring_sale\":\"Spring sale\"}"));
        runDueWork();

        Thread.sleep(1100); // in the foreground for longer than the manifest's MinimumActiveDuration
        DMHubSDK.trackExitView("ProductPage");
        activity.pause();
        passTime(31_000); // past the flush interval
        System.out.println("ExampleApp is done: the collector shows what arrived.");
    }

    /** The host's part: a process named after the package, on a device with an ANDROID_ID. */
    public static void startAppProcess(Application app) throws IOException {
        if (namedProcess == null) {
            namedProcess = new ProcessBuilder("bash", "-c", "exec -a " + app.getPackageName() + " cat").start();
            Runtime.getRuntime().addShutdownHook(new Thread(namedProcess::destroy));
        }
        ShadowProcess.setPid((int) namedProcess.pid());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Runs what the main thread and the SDK's worker thread have due now. */
    public static void runDueWork() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Moves the clock on, and runs what falls due. */
    public static void passTime(long millis) {
        runDueWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runDueWork();
    }
}
