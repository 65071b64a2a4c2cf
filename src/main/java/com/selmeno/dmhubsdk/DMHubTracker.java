/*
 * Holds the process-wide tracker that turns SDK calls into queued analytics records. getInstance
 * and initialize create it once under instanceLock, and only in the process whose name equals the
 * package name, with internet permission and a known app id; both share the static config. The
 * constructor connects the preference store and the message queue, enqueues the startup records
 * and registers lifecycle callbacks. Each later track, send or handle method builds a description
 * stamped with the current time and the app id read from config at that moment, and hands it to
 * the queue.
 */
package com.selmeno.dmhubsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The concrete implementation of the property tracking and event tracking APIs
 * which are exposed to the developers.</p>
 */
class DMHubTracker {

    /**
     * <p>Interface used for accessing the DMHubTracker singleton once it has been created.</p>
     */
    interface InstanceListener {
        /**
         * <p>This method receives the instance of DMHubTracker.</p>
         * @param instance  DMHubTracker instance.
         */
        void onInstanceReady(DMHubTracker instance);
    }

    /**
     * <p>Create or get the DMHubTracker singleton by initializing
     * with app-id and endpoint from current context's meta data.</p>
     *
     * @param context  An Android Context, used to access app's meta data.
     * @return An initialized instance of DMHubTracker, or null if it can't be created.
     */
    static DMHubTracker getInstance(Context context) {
        if (context == null) {
            return null;
        }

        // The application context is kept rather than the caller's context, because the singleton
        // holds it for the life of the process.
        final Context appContext = context.getApplicationContext();
        final String curProcessName = SdkUtil.getProcessName();
        // Any other process of the same app gets null and never builds a tracker, so startup
        // records are enqueued from the main process only.
        if (curProcessName != null && curProcessName.equals(appContext.getPackageName())) {
            synchronized (instanceLock) {
                if (null == instance) {
                    // Returning null here leaves instance unset, so a later call can try again
                    // once the permission is present.
                    if (!DMHubConfig.hasInternetPermission(appContext)) {
                        return null;
                    }

                    // config is static and created at most once, so getInstance and initialize
                    // read the same object.
                    if (null == config) {
                        config = DMHubConfig.getInstance(appContext);
                    }

                    // No app id in the meta data means no tracker; callers must handle the null
                    // result.
                    if (config.getAppId() == null) {
                        return null;
                    }

                    instance = new DMHubTracker(appContext);
                }
            }

            return instance;
        } else {
            return null;
        }
    }

    /**
     * <p>Initialize the DMHubTracker singleton by a specific app-id and endpoint,
     * both app-id and endpoint will be ignored if same here or set before.</p>
     *
     * <p>It is used for SDK initialization and re-initialization (i.e. reset for other app).</p>
     * @param context  An Android Context.
     * @param appId  DMHub App Id.
     * @param endpoint  DMHub endpoint.
     * @return The initialized instance of DMHubTracker, or null if it can't be created.
     */
    static DMHubTracker initialize(Context context, String appId, String endpoint) {
        if (context == null || appId == null || appId.isEmpty() || endpoint == null || !endpoint.startsWith("http")) {
            return null; // Bad args, don't create.
        }

        final Context appContext = context.getApplicationContext();
        final String curProcessName = SdkUtil.getProcessName();
        if (curProcessName == null || !curProcessName.equals(appContext.getPackageName())) {
            return null;
        }

        synchronized (instanceLock) {
            if (null == instance) {
                if (!DMHubConfig.hasInternetPermission(appContext)) {
                    return null;
                }

                if (null == config) {
                    config = DMHubConfig.getInstance(appContext);
                }

                // updateAppId returns null when it rejects the arguments or sees the same app id.
                // Otherwise it returns the replaced values, with the old app id at index 0 and the
                // old endpoint at index 1, as the log below reads them.
                final String[] resetResult = config.updateAppId(appId, endpoint);
                if (null == resetResult) { // Ignore, use the value in meta data
                    // A rejected override still yields a tracker if the meta data supplied an app
                    // id.
                    if (config.getAppId() == null) {
                        return null;
                    }

                    Logger.info(LOGTAG, "Reject invalid appId(" + appId + ") or invalid endpoint(" + endpoint + ") or same appId! Use the value read from meta data!");
                } else { // Replace, use the argument values
                    Logger.info(LOGTAG, "Private init with appId(" + appId + ") and endpoint(" + endpoint + ")! Ignore the appId(" + resetResult[0] + ") and the endpoint(" + resetResult[1] + ") read from meta data!");
                }

                instance = new DMHubTracker(appContext);
            } else {
                // A second initialize does not rebuild the tracker; reset flushes and switches app
                // id on the existing one.
                instance.reset(appId, endpoint);
            }
        }

        return instance;
    }

