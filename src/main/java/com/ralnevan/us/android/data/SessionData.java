/*
 * Groups the current user, the pending system messages and optional Facebook login settings.
 * writeToParcel and CREATOR must keep the same order: user, message list, then Facebook data. The
 * nested FacebookData is filled from JSON and follows its own permissions-then-key order.
 */
package com.ralnevan.us.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state passed between components as a Parcelable.
 */
public class SessionData implements Parcelable {

	public MBUUser user = null;
	public ArrayList<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
	public FacebookData facebookData = null;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel a_out, int flags) {
		a_out.writeParcelable(user, 0);
		// The list is written as a Serializable, which relies on ArrayList and SystemMessage being
		// Serializable. Its element type is lost on the way, which is why reading it needs an
		// unchecked cast.
		a_out.writeSerializable(systemMessages);
		a_out.writeParcelable(facebookData, 0);
	}

	public static final Parcelable.Creator<SessionData> CREATOR = new Parcelable.Creator<SessionData>() {
		@Override
		@SuppressWarnings("unchecked")
		public SessionData createFromParcel(Parcel a_in) {
			SessionData result = new SessionData();
			// Each Parcelable is read with its own class's loader, and a null written by
			// writeParcelable reads back as null.
			result.user = a_in.readParcelable(MBUUser.class.getClassLoader());
			result.systemMessages = (ArrayList<SystemMessage>) a_in.readSerializable();
			result.facebookData = a_in.readParcelable(FacebookData.class.getClassLoader());
			return result;
		}

		@Override
		public SessionData[] newArray(int size) {
			return new SessionData[size];
		}
	};

	public static class FacebookData implements Parcelable {
		String key;
		String[] permissions;

		/**
		 * Both keys are required, because getString throws JSONException when either is missing.
		 * Permissions arrive as one comma-separated string, so "email,public_profile" becomes
		 * {"email", "public_profile"}. Spaces are not trimmed, and an empty string gives one empty
		 * entry.
		 */
		public static FacebookData fromJson(JSONObject a_json) throws JSONException {
			FacebookData result = new FacebookData();
			String permissions = a_json.getString("permissions");
			String key = a_json.getString("key");

			result.permissions = permissions.split(",");
			result.key = key;
			return result;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel a_out, int flags) {
			// CREATOR reads permissions before key.
			a_out.writeStringArray(permissions);
			a_out.writeString(key);
		}

		public static final Parcelable.Creator<FacebookData> CREATOR = new Parcelable.Creator<FacebookData>() {
			@Override
			public FacebookData createFromParcel(Parcel a_in) {
				FacebookData result = new FacebookData();
				result.permissions = a_in.createStringArray();
				result.key = a_in.readString();
				return result;
			}

			@Override
			public FacebookData[] newArray(int size) {
				return new FacebookData[size];
			}
		};
	}
}
