/*
 * Tests campaign key parsing: findCampaignKey picks a key such as c_12_3_spring_sale out of a JSON
 * object, and parseSegments splits it into its id, digit and name.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SdkUtilTest {

    @Test
    public void aCampaignKeyHasANumericIdASingleDigitAndAName() throws Exception {
        assertEquals("c_12_3_spring_sale", SdkUtil.findCampaignKey(new JSONObject("{\"title\":\"t\",\"c_12_3_spring_sale\":\"S\"}")));
        // Each key is refused: one has a two-digit middle part, one a non-numeric id, one an empty
        // name.
        assertNull(SdkUtil.findCampaignKey(new JSONObject("{\"c_12_34_sale\":\"S\",\"c_x_3_sale\":\"S\",\"c_12_3_\":\"S\"}")));
        assertNull(SdkUtil.findCampaignKey(null));
    }

    @Test
    public void segmentsKeepUnderscoresInTheName() {
        assertEquals(List.of("12", "3", "spring_sale_2"), SdkUtil.parseSegments("c_12_3_spring_sale_2"));
        assertEquals(List.of("12", "3", "sale"), SdkUtil.parseSegments("c_12_3_sale"));
        assertNull(SdkUtil.parseSegments("c_12_3_"));
        assertNull(SdkUtil.parseSegments(" "));
    }
}
