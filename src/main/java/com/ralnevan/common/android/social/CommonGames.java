/*
 * Static wrapper over WWGames. getGamesJson asks for a range of games by start and count, and
 * getGame asks for one game by its id. Both pass their arguments unchanged to the same-named
 * WWGames method.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.social.WWGames;

import java.util.List;

@PrivateAPI
public class CommonGames {
    public static void getGamesJson(int start, int count, NetworkClient client, String host, String provider,
            IGetGamesJSONCallback callback) {
        WWGames.getGamesJson(start, count, client, host, provider, callback);
    }

    /**
     * Requests game data
     */
    public static void getGame(String gameId, NetworkClient client, String host, String provider,
            IGetGameCallback callback) {
        WWGames.getGame(gameId, client, host, provider, callback);
    }

    @PrivateAPI
    public interface IGetGamesJSONCallback {
        /**
         * Start and count come back with the games, so a caller can tell which range a given list
         * belongs to.
         */
        void onGamesReceived(SimpleAPIStatus status, Error error, List<Game> games,
                int start, int count);
    }

    @PrivateAPI
    public interface IGetGameCallback {
        void onGameReceived(SimpleAPIStatus status, Error error, Game game);
    }
}
