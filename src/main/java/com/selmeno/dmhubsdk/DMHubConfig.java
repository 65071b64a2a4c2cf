/*
 * Reads SDK settings once from the application's manifest meta-data and holds them for the rest of
 * the process. getInstance builds the single instance under a lock through createFromManifest, and
 * the constructor parses each key with a default, caps the bulk limit and prepares a TLS socket
 * factory. Most values are final; only the app id, the endpoint map and the socket factory can
 * change later, through updateAppId and setSSLSocketFactory.
 */
package com.selmeno.dmhubsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

class DMHubConfig {
    private static DMHubConfig instance;
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Keyed by app id; entries for earlier ids stay after updateAppId, so their endpoints can
     * still be looked up.
     */
    private final Map<String, String> endpoints = new HashMap<>();
    private String appId;
    private final int flushInterval;
    private final int bulkUploadLimit;
    private final boolean uploadOnlyWifi;
    private final int minimumActiveDuration;
    private final int activeTimeoutDuration;
    private final int maximumBackgroundDuration;
    private final int dataExpiration;
    private final String jpushAppKey;
    private final String pushAppKey;
    private SSLSocketFactory sslSocketFactory;
    /**
     * Static, so each construction overwrites it, and describe reports the value from the last
     * one.
     */
    private static boolean debugLoggingEnabled = false;

