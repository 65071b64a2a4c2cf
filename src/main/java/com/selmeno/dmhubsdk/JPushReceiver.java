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

        // Stays -1 for any other action, so the second switch ignores it.
        int msgType = -1;
        switch (action) {
            case "cn.jpush.android.intent.REGISTRATION":
                msgType = 0;
                break;
            case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                msgType = 2;
                break;
            case "cn.jpush.android.intent.NOTIFICATION_OPENED":
                msgType = 3;
                break;
            case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                msgType = 4;
                break;
            default:
                break;
        }

        switch (msgType) {
            case 0:
            case 2:
            case 3:
            case 4:
                // The SDK reads the registration id or the campaign from the extras on its worker.
                DMHubSDK.onJPushReceiveBroadcast(data);
                break;
            default:
                break;
        }
    }
}
