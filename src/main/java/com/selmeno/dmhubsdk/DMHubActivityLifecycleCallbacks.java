/*
 * Watches activity resume and pause events to tell when the whole app goes to the background and
 * when it comes back, and reports those transitions to the tracker. A pause schedules a check on
 * the main thread 500 ms later, and a resume inside that window cancels it, so moving between
 * activities is not counted as leaving. The background check stores the last-seen time, and the
 * next resume compares against it to decide whether to report a fresh app open.
 */
package com.selmeno.dmhubsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

class DMHubActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final DMHubTracker core;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean foreground = true;
    private boolean paused;
    private Runnable backgroundTask;
    private final DMHubConfig config;
    /**
     * Static, so a second instance does not reset them; the constructor's null checks make the
     * open-app event fire once per process.
     */
    private static Long lastForegroundTime;
    private static Long lastSeenTime;

    DMHubActivityLifecycleCallbacks(final DMHubTracker core) {
        this.core = core;
        config = this.core.getConfig();

        if (lastForegroundTime == null) {
            lastForegroundTime = System.currentTimeMillis();
        }

        if (lastSeenTime == null) {
            lastSeenTime = this.core.getStorage().getLastSeenTime();
            this.core.trackOpenApp();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;

        // foreground starts true, so the first resume after construction is not treated as a
        // return from the background.
        boolean wasBackground = !foreground;

        foreground = true;

        if (backgroundTask != null) {
            handler.removeCallbacks(backgroundTask);
        }

        if (wasBackground) {
            lastForegroundTime = System.currentTimeMillis();
            lastSeenTime = core.getStorage().getLastSeenTime();
            // With the default 30000 ms, a stored last-seen time of 10000 and a resume at 45000
            // give 35000, so the open is reported again; a resume at 30000 gives 20000 and nothing
            // is sent.
            if (lastForegroundTime - lastSeenTime >= config.getMaximumBackgroundDuration()) {
                // Back after at least the maximum background duration: report the app opening again.
                core.sendUtm();
                core.trackOpenApp();
                core.sendPushInfo("both", null);
                core.sendDeviceInfo();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (backgroundTask != null) {
            handler.removeCallbacks(backgroundTask);
        }

        handler.postDelayed(backgroundTask = new Runnable() {
            @Override
            public void run() {
                // Both flags must still hold; a resume inside the 500 ms window clears paused and
                // also removes this task.
                if (foreground && paused) {
                    foreground = false;

                    long now = System.currentTimeMillis();
                    core.getStorage().setLastSeenTime(now);

                    // Only report active durations between the configured minimum and timeout.
                    long activeDuration = now - lastForegroundTime;

                    // With the defaults of 10000 and Integer.MAX_VALUE, 8000 ms of use is not
                    // reported and 15000 ms is; the flush below runs in both cases.
                    if (activeDuration >= config.getMinimumActiveDuration()
                            && activeDuration < config.getActiveTimeoutDuration()) {
                        core.trackResignActive(activeDuration);
                    }
                    core.flushOnLifecycle();
                }
            }
        }, 500L);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    boolean isForeground() {
        return foreground;
    }
}
