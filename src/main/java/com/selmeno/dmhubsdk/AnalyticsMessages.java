/*
 * Turns tracking calls made on any thread into Android Messages that run one at a time on a
 * background HandlerThread. That thread writes events to a local database, uploads them in batches
 * and sends push and device registration data as JSON over HTTP. Callers build an immutable
 * description object and hand it to an enqueue method, which posts it to the Worker. The Worker's
 * AnalyticsMessageHandler switches on the message code, updates the PreferenceStore and database,
 * and decides whether to upload now, schedule a delayed flush, or back off after a failure. The
 * static maps and the failure and retry counters are read and written only from handler code on
 * the worker thread, while mHandler is guarded by mHandlerLock because callers touch it from other
 * threads.
 */
package com.selmeno.dmhubsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage communication of events with the internal database and the DMHub servers.
 * <p/>
 * <p>
 * This class straddles the thread boundary between user threads and
 * a logical DMHub thread.
 */
class AnalyticsMessages {

    /**
     * Do not call directly. You should call AnalyticsMessages.getInstance()
     */
    private AnalyticsMessages(DMHubTracker tracker) {
        // The config, preference store and context are taken from the first tracker only and are
        // shared by both the caller threads and the worker thread for the life of the singleton.
        mConfig = tracker.getConfig();
        mPreferenceStore = tracker.getStorage();
        mContext = tracker.getContext();
        // Creating the Worker starts its HandlerThread right away, so building the singleton also
        // starts the background thread.
        mWorker = new Worker();
    }

