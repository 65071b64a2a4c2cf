/*
 * Keeps the SDK's persistent state in one private SharedPreferences file: generated device and
 * session ids, the last app id, the identity, app version, first-open flag, push ids and
 * registrations, cached device info and last-seen time. One process-wide instance is created with
 * the config it reads app ids and push app keys from. Reads fall back to defaults, and writes are
 * applied asynchronously and logged on failure. The generated ids are cached in memory after the
 * first refreshIds or saveIds. The identity object is also cached and updated in place, so callers
 * that need a snapshot must copy it.
 */
package com.selmeno.dmhubsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PreferenceStore {

    /**
     * Mutable holder for the four generated ids. saveIds updates it in place, so a reference to it
     * sees later changes.
     */
    static class StoredIds {
        StoredIds(String baseId, String sessionPath, String sessionPathLong, String deviceId) {
            this.baseId = baseId;
            this.sessionPath = sessionPath;
            this.sessionPathLong = sessionPathLong;
            this.deviceId = deviceId;
        }

        String getBaseId() {
            return baseId;
        }

        String getSessionPath() {
            return sessionPath;
        }

        String getSessionPathLong() {
            return sessionPathLong;
        }

        String getDeviceId() {
            return deviceId;
        }

        void update(String baseId, String sessionPath, String sessionPathLong, String deviceId) {
            this.baseId = baseId;
            this.sessionPath = sessionPath;
            this.sessionPathLong = sessionPathLong;
            this.deviceId = deviceId;
        }

        private String baseId;
        private String sessionPath;
        private String sessionPathLong;
        private String deviceId;
    }

    /**
     * Only the first call's context and config are used; later arguments are ignored.
     */
    static PreferenceStore getInstance(Context context, DMHubConfig config) {
        synchronized (instanceLock) {
            if (null == instance) {
                instance = new PreferenceStore(context, config);
            }
        }
        return instance;
    }

    private PreferenceStore(Context context, DMHubConfig config) {
        this.config = config;
        prefs = context.getSharedPreferences(PREF_INFO, Context.MODE_PRIVATE);
    }

    String getBaseId() {
        // Each getter builds the ids on first use from the current time, so the first getter call
        // of the process sets this session's seed.
        if (null == cachedIds) {
            refreshIds(System.currentTimeMillis());
        }

        return cachedIds.getBaseId();
    }

    String getSessionPath() {
        if (null == cachedIds) {
            refreshIds(System.currentTimeMillis());
        }

        return cachedIds.getSessionPath();
    }

    String getSessionPathLong() {
        if (null == cachedIds) {
            refreshIds(System.currentTimeMillis());
        }

        return cachedIds.getSessionPathLong();
    }

    String getDeviceId() {
        if (null == cachedIds) {
            refreshIds(System.currentTimeMillis());
        }

        return cachedIds.getDeviceId();
    }

    /**
     * Builds and stores the ids from a seed time. On the first run (no stored session path), with
     * device id 42, seed 1000 and app id hash 7, it gives utm "42.1000.7", session path
     * "42.1000.7.1000.1000.1" and long path "42.1000.1000.1000.1". On a later run with seed 2000,
     * the stored path's parts 0, 1 and 2 are kept, part 4 becomes the previous seed, the new seed
     * follows and the counter grows, giving "42.1000.7.1000.2000.2" and long path
     * "42.1000.1000.2000.2".
     */
    void refreshIds(long seed) {
        try {
            String seedString = String.valueOf(seed);
            String appIdHash = String.valueOf(Math.abs(config.getAppId().hashCode()));
            String utm = prefs.getString(KEY_UTM, null);

            String sessionPath = prefs.getString(KEY_SESSION_PATH, null);
            String deviceId = prefs.getString(KEY_DEVICE_ID, null);

            String sessionPathStringLong;
            String deviceIdString;
            String buildSign;

            final SharedPreferences.Editor editor = prefs.edit();

            // The device id is created once from the build signature's hash and reused from
            // storage afterwards, even when the session path is regenerated.
            if (deviceId == null) {
                buildSign = SdkUtil.getBuildSignature();
                deviceIdString = String.valueOf(Math.abs(buildSign.hashCode()));
                editor.putString(KEY_DEVICE_ID, deviceIdString);
            } else {
                deviceIdString = deviceId;
            }

            if (sessionPath == null) {
                utm = deviceIdString + "." + seedString + "." + appIdHash;
                editor.putString(KEY_UTM, utm);
                sessionPath = utm + "." + seedString + "." + seedString + "." + "1";
                sessionPathStringLong = deviceIdString + "." + seedString + "." + seedString + "." + seedString + "." + "1";
            } else {
                String[] sessionPaths = sessionPath.split("\\.");
                // The stored path must have at least six dot-separated parts with a numeric sixth
                // part; otherwise the exception path below applies.
                String order = String.valueOf(Integer.parseInt(sessionPaths[5]) + 1);
                sessionPath = sessionPaths[0] + "." + sessionPaths[1] + "." + sessionPaths[2] + "." + sessionPaths[4] + "." + seedString + "." + order;
                sessionPathStringLong = sessionPaths[0] + "." + sessionPaths[1] + "." + sessionPaths[4] + "." + seedString + "." + order;
            }

            editor.putString(KEY_SESSION_PATH, sessionPath);
            editor.apply();
            cachedIds = new StoredIds(utm, sessionPath, sessionPathStringLong, deviceIdString);
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
            // Stored ids that can't be rolled on are replaced by first-run ids from this seed.
            saveIds(seed);
        }
    }

    /**
     * Always rebuilds every id from scratch, including a new device id from the build signature,
     * and overwrites the stored values.
     */
    void saveIds(long seed) {
        try {
            String seedString = String.valueOf(seed);
            String appIdHash = String.valueOf(Math.abs(config.getAppId().hashCode()));
            String deviceIdString = String.valueOf(Math.abs(SdkUtil.getBuildSignature().hashCode()));
            String utm = deviceIdString + "." + seedString + "." + appIdHash;
            String sessionPathString = utm + "." + seedString + "." + seedString + "." + "1";
            String sessionPathStringLong = deviceIdString + "." + seedString + "." + seedString + "." + seedString + "." + "1";

            // The existing holder is updated rather than replaced, so references already handed
            // out see the new ids.
            if (null == cachedIds) {
                cachedIds = new StoredIds(utm, sessionPathString, sessionPathStringLong, deviceIdString);
            } else {
                cachedIds.update(utm, sessionPathString, sessionPathStringLong, deviceIdString);
            }

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_UTM, utm);
            editor.putString(KEY_SESSION_PATH, sessionPathString);
            editor.putString(KEY_DEVICE_ID, deviceIdString);
            editor.apply();
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
        }
    }

    /**
     * Returns the previously stored app id when it differs from the current one and stores the
     * current one. It returns null when they match or the write fails. On a first run, "" is
     * returned and the new id is saved; a null config app id is treated as "".
     */
    String consumeAppIdChange() {
        try {
            final String lastAppId = prefs.getString(KEY_APP_ID, "");
            final String currentAppId = config.getAppId() == null ? "" : config.getAppId();
            if (currentAppId.equals(lastAppId)) {
                return null;
            } else {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_APP_ID, currentAppId);
                editor.apply();

                return lastAppId;
            }
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
            return null;
        }
    }

    DMHubSDK.DMHubIdentity getIdentity() {
        // Lazily loaded once per store; missing keys become empty strings. The same object is
        // returned on every call.
        if (null == identity) {
            String type = prefs.getString(KEY_IDENTITY_TYPE, "");
            String value = prefs.getString(KEY_IDENTITY_VALUE, "");

            identity = new DMHubSDK.DMHubIdentity(type, value);
        }

        return identity;
    }

    DMHubSDK.DMHubIdentity setIdentity(String identityType, String identityValue) {
        try {
            // If either part is null or empty, both are cleared, so a half-set identity is never
            // stored. For example, type "phone" with value "" becomes "", "".
            boolean identityEmpty = (identityType == null || identityType.isEmpty()) || (identityValue == null || identityValue.isEmpty());

            String newIdentityType = identityEmpty ? "" : identityType;
            String newIdentityValue = identityEmpty ? "" : identityValue;

            // The old values are copied before the shared identity object is overwritten below, so
            // the comparison and the return value see the previous identity.
            DMHubSDK.DMHubIdentity oldIdentity = new DMHubSDK.DMHubIdentity(getIdentity().getType(), getIdentity().getValue());

            if (null == identity) {
                identity = new DMHubSDK.DMHubIdentity(newIdentityType, newIdentityValue);
            } else {
                identity.update(newIdentityType, newIdentityValue);
            }

            // An unchanged identity returns null and writes nothing. A change returns the old
            // identity, which may be the empty pair.
            if (newIdentityType.equals(oldIdentity.getType()) && newIdentityValue.equals(oldIdentity.getValue())) {
                return null;
            } else {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_IDENTITY_TYPE, newIdentityType);
                editor.putString(KEY_IDENTITY_VALUE, newIdentityValue);
                editor.apply();

                // Replacing a complete previous identity, or clearing it, regenerates all ids from
                // the current time, so the next user gets a fresh device and session id.
                if (!(oldIdentity.getType().isEmpty() || oldIdentity.getValue().isEmpty())) {
                    saveIds(System.currentTimeMillis());
                }

                return oldIdentity;
            }
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
            return null;
        }
    }

    /**
     * Returns the stored name and code only when a real earlier version existed. Stored "1.0"/3
     * with current "1.1"/4 returns ["1.0","3"]. A fresh install with stored ""/0 and current
     * "1.0"/1 writes both and returns null.
     */
    String[] updateAppVersion(String versionName, Integer versionCode) {
        try {
            String lastVersionName = "";
            Integer lastVersionCode = 0;
            String currentVersionName = versionName == null ? "" : versionName;
            Integer currentVersionCode = versionCode == null ? 0 : versionCode;

            // The last changed value decides whether the old version is returned
            boolean versionChanged = false;

            lastVersionName = prefs.getString(KEY_VERSION_NAME, "");
            lastVersionCode = prefs.getInt(KEY_VERSION_CODE, 0);

            final SharedPreferences.Editor editor = prefs.edit();

            if (!currentVersionName.equals(lastVersionName)) {
                editor.putString(KEY_VERSION_NAME, currentVersionName);
                versionChanged = !lastVersionName.isEmpty();
            }

            if (!currentVersionCode.equals(lastVersionCode)) {
                editor.putInt(KEY_VERSION_CODE, currentVersionCode);
                versionChanged = lastVersionCode != 0;
            }

            editor.apply();

            if (versionChanged) {
                return new String[]{lastVersionName, lastVersionCode.toString()};
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
            return null;
        }
    }

    boolean checkFirstOpen(boolean databaseExists) {
        // The result is cached in a static field, so every call in the process returns the answer
        // from the first call, even after markFirstOpenDone.
        if (firstOpen == null) {
            try {
                firstOpen = !(prefs.getBoolean(KEY_FIRST_OPEN, false)) && !databaseExists;
            } catch (Exception e) {
                // A read failure counts as not a first open.
                firstOpen = false;
            }
        }
        return firstOpen;
    }

    void markFirstOpenDone() {
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(KEY_FIRST_OPEN, true);
            editor.apply();
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
        }
    }

    /**
     * Only "jpush" and "getui" map to a key; any other channel, a missing value or a read failure
     * gives "".
     */
    String getPushId(String channel) {
        String keyName;
        switch (channel) {
            case "jpush": {
                keyName = KEY_JPUSH_ID;
                break;
            }
            case "getui": {
                keyName = KEY_GETUI_ID;
                break;
            }
            default: {
                return "";
            }
        }
        try {
            return prefs.getString(keyName, "");
        } catch (Exception e) {
            return "";
        }
    }

    void savePushId(String channel, String pushId) {
        // Null and whitespace-only ids are ignored, and an id equal to the stored one is not
        // rewritten.
        if (pushId != null && !pushId.trim().isEmpty()) {
            String keyName;
            switch (channel) {
                case "jpush": {
                    keyName = KEY_JPUSH_ID;
                    break;
                }
                case "getui": {
                    keyName = KEY_GETUI_ID;
                    break;
                }
                default: {
                    return;
                }
            }
            try {
                String lastPushId = prefs.getString(keyName, "");
                if (!pushId.equals(lastPushId)) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(keyName, pushId);
                    editor.apply();
                }
            } catch (Exception e) {
                Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
            }
        }
    }

    void savePushRegistration(String channel, JSONObject registration) {
        // The registration is stored as its JSON text; isPushRegistrationStale parses it back.
        if (registration == null) return;
        String keyName;
        switch (channel) {
            case "jpush": { keyName = KEY_JPUSH_REG; break; }
            case "getui": { keyName = KEY_GETUI_REG; break; }
            default: { return; }
        }
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(keyName, registration.toString());
            editor.apply();
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
        }
    }

    /**
     * False means nothing needs resending. That is the case for an unknown channel, an empty app
     * key or no stored push id, and when the cached registration matches. True is returned when no
     * registration is cached, the cache is not valid JSON, or its appKey, pushId, identityType or
     * identityValue differ from the current ones. optString turns missing fields into "".
     */
    boolean isPushRegistrationStale(String channel) {
        String appKey;
        String tokenKey;
        String regKey;
        switch (channel) {
            case "jpush": { appKey = config.getJpushAppKey(); tokenKey = KEY_JPUSH_ID; regKey = KEY_JPUSH_REG; break; }
            case "getui": { appKey = config.getPushAppKey(); tokenKey = KEY_GETUI_ID; regKey = KEY_GETUI_REG; break; }
            default: return false;
        }
        if (appKey.isEmpty()) return false;
        String token = prefs.getString(tokenKey, "");
        if (token.isEmpty()) return false;
        String cachedReg = prefs.getString(regKey, null);
        if (cachedReg == null) return true;
        try {
            JSONObject json = new JSONObject(cachedReg);
            if (!appKey.equals(json.optString("appKey"))) return true;
            if (!token.equals(json.optString("pushId"))) return true;
            String currentIdentityType = prefs.getString(KEY_IDENTITY_TYPE, "");
            if (!currentIdentityType.equals(json.optString("identityType"))) return true;
            String currentIdentityValue = prefs.getString(KEY_IDENTITY_VALUE, "");
            if (!currentIdentityValue.equals(json.optString("identityValue"))) return true;
            return false;
        } catch (JSONException e) {
            return true;
        }
    }

    void saveCachedDeviceInfo(JSONObject info) {
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DEVICE_INFO, info.toString());
            editor.apply();
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
        }
    }

    boolean isDeviceInfoChanged(Map<String, String> currentInfo) {
        // Returns false when the map is null or has none of imei, serial and androidId, so a map
        // holding only mac is never reported as changed.
        if (currentInfo == null || (currentInfo.get("imei") == null && currentInfo.get("serial") == null && currentInfo.get("androidId") == null))
            return false;
        String cachedInfo = prefs.getString(KEY_DEVICE_INFO, null);
        // No cached copy counts as changed, which is the state clearPushCache leaves behind.
        if (cachedInfo == null) return true;
        try {
            JSONObject json = new JSONObject(cachedInfo);
            // The utm and the identity are part of the comparison, so a new user or regenerated
            // ids also trigger a resend. Missing map entries and missing JSON fields both compare
            // as "".
            if (!prefs.getString(KEY_UTM, "").equals(json.optString("utm"))) return true;
            if (!prefs.getString(KEY_IDENTITY_TYPE, "").equals(json.optString("identityType"))) return true;
            if (!prefs.getString(KEY_IDENTITY_VALUE, "").equals(json.optString("identityValue"))) return true;
            String currentImei = currentInfo.get("imei") == null ? "" : currentInfo.get("imei");
            if (!currentImei.equals(json.optString("imei"))) return true;
            String currentSerial = currentInfo.get("serial") == null ? "" : currentInfo.get("serial");
            if (!currentSerial.equals(json.optString("serial"))) return true;
            String currentAndroidId = currentInfo.get("androidId") == null ? "" : currentInfo.get("androidId");
            if (!currentAndroidId.equals(json.optString("androidId"))) return true;
            String currentMac = currentInfo.get("mac") == null ? "" : currentInfo.get("mac");
            if (!currentMac.equals(json.optString("mac"))) return true;
            return false;
        } catch (JSONException e) {
            return true;
        }
    }

    long getLastSeenTime() {
        try {
            // 0 means no time has been stored yet, or the read failed.
            return prefs.getLong(KEY_LAST_SEEN_TIME, 0);
        } catch (Exception e) { return 0; }
    }

    void setLastSeenTime(long time) {
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_LAST_SEEN_TIME, time);
            editor.apply();
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
        }
    }

    /**
     * Only the cached device info and the two registrations are removed. The push ids stay, so
     * both staleness checks will report true while a token and app key exist.
     */
    void clearPushCache() {
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_DEVICE_INFO);
            editor.remove(KEY_JPUSH_REG);
            editor.remove(KEY_GETUI_REG);
            editor.apply();
        } catch (Exception e) {
            Logger.error(LOGTAG, "Couldn't write internal DMHubSDK shared preferences!", e);
        }
    }

    private static final Object instanceLock = new Object();
    private static PreferenceStore instance;
    private final DMHubConfig config;
    private final SharedPreferences prefs;
    /**
     * Null until the first refreshIds or saveIds; the id getters fill it on demand.
     */
    private StoredIds cachedIds;
    private static final String LOGTAG = "DMHubSDK.Spf";

    /**
     * The short key strings below are the names stored in the preference file, so renaming one
     * loses the value already saved under it.
     */
    private static final String PREF_INFO = "com.selmeno.dmhubsdk.info";
    private static final String KEY_UTM = "a2";
    private static final String KEY_SESSION_PATH = "b2";
    private static final String KEY_DEVICE_ID = "c2";
    private static final String KEY_APP_ID = "d2";
    private static final String KEY_IDENTITY_VALUE = "f2";
    private static final String KEY_IDENTITY_TYPE = "e2";
    private static final String KEY_DEVICE_INFO = "g2";

    private static final String KEY_VERSION_NAME = "b1";
    private static final String KEY_VERSION_CODE = "c1";
    private static final String KEY_JPUSH_ID = "e1";
    private static final String KEY_GETUI_ID = "f1";
    private static final String KEY_JPUSH_REG = "h2";
    private static final String KEY_GETUI_REG = "i2";
    private static final String KEY_LAST_SEEN_TIME = "d1";
    private static final String KEY_FIRST_OPEN = "a1";

    /**
     * Static, so the first-open answer is shared by every store instance in the process.
     */
    private static Boolean firstOpen;
    /**
     * Shared cached identity, which setIdentity changes in place; callers such as the tracker
     * return a copy.
     */
    private DMHubSDK.DMHubIdentity identity;
}
