/*
 * Fetches the sitemap with a signed request and parses its experiences and tabs. On success it
 * replaces what ExperienceRegistry holds and sets hasSitemap. refresh skips the network when a
 * sitemap is already present, unless it is forced. Every outcome, including a client that cannot
 * be built, ends in complete, which logs any failure and reports success or error to the optional
 * callback. progress, when given, gets onPageStatus(0) before the request and onFinished once the
 * response is handled.
 */
package com.ralnevan.global.android.ui.webview;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.config.ServerConfig;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchExperienceCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.ApiClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sitemap: the experiences the web views can present, downloaded from the social server
 * (GET webview/sitemap) and kept in the ExperienceRegistry. Its JSON:
 * {"experiences": [{"name", "presentationMode", "tabs": [{"name", "url"}]}]}, a tab's url being
 * under the server's base URL.
 */
public final class SitemapManager {

    public interface DownloadCallback {
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Set only after a sitemap was parsed and registered. It is read and written under the class
     * lock.
     */
    private static boolean hasSitemap = false;

    public static synchronized boolean hasSitemap() {
        return hasSitemap;
    }

    /**
     * Downloads the sitemap now. The reason is sent along; progress, when given, shows the
     * download.
     */
    public static void download(String reason, final DownloadCallback callback, final ArchExperienceCallback progress) {
        ApiClient client;
        try {
            // A SIGNED client needs credentials. Without them the callback gets
            // INVALID_CONFIGURATION, and neither the request nor any progress call happens.
            client = Ralnevan.__private.getClientFactory().newClient(RequestSender.SIGNED);
        } catch (InvalidCredentialsConfigurationException e) {
            complete(callback, new Error(ErrorMap.INVALID_CONFIGURATION, e));
            return;
        }
        client.setBaseUrl(ServerConfig.getBaseUrl());
        HttpRequest request = new HttpRequest();
        request.setPath("webview/sitemap");
        request.addQueryParam("reason", reason);
        if (progress != null) {
            // Progress starts at 0 before sending and is closed by done with onFinished, both on
            // success and on each failure path.
            progress.onPageStatus(0);
        }
        Logger.info("SitemapManager", "Downloading sitemap (" + reason + ")");
        client.send(request, new JsonResponseHandler(client) {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // parse throws before register on a bad document, so an unreadable sitemap
                    // leaves the previous experiences and hasSitemap untouched.
                    ExperienceRegistry.register(parse(json));
                    // Takes the same class lock that the static synchronized hasSitemap() uses.
                    synchronized (SitemapManager.class) {
                        hasSitemap = true;
                    }
                    done(null);
                } catch (JSONException e) {
                    done(new Error(ErrorMap.PARSE_ERROR, e));
                }
            }

            @Override
            public void onError(Error error, JSONObject json) {
                done(error);
            }

            @Override
            public void onNetworkFailure(Throwable error, String content) {
                // A failure with no server answer maps to NETWORK_UNAVAILABLE carrying the cause,
                // while onError passes the server's Error through unchanged.
                done(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
            }

            private void done(Error error) {
                if (progress != null) {
                    progress.onFinished();
                }
                complete(callback, error);
            }
        });
    }

    /** Downloads the sitemap when forced or when there is none yet. */
    public static void refresh(boolean force, String reason, DownloadCallback callback, ArchExperienceCallback progress) {
        // With no sitemap yet, a refresh always downloads. Otherwise it reports success at once
        // without calling progress.
        if (force || !hasSitemap()) {
            download(reason, callback, progress);
        } else {
            complete(callback, null);
        }
    }

    /**
     * callback may be null; the error, if any, is logged either way.
     */
    private static void complete(DownloadCallback callback, Error error) {
        if (error != null) {
            Logger.error("SitemapManager", "Sitemap download failed: " + error.getDescription());
        }
        if (callback != null) {
            callback.onComplete(error == null ? SimpleAPIStatus.success : SimpleAPIStatus.error, error);
        }
    }

    /**
     * Builds the experiences keyed by name, so a later entry with a duplicate name replaces the
     * earlier one. name and tabs are required, and presentationMode is optional.
     */
    static HashMap<String, Experience> parse(JSONObject sitemap) throws JSONException {
        HashMap<String, Experience> experiences = new HashMap<String, Experience>();
        JSONArray list = sitemap.getJSONArray("experiences");
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Experience experience = new Experience(json.getString("name"));
            if (json.has("presentationMode")) {
                try {
                    experience.setPresentationMode(PresentationMode.valueOf(json.getString("presentationMode")));
                } catch (IllegalArgumentException e) {
                    // An unknown mode is turned into a JSONException, so onSuccess reports
                    // PARSE_ERROR as it does for any other bad field.
                    throw new JSONException("Unknown presentation mode in experience " + experience.getName());
                }
            }
            JSONArray tabs = json.getJSONArray("tabs");
            for (int j = 0; j < tabs.length(); j++) {
                JSONObject tab = tabs.getJSONObject(j);
                // Each tab is added under its own name, which the Tab also keeps. For example,
                // {"name":"home","url":"x"} becomes tab home with url x.
                experience.addTab(tab.getString("name"), new Tab(tab.getString("name"), tab.getString("url")));
            }
            experiences.put(experience.getName(), experience);
        }
        return experiences;
    }
}