    /**
     * The lock makes concurrent first calls build one instance; later calls return it and do not
     * use the context.
     */
    static DMHubConfig getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (null == instance) {
                instance = createFromManifest(context);
            }
        }
        return instance;
    }

    /**
     * Returns false, after logging, when the context has no package manager or package name, or
     * when INTERNET is not granted.
     */
    static boolean hasInternetPermission(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (null == packageManager || null == packageName) {
            Logger.warn("DMHubSDK.Config", "Can't check configuration when using a Context with null packageManager or packageName!");
            return false;
        }

        int result = packageManager.checkPermission(Manifest.permission.INTERNET, packageName);
        if (result != PackageManager.PERMISSION_GRANTED) {
            Logger.logMissingPermission(Manifest.permission.INTERNET, "DMHubSDK will not work at all!");
            return false;
        }

        return true;
    }

    private static DMHubConfig createFromManifest(Context context) {
        String packageName = context.getPackageName();
        final ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing own package is treated as fatal instead of falling back to defaults.
            throw new RuntimeException(
                    "Can't configure DMHubSDK with package name: " + packageName,
                    e
            );
        }

        Bundle configBundle = appInfo.metaData;

        // Without any meta-data an empty bundle is used, so every default applies and the app id
        // ends up null.
        if (null == configBundle) {
            configBundle = new Bundle();
        }

        return new DMHubConfig(configBundle);
    }

    private DMHubConfig(Bundle configBundle) {
        SSLContext sslContext;
        SSLSocketFactory defaultFactory;
        try {
            // Initialising with three nulls uses the platform's default key managers, trust
            // managers and random source.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            defaultFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            Logger.info(
                    "DMHubSDK.Config",
                    "System has no SSL support. Built-in events endpoint will not be available.",
                    e
            );
            // A null factory is kept here; setSSLSocketFactory can still supply one later.
            defaultFactory = null;
        }

        sslSocketFactory = defaultFactory;

        debugLoggingEnabled = configBundle.getBoolean("com.selmeno.dmhubsdk.config.EnableDebugLogging", false);
        if (debugLoggingEnabled) {
            Logger.setLogLevel(android.util.Log.VERBOSE);
        }

        final String appId = configBundle
                .getString("com.selmeno.dmhubsdk.config.DMHubSDKAppId", "")
                .trim();

        // Whitespace is trimmed first, so an id made only of spaces counts as missing and appId
        // stays null.
        if (appId.isEmpty()) {
            Logger.error(
                    "DMHubSDK.Config",
                    "Could not get valid DMHubSDKAppId from meta data, this must be configured! Please get it from DMHub!"
            );
            this.appId = null;
        } else {
            this.appId = appId;
        }

        final String defaultEndpoint = "https://api.analytics.example";
        final String endpoint = configBundle
                .getString("com.selmeno.dmhubsdk.config.Endpoint", "")
                .trim();
        // Without an app id no endpoint entry is stored, so getEndpoint then returns null.
        if (null != this.appId) {
            endpoints.put(this.appId, endpoint.isEmpty() ? defaultEndpoint : endpoint);
        }

        flushInterval = configBundle.getInt("com.selmeno.dmhubsdk.config.FlushInterval", 30000);

        int bulkAmount = configBundle.getInt("com.selmeno.dmhubsdk.config.BulkUploadLimit", 40);
        // Limits above 50 fall back to 40: 60 becomes 40, while 50 stays 50.
        this.bulkUploadLimit = (bulkAmount <= 50) ? bulkAmount : 40;

        uploadOnlyWifi = configBundle.getBoolean("com.selmeno.dmhubsdk.config.UploadOnlyWifi", false);
        minimumActiveDuration = configBundle.getInt("com.selmeno.dmhubsdk.config.MinimumActiveDuration", 10000);
        activeTimeoutDuration = configBundle.getInt("com.selmeno.dmhubsdk.config.ActiveTimeoutDuration", Integer.MAX_VALUE);
        maximumBackgroundDuration = configBundle.getInt("com.selmeno.dmhubsdk.config.MaximumBackgroundDuration", 30000);
        // The default is five days in milliseconds, 1000*60*60*24*5 = 432,000,000, which fits in
        // an int.
        dataExpiration = configBundle.getInt("com.selmeno.dmhubsdk.config.DataExpiration", 1000 * 60 * 60 * 24 * 5);
        jpushAppKey = configBundle.getString("JPUSH_APPKEY", "").trim();
        pushAppKey = configBundle.getString("PUSH_APPKEY", "").trim();

        Logger.verbose("DMHubSDK.Config", describe());
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public int getBulkUploadLimit() {
        return bulkUploadLimit;
    }

    public boolean isUploadOnlyWifi() {
        return uploadOnlyWifi;
    }

    public int getMinimumActiveDuration() {
        return minimumActiveDuration;
    }

    public int getActiveTimeoutDuration() {
        return activeTimeoutDuration;
    }

    public int getMaximumBackgroundDuration() {
        return maximumBackgroundDuration;
    }

    public int getDataExpiration() {
        return dataExpiration;
    }

    public String getAppId() {
        return appId;
    }

    public String getEndpoint(String appId) {
        // A null or empty id, or an id with no entry, falls back to the current id's endpoint;
        // after updateAppId("B", url), a call with "A" still returns A's endpoint, while "X"
        // returns url.
        String endpoint = (null != appId && !appId.isEmpty()) ? endpoints.get(appId) : endpoints.get(this.appId);
        if (null == endpoint) {
            endpoint = endpoints.get(this.appId);
        }
        return endpoint;
    }

    public String[] updateAppId(String newAppId, String newEndpoint) {
        if (null == newAppId || newAppId.isEmpty() || null == newEndpoint || !newEndpoint.startsWith("http")) {
            return null;
        }

        // For the current id nothing changes, even if a different endpoint is passed, and the
        // caller gets null just as for invalid input.
        if (!newAppId.equals(appId)) {
            String oldAppId = appId;
            String oldEndpoint = endpoints.get(appId);
            appId = newAppId;
            endpoints.put(appId, newEndpoint);
            // Hands back the previous id and its endpoint; either may be null when no id was
            // configured before.
            return new String[] {oldAppId, oldEndpoint};
        }
        return null;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public String getJpushAppKey() {
        return jpushAppKey;
    }

    public String getPushAppKey() {
        return pushAppKey;
    }

    public String getAppKey(String pushType) {
        String appKey = null;
        // A null pushType makes the string switch throw NullPointerException; any type other than
        // the two cases returns null.
        switch (pushType) {
        case "jpush":
            appKey = jpushAppKey;
            break;
        case "getui":
            appKey = pushAppKey;
            break;
        default:
            break;
        }
        return appKey;
    }

    public String describe() {
        // Lists only some settings; minimum active duration, active timeout, data expiration and
        // the push keys are not included.
        return "DMHubSDK (2.0.0) configured with:\n" +
                "    DMHubSDKAppId: " + appId + "\n" +
                "    EnableDebugLogging: " + debugLoggingEnabled + "\n" +
                "    Endpoint: " + endpoints.get(appId) + "\n" +
                "    FlushInterval: " + flushInterval + "\n" +
                "    BulkUploadLimit: " + bulkUploadLimit + "\n" +
                "    UploadOnlyWifi: " + uploadOnlyWifi + "\n" +
                "    MaximumBackgroundDuration: " + maximumBackgroundDuration + "\n";
    }
}
