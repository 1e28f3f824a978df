package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games' entry point (com.google.android.gms.games.Games), with only the
 * achievement and leaderboard calls the app makes. Nothing reaches Google: unlocked achievements,
 * incremented steps and submitted scores are kept in memory; the UI intents name the Play Games
 * screens. Calls on a client that is not connected are dropped, as the real API refuses them.
 */
public final class Games {
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    public static final Set<String> unlockedAchievements = Collections.synchronizedSet(new HashSet<String>());
    public static final Map<String, Integer> achievementSteps = Collections.synchronizedMap(new HashMap<String, Integer>());
    public static final Map<String, Long> submittedScores = Collections.synchronizedMap(new HashMap<String, Long>());

    public static final class AchievementsApi {
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public void unlock(GoogleApiClient client, String id) {
            if (client.isConnected()) {
                unlockedAchievements.add(id);
            }
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            if (client.isConnected()) {
                synchronized (achievementSteps) {
                    Integer steps = achievementSteps.get(id);
                    // There is no step total here: steps grow without cap and never unlock the
                    // achievement, unlike Play Games.
                    achievementSteps.put(id, (steps == null ? 0 : steps) + numSteps);
                }
            }
        }
    }

    public static final class LeaderboardsApi {
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        /** A leaderboard keeps the best (highest) score submitted. */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (client.isConnected()) {
                synchronized (submittedScores) {
                    Long best = submittedScores.get(leaderboardId);
                    // Always the highest, where Play Games keeps the lowest on a smaller-is-better
                    // leaderboard.
                    if (best == null || score > best) {
                        submittedScores.put(leaderboardId, score);
                    }
                }
            }
        }
    }
}
