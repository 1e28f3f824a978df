/*
 * Reads a system message from JSON, writes it back with the same keys, and keeps a per-message
 * display count in a private SharedPreferences file. The fields id, title, text and useAlert are
 * inherited; linkUrl, useWebView and timesToDisplay are declared here. The count is keyed by
 * message id, so the store and read methods share one file and key.
 */
package com.ralnevan.us.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessage extends AlertMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	int             timesToDisplay = 1;

	/**
	 * Each constant's private name field holds the JSON key, so Field.ID.name is "id", whereas
	 * Field.ID.name() would give "ID".
	 */
	private enum Field {
		ID("id"), TITLE("title"), TEXT("text"), URL("url"), ALERT("alert"), WEBVIEW("web_view"), TIMES_TO_DISPLAY("times_to_display");

		private String	name;

		Field(String f) {
			name = f;
		}
	}

	String linkUrl;
	boolean useWebView;

	public static SystemMessage fromJSON(JSONObject a_json) {
		SystemMessage message = new SystemMessage();

		message.id = a_json.optString(Field.ID.name, "");
		message.title = a_json.optString(Field.TITLE.name, "");
		message.text = a_json.optString(Field.TEXT.name, "");
		// There is no explicit default here, but optString without one still returns "" when the
		// key is missing.
		message.linkUrl = a_json.optString(Field.URL.name);
		message.useAlert = a_json.optBoolean(Field.ALERT.name, false);
		message.useWebView = a_json.optBoolean(Field.WEBVIEW.name, false);
		// A message without times_to_display is treated as one to show once.
		message.timesToDisplay = a_json.optInt(Field.TIMES_TO_DISPLAY.name, 1);

		return message;

	}

	@Override
	public JSONObject toJSON() {
		JSONObject message = new JSONObject();
		try {
			message.put(Field.ID.name, this.id);
			message.put(Field.TITLE.name, this.title);
			message.put(Field.TEXT.name, this.text);
			message.put(Field.URL.name, this.linkUrl);
			message.put(Field.ALERT.name, this.useAlert);
			message.put(Field.WEBVIEW.name, this.useWebView);
			message.put(Field.TIMES_TO_DISPLAY.name, this.timesToDisplay);
		} catch (JSONException e) {
			throw new RuntimeException("JSON error while converting system message to json", e);
		}
		return message;
	}
	public int getTimesToDisplay() {
		return timesToDisplay;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public boolean useWebVeiw() {
		return useWebView;
	}

	/**
	 * Increments the stored count for this message's id and writes it synchronously with commit.
	 * The first call stores 1, and a stored 2 becomes 3.
	 */
	public void storeMessageDisplayedCountIntoCache(Context context) {
		SharedPreferences sysMessageDetails = context.getSharedPreferences("RalnevanWWNativeSdkSystemMessagesOrphanedData", Context.MODE_PRIVATE);
		SharedPreferences.Editor sysMessageDetailsEditor = sysMessageDetails.edit();
		int count = 1;
		if(sysMessageDetails.contains(id)) {
			count = getMessageDisplayedCountFromCache(context, id) + 1 ;
		}
		sysMessageDetailsEditor.putInt(id, count);
		sysMessageDetailsEditor.commit();
	}

	public static int getMessageDisplayedCountFromCache(Context context, String messageId) {
		SharedPreferences sysMessageDetails = context.getSharedPreferences("RalnevanWWNativeSdkSystemMessagesOrphanedData", Context.MODE_PRIVATE);
		// Returns 0 for an id that was never stored.
		return sysMessageDetails.getInt(messageId, 0);
	}
}