    /**
     * Use this to get an instance of AnalyticsMessages instead of creating one directly
     * for yourself.
     */
    static AnalyticsMessages getInstance(DMHubTracker tracker) {
        // The lock makes the null check and construction atomic, so concurrent first callers get
        // one instance; a tracker passed in later calls is ignored once the instance exists.
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new AnalyticsMessages(tracker);
            }
        }
        // sInstance is read after leaving the block; it is never reset to null in this class, so
        // the value set inside the lock is what is returned.
        return sInstance;
    }

    void enqueueEvent(EventDescription eventDescription) {
        // Message.obtain reuses a pooled Message; the description rides in obj and is cast back by
        // the handler according to the what code.
        Message m = Message.obtain();
        m.what = Worker.ENQUEUE_EVENT;
        m.obj = eventDescription;

        // post returns at once; the event is built, stamped with device data and stored later on
        // the worker thread, not on the caller's thread.
        mWorker.post(m);
    }

    /**
     * The UTM flag is handled on the worker so that id changes in the preference store are ordered
     * with respect to events already queued.
     */
    void enqueueSetUtm(SetUtmDescription utmDescription) {
        Message m = Message.obtain();
        m.what = Worker.SET_UTM;
        m.obj = utmDescription;

        mWorker.post(m);
    }

    void enqueuePushInfo(PushInfoDescription pushInfoDescription) {
        // A delay of 0 queues the push info behind whatever is already waiting on the worker.
        enqueuePushInfo(pushInfoDescription, 0);
    }

    /**
     * The delayed form lets identity changes wait before re-sending push registration, as done
     * with 3000 ms in the SET_IDENTITY branch.
     */
    void enqueuePushInfo(PushInfoDescription pushInfoDescription, long delayMs) {
        Message m = Message.obtain();
        m.what = Worker.ENQUEUE_PUSH_INFO;
        m.obj = pushInfoDescription;

        // The delay is relative to now on the handler's clock; messages posted with a delay may
        // run after later posts with none.
        mWorker.postDelayed(m, delayMs);
    }

    /**
     * The raw Intent is passed through so that action and extras are read on the worker thread
     * rather than in the caller.
     */
    void enqueueJpushNotification(JpushNotiDescription pushNotiDescription) {
        Message m = Message.obtain();
        m.what = Worker.ENQUEUE_JPUSH_NOTIFICATION;
        m.obj = pushNotiDescription;

        mWorker.post(m);
    }

    /**
     * Null or empty payload and ids are checked only later, inside handleGetuiNotification on the
     * worker.
     */
    void enqueueGetuiNotification(GetuiNotiDescription pushNotiDescription) {
        Message m = Message.obtain();
        m.what = Worker.ENQUEUE_GETUI_NOTIFICATION;
        m.obj = pushNotiDescription;

        mWorker.post(m);
    }

    /**
     * Public entry for a device info check; the delayed overload below is private and only the
     * worker uses a non-zero delay.
     */
    void enqueueDeviceInfo(DeviceInfoDescription deviceInfoDescription) {
        enqueueDeviceInfo(deviceInfoDescription, 0);
    }

    /**
     * Called both from callers and from handler code on the worker thread itself, where it simply
     * appends to the same queue.
     */
    private void enqueueDeviceInfo(DeviceInfoDescription deviceInfoDescription, long delayMs) {
        Message m = Message.obtain();
        m.what = Worker.ENQUEUE_DEVICE_INFO;
        m.obj = deviceInfoDescription;

        mWorker.postDelayed(m, delayMs);
    }

    void enqueueSetIdentity(SetIdentityDescription identityDescription) {
        Message m = Message.obtain();
        m.what = Worker.SET_IDENTITY;
        m.obj = identityDescription;

        mWorker.post(m);
    }

    /**
     * Only the app name goes into obj, not the description, because the FLUSH_QUEUE branch casts
     * obj to String and hasMessages and removeMessages look up pending flushes by that object.
     */
    void enqueueFlush(FlushDescription flushDescription) {
        Message m = Message.obtain();
        m.what = Worker.FLUSH_QUEUE;
        m.obj = flushDescription.getAppName();

        mWorker.post(m);
    }

    /**
     * Base of every description: timestamp is in milliseconds and becomes the event date or the
     * stored notification time, and appName selects the database rows and the endpoint URL.
     */
    static class DMHubDescription {
        private final long timestamp;
        private final String appName;

        DMHubDescription(long timestamp, String appName) {
            this.timestamp = timestamp;
            this.appName = appName;
        }
        long getTimestamp() {
            return timestamp;
        }
        String getAppName() {
            return appName;
        }
    }

    /**
     * Carries one tracked event; properties may be null, and immediate is passed unchanged to
     * DMHubDbAdapter.insertEvent.
     */
    static class EventDescription extends DMHubDescription {
        private final String eventName;
        /**
         * This object is written into by buildEventJson when it is non-null, so after processing
         * it holds the full outgoing message.
         */
        private final JSONObject properties;
        private final boolean immediate;

        EventDescription (long timestamp, String appName, String name, JSONObject properties, boolean immediate) {
            super(timestamp, appName);
            this.eventName = name;
            this.properties = properties;
            this.immediate = immediate;
        }

        String getEventName() { return eventName; }
        JSONObject getProperties() { return properties; }
        boolean isImmediate() { return immediate; }
    }

    /**
     * True saves ids and schedules a device info check; false lets consumeAppIdChange decide
     * between refreshIds and saveIds.
     */
    static class SetUtmDescription extends DMHubDescription {
        private final boolean utmEnabled;

        SetUtmDescription(long timestamp, String appName, boolean utmEnabled) {
            super(timestamp, appName);
            this.utmEnabled = utmEnabled;
        }

        boolean isUtmEnabled() {
            return utmEnabled;
        }
    }

    /**
     * A null pushId tells the handler to look the id up itself through getPushIdForProvider for
     * the named provider.
     */
    static class PushInfoDescription extends DMHubDescription {
        private final String provider;
        private final String pushId;

        /**
         * provider is matched by string, and only "jpush" and "getui" resolve to a lookup; any
         * other value with a null pushId saves null.
         */
        PushInfoDescription(long timestamp, String appName, String provider, String pushId) {
            super(timestamp, appName);
            this.provider = provider;
            this.pushId = pushId;
        }

        String getProvider() {
            return provider;
        }

        String getPushId() {
            return pushId;
        }
    }

    /**
     * Wraps a broadcast Intent whose action and extras decide between a registration update and a
     * notification event.
     */
    static class JpushNotiDescription extends DMHubDescription {
        private final Intent intent;

        JpushNotiDescription(long timestamp, String appName, Intent intent) {
            super(timestamp, appName);
            this.intent = intent;
        }

        Intent getIntent() {
            return intent;
        }
    }

    /**
     * A null payload marks a received notification whose time is remembered; a non-null payload
     * produces an event.
     */
    static class GetuiNotiDescription extends DMHubDescription {
        private final String messageId;
        private final String taskId;
        private final String payload;

        GetuiNotiDescription(long timestamp, String appName, String messageId, String taskId, String payload) {
            super(timestamp, appName);
            this.messageId = messageId;
            this.taskId = taskId;
            this.payload = payload;
        }

        String getMessageId() {
            return messageId;
        }

        String getTaskId() {
            return taskId;
        }

        String getPayload() {
            return payload;
        }
    }

    /**
     * Holds no data of its own; the device map is read fresh from SystemInfo when the message is
     * handled.
     */
    static class DeviceInfoDescription extends DMHubDescription {
        DeviceInfoDescription(long timestamp, String appName) {
            super(timestamp, appName);
        }
    }

    /**
     * When force is true, the handler re-sends device and push info even when setIdentity reports
     * no new identity.
     */
    static class SetIdentityDescription extends DMHubDescription {
        private final String type;
        private final String value;
        private boolean force;

        SetIdentityDescription(long timestamp, String appName, String type, String value) {
            // The four-argument form means a normal, non-forced identity change.
            this(timestamp, appName, type, value, false);
        }

        SetIdentityDescription(long timestamp, String appName, String type, String value, boolean force) {
            super(timestamp, appName);
            this.type = type;
            this.value = value;
            this.force = force;
        }

        String getIdentityType() { return type; }
        String getIdentityValue() { return value; }
        boolean isForce() { return force; }
    }

    static class FlushDescription extends DMHubDescription {
        /**
         * Only its app name reaches the worker; enqueueFlush drops the timestamp.
         */
        FlushDescription(long timestamp, String appName) {
            super(timestamp, appName);
        }
    }

    // Worker will manage the (at most single) IO thread associated with
    // this AnalyticsMessages instance.
    class Worker {

        /**
         * The handler is created eagerly here; later it is replaced only by postDelayed after a
         * kill or a crash set it to null.
         */
        Worker() {
            mHandler = createHandler();
        }

        /**
         * Each call starts a new background-priority thread with its own Looper; the old thread is
         * not reused once its looper has quit.
         */
        Handler createHandler() {
            final HandlerThread thread =
                    new HandlerThread("com.selmeno.dmhubsdk.AnalyticsWorker", Process.THREAD_PRIORITY_BACKGROUND);
            // start must come before getLooper, which waits until the thread has prepared its
            // Looper.
            thread.start();
            return new AnalyticsMessageHandler(thread.getLooper());
        }

        void post(Message msg) {
            // Zero delay still goes through the same lock and lazy recreation as postDelayed.
            postDelayed(msg, 0);
        }

        void postDelayed(Message msg, long delayMs) {
            // The lock pairs with the kill and crash paths that null mHandler under the same lock,
            // so a message is never sent to a handler being torn down in the middle of this check.
            synchronized (mHandlerLock) {
                if (mHandler == null) {
                    // After a kill or an unhandled exception the next post starts a fresh thread,
                    // so the worker recovers on demand.
                    mHandler = createHandler();
                }
                mHandler.sendMessageDelayed(msg, delayMs);
            }
        }

        class AnalyticsMessageHandler extends Handler {
            AnalyticsMessageHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Logger.ignore is used for every trace line in this handler.
                Logger.ignore("DMHubSDK.Messages handleMessage ---> msg: " + msg);
                // SystemInfo and the database adapter are fetched lazily on the first message, so
                // that their setup runs on the worker thread and not on the caller's.
                if (mSystemInfo == null) {
                    mSystemInfo = SystemInfo.getInstance(mContext);
                }
                if (mDbAdapter == null) {
                    // mDbAdapter lives on the Worker, not the handler, so this expiry sweep runs
                    // once per Worker even if the handler thread is recreated later.
                    mDbAdapter = DMHubDbAdapter.getInstance(mContext);
                    // Rows older than now minus the configured data expiration are removed; for
                    // example an expiration of 86400000 ms removes rows more than one day old.
                    mDbAdapter.deleteExpiredEvents(System.currentTimeMillis()-mConfig.getDataExpiration());
                }

                try {
                    // -3 means nothing was inserted; only the ENQUEUE_EVENT branch replaces it
                    // with insertEvent's result, so the other branches never trigger the upload
                    // logic at the end.
                    int queueDepth = -3;
                    // Stays null for KILL_WORKER and unknown codes, which keeps the immediate-send
                    // branch below from running for them.
                    String appName = null;

                    if (msg.what == ENQUEUE_EVENT) {
                        EventDescription eventDescription = (EventDescription) msg.obj;
                        appName = eventDescription.getAppName();
                        try {
                            // Remains null for an update event that is not recorded, so nothing is
                            // inserted.
                            JSONObject message = null;
                            // An update event is recorded only when updateAppVersion returns the
                            // previous version name and code. Otherwise message stays null and
                            // nothing is inserted.
                            if (eventDescription.getEventName().equals("mobile_app_updated")) {
                                // The version name and code are compared against the stored ones;
                                // a non-null result holds the old name at index 0 and the old code
                                // as a string at index 1.
                                String[] old = mPreferenceStore.updateAppVersion(mSystemInfo.getVersionName(), mSystemInfo.getVersionCode());
                                if (old != null) {
                                    message = buildEventJson(eventDescription);
                                    message.put("oldVersion", old[0]);
                                    // The stored code is parsed back to an Integer; for example
                                    // old {"1.4", "14"} adds oldVersion "1.4" and oldVersionCode
                                    // 14.
                                    message.put("oldVersionCode", Integer.valueOf(old[1]));
                                }
                            } else {
                                // When properties is non-null, buildEventJson writes into that
                                // same object, so the targetName read below is the filled-in and
                                // possibly truncated value.
                                message = buildEventJson(eventDescription);
                                if (eventDescription.getEventName().equals("open_mobile_view")) {
                                    String targetName = eventDescription.properties.optString("targetName");
                                    // Remembers when the view opened, keyed by target name; a
                                    // second open for the same name overwrites the first time.
                                    viewOpenTimes.put(targetName, eventDescription.getTimestamp());
                                } else if (eventDescription.getEventName().equals("exit_mobile_view")) {
                                    String targetName = eventDescription.properties.optString("targetName");
                                    // Looks up the matching open time so that a duration can be
                                    // attached to the exit event.
                                    Long openTime = viewOpenTimes.get(targetName);
                                    if (openTime == null) {
                                        // With no recorded open, the open is placed 10 ms before
                                        // the exit, so viewDuration comes out as 10.
                                        openTime = eventDescription.getTimestamp() - 10;
                                    } else {
                                        // Removing the entry means a repeated exit for the same
                                        // view falls back to the 10 ms case.
                                        viewOpenTimes.remove(targetName);
                                    }
                                    // Worked example: an open at 1000 and an exit at 4500 give
                                    // viewDuration 3500 ms.
                                    message.put("viewDuration", eventDescription.getTimestamp() - openTime);
                                }
                            }

                            if (message != null) {
                                Logger.ignore("DMHubSDK.Messages handleMessage ---> Receive event: " + eventDescription.getEventName());
                                // insertEvent's return value feeds the upload decision after the
                                // branches; a positive count can schedule a flush, and reaching
                                // the bulk limit or a return of -2 can send at once.
                                queueDepth = mDbAdapter.insertEvent(message, appName, eventDescription.isImmediate());
                            }
                        } catch (JSONException e) {
                            // A JSON failure drops only this event and leaves queueDepth at -3, so
                            // the worker keeps running.
                            Logger.error(LOGTAG, "Exception tracking event " + eventDescription.getEventName(), e);
                        }
                    } else if (msg.what == SET_UTM) {
                        SetUtmDescription setUtmDescription = (SetUtmDescription) msg.obj;
                        appName = setUtmDescription.getAppName();
                        if (setUtmDescription.isUtmEnabled()) {
                            // Enabling saves ids using the description's timestamp, then asks for
                            // a fresh device info check.
                            mPreferenceStore.saveIds(setUtmDescription.getTimestamp());
                            // The device info check is queued on this same worker and runs after
                            // the current message returns.
                            enqueueDeviceInfo(new DeviceInfoDescription(System.currentTimeMillis(), appName));
                        } else {
                            // When disabled, the value from consumeAppIdChange chooses the path:
                            // null or empty calls refreshIds, anything else saveIds.
                            String lastAppId = mPreferenceStore.consumeAppIdChange();
                            if (lastAppId == null || lastAppId.isEmpty()) {
                                mPreferenceStore.refreshIds(setUtmDescription.getTimestamp());
                            } else {
                                mPreferenceStore.saveIds(setUtmDescription.getTimestamp());
                            }
                        }

                    } else if (msg.what == ENQUEUE_PUSH_INFO) {
                        PushInfoDescription pushInfoDescription = (PushInfoDescription) msg.obj;
                        appName = pushInfoDescription.getAppName();
                        // A caller-supplied id wins; otherwise the id is read from the provider
                        // library through reflection and may be null when the library is absent.
                        mPreferenceStore.savePushId(
                                pushInfoDescription.getProvider(),
                                pushInfoDescription.getPushId() != null
                                        ? pushInfoDescription.getPushId()
                                        : getPushIdForProvider(pushInfoDescription.getProvider()));
                        // Registration is posted only when the preference store reports it as
                        // stale, which avoids a network call on every check.
                        if (mPreferenceStore.isPushRegistrationStale(pushInfoDescription.getProvider())) {
                            JSONObject pushInfo = buildPushInfo(pushInfoDescription.getProvider());
                            Logger.ignore("DMHubSDK.Messages handleMessage ---> Update push Info: " + pushInfo);
                            // buildPushInfo returns null only on a JSON error, and then nothing is
                            // sent.
                            if (pushInfo != null) {
                                postPushInfo(pushInfo, appName);
                            }
                        }

                    } else if (msg.what == ENQUEUE_JPUSH_NOTIFICATION) {
                        JpushNotiDescription jpushNotiDescription = (JpushNotiDescription) msg.obj;
                        appName = jpushNotiDescription.getAppName();
                        // The notification handler may queue further events or push info messages
                        // but never inserts into the database directly.
                        handleJpushNotification(jpushNotiDescription);

                    } else if (msg.what == ENQUEUE_GETUI_NOTIFICATION) {
                        GetuiNotiDescription getuiNotiDescription = (GetuiNotiDescription) msg.obj;
                        appName = getuiNotiDescription.getAppName();
                        handleGetuiNotification(getuiNotiDescription);

                    } else if (msg.what == ENQUEUE_DEVICE_INFO) {
                        DeviceInfoDescription deviceInfoDescription = (DeviceInfoDescription) msg.obj;
                        appName = deviceInfoDescription.getAppName();
                        // The device map is rebuilt each time and compared with the cached copy,
                        // so unchanged device data causes no upload.
                        Map<String, String> newDeviceInfo = SystemInfo.getDeviceInfo(mContext);
                        if (mPreferenceStore.isDeviceInfoChanged(newDeviceInfo)) {
                            JSONObject deviceInfo = buildDeviceInfo(newDeviceInfo);
                            Logger.ignore("DMHubSDK.Messages handleMessage ---> Update device Info: " + deviceInfo);
                            if (deviceInfo != null) {
                                // postDeviceInfo updates the cached copy only after a successful
                                // reply, so a failed post is compared as changed again on the next
                                // check.
                                postDeviceInfo(deviceInfo, appName);
                            }
                        }

                    } else if (msg.what == SET_IDENTITY) {
                        SetIdentityDescription setIdentityDescription = (SetIdentityDescription) msg.obj;
                        appName = setIdentityDescription.getAppName();
                        // setIdentity returns the new identity, or null, which the code treats as
                        // no change unless force is set.
                        DMHubSDK.DMHubIdentity newIdentity = mPreferenceStore.setIdentity(setIdentityDescription.getIdentityType(),
                                setIdentityDescription.getIdentityValue());
                        if (setIdentityDescription.isForce() || newIdentity != null) {
                            // A forced call with a null or blank resulting identity saves fresh
                            // ids before the re-sends are queued.
                            if (setIdentityDescription.isForce()
                                    && (newIdentity == null || newIdentity.getType().isEmpty() || newIdentity.getValue().isEmpty())) {
                                mPreferenceStore.saveIds(System.currentTimeMillis());
                            }
                            // The 3000 ms delay lets the identity change settle before device and
                            // push info, which read it, are rebuilt.
                            enqueueDeviceInfo(new DeviceInfoDescription(System.currentTimeMillis(), appName), 3000);
                            // A null pushId makes the push info branch look up each provider's id
                            // itself when the delayed message runs.
                            enqueuePushInfo(new PushInfoDescription(System.currentTimeMillis(), appName, "jpush", null), 3000);
                            enqueuePushInfo(new PushInfoDescription(System.currentTimeMillis(), appName, "getui", null), 3000);
                        }

                    } else if (msg.what == FLUSH_QUEUE) {
                        appName = (String) msg.obj;
                        // Flush requests go through the same network check as automatic uploads.
                        sendEventsIfReady(mDbAdapter, appName);

                    } else if (msg.what == KILL_WORKER) {
                        Logger.warn(LOGTAG, "Worker received a hard kill. Dumping all events and force-killing. Thread id: " + Thread.currentThread().getId());
                        synchronized (mHandlerLock) {
                            // All stored events are discarded, and nulling mHandler under the lock
                            // makes the next post build a new thread.
                            mDbAdapter.resetDatabase();
                            mHandler = null;
                            final Looper looper = Looper.myLooper();
                            if (looper != null) {
                                // quit drops everything still queued on this looper, including
                                // pending flushes and delayed messages.
                                looper.quit();
                            }
                        }

                    } else {
                        Logger.error(LOGTAG, "Unexpected message received by DMHubSDK worker: " + msg);
                    }

                    // Immediate upload happens only when no failure is outstanding; during backoff
                    // the scheduled retry flush does the sending instead.
                    if ((queueDepth >= mConfig.getBulkUploadLimit() || queueDepth == -2) && mFailureCount <= 0 && appName != null) {
                        sendEventsIfReady(mDbAdapter, appName);

                    } else if (queueDepth > 0 && !hasMessages(FLUSH_QUEUE, appName)) {
                        long flushInterval = mConfig.getFlushInterval();
                        // A negative flush interval turns off timed flushing, leaving uploads to
                        // the bulk limit or to explicit flushes.
                        if (flushInterval >= 0) {
                            Message flushMsg = Message.obtain();
                            flushMsg.what = FLUSH_QUEUE;
                            flushMsg.obj = appName;
                            // The timed flush is posted on this handler directly, not through
                            // mWorker, because the code is already on the worker thread.
                            sendMessageDelayed(flushMsg, flushInterval);
                        }
                    }

                } catch (final Exception e) {
                    Logger.error(LOGTAG, "Worker threw an unhandled exception!", e);
                    synchronized (mHandlerLock) {
                        // Any exception escaping a branch tears down this thread; the next post
                        // through the Worker sees null and starts a new one.
                        mHandler = null;
                        try {
                            final Looper looper = Looper.myLooper();
                            if (looper != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    // quitSafely still delivers messages already due and drops
                                    // later ones; quit, the only option before API 18, drops all
                                    // of them.
                                    looper.quitSafely();
                                } else {
                                    looper.quit();
                                }
                            }
                            Logger.error(LOGTAG, "DMHubSDK will not process any more analytics messages!", e);
                        } catch (final Exception tooLate) {
                            Logger.error(LOGTAG, "Could not halt looper!", tooLate);
                        }
                    }
                }
            }// handleMessage

            /**
             * Maps the provider string to its reflective lookup; any other provider gets null.
             */
            private String getPushIdForProvider(String provider) {
                switch (provider) {
                    case "jpush":
                        return getJpushRegistrationId();
                    case "getui":
                        return getGetuiClientId();
                }
                return null;
            }

            private String getJpushRegistrationId() {
                try {
                    // Reflection keeps the push library optional: when the class or method is
                    // missing, the exception is caught and null is returned.
                    Class<?> jPushClass = Class.forName("cn.jpush.android.api.JPushInterface");
                    Method method = jPushClass.getMethod("getRegistrationID", Context.class);
                    // A null receiver is passed because getRegistrationID is called as a static
                    // method.
                    return (String) method.invoke(null, mContext);
                } catch (Exception e) {
                    return null;
                }
            }

            private String getGetuiClientId() {
                try {
                    Class<?> pushManagerClass = Class.forName("com.igexin.sdk.PushManager");
                    // Getui's id needs the manager singleton first, then an instance call with the
                    // Context.
                    Method getInstance = pushManagerClass.getMethod("getInstance");
                    Method getClientId = pushManagerClass.getMethod("getClientid", Context.class);
                    Object pushManager = getInstance.invoke(null);
                    return (String) getClientId.invoke(pushManager, mContext);
                } catch (Exception e) {
                    return null;
                }
            }

            private void handleJpushNotification(JpushNotiDescription jpushNotiDescription) {
                // With no configured app key, every jpush intent is ignored.
                String appKey = mConfig.getJpushAppKey();
                if (appKey.isEmpty()) {
                    return;
                }
                Intent intent = jpushNotiDescription.getIntent();
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }

                // A registration broadcast is accepted only when it carries the configured app
                // key, so ids meant for another app key are dropped.
                if (action.equals("cn.jpush.android.intent.REGISTRATION")) {
                    String eventAppKey = extras.getString("cn.jpush.android.APPKEY");
                    if (eventAppKey == null) {
                        return;
                    }
                    if (eventAppKey.isEmpty() || !eventAppKey.equals(appKey)) {
                        return;
                    }
                    String pushId = extras.getString("cn.jpush.android.REGISTRATION_ID");
                    if (pushId == null || pushId.isEmpty()) {
                        return;
                    }
                    // The new id goes through the normal push info path, where it is saved and
                    // posted if the registration is stale.
                    enqueuePushInfo(new PushInfoDescription(
                            System.currentTimeMillis(),
                            jpushNotiDescription.getAppName(),
                            "jpush",
                            pushId
                    ));
                } else if (action.equals("cn.jpush.android.intent.MESSAGE_RECEIVED")
                        || action.equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                        || action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")) {
                    // cn.jpush.android.intent.MESSAGE_RECEIVED <---> cn.jpush.android.MESSAGE
                    // cn.jpush.android.intent.NOTIFICATION_RECEIVED <---> cn.jpush.android.EXTRA
                    // cn.jpush.android.intent.NOTIFICATION_OPENED <---> cn.jpush.android.EXTRA
                    String jsonStr = extras.getString(action.equals("cn.jpush.android.intent.MESSAGE_RECEIVED") ? "cn.jpush.android.MESSAGE" : "cn.jpush.android.EXTRA");
                    // Each accepted action reads the extra named in the comment above; a missing
                    // extra ends handling with no event.
                    if (jsonStr == null) {
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // findCampaignKey picks which key in the payload identifies the campaign;
                        // null means the payload is not tracked.
                        String campaignKey = SdkUtil.findCampaignKey(jsonObject);
                        if (campaignKey == null) {
                            return;
                        }
                        String targetName = jsonObject.optString(campaignKey);
                        // The campaign key is split into segments: segment 0 becomes targetId and
                        // segment 2 becomes batchId, so at least three segments are expected.
                        List<String> splits = SdkUtil.parseSegments(campaignKey);
                        // Only NOTIFICATION_OPENED counts as a click; MESSAGE_RECEIVED and
                        // NOTIFICATION_RECEIVED both record a received event.
                        sendNotificationEvent(
                                action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")
                                        ? "click_mobile_app_notification"
                                        : "mobile_app_notification_received",
                                targetName, splits.get(0), splits.get(2),
                                appKey, jpushNotiDescription.getTimestamp(),
                                jpushNotiDescription.getAppName());

                    } catch (JSONException ignored) {
                    }
                }
            }

            private void handleGetuiNotification(GetuiNotiDescription getuiNotiDescription) {
                // Getui uses getPushAppKey, while jpush uses getJpushAppKey, and the chosen key is
                // sent as channelAccount.
                String appKey = mConfig.getPushAppKey();
                if (appKey.isEmpty()) {
                    return;
                }
                String messageId = getuiNotiDescription.getMessageId();
                String taskId = getuiNotiDescription.getTaskId();
                if (messageId == null || taskId == null
                        || messageId.isEmpty() || taskId.isEmpty()) {
                    return;
                }
                // Concatenating message id and task id gives the key that links a received record
                // to a later payload for the same notification.
                String key = messageId + taskId;
                String jsonStr = getuiNotiDescription.getPayload();
                if (jsonStr != null) {
                    if (jsonStr.isEmpty()) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String campaignKey = SdkUtil.findCampaignKey(jsonObject);
                        if (campaignKey == null) {
                            return;
                        }
                        String targetName = jsonObject.optString(campaignKey);
                        List<String> splits = SdkUtil.parseSegments(campaignKey);
                        // Segment 1 equal to "0" marks a click; any other value records a received
                        // event.
                        boolean isClick = splits.get(1).equals("0");
                        sendNotificationEvent(
                                isClick
                                        ? "click_mobile_app_notification"
                                        : "mobile_app_notification_received",
                                targetName, splits.get(0), splits.get(2),
                                appKey, getuiNotiDescription.getTimestamp(),
                                getuiNotiDescription.getAppName());
                        if (isClick) {
                            // On a click, a received time stored earlier by the null-payload
                            // branch is sent as a separate received event carrying that earlier
                            // timestamp.
                            Long received = notificationTimes.get(key);
                            if (received != null) {
                                sendNotificationEvent(
                                        "mobile_app_notification_received",
                                        targetName, splits.get(0), splits.get(2),
                                        appKey, received, getuiNotiDescription.getAppName());
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                } else {
                    // Caps memory by clearing the whole map once it holds 20 entries, so at most
                    // 20 received times are kept between clears.
                    if (notificationTimes.size() >= 20) {
                        notificationTimes.clear();
                    }
                    // A repeated message and task pair overwrites the earlier received time.
                    notificationTimes.put(key, getuiNotiDescription.getTimestamp());
                }
            }

            private void sendNotificationEvent(String eventName, String targetName, String targetId, String batchId,
                                               String channelAccount, long timestamp, String appName) {
                // channelAccount carries the provider app key, so the server can tell which push
                // channel delivered the notification.
                JSONObject properties = new JSONObject();
                try {
                    properties.put("targetName", targetName);
                    properties.put("targetId", targetId);
                    properties.put("batchId", batchId);
                    properties.put("channelAccount", channelAccount);
                    // The event is re-posted to the worker queue and processed later as an
                    // ordinary ENQUEUE_EVENT, not built inline here.
                    enqueueEvent(new EventDescription(timestamp, appName, eventName, properties, false));
                } catch (JSONException ignored) {
                }
            }

            private void postPushInfo(JSONObject pushInfo, String appName) {
                // When offline, or on mobile data with Wi-Fi-only upload set, nothing is sent and
                // nothing is saved.
                if (!mSystemInfo.isNetworkConnected(mConfig.isUploadOnlyWifi())) {
                    return;
                }

                final HttpClient httpclient = new HttpClient();
                // The endpoint is chosen per app name and the app id is repeated as a query
                // parameter.
                String endpointUrl = mConfig.getEndpoint(appName) + "/v1/track/pushInfo?appid=" + appName;
                try {
                    byte[] response = httpclient.postJson(endpointUrl, pushInfo, mConfig.getSSLSocketFactory());

                    String parsedResponse;
                    try {
                        if (response != null) {
                            parsedResponse = new String(response, "UTF-8");
                            Logger.ignore("DMHubSDK.Messages sendPushInfo ---> respStr: " + parsedResponse);
                            JSONObject responseJson = new JSONObject(parsedResponse);
                            // An error_code reply is only logged; codes 40000 through 40005 are
                            // reported as an illegal app id, and the registration is not saved.
                            if (responseJson.has("error_code")) {
                                int errorCode = responseJson.optInt("error_code");
                                if (errorCode >= 40000 && errorCode < 40006) {
                                    Logger.error(LOGTAG, "Illegal appId " + appName);
                                }
                            } else if (!responseJson.has("error")) {
                                String customerId = responseJson.optString("customerId");
                                // optString gives "" for a missing key and "null" for a JSON null,
                                // so both mean no customer was matched.
                                if (customerId.isEmpty() || customerId.equals("null")) {
                                    // The identity fields are removed from the copy saved as the
                                    // current registration when the server matched no customer.
                                    pushInfo.remove("identityType");
                                    pushInfo.remove("identityValue");
                                }
                                // The saved registration is keyed by the provider taken from the
                                // JSON, which buildPushInfo always sets.
                                mPreferenceStore.savePushRegistration(pushInfo.optString("provider", ""), pushInfo);
                            }
                        }
                    } catch (final UnsupportedEncodingException e) {
                        Logger.error(LOGTAG, "UTF-8 not supported on this platform?", e);
                    } catch (final JSONException e) {
                    }
                } catch (final OutOfMemoryError e) {
                    Logger.error(LOGTAG, "Out of memory when posting push info data.", e);
                } catch (final Exception e) {
                }
            }

            private void postDeviceInfo(JSONObject deviceInfo, String appName) {
                // The same network rule as push info applies; when offline, the device info stays
                // uncached and is seen as changed next time.
                if (!mSystemInfo.isNetworkConnected(mConfig.isUploadOnlyWifi())) {
                    return;
                }

                final HttpClient httpclient = new HttpClient();
                String endpointUrl = mConfig.getEndpoint(appName) + "/v1/track/deviceInfo?appid=" + appName;
                try {
                    byte[] response = httpclient.postJson(endpointUrl, deviceInfo, mConfig.getSSLSocketFactory());

                    String parsedResponse;
                    try {
                        if (response != null) {
                            parsedResponse = new String(response, "UTF-8");
                            Logger.ignore("DMHubSDK.Messages sendDeviceInfo ---> respStr: " + parsedResponse);
                            JSONObject responseJson = new JSONObject(parsedResponse);
                            // As with push info, an error_code reply leaves the cached device info
                            // untouched.
                            if (responseJson.has("error_code")) {
                                int errorCode = responseJson.optInt("error_code");
                                if (errorCode >= 40000 && errorCode < 40006) {
                                    Logger.error(LOGTAG, "Illegal appId " + appName);
                                }
                            } else if (!responseJson.has("error")) {
                                String customerId = responseJson.optString("customerId");
                                // A missing or JSON-null customerId strips the identity fields
                                // before caching, matching the push info path.
                                if (customerId.isEmpty() || customerId.equals("null")) {
                                    deviceInfo.remove("identityType");
                                    deviceInfo.remove("identityValue");
                                }
                                mPreferenceStore.saveCachedDeviceInfo(deviceInfo);
                            }
                        }
                    } catch (final UnsupportedEncodingException e) {
                        Logger.error(LOGTAG, "UTF-8 not supported on this platform?", e);
                    } catch (final JSONException e) {
                    }
                } catch (final OutOfMemoryError e) {
                    Logger.error(LOGTAG, "Out of memory when posting device info data.", e);
                } catch (final Exception e) {
                }
            }

            private void sendEventsIfReady(DMHubDbAdapter dbAdapter, String appName) {
                // When offline this returns without scheduling a retry; the events stay in the
                // database until a later flush or insert triggers sending.
                if (!mSystemInfo.isNetworkConnected(mConfig.isUploadOnlyWifi())) {
                    return;
                }
                String endpointUrl = mConfig.getEndpoint(appName) + "/v1/batchTrackEvents?appid=" + appName;
                sendEvents(dbAdapter, appName, endpointUrl);
            }

            // Worker thread helper method.
            // Always called on a worker thread. Sends data intended for DMHub over the
            // network.
            private void sendEvents(final DMHubDbAdapter dbAdapter, String appName, String endpointUrl) {
                final HttpClient httpclient = new HttpClient();

                // getEvents returns an array of row id, serialized batch and remaining count as a
                // string, or null when nothing is stored.
                String[] eventsData = dbAdapter.getEvents(appName, true);
                Integer queueCount = 0;
                if (eventsData != null) {
                    queueCount = Integer.valueOf(eventsData[2]);
                }

                // Each pass uploads one batch; the loop ends when the database reports no more
                // rows or when a failure breaks out.
                while (eventsData != null && queueCount > 0) {
                    String rowId = eventsData[0];
                    String rawMessage = eventsData[1];
                    boolean deleteEvents = true;
                    byte[] response;
                    String parsedResponse;

                    try {
                        // The raw batch text from the database is posted as stored, without being
                        // parsed again.
                        response = httpclient.performPost(endpointUrl, rawMessage, mConfig.getSSLSocketFactory());
                        try {
                            if (response != null) {
                                parsedResponse = new String(response, "UTF-8");
                                Logger.ignore("DMHubSDK.Messages sendEvents ---> respStr: " + parsedResponse);
                                // Any reply other than the plain text "success" must parse as
                                // JSON; a parse failure keeps the batch for retry.
                                if (!parsedResponse.equals("success")) {
                                    JSONObject responseJson = new JSONObject(parsedResponse);
                                    if (responseJson.has("error_code")) {
                                        int errorCode = responseJson.optInt("error_code");
                                        // An error_code reply is logged but still counts as
                                        // delivered, so the batch is deleted.
                                        if (errorCode >= 40000 && errorCode < 40006) {
                                            Logger.error(LOGTAG, "Illegal appId " + appName);
                                        }
                                    }
                                }

                                // The server received our data, so there's no point waiting to send additional data
                                if (mFailureCount > 0) {
                                    mFailureCount = 0;
                                    // Success clears the backoff state and any retry flush pending
                                    // for this app name, since the backlog is already draining in
                                    // this loop.
                                    removeMessages(FLUSH_QUEUE, appName);
                                }
                            } else {
                                // A null response is treated as a failure, so the batch stays
                                // stored and a retry is scheduled.
                                deleteEvents = false;
                            }
                        } catch (final UnsupportedEncodingException e) {
                            Logger.error(LOGTAG, "UTF-8 not supported on this platform?", e);
                        } catch (final JSONException e) {
                            deleteEvents = false;
                        }
                    } catch (final OutOfMemoryError e) {
                        Logger.error(LOGTAG, "Out of memory when posting events data.", e);
                    } catch (final Exception e) {
                        // Network or HTTP exceptions keep the batch and move to the backoff
                        // branch.
                        deleteEvents = false;
                    }

                    if (deleteEvents) {
                        // Rows up to rowId are removed before the next batch is read, so the same
                        // batch is not sent twice.
                        dbAdapter.deleteSentEvents(rowId, appName, true);

                        // Re-reading both refreshes the count and supplies the next batch; a null
                        // result ends the loop.
                        eventsData = dbAdapter.getEvents(appName, true);
                        if (eventsData != null) {
                            queueCount = Integer.valueOf(eventsData[2]);
                        }
                    } else {// !deleteEvents
                        // Pending flushes for this app are cleared so that only the single retry
                        // below is queued.
                        removeMessages(FLUSH_QUEUE, appName);
                        // Backoff doubles per failure from one minute: failure counts 0, 1, 2 and
                        // 3 give 60000, 120000, 240000 and 480000 ms; max with the previous value
                        // means the delay never shrinks.
                        mRetryDelayMs = Math.max((long) Math.pow(2, mFailureCount) * 60000L, mRetryDelayMs);
                        // Capped at ten minutes: a failure count of 4 would give 960000 ms, cut to
                        // 600000.
                        mRetryDelayMs = Math.min(mRetryDelayMs, 600000L);
                        Message retryMsg = Message.obtain();
                        retryMsg.what = FLUSH_QUEUE;
                        retryMsg.obj = appName;
                        sendMessageDelayed(retryMsg, mRetryDelayMs);
                        // The count rises after scheduling, so the next failure uses the doubled
                        // delay and immediate sends stay off until a success resets it.
                        mFailureCount++;
                        // Stops after the first failure so that later batches are not tried while
                        // the server or network is failing.
                        break;
                    }
                }
            }// sendEvents

            private JSONObject buildPushInfo(String provider) {
                try {
                    JSONObject message = new JSONObject();

                    // Identifier stuff
                    message.put("os", "android");
                    // The app key is taken per provider, so jpush and getui registrations each
                    // carry their own key.
                    message.put("appKey", mConfig.getAppKey(provider));
                    message.put("pushId", mPreferenceStore.getPushId(provider));
                    message.put("provider", provider);

                    final DMHubSDK.DMHubIdentity identity = mPreferenceStore.getIdentity();
                    // Identity is attached only when both type and value are non-empty; a partial
                    // identity is left out.
                    if (identity != null && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                        message.put("identityType", identity.getType());
                        message.put("identityValue", identity.getValue());
                    }

                    return message;
                } catch (JSONException e) {
                    // A JSON error yields null, which the caller skips without posting.
                    return null;
                }
            }

            private JSONObject buildDeviceInfo(Map<String, String> newDeviceInfo) {
                try {
                    // Starts from the freshly read device map, so the posted and later cached
                    // object holds the same keys that isDeviceInfoChanged compares.
                    JSONObject message = new JSONObject(newDeviceInfo);

                    // The base id from the preference store is sent under the utm key.
                    message.put("utm", mPreferenceStore.getBaseId());

                    final DMHubSDK.DMHubIdentity identity = mPreferenceStore.getIdentity();
                    if (identity != null && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                        message.put("identityType", identity.getType());
                        message.put("identityValue", identity.getValue());
                    }

                    return message;
                } catch (JSONException e) {
                    return null;
                }
            }

            // Must be called from within the Worker thread
            private JSONObject buildEventJson(EventDescription eventDescription) throws JSONException {
                // Uses the caller's properties object itself, so the keys added below end up in
                // the EventDescription's properties too.
                JSONObject message = eventDescription.getProperties();
                if (message == null) {
                    message = new JSONObject();
                }

                // Event name
                message.put("event", eventDescription.getEventName());

                // optString returns "" for a missing key, so absent and empty ids are handled the
                // same.
                String targetId = message.optString("targetId");
                String targetName = message.optString("targetName");
                if (targetId.isEmpty() && targetName.isEmpty()) {
                    // With neither target given, the stored device id is used for both; without
                    // one, the absolute hash code of the build signature is used instead.
                    String deviceId = mPreferenceStore.getDeviceId() == null
                            ? String.valueOf(Math.abs(SdkUtil.getBuildSignature().hashCode()))
                            : mPreferenceStore.getDeviceId();
                    message.put("targetId", deviceId);
                    message.put("targetName", deviceId);
                } else if (targetId.isEmpty()) {
                    // With only a name given, the id is its 64-bit MurmurHash as a decimal string;
                    // the next branch does the reverse for a missing name.
                    message.put("targetId", String.valueOf(MurmurHash.hash64(targetName)));
                } else if (targetName.isEmpty()) {
                    message.put("targetName", String.valueOf(MurmurHash.hash64(targetId)));
                }
                // Read again because the branches above may have just set targetName.
                targetName = message.optString("targetName");
                if (targetName.length() > 255) {
                    // Names longer than 255 characters are cut; a 300-character name keeps its
                    // first 255.
                    message.put("targetName", targetName.substring(0, 255));
                }
                message.put("appName", eventDescription.getAppName());
                // The event's own timestamp, not the time of processing, is formatted as the date.
                message.put("date", SdkUtil.formatTimestamp(eventDescription.getTimestamp()));

                // Common fields are added last, so keys such as platform and osVersion overwrite
                // same-named event properties.
                addCommonProperties(message);
                return message;
            }

            private void addCommonProperties(JSONObject message) throws JSONException {
                // Device info keys are copied first, so fixed keys written later in this method
                // win if the names clash.
                Map<String, String> deviceInfo = SystemInfo.getDeviceInfo(mContext);
                for (String key : deviceInfo.keySet()) {
                    message.put(key, deviceInfo.get(key));
                }
                String sessionPath = mPreferenceStore.getSessionPath();
                if (sessionPath != null) {
                    // utma and utmb are included only when the preference store has session paths.
                    message.put("utma", sessionPath);
                }
                String sessionPathLong = mPreferenceStore.getSessionPathLong();
                if (sessionPathLong != null) {
                    message.put("utmb", sessionPathLong);
                }
                final DMHubSDK.DMHubIdentity identity = mPreferenceStore.getIdentity();
                if (identity != null && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                    message.put("identityType", identity.getType());
                    message.put("identityValue", identity.getValue());
                    // c_transform is set to 1 only together with a complete identity.
                    message.put("c_transform", 1);
                }

                message.put("platform", "android");
                // The library version is a fixed string sent with every event.
                message.put("libVersion", "2.0.0");
                message.put("osVersion", mSystemInfo.getOsVersion());

                DisplayMetrics displayMetrics = mSystemInfo.getDisplayMetrics();
                // densityDpi and pixel sizes come from SystemInfo's DisplayMetrics, not from the
                // resources of the current activity.
                message.put("screenDpi", displayMetrics.densityDpi);
                message.put("screenWidth", displayMetrics.widthPixels);
                message.put("screenHeight", displayMetrics.heightPixels);

                final String appVersion = mSystemInfo.getVersionName();
                // Each of the following optional fields is added only when SystemInfo returns a
                // non-null value, so absent data leaves the key out rather than sending null.
                if (null != appVersion) {
                    message.put("appVersion", appVersion);
                }

                final Integer appVersionCode = mSystemInfo.getVersionCode();
                if (null != appVersionCode) {
                    message.put("appVersionCode", appVersionCode);
                }

                final String carrier = mSystemInfo.getCarrierName();
                if (null != carrier) {
                    message.put("carrier", carrier);
                }

                final String networkType = mSystemInfo.getNetworkType();
                if (null != networkType) {
                    message.put("network", networkType);
                }

                final Boolean hasNfc = mSystemInfo.getNfcSupported();
                if (null != hasNfc) {
                    message.put("hasNfc", hasNfc.booleanValue());
                }

                final Boolean hasTelephony = mSystemInfo.getTelephonySupported();
                if (null != hasTelephony) {
                    message.put("hasTelephony", hasTelephony.booleanValue());
                }

                final Boolean enabled = mSystemInfo.isBluetoothEnabled();
                if (null != enabled) {
                    message.put("bluetoothEnabled", enabled);
                }

                final String bluetoothVersion = mSystemInfo.getBluetoothType();
                if (null != bluetoothVersion) {
                    message.put("bluetoothVersion", bluetoothVersion);
                }
            }

        }// AnalyticsMessageHandler

        // Messages for our thread
        private static final int SET_UTM = 0;
        /**
         * Message codes are matched by the if chain in handleMessage; a code with no branch is
         * logged as unexpected.
         */
        private static final int ENQUEUE_EVENT = 1; // push given JSON message
        private static final int ENQUEUE_PUSH_INFO = 2; //push push info
        private static final int ENQUEUE_JPUSH_NOTIFICATION = 3;
        private static final int ENQUEUE_GETUI_NOTIFICATION = 4;
        private static final int ENQUEUE_DEVICE_INFO = 5;
        private static final int SET_IDENTITY = 7;
        private static final int FLUSH_QUEUE = 8;
        /**
         * This code makes the handler wipe the database and quit its looper.
         */
        private static final int KILL_WORKER = 9; // Hard-kill the worker thread, discarding all events on the event queue.

        /**
         * Guarded by mHandlerLock; null means the thread is gone and the next post makes a new
         * one.
         */
        private Handler mHandler;
        /**
         * Both are set lazily on the worker thread at the first handled message and then reused.
         */
        private SystemInfo mSystemInfo;
        private DMHubDbAdapter mDbAdapter;
        /**
         * Consecutive upload failures; it is greater than zero during backoff, which blocks
         * immediate sends.
         */
        private int mFailureCount;
        /**
         * Last retry delay in milliseconds, between 60000 and 600000 once set.
         */
        private long mRetryDelayMs;
        /**
         * Guards mHandler, which caller threads read in postDelayed while the worker thread clears
         * it.
         */
        private final Object mHandlerLock = new Object();
    }// Worker

    // Used across thread boundaries
    private final Worker mWorker;
    /**
     * Read from both sides of the thread boundary, and never reassigned after construction.
     */
    private final DMHubConfig mConfig;
    private final PreferenceStore mPreferenceStore;
    private final Context mContext;

    /**
     * The singleton holds a Context for the process lifetime; the annotation only silences the
     * lint warning for that.
     */
    @SuppressLint("StaticFieldLeak")
    private static AnalyticsMessages sInstance;
    private static final Object sInstanceLock = new Object();
    private static final String LOGTAG = "DMHubSDK.Messages";

    /**
     * View open times keyed by target name, used to compute viewDuration on exit events.
     */
    private static final Map<String, Long> viewOpenTimes = new HashMap<>();
    /**
     * Received notification times keyed by message id plus task id, cleared once it holds 20
     * entries.
     */
    private static final Map<String, Long> notificationTimes = new HashMap<>();
}
