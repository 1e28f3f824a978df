package com.ralnevan.global.android.data;

import org.json.JSONObject;

/**
 * A user's score on a leaderboard, as the leaderboard callbacks deliver it.
 */
public class Score {
    private String userId;
    private double value;
    private int rank;

    public String getUserId() {
        return userId;
    }

    public double getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }

    /**
     * A score as the social server answers it ("userId", "value", "rank").
     */
    public static Score fromJson(JSONObject json) {
        Score score = new Score();
        score.userId = json.optString("userId", null);
        // A missing value gives NaN, and a missing rank gives 0.
        score.value = json.optDouble("value");
        score.rank = json.optInt("rank");
        return score;
    }
}
