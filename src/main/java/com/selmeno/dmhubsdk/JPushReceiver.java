package com.selmeno.dmhubsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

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
            case "cn.jpush.android.intent.CONNECTION":
                msgType = 1;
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
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                if (regId != null) {
                    // Registration ID is handed to the SDK on its own executor
                    b sdk = b.a.a;
                    sdk.u.execute(new b$7(sdk, regId));
                }
                break;
            case 1:
                // A missing extra counts as false and reports NONE.
                boolean conn = data.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                h.a.a.a(conn ? f.a.WIFI : f.a.NONE);
                break;
            case 2:
                trackNotiEvent(bundle, true, false);
                break;
            case 3:
                // Opened is the only case reported as clicked.
                trackNotiEvent(bundle, true, true);
                break;
            case 4:
                trackNotiEvent(bundle, false, false);
                break;
            default:
                break;
        }
    }

    private void trackNotiEvent(Bundle bundle, boolean isNotiMsg, boolean isClicked) {
        // Notifications carry their payload under EXTRA, custom messages under MESSAGE. isNotiMsg
        // picks which one is read.
        String rawContent = bundle.getString(isNotiMsg ? "cn.jpush.android.EXTRA" : "cn.jpush.android.MESSAGE");
        String key = f.c(rawContent);
        // Payloads without a key are not tracked and never parsed.
        if (key == null) return;

        // Content that is not valid JSON is dropped without tracking.
        try {
            JSONObject object = new JSONObject(rawContent);
            String content = object.optString(key);
            ArrayList<String> campaignDetail = f.d(key);
            // Reads entries 0 and 2, so a non-null list must hold at least three entries.
            if (campaignDetail != null)
                b.a.a.a(content, campaignDetail.get(0), campaignDetail.get(2), true, isClicked);
        } catch (JSONException ignored) {
        }
    }
}