    /**
     * Passes the DMHubTracker singleton to the listener if it has been created.
     */
    static void withInstance(InstanceListener listener) {
        // The listener runs synchronously while the lock is held. If no instance exists yet it is
        // never called, because nothing is stored for later.
        synchronized (instanceLock) {
            if (null != listener && null != instance) {
                listener.onInstanceReady(instance);
            }
        }
    }

    private DMHubTracker(Context context) {
        this.context = context;
        // storage and messages are assigned before any enqueue below, because sendUtm and the
        // track calls use messages and the first-open check uses storage.
        storage = PreferenceStore.getInstance(this.context, config);
        messages = AnalyticsMessages.getInstance(this);

        sendUtm();

        // The first-open check counts an install as new only when the preference flag is unset and
        // the database file does not exist yet. For example, an app that already has the database
        // but no flag is not reported as a first open.
        boolean firstOpenStatus = storage.checkFirstOpen(DMHubDbAdapter.getInstance(this.context).getDatabaseFile().exists());
        if (firstOpenStatus) {
            trackFirstOpen();
            // The flag is written after the event is enqueued, so a later construction in a new
            // process does not report it again.
            storage.markFirstOpenDone();
        }

        // This runs on every construction, not only after an upgrade, so one "mobile_app_updated"
        // record is enqueued per tracker start.
        trackAppUpdated();

        // "both" enqueues one record for each of the two channels, each with a null push id,
        // through the enqueue overload that takes 3000L.
        sendPushInfo("both", null);
        sendDeviceInfo();

        registerLifecycleCallbacks();

        // Crash reporting is installed last, after the tracker fields are set.
        ExceptionHandler.install();
    }

    /*
     * <p>Record properties in Map with EVENT name, wrapper method for trackEvent().</p>
     */
    void track(String eventType, Map<String, Object> properties) {
        // A null map yields an event with null properties instead of an empty object.
        if (properties == null) {
            this.trackEvent(eventType, null, false);
        } else {
            try {
                // JSONObject(Map) throws NullPointerException on a null key. The whole event is
                // then dropped with a warning, not sent without that key.
                JSONObject object = new JSONObject(properties);
                this.trackEvent(eventType, object, false);
            } catch (NullPointerException e) {
                Logger.warn(LOGTAG, "Can't have null keys in the properties of trackMap!");
            }
        }
    }

    /*
     * <p>Record properties in JSONObject with EVENT name.</p>
     */
    void trackEvent(String eventType, JSONObject properties, boolean forceFlush) {
        // The app id is read at enqueue time, so events queued before a reset carry the old id.
        messages.enqueueEvent(new AnalyticsMessages.EventDescription(System.currentTimeMillis(), getAppId(), eventType, properties, forceFlush));
    }

    /**
     * App-level events built here pass forceFlush true, unlike the view events below.
     */
    private void trackTargetEvent(String eventType, String targetName) {
        try {
            JSONObject targetNameProp = new JSONObject();
            targetNameProp.put("targetName", targetName);

            // If put throws, the catch swallows it and the event is silently not enqueued.
            trackEvent(eventType, targetNameProp, true);
        } catch (JSONException e) {
            // Ignore
        }
    }

    private void trackFirstOpen() {
        trackTargetEvent("first_open_mobile_app", SystemInfo.getAppLabel(context));
    }

    private void trackAppUpdated() {
        trackTargetEvent("mobile_app_updated", SystemInfo.getAppLabel(context));
    }

    void trackOpenApp() {
        trackTargetEvent("open_mobile_app", SystemInfo.getAppLabel(context));
    }

