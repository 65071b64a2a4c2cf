package com.selmeno.dmhubsdk;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * A wrapper for using the DMHub library.
 */
public class DMHubSDK {
    private static final String LOGTAG = "DMHubSDK";
    /**
     * Set by init. Every public call checks it, so calls made earlier are dropped, not queued.
     */
    private static DMHubTracker sCore;

    /**
     * Initialize SDK with default configurations.
     *
     * @param context The context used to initialize
     */
    public static void init(Context context) {
        sCore = DMHubTracker.getInstance(context);
    }

    /**
     * Initialize SDK with default configurations.
     *
     * @param context The context used to initialize
     * @param useDebugLogging ignored
     * @deprecated Use {@link #init(Context)} instead.
     */
    @Deprecated
    public static void init(Context context, boolean useDebugLogging) {
        DMHubSDK.init(context);
    }

    /**
     * Initialize SDK with the given App ID and endpoint.
     *
     * @param appId The App ID of your DMHub App.
     * @param endpoint The endpoint of your DMHub API.
     */
    private static void init(Context context, String appId, String endpoint) {
        sCore = DMHubTracker.initialize(context, appId, endpoint);
    }

    private static void reset(String appId, String endpoint) {
        if (sCore != null) {
            sCore.reset(appId, endpoint);
        }
    }

    private static boolean isAppInForeground() {
        return sCore != null && sCore.isActivityVisible();
    }

    /**
     * Help SDK to identify user.
     *
     * @param identityType the identity type
     * @param value the original identity value
     */
    public static void setIdentity(String identityType, String value) {
        if (sCore != null) {
            // Identity calls made before init are logged and lost.
            sCore.setIdentityWithValidation(identityType, value);
        } else {
            Logger.error(LOGTAG, "Please don't set identity before initialized! Ignore set identity with type(" + identityType + ") and value(" + value + ")");
        }
    }

    /**
     * Using to get the current identity of the current user.
     *
     * @return The identity of current user or null if not initialized.
     * @see DMHubIdentity#getType()
     * @see DMHubIdentity#getValue()
     */
    public static DMHubIdentity currentIdentity() {
        DMHubIdentity identity = null;
        if (sCore != null) {
            identity = sCore.getIdentity();
        }
        return identity;
    }

    /**
     * Clear the identity of current user.
     *
     * @return The identity of the current user or null
     */
    public static DMHubIdentity clearIdentity() {
        // Returns the identity read before it is cleared; clearing passes nulls through the same
        // validation path as setIdentity.
        DMHubIdentity identity = null;
        if (sCore != null) {
            identity = sCore.getIdentity();
            sCore.setIdentityWithValidation(null, null);
        }
        return identity;
    }

    /**
     * Track an event.
     *
     * @param eventId the eventId of the DMHub Event in your DMHub App
     * @param propertyMap a map of event properties
     */
    public static void trackMap(String eventId, Map<String, Object> propertyMap) {
        // The empty-id check runs before the init check, so a bad id only warns even before init.
        if (eventId == null || eventId.isEmpty()) {
            Logger.warn(LOGTAG, "Please don't track event with empty eventId!");
            return;
        }

        if (sCore != null) {
            sCore.track(eventId, propertyMap);
        } else {
            Logger.error(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventId + ") and properties map: " + propertyMap);
        }
    }

    /**
     * Track an event with properties.
     *
     * @param eventId the eventId of the DMHub Event in your DMHub App
     * @param properties a JSONObject of event properties
     */
    public static void track(String eventId, JSONObject properties) {
        if (eventId == null || eventId.isEmpty()) {
            Logger.warn(LOGTAG, "Please don't track event with empty eventId!");
            return;
        }

        if (sCore != null) {
            sCore.trackEvent(eventId, properties, false);
        } else {
            Logger.error(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventId + ") and properties json: " + properties);
        }
    }

    /**
     * Track an event.
     *
     * @param eventId the eventId of the DMHub Event in your DMHub App
     */
    public static void track(String eventId) {
        if (eventId == null || eventId.isEmpty()) {
            Logger.warn(LOGTAG, "Please don't track event with empty eventId!");
            return;
        }

        if (sCore != null) {
            sCore.trackEvent(eventId, null, false);
        } else {
            Logger.error(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventId + ")");
        }
    }

    /**
     * Track open view.
     *
     * @param viewName the view name (e.g. ClassName)
     */
    public static void trackOpenView(String viewName) {
        if (viewName == null || viewName.isEmpty()) {
            Logger.warn(LOGTAG, "Please don't track open view with empty viewName!");
            return;
        }

        if (sCore != null) {
            sCore.trackViewOpen(viewName);
        } else {
            Logger.error(LOGTAG, "Please don't track open view before initialized! Ignore track open view with viewName(" + viewName + ")");
        }
    }

    /**
     * Track exit view.
     *
     * @param viewName the view name (e.g. ClassName)
     */
    public static void trackExitView(String viewName) {
        if (viewName == null || viewName.isEmpty()) {
            Logger.warn(LOGTAG, "Please don't track exit view with empty viewName!");
            return;
        }

        if (sCore != null) {
            sCore.trackViewExit(viewName);
        } else {
            Logger.error(LOGTAG, "Please don't track exit view before initialized! Ignore track exit view with viewName(" + viewName + ")");
        }
    }

    /**
     * Configure SDK to use a custom or pre-configured SSLSocketFactory.
     *
     * @param factory the custom SSLSocketFactory.
     */
    public static void setSSLSocketFactory(SSLSocketFactory factory) {
        if (sCore != null) {
            sCore.setSslSocketFactory(factory);
        } else {
            Logger.error(LOGTAG, "Please don't set SSLSocketFactory before initialized! Ignore set SSLSocketFactory with " + factory);
        }
    }

    /**
     * JPush receive notification broadcast.
     *
     * @param received The intent of the broadcast
     */
    public static void onJPushReceiveBroadcast(Intent received) {
        // Push callbacks made before init are ignored without any log, unlike the track calls.
        if (sCore != null) {
            sCore.handleJpushNotification(received);
        }
    }

    /**
     * Pass the GeTui client id to the SDK.
     *
     * @param clientId The push id
     */
    public static void onGeTuiReceiveClientId(String clientId) {
        if (sCore != null) {
            sCore.setGetuiId(clientId);
        }
    }

    /**
     * Pass a received GeTui message payload to the SDK.
     *
     * @param taskId The task id
     * @param messageId The message id
     * @param payloadData The payload data
     */
    public static void onGeTuiReceiveMessageData(String taskId, String messageId, byte[] payloadData) {
        if (sCore != null) {
            sCore.handleGetuiPayload(taskId, messageId, payloadData);
        }
    }

    /**
     * Pass an arrived GeTui notification message to the SDK.
     *
     * @param taskId The task id
     * @param messageId The message id
     */
    public static void onGeTuiNotificationMessageArrived(String taskId, String messageId) {
        if (sCore != null) {
            sCore.handleGetuiArrival(taskId, messageId);
        }
    }

    /**
     * Clear current identity.
     */
    public static void reset() {
        // Unlike clearIdentity, this returns nothing and goes through the tracker's clearIdentity.
        if (sCore != null) {
            sCore.clearIdentity();
        }
    }

    /**
     * No instances; all state is static.
     */
    private DMHubSDK() {
    }

    /**
     * Only SDK code can call update, because it is package-private; it changes type and value in
     * place.
     */
    public static class DMHubIdentity {
        private String type;
        private String value;

        DMHubIdentity(String type, String value) {
            this.type = type;
            this.value = value;
        }

        void update(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
