package com.ralnevan.us.android.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A message the message queue shows as a dialog with its title and text. Serializable, so the
 * fields here travel with a serialized subclass.
 */
public abstract class AlertMessage implements Serializable {
	/**
	 * Changing serialVersionUID makes objects saved earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	String id;
	String title;
	String text;
	boolean useAlert;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public abstract JSONObject toJSON();
}