    void trackResignActive(long activeDuration) {
        try {
            JSONObject eventProps = new JSONObject();
            eventProps.put("activeDuration", activeDuration);
            eventProps.put("targetName", SystemInfo.getAppLabel(context));

            trackEvent("mobile_app_resign_active", eventProps, true);
        } catch (JSONException e) {
            // Ignore
        }
    }

    void trackCrash(String stackTrace) {
        try {
            JSONObject eventProps = new JSONObject();
            // The crash reason is capped at 255 characters; a 300-character trace keeps its first
            // 255 characters.
            eventProps.put("crashedReason", stackTrace.length() > 255 ? stackTrace.substring(0, 255) : stackTrace);
            eventProps.put("targetName", SystemInfo.getAppLabel(context));

            trackEvent("mobile_app_crashed", eventProps, true);
        } catch (JSONException e) {
            // Ignore
        }
    }

    void trackViewOpen(String viewName) {
        try {
            // Null or empty view names are ignored, so no event is enqueued for them.
            if (viewName == null || viewName.isEmpty()) {
                return;
            }

            JSONObject viewNameProp = new JSONObject();
            viewNameProp.put("targetName", viewName);

            trackEvent("open_mobile_view", viewNameProp, false);
        } catch (JSONException e) {
            // Ignore
        }
    }

    void trackViewExit(String viewName) {
        try {
            if (viewName == null || viewName.isEmpty()) {
                return;
            }

            JSONObject viewNameProp = new JSONObject();
            viewNameProp.put("targetName", viewName);

            trackEvent("exit_mobile_view", viewNameProp, false);
        } catch (JSONException e) {
            // Ignore
        }
    }

    /*
     * <p>Send UTM to DMHub backend with an APP-ID.</p>
     */
    void sendUtm() {
        messages.enqueueSetUtm(new AnalyticsMessages.SetUtmDescription(System.currentTimeMillis(), getAppId(), false));
    }

