/*
 * Reads and changes an app's leaderboards and scores on the social server. Every public method
 * builds one SocialRequest under host/appKey/leaderboards, joins the requested fields with
 * SocialRequest.join, and reports once to a Leaderboard callback with a status and the parsed
 * GameLeaderboard or Score objects. The list queries share the private leaderboards method:
 * getLeaderboards passes the joined ids and getAllLeaderboards passes null, so both parse the same
 * "leaderboards" array. Score changes use the "@me" path segment, so they act on whoever the
 * client is logged in as.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.ww.android.network.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's leaderboards and scores on the social server (host/appKey/leaderboards/...; the
 * logged-in user's score is "@me"), asked for with the given fields.
 */
@PrivateAPI
public class WWLeaderboard {

    public static void getLeaderboard(NetworkClient client, String host, String appKey, String leaderboardId, List<String> fields,
            final Leaderboard.IGetLeaderboardCallback callback) {
        // The single leaderboard is read from the "leaderboard" key. The fields query limits what
        // the server fills in.
        new SocialRequest(client, "GET", host, appKey, "leaderboards", leaderboardId).query("fields", SocialRequest.join(fields))
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        callback.onComplete(SimpleAPIStatus.success, null, GameLeaderboard.fromJson(json.getJSONObject("leaderboard")));
                    }

                    @Override
                    public void onError(Error error) {
                        // An error passes a null leaderboard, as every other error path in this
                        // class does.
                        callback.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    public static void getLeaderboards(NetworkClient client, String host, String appKey, List<String> leaderboardIds,
            List<String> fields, final Leaderboard.IGetLeaderboardsCallback callback) {
        // The ids list is joined into the single "ids" value. The adapter only forwards the
        // result, which lets this method share leaderboards with getAllLeaderboards, whose
        // callback type that helper takes.
        leaderboards(client, host, appKey, SocialRequest.join(leaderboardIds), fields, new Leaderboard.IGetAllLeaderboardsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards) {
                callback.onComplete(status, error, leaderboards);
            }
        });
    }

    public static void getAllLeaderboards(NetworkClient client, String host, String appKey, List<String> fields,
            Leaderboard.IGetAllLeaderboardsCallback callback) {
        // A null ids value is the case the leaderboards doc comment describes as asking for all of
        // them.
        leaderboards(client, host, appKey, null, fields, callback);
    }

    /** At most count scores of the ranking, from its start-th. */
    public static void getScores(NetworkClient client, String host, String appKey, String leaderboardId, List<String> fields,
            int start, int count, final Leaderboard.IGetScoresCallback callback) {
        // start and count go to the server unchanged. Nothing here checks for negative or zero
        // values.
        new SocialRequest(client, "GET", host, appKey, "leaderboards", leaderboardId, "scores").query("fields", SocialRequest.join(fields))
                .query("start", start).query("count", count).send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        // The scores keep the server's ranking order, one Score per array element.
                        List<Score> scores = new ArrayList<Score>();
                        JSONArray array = json.getJSONArray("scores");
                        for (int i = 0; i < array.length(); i++) {
                            scores.add(Score.fromJson(array.getJSONObject(i)));
                        }
                        callback.onComplete(SimpleAPIStatus.success, null, scores);
                    }

                    @Override
                    public void onError(Error error) {
                        // A failure gives a null list, never an empty one, so null marks the error
                        // case.
                        callback.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    public static void getScore(NetworkClient client, String host, String appKey, String leaderboardId, String userId,
            List<String> fields, final Leaderboard.IGetScoreCallback callback) {
        // userId is a path segment here, so passing "@me" reads the logged-in user's score the
        // same way the update and delete do.
        new SocialRequest(client, "GET", host, appKey, "leaderboards", leaderboardId, "scores", userId)
                .query("fields", SocialRequest.join(fields)).send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        callback.onComplete(SimpleAPIStatus.success, null, Score.fromJson(json.getJSONObject("score")));
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    /** The callback gets the user's score as the server keeps it after the update. */
    public static void updateCurrentUserScore(NetworkClient client, String host, String appKey, String leaderboardId, double score,
            final Leaderboard.IUpdateCurrentUserScoreCallback callback) {
        // The new value is sent as a double in the request body, not in the query.
        new SocialRequest(client, "PUT", host, appKey, "leaderboards", leaderboardId, "scores", "@me").body("value", score)
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        callback.onComplete(SimpleAPIStatus.success, null, Score.fromJson(json.getJSONObject("score")));
                    }

                    @Override
                    public void onError(Error error) {
                        // On failure no Score comes back, so the caller has no confirmation of the
                        // value the server now holds.
                        callback.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }

    public static void deleteCurrentUserScore(NetworkClient client, String host, String appKey, String leaderboardId,
            final Leaderboard.IDeleteCurrentUserScoreCallback callback) {
        new SocialRequest(client, "DELETE", host, appKey, "leaderboards", leaderboardId, "scores", "@me").send(new SocialRequest.Result() {
            @Override
            public void onSuccess(JSONObject json) {
                // The answer body is ignored. The success status alone tells the caller that the
                // score is gone.
                callback.onComplete(SimpleAPIStatus.success, null);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        });
    }

    /** The leaderboards with the given ids (all of them for null). */
    private static void leaderboards(NetworkClient client, String host, String appKey, String ids, List<String> fields,
            final Leaderboard.IGetAllLeaderboardsCallback callback) {
        // Both ids and fields go through query. When ids is null, this is the request
        // getAllLeaderboards relies on.
        new SocialRequest(client, "GET", host, appKey, "leaderboards").query("ids", ids).query("fields", SocialRequest.join(fields))
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        // A missing "leaderboards" key or a non-object element throws
                        // JSONException out of onSuccess before any callback call.
                        List<GameLeaderboard> leaderboards = new ArrayList<GameLeaderboard>();
                        JSONArray array = json.getJSONArray("leaderboards");
                        for (int i = 0; i < array.length(); i++) {
                            leaderboards.add(GameLeaderboard.fromJson(array.getJSONObject(i)));
                        }
                        callback.onComplete(SimpleAPIStatus.success, null, leaderboards);
                    }

                    @Override
                    public void onError(Error error) {
                        callback.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }
}
