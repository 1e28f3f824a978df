/*
 * Turns a cross-promotion message into a JSONObject. Its keys come from the Field enum, and it
 * sends the fields inherited from AlertMessage plus its own game id, button labels and
 * forceDisplay flag.
 */
package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cross-promotion message: offers another game, with accept and decline buttons. Its display is
 * pinged to the server first; forceDisplay shows it even when that ping fails.
 */
public class CpiMessage extends AlertMessage {
	private static final long serialVersionUID = 1L;

	/**
	 * Wire keys of the JSON form; add a constant here and a put in toJSON together.
	 */
	private enum Field {
		ID("id"), TITLE("title"), TEXT("text"), ALERT("alert"), GAME_ID("game_id"), ACCEPT_LABEL("accept_label"),
		DECLINE_LABEL("decline_label"), FORCE_DISPLAY("force_display");

		/**
		 * This private field, not Enum.name(), is read below, so Field.ID.name is "id", not "ID".
		 */
		private String	name;

		Field(String f) {
			name = f;
		}
	}

	String gameId;
	String acceptLabel;
	String declineLabel;
	public boolean forceDisplay;

	public String getMessageId() {
		return id;
	}

	public String getGameId() {
		return gameId;
	}

	public String getAcceptLabel() {
		return acceptLabel;
	}

	public String getDeclineLabel() {
		return declineLabel;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject message = new JSONObject();
		try {
			// org.json's put with a null value removes the key, so unset string fields are absent
			// from the result.
			message.put(Field.ID.name, this.id);
			message.put(Field.TITLE.name, this.title);
			message.put(Field.TEXT.name, this.text);
			message.put(Field.ALERT.name, this.useAlert);
			message.put(Field.GAME_ID.name, this.gameId);
			message.put(Field.ACCEPT_LABEL.name, this.acceptLabel);
			message.put(Field.DECLINE_LABEL.name, this.declineLabel);
			message.put(Field.FORCE_DISPLAY.name, this.forceDisplay);
		} catch (JSONException e) {
			// Wrapped unchecked so callers of toJSON need not handle JSONException.
			throw new RuntimeException("JSON error while converting cpi message to json", e);
		}
		return message;
	}
}
