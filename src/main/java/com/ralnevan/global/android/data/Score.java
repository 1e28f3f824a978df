package com.ralnevan.global.android.data;

/**
 * A user's score on a leaderboard, as the leaderboard callbacks deliver it.
 */
public class Score {
}
