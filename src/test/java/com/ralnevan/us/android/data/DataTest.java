package com.ralnevan.us.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedCredentialsAreOneStoreUnderEveryName() {
        assertNull(MBUUser.getSavedGamertag(context));
        MBUUser.setGuestNickname(context, "guest_12");
        MBUUser.storePassword(context, "secret");
        assertEquals("guest_12", MBUUser.getStoredUsername(context));
        assertEquals("guest_12", MBUUser.getSavedGamertag(context));
        assertEquals("secret", MBUUser.getSavedPassword(context));
        MBUUser.clearGuestAccount(context);
        assertNull(MBUUser.getStoredPassword(context));
    }

    @Test
    public void systemMessageReadsDefaultsAndCountsDisplays() throws JSONException {
        SystemMessage message = SystemMessage.fromJSON(new JSONObject("{\"id\":\"m1\",\"title\":\"Hi\",\"web_view\":true}"));
        assertEquals("Hi", message.getTitle());
        assertEquals("", message.getText());
        assertEquals(1, message.getTimesToDisplay());
        message.storeMessageDisplayedCountIntoCache(context);
        message.storeMessageDisplayedCountIntoCache(context);
        assertEquals(2, SystemMessage.getMessageDisplayedCountFromCache(context, "m1"));
        assertEquals(true, SystemMessage.fromJSON(message.toJSON()).useWebVeiw());
    }

    @Test
    public void productReadsServerAndTunnelKeys() throws JSONException {
        CPIProduct product = new CPIProduct();
        product.setFromJson(new JSONObject("{\"id\":7,\"click_url\":\"http://c\",\"campaign\":{\"uid\":\"u1\",\"codes\":[{\"code\":\"X\"}]}}"));
        assertEquals("http://c", product.getClickUrl());
        JSONObject written = product.toJson();
        assertEquals(7, written.getInt("id"));
        assertEquals("u1", written.getJSONObject("campaign").getString("uid"));
        assertEquals(1, written.getJSONObject("campaign").getJSONArray("codes").length());

        CPIProduct fromTunnel = new CPIProduct();
        fromTunnel.updateWithJsonObjectFromTunnel(new JSONObject("{\"productId\":9,\"storeUrl\":\"market://x\",\"campaign\":{}}"));
        assertEquals("market://x", fromTunnel.getStoreUrl());
        assertEquals(9, fromTunnel.toJson().getInt("id"));
    }

    @Test(expected = JSONException.class)
    public void facebookDataNeedsItsKey() throws JSONException {
        SessionData.FacebookData.fromJson(new JSONObject("{\"permissions\":\"email,publish\"}"));
    }
}
