/*
 * Checks round trips of the SDK's data classes under Robolectric. Guest credentials go through
 * MBUUser's static accessors into the application context's storage and are read back.
 * SystemMessage fills defaults and counts its displays in a cache. CPIProduct and Game are written
 * and reread through both their server JSON and their tunnel JSON, and SessionData through a
 * Parcel. Every input is a literal JSON string, so each expected value can be traced to those
 * literals.
 */
package com.ralnevan.us.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import com.ralnevan.global.android.data.Game;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * The Robolectric application context; the credential and display-count stores below are
     * written and read through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedCredentialsAreOneStoreUnderEveryName() {
        // Nothing has been stored under this context yet, so the nickname reads null before either
        // setter runs.
        assertNull(MBUUser.getGuestNickname(context));
        MBUUser.setGuestNickname(context, "guest_12");
        MBUUser.setGuestPassword(context, "secret");
        assertEquals("guest_12", MBUUser.getGuestNickname(context));
        assertEquals("secret", MBUUser.getGuestPassword(context));
        // One clear removes the password as well, though it was set by its own setter, as the null
        // read below shows.
        MBUUser.clearGuestAccount(context);
        assertNull(MBUUser.getGuestPassword(context));
    }

    @Test
    public void systemMessageReadsDefaultsAndCountsDisplays() throws JSONException {
        // Only id, title and web_view are given; the text and times-to-display asserted next come
        // from fromJSON's defaults, "" and 1.
        SystemMessage message = SystemMessage.fromJSON(new JSONObject("{\"id\":\"m1\",\"title\":\"Hi\",\"web_view\":true}"));
        assertEquals("Hi", message.getTitle());
        assertEquals("", message.getText());
        assertEquals(1, message.getTimesToDisplay());
        // Two stores for the same message add up, so the count read back under id "m1" is 2.
        message.storeMessageDisplayedCountIntoCache(context);
        message.storeMessageDisplayedCountIntoCache(context);
        assertEquals(2, SystemMessage.getMessageDisplayedCountFromCache(context, "m1"));
        // The web_view flag survives toJSON followed by a second fromJSON, so useWebVeiw still
        // answers true.
        assertEquals(true, SystemMessage.fromJSON(message.toJSON()).useWebVeiw());
    }

    @Test
    public void productReadsServerAndTunnelKeys() throws JSONException {
        CPIProduct product = new CPIProduct();
        // The server form uses snake_case keys such as click_url and nests the campaign with its
        // codes array; toJson writes back id 7, campaign uid "u1" and the single code.
        product.setFromJson(new JSONObject("{\"id\":7,\"click_url\":\"http://c\",\"campaign\":{\"uid\":\"u1\",\"codes\":[{\"code\":\"X\"}]}}"));
        assertEquals("http://c", product.getClickUrl());
        JSONObject written = product.toJson();
        assertEquals(7, written.getInt("id"));
        assertEquals("u1", written.getJSONObject("campaign").getString("uid"));
        assertEquals(1, written.getJSONObject("campaign").getJSONArray("codes").length());

        CPIProduct fromTunnel = new CPIProduct();
        // The tunnel form names fields differently (productId, storeUrl); toJson still writes the
        // product id under "id", here 9.
        fromTunnel.updateWithJsonObjectFromTunnel(new JSONObject("{\"productId\":9,\"storeUrl\":\"market://x\",\"campaign\":{}}"));
        assertEquals("market://x", fromTunnel.getStoreUrl());
        assertEquals(9, fromTunnel.toJson().getInt("id"));
    }

    @Test
    public void productWithoutCampaignAndGameComeBackFromTheTunnel() throws JSONException {
        CPIProduct product = new CPIProduct();
        product.setFromJson(new JSONObject("{\"id\":7,\"offer_id\":\"o1\",\"click_url\":\"http://c\",\"store_url\":\"market://x\"}"));
        CPIProduct productBack = new CPIProduct();
        // toJsonStringForTunnel wraps the product in an object under "CPIProduct"; unwrapping and
        // reading it must give the same toJson text, even with no campaign.
        productBack.updateWithJsonObjectFromTunnel(new JSONObject(product.toJsonStringForTunnel()).getJSONObject("CPIProduct"));
        assertEquals(product.toJson().toString(), productBack.toJson().toString());

        Game game = new Game();
        game.fromJson(new JSONObject("{\"id\":\"g1\",\"name\":\"Dot\",\"description\":\"d\",\"publisher\":\"p\",\"app_store_url\":\"market://g\","
                + "\"app_key\":\"dot\",\"icon_url\":\"i\",\"large_icon_url\":\"l\",\"featured\":true,\"promotion_image_url\":\"f\",\"package_name\":\"jp.dot\"}"));
        Game gameBack = new Game();
        // Game's tunnel string is wrapped under "Game"; equal toJson strings show that every field
        // set above survives the trip.
        gameBack.updateWithJsonObjectFromTunnel(new JSONObject(game.toJsonStringForTunnel()).getJSONObject("Game"));
        assertEquals(game.toJson().toString(), gameBack.toJson().toString());
    }

    @Test
    public void sessionDataComesBackFromAParcel() throws JSONException {
        SessionData session = new SessionData();
        session.systemMessages.add(SystemMessage.fromJSON(new JSONObject("{\"id\":\"m1\",\"title\":\"Hi\"}")));
        session.facebookData = SessionData.FacebookData.fromJson(new JSONObject("{\"permissions\":\"email,publish\",\"key\":\"k\"}"));
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class before the data; rewinding to position 0 lets
        // readParcelable read from the start with SessionData's class loader.
        parcel.writeParcelable(session, 0);
        parcel.setDataPosition(0);
        SessionData back = parcel.readParcelable(SessionData.class.getClassLoader());
        // user was never set, so it comes back null after unparcelling.
        assertNull(back.user);
        assertEquals("Hi", back.systemMessages.get(0).getTitle());
        assertEquals("k", back.facebookData.key);
        // permissions is a comma-separated string in the JSON and an array once parsed, so
        // "email,publish" gives "publish" at index 1.
        assertEquals("publish", back.facebookData.permissions[1]);
    }

    /**
     * fromJson throws JSONException when "key" is absent, even though permissions is present.
     */
    @Test(expected = JSONException.class)
    public void facebookDataNeedsItsKey() throws JSONException {
        SessionData.FacebookData.fromJson(new JSONObject("{\"permissions\":\"email,publish\"}"));
    }
}