    /*
     * <p>Send Push IDs to DMHub backend with an APP-ID.</p>
     */
    void sendPushInfo(String channel, String pushId) {
        if (channel.equals("both")) {
            // Both records use the same pushId argument; the constructor passes null here.
            messages.enqueuePushInfo(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), getAppId(), "jpush", pushId), 3000L);
            messages.enqueuePushInfo(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), getAppId(), "getui", pushId), 3000L);
        } else {
            // Single-channel sends use the overload without the 3000L argument.
            messages.enqueuePushInfo(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), getAppId(), channel, pushId));
        }
    }

    /*
     * <p>Send Device Info to DMHub backend with an APP-ID.</p>
     */
    void sendDeviceInfo() {
        messages.enqueueDeviceInfo(new AnalyticsMessages.DeviceInfoDescription(System.currentTimeMillis(), getAppId()));
    }

    /*
     * <p>Handle JPush notification data with an APP-ID.</p>
     */
    void handleJpushNotification(Intent intent) {
        messages.enqueueJpushNotification(new AnalyticsMessages.JpushNotiDescription(System.currentTimeMillis(), getAppId(), intent));
    }

    /*
     * <p>Handle Getui notification data with an APP-ID.</p>
     */
    private void trackGetuiNotification(String taskId, String messageId, String payload) {
        messages.enqueueGetuiNotification(new AnalyticsMessages.GetuiNotiDescription(System.currentTimeMillis(), getAppId(), taskId, messageId, payload));
    }

    void setGetuiId(String pushId) {
        sendPushInfo("getui", pushId);
    }

    void handleGetuiPayload(String taskId, String messageId, byte[] payload) {
        if (payload != null) {
            // The bytes are decoded with the platform default charset. A null payload drops the
            // notification entirely, whereas handleGetuiArrival enqueues one with a null payload.
            String payloadString = new String(payload);
            trackGetuiNotification(taskId, messageId, payloadString);
        }
    }

    /*
     * <p>Handle Getui notification data without payload.</p>
     */
    void handleGetuiArrival(String taskId, String messageId) {
        trackGetuiNotification(taskId, messageId, null);
    }

    /*
     * <p>Set customer identity with an APP-ID.</p>
     */
    void setIdentityWithValidation(String identityType, String identityValue) {
        // A type longer than 64 or a value longer than 128 characters is only logged and not sent;
        // a 65-character type is rejected. Null values pass through to the queue.
        if (identityType != null && identityType.length() > 64) {
            Logger.warn(LOGTAG, "The length of identityType can't exceed 64!");
        } else if ((identityValue != null) && (identityValue.length() > 128)) {
            Logger.warn(LOGTAG, "The length of identityValue can't exceed 128!");
        } else {
            messages.enqueueSetIdentity(new AnalyticsMessages.SetIdentityDescription(System.currentTimeMillis(), getAppId(), identityType, identityValue));
        }
    }

    DMHubSDK.DMHubIdentity getIdentity() {
        DMHubSDK.DMHubIdentity identity = storage.getIdentity();

        // Storage keeps both parts empty together when no identity is set, so an empty part means
        // no identity and null is returned.
        if (identity.getType().isEmpty() || identity.getValue().isEmpty()) {
            return null;
        } else {
            // A copy, since the worker updates the stored identity in place.
            return new DMHubSDK.DMHubIdentity(identity.getType(), identity.getValue());
        }
    }

    void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        config.setSSLSocketFactory(sslSocketFactory);
    }

    void flush() {
        messages.enqueueFlush(new AnalyticsMessages.FlushDescription(System.currentTimeMillis(), getAppId()));
    }

    void clearIdentity() {
        // The flush is enqueued before the identity-clearing record.
        flush();
        messages.enqueueSetIdentity(new AnalyticsMessages.SetIdentityDescription(System.currentTimeMillis(), getAppId(), null, null));
    }

    void reset(String newAppId, String newEndpoint) {
        // This flush is enqueued while config still holds the old app id, so its description
        // carries the old id.
        flush();
        // updateAppId returns null for a rejected or unchanged app id. In that case storage and
        // the queue are left as they were.
        String[] resetResult = config.updateAppId(newAppId, newEndpoint);
        if (null == resetResult) {
            Logger.info(LOGTAG, "Reject reset with invalid appId(" + newAppId + ") or invalid endpoint(" + newEndpoint + ") or same appId!");
        } else {
            Logger.info(LOGTAG, "Reset with appId(" + newAppId + ") and endpoint(" + newEndpoint + ")! old appId: " + resetResult[0] + ", old endpoint: " + resetResult[1]);
            // Records the new app id as the last one seen, then drops the cached device info and
            // push registrations so the next comparisons report them as changed or stale.
            storage.consumeAppIdChange();
            storage.clearPushCache();
            // Clears the identity under the new app id; the extra true argument separates this
            // from the clearIdentity record.
            messages.enqueueSetIdentity(new AnalyticsMessages.SetIdentityDescription(System.currentTimeMillis(), getAppId(), null, null, true));
        }
    }

    boolean isActivityVisible() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // False is returned below API 14 or when callbacks were never registered because the
            // context was not an Application.
            if (lifecycleCallbacks != null) {
                return lifecycleCallbacks.isForeground();
            }
        }

        return false;
    }

    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycleCallbacks() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // Only an Application context can register activity lifecycle callbacks; otherwise
            // visibility tracking stays off.
            if (context instanceof Application) {
                final Application app = (Application) context;
                lifecycleCallbacks = new DMHubActivityLifecycleCallbacks(this);
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            } else {
                Logger.info(LOGTAG, "Context is not an Application, Can't register ActivityLifecycleCallbacks");
            }
        }
    }

    void flushOnLifecycle() {
        flush();
    }

    private String getAppId() {
        return config.getAppId();
    }

    Context getContext() {
        return context;
    }

    DMHubConfig getConfig() {
        return config;
    }

    PreferenceStore getStorage() {
        return storage;
    }

    private static final Object instanceLock = new Object();
    /**
     * The static instance holds the application context from the constructor, not an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static DMHubTracker instance;

    /**
     * Shared static config, created by the first successful getInstance or initialize path and
     * read by every tracker method through getAppId.
     */
    private static DMHubConfig config;

    private final PreferenceStore storage;
    private final AnalyticsMessages messages;
    private DMHubActivityLifecycleCallbacks lifecycleCallbacks;
    private final Context context;
    private static final String LOGTAG = "DMHubSDK.Core";

}
