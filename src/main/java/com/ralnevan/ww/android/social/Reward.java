/*
 * Client calls for the reward service: getActiveCampaigns lists the running campaigns, and
 * redeemRewardCode redeems a code and looks up the user who issued it. Both build a request signed
 * with the server config's consumer key and the app key, send it through RequestSender, and report
 * through a callback. If the credentials configuration is invalid, the callback runs at once with
 * MISSING_DATA and no request is sent. The tunnel methods give the class an empty envelope and do
 * not read data back.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.tunnel.TunnelEnvelope;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlSigner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class Reward implements TunnelTransmittable {

    @PublicAPI
    public interface IGetActiveCampaignsCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns);
    }

    public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
        try {
            // The signer is set before send, since the SIGNED client relies on it to sign the
            // request.
            RequestSender sender = Ralnevan.__private.getClientFactory().newClient(RequestSender.SIGNED);
            sender.setSigner(UrlSigner.create(Ralnevan.__private.getServerConfig().getConsumerKey(), Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            request.setPath("rewards/campaigns");
            JsonResponseHandler handler = new JsonResponseHandler() {
                @Override
                public void onSuccess(JSONArray response) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "onSuccess Called with response: " + response.toString());
                    List<RewardCampaign> campaigns = null;
                    // An empty array is reported as an error rather than as a success with an
                    // empty list, so callers never receive an empty campaign list.
                    if (response.length() == 0) {
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_ACTIVE_CAMPAIGNS), null);
                    } else {
                        campaigns = new ArrayList<RewardCampaign>();
                        try {

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject campaignJson = response.getJSONObject(i);
                                // Each campaign's "id" is copied under the UID field key before
                                // parsing, so setFromJson finds the id under that key.
                                campaignJson.put(RewardCampaign.Field.UID.getKey(), campaignJson.getString("id"));
                                RewardCampaign campaign = new RewardCampaign();
                                campaign.setFromJson(campaignJson);
                                campaigns.add(campaign);
                            }
                        } catch (JSONException e) {
                            // The early return keeps the success callback from also running after
                            // a parse failure. One bad entry fails the whole list.
                            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.PARSE_ERROR, e), null);
                            return;
                        }

                        callback.onComplete(SimpleAPIStatus.success, null, campaigns);
                    }
                }

                @Override
                public void onError(Error error, JSONObject content) {
                    Logger.error("RalnevanJsonHttpResponseHandler", "onError Called with response: " + content, error);
                    // Server or transport failures pass the handler's own Error through unchanged.
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            };
            sender.send(request, handler);
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA, e), null);
        }
    }

    @PublicAPI
    public interface IRedeemRewardCodeCallback {
        public void onComplete(SimpleAPIStatus status, Error error, User inviter, int redemptions, String payload);
    }

    public static void redeemRewardCode(String code, final IRedeemRewardCodeCallback callback) {
        // An empty code is rejected locally with INVALID_DATA and zero redemptions, and no request
        // is made.
        if (code.equals("")) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null, 0, null);
        } else {
            try {
                RequestSender sender = Ralnevan.__private.getClientFactory().newClient(RequestSender.SIGNED);
                sender.setSigner(UrlSigner.create(Ralnevan.__private.getServerConfig().getConsumerKey(), Ralnevan.getInstance().getAppKey()));

                HttpRequest request = new HttpRequest();
                request.setMethod("POST");
                // The code is appended to the path as it is; for example, code "ABC" gives POST
                // rewards/codes/redeem/ABC.
                request.setPath("rewards/codes/redeem/" + code);
                JsonResponseHandler handler = new JsonResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject content) {
                        try {
                            // The response holds an "inviter" object whose "id" is used to fetch
                            // the full User, so the caller's callback waits for this second call.
                            final JSONObject inviterJson = content.getJSONObject("inviter");
                            People.getUser(inviterJson.getString("id"), new People.IGetUserCallback() {
                                @Override
                                public void onComplete(SimpleAPIStatus status, Error error, User user) {
                                    // If the user lookup fails, the redemption is reported as an
                                    // error, even though the server already handled the code.
                                    if (status == SimpleAPIStatus.error || error != null) {
                                        callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                                    } else {
                                        try {
                                            // The redemption count is read from the inviter
                                            // object, while the payload comes from the top level
                                            // of the response.
                                            callback.onComplete(SimpleAPIStatus.success, null, user, inviterJson.getInt("redemptions"), content.getString("payload"));
                                        } catch (JSONException e) {
                                            Logger.error("RalnevanJsonHttpResponseHandler", "Caught JSONException", e);
                                            // A missing field ends in a RuntimeException instead
                                            // of a callback, so the caller gets no onComplete in
                                            // that case.
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            Logger.error("RalnevanJsonHttpResponseHandler", "Caught JSONException", e);
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onError(Error error, JSONObject content) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "onError called with content: " + content, error);
                        callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                    }
                };
                sender.send(request, handler);

            } catch (InvalidCredentialsConfigurationException e) {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA, e), null, 0, null);
            }
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        // The envelope wraps an empty JSON object tagged "Reward", because the class has no
        // instance state to send.
        return TunnelEnvelope.wrap("Reward", new JSONObject());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        Logger.warn("Reward", "Called updateWithJsonObjectFromTunnel but hasn't been implemented");
    }
}
