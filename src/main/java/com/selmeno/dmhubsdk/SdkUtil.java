package com.selmeno.dmhubsdk;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

class SdkUtil {
    /**
     * Get current process name
     *
     * @return current process name
     */
    static String getProcessName() {
        String procName = null;
        // The cmdline file of this process holds its name. Any read failure, including an empty
        // file, leaves the result null.
        File file = new File("/proc/" + android.os.Process.myPid()
            + "/cmdline");
        try {
            BufferedReader bufferedReader = new BufferedReader(
                new FileReader(file));
            procName = bufferedReader.readLine().trim();
            bufferedReader.close();
        } catch (Exception e) {}
		return procName;
    }

    /**
     * Get a signature of the system build, made of "35" followed by the last digit
     * of the length of each build property
     *
     * @return the system signature
     */
    static String getBuildSignature() {
		String cpuAbis = null;
		try {
            // Below API 21 only the single legacy ABI field exists; from 21 on, the first
            // supported ABI is used. If this throws, the ABI stays null and its digit is "0".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cpuAbis = Build.CPU_ABI;
            } else {
                cpuAbis = Build.SUPPORTED_ABIS[0];
            }
		} catch (Exception e) {}
        // Fixed prefix, then one digit per property: its length mod 10, or 0 when it is absent.
        // The thirteen properties give a 15-character string; e.g. a 7-character BOARD adds "7"
        // and a 12-character one adds "2".
        String digits = "35";
		digits += Build.BOARD != null ? Build.BOARD.length() % 10 : 0;
		digits += Build.BRAND != null ? Build.BRAND.length() % 10 : 0;
		digits += cpuAbis != null ? cpuAbis.length() % 10 : 0;
        digits += Build.DEVICE != null ? Build.DEVICE.length() % 10 : 0;
        digits += Build.DISPLAY != null ? Build.DISPLAY.length() % 10 : 0;
        digits += Build.HOST != null ? Build.HOST.length() % 10 : 0;
        digits += Build.ID != null ? Build.ID.length() % 10 : 0;
        digits += Build.MANUFACTURER != null ? Build.MANUFACTURER.length() % 10
            : 0;
        digits += Build.MODEL != null ? Build.MODEL.length() % 10 : 0;
        digits += Build.PRODUCT != null ? Build.PRODUCT.length() % 10 : 0;
        digits += Build.TAGS != null ? Build.TAGS.length() % 10 : 0;
        digits += Build.TYPE != null ? Build.TYPE.length() % 10 : 0;
        digits += Build.USER != null ? Build.USER.length() % 10 : 0;
        return digits;
    }

    /**
     * Format UTC Date
     *
     * @param milliseconds current timestamp of milliseconds
     * @return formatted string of current {@link Date}, basic pattern is "yyyy-MM-dd'T'HH:mm:ss'Z'"
     */
    static String formatTimestamp(long milliseconds) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The zone
        // is forced to GMT so the literal 'Z' holds; 0 formats as "1970-01-01T00:00:00Z".
        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date(milliseconds));
    }

    static String findCampaignKey(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Matches keys like "c_12_3_name": a numeric id, a single digit, then a name with no
        // whitespace that may itself contain underscores.
        String regex = "^c_\\d+_\\d_\\S+$";
        Iterator<String> keys = json.keys();
        String campaignKey;
        // Returns the first matching key the iterator yields, or null when the object is null or
        // has no match.
        while (keys.hasNext()) {
            campaignKey = keys.next();
            if (campaignKey.matches(regex)) {
                return campaignKey;
            }
        }
        return null;
    }

    static List<String> parseSegments(String campaignKey) {
        if (campaignKey == null || campaignKey.trim().length() == 0) {
            return null;
        }
        // Element 0, the "c" prefix, is dropped. "c_12_3_spring_sale" yields ["12", "3",
        // "spring_sale"]. split drops trailing empty parts, so "c_12_3_" has 3 parts and gives
        // null.
        String[] segments = campaignKey.split("_");
        if (segments.length < 4) {
            return null;
        }
        List<String> result = new ArrayList<>();
        result.add(segments[1]);
        result.add(segments[2]);
        if (segments.length == 4) {
            result.add(segments[3]);
            return result;
        }
        // Underscores inside the name were split apart, so every part from index 4 on is rejoined.
        StringBuilder campaignName = new StringBuilder(segments[3]);
        for (int i = 4; i < segments.length; i++) {
            campaignName.append("_").append(segments[i]);
        }
        result.add(campaignName.toString());
        return result;
    }
}
