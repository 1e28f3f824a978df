/*
 * Reads the platform's games from the social server, either a page of them or one game by id. Each
 * JSON game becomes a Game through the shared game helper. Each request reports once to its
 * callback, with success and the data or with error and the Error.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonGames;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's games on the social server (host/provider/games), each named by its app key.
 */
@PrivateAPI
public class WWGames {

    /** A page of the games; the callback gets the page's start and count as the server answers them. */
    public static void getGamesJson(int start, int count, NetworkClient client, String host, String provider,
            final CommonGames.IGetGamesJSONCallback callback) {
        new SocialRequest(client, "GET", host, provider, "games").query("start", start).query("count", count)
                .send(new SocialRequest.Result() {
                    @Override
                    public void onSuccess(JSONObject json) throws JSONException {
                        List<Game> games = new ArrayList<Game>();
                        JSONArray array = json.getJSONArray("games");
                        for (int i = 0; i < array.length(); i++) {
                            // Each element must be a JSON object, and game(...) gives every
                            // element its own Game instance.
                            games.add(game(array.getJSONObject(i)));
                        }
                        callback.onGamesReceived(SimpleAPIStatus.success, null, games, json.getInt("start"), json.getInt("count"));
                    }

                    @Override
                    public void onError(Error error) {
                        // The success path echoes the server's start and count, but a failure
                        // hands back the start and count the caller asked for, e.g. 20 and 10.
                        callback.onGamesReceived(SimpleAPIStatus.error, error, null, start, count);
                    }
                });
    }

    public static void getGame(String gameId, NetworkClient client, String host, String provider,
            final CommonGames.IGetGameCallback callback) {
        new SocialRequest(client, "GET", host, provider, "games", gameId).send(new SocialRequest.Result() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // The single game sits under the answer's "game" key, not at its top level.
                callback.onGameReceived(SimpleAPIStatus.success, null, game(json.getJSONObject("game")));
            }

            @Override
            public void onError(Error error) {
                callback.onGameReceived(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Creates an empty Game and then fills it from the JSON. The result of fromJson is not used,
     * so the instance itself carries the data.
     */
    private static Game game(JSONObject json) {
        Game game = new Game();
        game.fromJson(json);
        return game;
    }
}
