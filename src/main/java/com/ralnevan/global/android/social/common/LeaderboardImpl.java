/*
 * Exposes leaderboard and score operations over WWLeaderboard. Each method first checks its
 * required arguments, then forwards the client factory, environment, app key, ids and a fixed list
 * of response fields. The caller's callback is handed straight to WWLeaderboard, so results arrive
 * without any mapping here. A static initializer registers one instance with Leaderboard on class
 * load.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.social.WWLeaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardImpl extends SocialServiceBase implements LeaderboardApi
{

    static
    {
        Leaderboard.register(new LeaderboardImpl());
    }

    @Override
    public final void getLeaderboard(String leaderboardId,
            final Leaderboard.IGetLeaderboardCallback callback)
    {
        // Only null is rejected, so an empty id string is still sent. Unlike getLeaderboards, this
        // error is not logged.
        if (leaderboardId == null)
        {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
        }
        else
        {
            // The callback is passed on directly rather than wrapped.
            WWLeaderboard.getLeaderboard(RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(),
                    leaderboardId,
                    defaultLeaderboardFields(),
                    callback);
        }

    }

    @Override
    public final void getLeaderboards(List<String> leaderboardIds,
            final Leaderboard.IGetLeaderboardsCallback callback)
    {
        // A null or empty list is rejected before any request is made. The log message comes from
        // the "ralnevan_missing_entries" string resource.
        if (leaderboardIds == null || leaderboardIds.size() == 0)
        {
            Error e = new Error(
                    ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
            Logger.error("LeaderboardImpl",
                    RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_missing_entries")), e);
            callback.onComplete(SimpleAPIStatus.error, e, null);
        }
        else
        {
            WWLeaderboard.getLeaderboards(RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(),
                    leaderboardIds,
                    defaultLeaderboardFields(),
                    callback);
        }
    }

    @Override
    public final void getAllLeaderboards(final Leaderboard.IGetAllLeaderboardsCallback callback)
    {
        // Takes no arguments to check, so this request is always forwarded.
        WWLeaderboard.getAllLeaderboards(RalnevanImpl.getInstance().newClientFactory(),
                RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                Ralnevan.getInstance().getAppKey(),
                defaultLeaderboardFields(),
                callback);
    }

    /**
     * startFrom and count are passed through unchecked.
     */
    @Override
    public final void getScores(GameLeaderboard leaderboard,
            int startFrom,
            int count, Leaderboard.IGetScoresCallback callback)
    {
        // Only the leaderboard's id is sent, not the object. A null leaderboard is answered with
        // COMMON_APIMETHOD_INVALID_ARGUMENT and a null result.
        if (leaderboard == null)
        {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
        }
        else
        {
            WWLeaderboard.getScores(RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(),
                    defaultScoreFields(),
                    startFrom,
                    count,
                    callback);
        }
    }

    @Override
    public final void getScore(GameLeaderboard leaderboard, User user,
            Leaderboard.IGetScoreCallback callback)
    {
        // Both arguments are required, because the request uses leaderboard.getId() and
        // user.getId().
        if (leaderboard == null || user == null)
        {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
        }
        else
        {
            WWLeaderboard.getScore(RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(),
                    user.getId(),
                    defaultScoreFields(),
                    callback);
        }
    }

    @Override
    public final void updateCurrentUserScore(GameLeaderboard leaderboard, double score,
            Leaderboard.IUpdateCurrentUserScoreCallback callback)
    {
        if (leaderboard == null)
        {
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
        }
        else
        {
            // The double score is forwarded as given, with no range or NaN check here.
            WWLeaderboard.updateCurrentUserScore(RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(),
                    score,
                    callback);
        }
    }

    @Override
    public final void deleteCurrentUserScore(GameLeaderboard leaderboard,
            Leaderboard.IDeleteCurrentUserScoreCallback callback)
    {
        if (leaderboard == null)
        {
            // This callback takes only status and error, so there is no null payload argument.
            callback.onComplete(SimpleAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
        }
        else
        {
            WWLeaderboard.deleteCurrentUserScore(RalnevanImpl.getInstance().newClientFactory(),
                    RalnevanImpl.getInstance().getAppConfig().getEnvironment(),
                    Ralnevan.getInstance().getAppKey(),
                    leaderboard.getId(),
                    callback);
        }
    }

    /**
     * Builds a new mutable ArrayList of 13 field names on every call. Each request therefore gets
     * its own list, and changes made to one list do not reach later calls.
     */
    private static List<String> defaultLeaderboardFields()
    {
        List<String> fields = new ArrayList<String>();
        String[] fieldNames = new String[] {
                "id",
                "appId",
                "title",
                "unit",
                "scoreFormat",
                "scorePrecision", "iconUrl",
                "allowLowerScore",
                "reverse",
                "defaultScore",
                "archived",
                "published",
                "updated"
        };

        for (int i = 0; i < fieldNames.length; i++)
        {
            fields.add(fieldNames[i]);
        }

        return fields;
    }

    /**
     * Same pattern with the five score fields. It is used by getScores and getScore, but not by
     * the update or delete calls.
     */
    private static List<String> defaultScoreFields()
    {
        List<String> fields = new ArrayList<String>();
        String[] fieldNames = new String[] {
                "userId",
                "value",
                "displayValue",
                "rank",
                "updated"
        };

        for (int i = 0; i < fieldNames.length; i++)
        {
            fields.add(fieldNames[i]);
        }

        return fields;
    }
}
