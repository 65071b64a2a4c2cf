package com.selmeno.dmhubsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class JPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
        String action = data.getAction();
        Bundle bundle = data.getExtras();
        if (bundle == null) return;

        // Any other action is ignored.
        switch (action) {
            case "cn.jpush.android.intent.REGISTRATION":
            case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
            case "cn.jpush.android.intent.NOTIFICATION_OPENED":
            case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                // The SDK reads the registration id or the campaign from the extras on its worker.
                DMHubSDK.onJPushReceiveBroadcast(data);
                break;
            default:
                break;
        }
    }
}
