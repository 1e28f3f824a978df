/*
 * Fetches the platform's games from the server, marks each one as installed or not on this device,
 * and launches a game or opens its store page. Each result goes to a callback with a
 * SimpleAPIStatus and an Error that may be null. getGames waits for market settings to load, then
 * fetches a page, filters it and marks each game. getGame fetches one game and runs it through
 * isGameInstalled before answering, and getCurrentGame reuses getGame with the running app's own
 * key.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonGames;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.MarketSettings;

import java.util.ArrayList;
import java.util.List;

@PrivateAPI
public class Games {
    public static void getGames(final int page, final int pageSize, final IGetGamesCallback callback) {
        // The server request starts only inside onLoaded, so the caller's callback fires only
        // after MarketSettings.load has called back.
        MarketSettings.load(Ralnevan.__private.getContext(), new MarketSettings.ILoadCallback() {

            @Override
            public void onLoaded(final MarketSettings marketSettings) {
                CommonGames.getGamesJson(page, pageSize, Ralnevan.__private.getClientFactory(), Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey(), new CommonGames.IGetGamesJSONCallback() {
                    @Override
                    public void onGamesReceived(SimpleAPIStatus status, Error error, List<Game> games, int page, int pageSize) {
                        List<Game> matchingGames = new ArrayList<Game>();
                        // On any status other than success the list stays empty, but the callback
                        // still runs with the server's error and page values, e.g. an error for
                        // page 2 of size 10 yields an empty list with page 2 and size 10.
                        if (status == SimpleAPIStatus.success) {
                            for (Game game : games) {
                                // isActive is checked again for every game, so the filter follows
                                // the settings' state at that moment.
                                if(MarketSettings.isActive(Ralnevan.__private.getContext())) {
                                    if(!MarketSettings.isAppKeyAllowed(Ralnevan.__private.getContext(), game.getAppKey())) {
                                        // while market settings are active, only games with an allowed app key are listed
                                        continue;
                                    }
                                }
                                // getApplicationInfo throws NameNotFoundException when no package
                                // of that name is installed. The flag is set on the received Game
                                // objects themselves, so the caller gets those same instances.
                                try {
                                    //check for game installation and set installed attribute
                                    PackageManager pm = Ralnevan.__private.getContext().getPackageManager();
                                    pm.getApplicationInfo(game.getPackageName(), 0);
                                    game.setInstalled(true);
                                } catch (PackageManager.NameNotFoundException e) {
                                    //app not installed
                                    game.setInstalled(false);
                                }
                                matchingGames.add(game);
                            }
                        }
                        // The server's status and error are passed through unchanged, even when
                        // filtering removed every game.
                        callback.onGames(status, error, matchingGames, page, pageSize);
                    }
                });
            }
        });
    }
    
    @PrivateAPI
    public interface IGetGamesCallback {
        void onGames(SimpleAPIStatus status, Error error, List<Game> games, int page, int pageSize);
    }
    
	public static void getGame(String appKey, final IGetGameCallback callback) {
    	CommonGames.getGame(appKey, Ralnevan.__private.getClientFactory(),Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey(), new CommonGames.IGetGameCallback() {
            @Override
            public void onGameReceived(SimpleAPIStatus status, Error error, final Game game) {
                if(status == SimpleAPIStatus.success) {
                    // isGameInstalled calls back before it returns, so onGame runs within this
                    // server callback.
                    isGameInstalled(Ralnevan.__private.getContext(), game, new IIsGameInstalledCallback() {
                        @Override
                        public void onInstallCheck(SimpleAPIStatus status, Error error, boolean installed) {
                            // A failed install check counts as not installed, and the overall
                            // status is still reported as success.
                            game.setInstalled((error != null) ? false : installed);
                            callback.onGame(SimpleAPIStatus.success, null, game);
                        }
                    });
                        
                } else {
                    // On failure the game is forwarded as received from the server.
                    callback.onGame(SimpleAPIStatus.error, error, game);
                }
            }
        });
    }
    
	@PrivateAPI
    public interface IGetGameCallback {
        void onGame(SimpleAPIStatus status, Error error, Game game);
    }
    
    public static void getCurrentGame(final IGetCurrentGameCallback callback) {
    	getGame(Ralnevan.getInstance().getAppKey(), new IGetGameCallback() {
			@Override
			public void onGame(SimpleAPIStatus status, Error error, Game game) {
				callback.onCurrentGame(status, error, game);
			}
		});
    }
    
	@PrivateAPI
    public interface IGetCurrentGameCallback {
        void onCurrentGame(SimpleAPIStatus status, Error error, Game game);
    }
    
    /**
     * Runs synchronously and always calls the callback exactly once: a missing package is a
     * success with false, and any other exception is an error with false.
     */
    public static void isGameInstalled(Context context, Game game, final IIsGameInstalledCallback callback) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(game.getPackageName(), 0);
            callback.onInstallCheck(SimpleAPIStatus.success, null, true);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onInstallCheck(SimpleAPIStatus.success, null, false);
        } catch (Exception e) {
            callback.onInstallCheck(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), false);
        }        
    }
    
	@PrivateAPI
    public interface IIsGameInstalledCallback {
        void onInstallCheck(SimpleAPIStatus status, Error error, boolean installed);
    }
    
    public static void launchGame(Activity activity, Game game, final ILaunchGameCallback callback) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the setFlags call then throws, and the catch below reports an error.
            Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(game.getPackageName());
            // NEW_TASK starts the game in its own task, and RESET_TASK_IF_NEEDED brings an
            // existing task of the game forward in its initial state.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(null);
            activity.startActivity(intent);
            // Success means only that startActivity returned without throwing, not that the game
            // is running.
            callback.onLaunched(SimpleAPIStatus.success, null);
        } catch (Exception e) {
            Logger.error("Games", "Couldn't launch game: ", e);
            callback.onLaunched(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e));
        }        
    }
    
	@PrivateAPI
    public interface ILaunchGameCallback {
        void onLaunched(SimpleAPIStatus status, Error error);
    }
    
	public static void openGameInMarket(Context context, Game game, final IOpenGameInMarketCallback callback) {

		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			Uri appMarketUri = new Uri.Builder().scheme("market")
											.authority("details").appendQueryParameter("id", game.getPackageName())
											.build();
            // While market settings are active, their URI replaces the default one.
            if(MarketSettings.isActive(context)) {
                appMarketUri = MarketSettings.getMarketUri(context, game.getPackageName());
            }
            Logger.info("Games", "Open game in market:"+appMarketUri.toString());
			marketIntent.setData(appMarketUri);
			marketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(marketIntent);
			callback.onOpenedInMarket(SimpleAPIStatus.success, null);
		} catch (android.content.ActivityNotFoundException e) {
			Logger.error("Games", "Couldn't open game in market:", e);
			callback.onOpenedInMarket(SimpleAPIStatus.error, new Error(ErrorMap.GAME_NOT_OPENED_IN_MARKET, e));
		}
	}

	@PrivateAPI
	public interface IOpenGameInMarketCallback {
		void onOpenedInMarket(SimpleAPIStatus status, Error error);
	}
}
