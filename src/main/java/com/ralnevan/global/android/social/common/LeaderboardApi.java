/*
 * The contract behind Leaderboard: one method per facade call with the same arguments, each
 * answering through the matching Leaderboard callback interface. An implementation is installed
 * through Leaderboard.register and receives the caller's arguments unchanged, null ones included.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.User;

import java.util.List;

/**
 * The operations Leaderboard hands to its registered implementation.
 */
public interface LeaderboardApi {
    void getLeaderboard(String leaderboardId, Leaderboard.IGetLeaderboardCallback callback);

    void getLeaderboards(List<String> leaderboardIds, Leaderboard.IGetLeaderboardsCallback callback);

    void getAllLeaderboards(Leaderboard.IGetAllLeaderboardsCallback callback);

    void getScores(GameLeaderboard leaderboard, int startFrom, int count, Leaderboard.IGetScoresCallback callback);

    void getScore(GameLeaderboard leaderboard, User user, Leaderboard.IGetScoreCallback callback);

    void updateCurrentUserScore(GameLeaderboard leaderboard, double score, Leaderboard.IUpdateCurrentUserScoreCallback callback);

    void deleteCurrentUserScore(GameLeaderboard leaderboard, Leaderboard.IDeleteCurrentUserScoreCallback callback);
}
