/*
 * Tests JPush broadcasts sent to the app's own package. A registration is posted as push info only
 * when its app key is the configured one. An opened notification or a received message gives
 * events whose ids come from the campaign key in its JSON extra.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;

import stubs.DMHubCollector;

public class JPushReceiverTest extends AppTestBase {

    /**
     * Sends the broadcast to this package, adding the JPush app key only when one is given. It
     * then runs due work so that the receiver's handling is done before any check.
     */
    private void broadcast(String action, String key, String value, String appKey) {
        Intent intent = new Intent(action).setPackage(app.getPackageName()).putExtra(key, value);
        if (appKey != null) {
            intent.putExtra("cn.jpush.android.APPKEY", appKey);
        }
        app.sendBroadcast(intent);
        settle();
    }

    @Test
    public void aRegistrationForTheConfiguredAppKeyIsPostedAsPushInfo() {
        DMHubSDK.init(app);
        broadcast("cn.jpush.android.intent.REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "other-app-reg", "other-key");
        assertTrue(posted(DMHubCollector.PUSH_INFO).isEmpty());

        broadcast("cn.jpush.android.intent.REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "jpush-reg-1", "example-jpush-key");
        assertFirstPushInfo("jpush", "jpush-reg-1", "example-jpush-key");
    }

    @Test
    public void anOpenedNotificationGivesAClickWithTheCampaignFromItsKey() {
        DMHubSDK.init(app);
        broadcast("cn.jpush.android.intent.NOTIFICATION_OPENED", "cn.jpush.android.EXTRA",
                "{\"c_42_3_spring_sale\":\"Spring sale\",\"other\":\"x\"}", null);
        broadcast("cn.jpush.android.intent.MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE",
                "{\"c_43_1_news\":\"News\"}", null);
        deliver();

        Map<String, Object> click = events("click_mobile_app_notification").get(0);
        // targetName is the value under the campaign key, not the name part of the key.
        assertEquals("Spring sale", click.get("targetName"));
        assertEquals("42", click.get("targetId"));
        assertEquals("spring_sale", click.get("batchId"));
        assertEquals("example-jpush-key", click.get("channelAccount"));
        // The message's key c_43_1_news gives targetId 43.
        assertEquals("43", events("mobile_app_notification_received").get(0).get("targetId"));
    }
}
