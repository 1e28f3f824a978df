package com.ralnevan.global.android.social.util;

/**
 * A third-party account (e.g. type "facebook") with the id and access token it was signed in
 * with; login and registration send it as social_id, social_token and social_type.
 */
public class SocialAccount {
    /**
     * All three values are set once and never checked, so any of them may be null.
     */
    private final String socialId;
    private final String socialToken;
    private final String socialType;

    public SocialAccount(String socialId, String socialToken, String socialType) {
        this.socialId = socialId;
        this.socialToken = socialToken;
        this.socialType = socialType;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialToken() {
        return socialToken;
    }

    public String getSocialType() {
        return socialType;
    }
}
