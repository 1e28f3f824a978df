package com.ralnevan.global.android.data;

import org.json.JSONObject;

/**
 * A game's leaderboard; requests name it by its id.
 */
public class GameLeaderboard {
    /**
     * Set only by fromJson; there are no setters.
     */
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A leaderboard as the social server answers it ("id", "title").
     */
    public static GameLeaderboard fromJson(JSONObject json) {
        GameLeaderboard leaderboard = new GameLeaderboard();
        // optString with a null fallback: a missing key leaves the field null instead of failing.
        leaderboard.id = json.optString("id", null);
        leaderboard.title = json.optString("title", null);
        return leaderboard;
    }
}
