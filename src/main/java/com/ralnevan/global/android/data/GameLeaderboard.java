package com.ralnevan.global.android.data;

/**
 * A game's leaderboard; requests name it by its id.
 */
public class GameLeaderboard {
    private String id;

    public String getId() {
        return id;
    }
}
