/*
 * Supplies the avatar picker with its choices: fixed entries for choosing a picture and, on
 * devices with a camera, taking one, followed by badge icon URLs fetched from the server. The same
 * list is returned at once and is handed to the callback once the request succeeds or fails, or
 * when no signed client can be made. Picking and cancelling do nothing here.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseHandler;
import com.ralnevan.ww.android.network.RequestSender;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlSigner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USUserProfileImpl implements USAvatarPickerActivity.IUSAvatarPickerActivity {

  private static final long serialVersionUID = 1L;

  @Override
  public ArrayList<String> getAvatarUrls(Activity activity, final USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete callback) {
    final ArrayList<String> list = new ArrayList<String>();

    list.add(0, "choose_picture");
    PackageManager packageManager = activity.getPackageManager();
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      // Both fixed entries are inserted at index 0, so with a camera the list starts
      // choose_camera, choose_picture, and badge URLs are appended after them.
      list.add(0, "choose_camera");
    }

    try {
      // Needs a signed client; if its credentials are not configured, the callback gets only the
      // fixed entries.
      RequestSender sender = Ralnevan.__private.getClientFactory().newClient(RequestSender.SIGNED);
      String url = UrlSigner.getBadgesUrl(Ralnevan.__private.getServerConfig().getBaseUrl(), Ralnevan.getInstance()
          .getAppKey());
      sender.setBaseUrl(url);
      HttpRequest request = new HttpRequest();
      request.setMethod("GET");
      sender.send(request, new JsonResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
          Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + response.toString());
      
          try {
            // Reads the badges of the first element of the response's list array; a missing key
            // throws JSONException, keeping whatever entries were added so far, and the callback
            // still runs.
            JSONArray children = response.getJSONArray("list")
                .getJSONObject(0).getJSONArray("badges");
            for (int i = 0; i < children.length(); i++) {
              JSONObject child = children.getJSONObject(i);
              String iconUrl = child.getString("icon_url");
              // Badges whose icon URL starts with this fixed path on the assets server are left
              // out of the list.
              if (!iconUrl.startsWith("http://" + Ralnevan.getInstance().getServerMode().getAssetsServerUrl() + "/system/badges/icons/000/000/001/small/1.png")) {
                list.add(iconUrl);
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          callback.onSuccess(list);
        }

        @Override
        public void onArraySuccess(JSONArray response) {
          Logger.debug("RalnevanJsonHttpResponseHandler", "Response array: " + response.toString());
        }

        @Override
        public void onFailure(Error error, JSONObject errorResponse) {
          // A failed request still completes the picker with the entries gathered so far.
          callback.onSuccess(list);
        }
      });
    } catch (InvalidCredentialsConfigurationException e) {
      e.printStackTrace();
      callback.onSuccess(list);
    }
    // The returned list is the same object passed to the callback, so badge URLs join it only when
    // the response handler runs.
    return list;
  }

  @Override
  public USAvatarPickerActivity.USAvatarPickerOnPick getAvatarOnPick() {
    return new USAvatarPickerActivity.USAvatarPickerOnPick() {
      
      private static final long serialVersionUID = 1L;
      
      @Override
      public void onSelect(String url) {
      }
      
      @Override
      public void onCancel() {
      }
    };
  }

}
