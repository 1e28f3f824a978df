/*
 * A user of the platform with its account fields, filled from the social server's JSON by fromJson
 * and carried between components as a Parcelable. Separately, static helpers keep the guest
 * account's nickname and password in one private SharedPreferences store. Those helpers never
 * touch an MBUUser instance. The Field enum supplies the JSON keys for fromJson and for user
 * requests.
 */
package com.ralnevan.us.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.data.User;

import org.json.JSONObject;

/**
 * The platform's own user with its account fields. The guest account's gamertag and password are
 * kept on the device in one preferences store.
 */
public class MBUUser extends User implements Parcelable {
    /**
     * Name of the private preferences file that holds only the guest account.
     */
    private static final String PREFS = "RalnevanWWNativeSdkGuestAccount";
    /**
     * The guest nickname is stored under this key.
     */
    private static final String KEY_GAMERTAG = "gamertag";
    private static final String KEY_PASSWORD = "password";

    /**
     * Keys of the user's fields in the user requests.
     */
    public static enum Field {
        /**
         * Each constant maps to the key the server uses for that field; getKey() returns it.
         */
        GAMERTAG("gamertag"),
        EMAIL("email"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        OPTIN("opt_in"),
        ABOUT_ME("about_me"),
        BADGE_ID("badge_id");

        private String mKey;

        Field(String key) {
            mKey = key;
        }

        public final String getKey() {
            return mKey;
        }
    }

    private String gamertag;
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String name;
    private String region;
    private String birthday;
    private String aboutMe;
    private String badgeId;
    private String inviteKey;
    private boolean optIn;
    private boolean hasApp;

    public String getGamertag() {
        return gamertag;
    }

    public void setGamertag(String gamertag) {
        this.gamertag = gamertag;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setBadgeId(String badgeId) {
        this.badgeId = badgeId;
    }

    public String getInviteKey() {
        return inviteKey;
    }

    public boolean isOptIn() {
        return optIn;
    }

    public void setOptIn(boolean optIn) {
        this.optIn = optIn;
    }

    public boolean isHasApp() {
        return hasApp;
    }

    /**
     * A user as the social server answers it: "id", "nickname", "grade", the Field keys, and for a
     * friend "has_app" and "invite_key".
     */
    public static MBUUser fromJson(JSONObject json) {
        MBUUser user = new MBUUser();
        // Missing keys give null for strings, 0 for grade, and false for the booleans, via the
        // opt* defaults.
        user.id = json.optString("id", null);
        user.nickname = json.optString("nickname", null);
        // id, nickname and grade are fields of the User superclass, set directly here.
        user.grade = json.optInt("grade");
        user.gamertag = json.optString(Field.GAMERTAG.getKey(), null);
        user.email = json.optString(Field.EMAIL.getKey(), null);
        user.firstName = json.optString(Field.FIRST_NAME.getKey(), null);
        user.lastName = json.optString(Field.LAST_NAME.getKey(), null);
        user.optIn = json.optBoolean(Field.OPTIN.getKey());
        user.aboutMe = json.optString(Field.ABOUT_ME.getKey(), null);
        user.badgeId = json.optString(Field.BADGE_ID.getKey(), null);
        user.hasApp = json.optBoolean("has_app");
        user.inviteKey = json.optString("invite_key", null);
        return user;
    }

    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        // commit() writes synchronously, so the value is on disk when this returns.
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Returns null when nothing is stored.
     */
    public static String getGuestNickname(Context context) {
        // Reads the key named gamertag: the guest nickname and the gamertag are the same stored
        // value.
        return prefs(context).getString(KEY_GAMERTAG, null);
    }

    public static String getGuestPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, null);
    }

    public static void setGuestNickname(Context context, String nickname) {
        put(context, KEY_GAMERTAG, nickname);
    }

    public static void setGuestPassword(Context context, String password) {
        put(context, KEY_PASSWORD, password);
    }

    public static void clearGuestAccount(Context context) {
        // Clears the whole store, which removes both the nickname and the password.
        prefs(context).edit().clear().commit();
    }
    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, hence 0.
        return 0;
    }

    /**
     * CREATOR reads the fields back in this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The 13 strings go as one array; CREATOR reads them back by index 0 to 12 in this exact
        // order, so any new field must be added at matching positions in both places.
        out.writeStringArray(new String[] { id, nickname, gamertag, email, password, firstName, lastName, name,
                region, birthday, aboutMe, badgeId, inviteKey });
        out.writeInt(grade);
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats any non-zero
        // value as true.
        out.writeInt(optIn ? 1 : 0);
        out.writeInt(hasApp ? 1 : 0);
    }

    public static final Parcelable.Creator<MBUUser> CREATOR = new Parcelable.Creator<MBUUser>() {
        @Override
        public MBUUser createFromParcel(Parcel in) {
            // Must read the same number and order of values that writeToParcel wrote: first the
            // string array, then grade, optIn and hasApp.
            String[] s = in.createStringArray();
            MBUUser user = new MBUUser();
            user.id = s[0];
            user.nickname = s[1];
            user.gamertag = s[2];
            user.email = s[3];
            user.password = s[4];
            user.firstName = s[5];
            user.lastName = s[6];
            user.name = s[7];
            user.region = s[8];
            user.birthday = s[9];
            user.aboutMe = s[10];
            user.badgeId = s[11];
            user.inviteKey = s[12];
            // These three ints follow the array in the order they were written.
            user.grade = in.readInt();
            user.optIn = in.readInt() != 0;
            user.hasApp = in.readInt() != 0;
            return user;
        }

        @Override
        public MBUUser[] newArray(int size) {
            return new MBUUser[size];
        }
    };
}
