/*
 * A static facade for leaderboards that forwards every call, with its arguments unchanged, to the
 * LeaderboardApi stored by register. Loading this class runs its static block, which initializes
 * LeaderboardImpl by name so that LeaderboardImpl's own static initializer can call register. If
 * that class is absent, initialization fails with an IllegalStateException. Until register has
 * run, impl is null and any call throws a NullPointerException.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * The app's leaderboards and their scores. Its implementation, LeaderboardImpl, registers itself
 * from its static block; this class loads it first.
 */
@PublicAPI
public class Leaderboard {
    /**
     * Set only through register; a later register replaces the implementation for every caller.
     */
    private static LeaderboardApi impl;

    static {
        try {
            // Class.forName initializes the named class, and that initialization is what runs the
            // class's registering static block.
            Class.forName("com.ralnevan.global.android.social.common.LeaderboardImpl");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Public so that the implementation, living in its own class, can install itself.
     */
    public static void register(LeaderboardApi leaderboardImpl) {
        impl = leaderboardImpl;
    }

    @PublicAPI
    public interface IGetLeaderboardCallback {
        void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
    }

    @PublicAPI
    public interface IGetLeaderboardsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    @PublicAPI
    public interface IGetAllLeaderboardsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
    }

    @PublicAPI
    public interface IGetScoresCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
    }

    @PublicAPI
    public interface IGetScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error, Score score);
    }

    @PublicAPI
    public interface IUpdateCurrentUserScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error, Score score);
    }

    @PublicAPI
    public interface IDeleteCurrentUserScoreCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Each method returns at once; its outcome arrives only through the callback, on whatever
     * thread the implementation chooses.
     */
    public static void getLeaderboard(String leaderboardId, IGetLeaderboardCallback callback) {
        impl.getLeaderboard(leaderboardId, callback);
    }

    public static void getLeaderboards(List<String> leaderboardIds, IGetLeaderboardsCallback callback) {
        impl.getLeaderboards(leaderboardIds, callback);
    }

    public static void getAllLeaderboards(IGetAllLeaderboardsCallback callback) {
        impl.getAllLeaderboards(callback);
    }

    /** At most count scores, from the startFrom-th of the ranking. */
    public static void getScores(GameLeaderboard leaderboard, int startFrom, int count, IGetScoresCallback callback) {
        // startFrom and count are passed on unchecked, so any range checking is left to the
        // implementation.
        impl.getScores(leaderboard, startFrom, count, callback);
    }

    public static void getScore(GameLeaderboard leaderboard, User user, IGetScoreCallback callback) {
        impl.getScore(leaderboard, user, callback);
    }

    public static void updateCurrentUserScore(GameLeaderboard leaderboard, double score, IUpdateCurrentUserScoreCallback callback) {
        // The score is sent as a double; the callback receives the Score the implementation
        // reports back.
        impl.updateCurrentUserScore(leaderboard, score, callback);
    }

    public static void deleteCurrentUserScore(GameLeaderboard leaderboard, IDeleteCurrentUserScoreCallback callback) {
        impl.deleteCurrentUserScore(leaderboard, callback);
    }
}
