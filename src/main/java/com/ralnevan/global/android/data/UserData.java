package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile data of a social account (e.g. the profile the server returns for a Facebook login
 * that has no platform user yet).
 */
public class UserData {
    /**
     * Every field starts null and is set only through its setter. This class reads no JSON.
     */
    private String uid;
    private String username;
    private String name;
    private String email;
    private String picture;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * Unset fields are left out, since putting a null value removes the key.
     */
    public JSONObject toJson() throws JSONException {
        // With nothing set this gives {}. A reader cannot tell a null field from one never set,
        // since both are absent.
        JSONObject obj = new JSONObject();
        obj.put("uid", uid);
        obj.put("username", username);
        obj.put("name", name);
        obj.put("email", email);
        obj.put("picture", picture);
        return obj;
    }
}
