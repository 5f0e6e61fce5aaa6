/*
 * Remote interface exposed to other apps through the hosting service, answering queries about the
 * signed-in user and issuing playback tokens. getPlaybackToken runs an OAuth exchange with the
 * stored email and password. It first gets a request token, then sends an authorization request
 * that returns a verifier, then gets an access token, and finally makes an API call. The class
 * also listens to the session and broadcasts a user-signed-in intent when a ready session is
 * logged in and online.
 */
package com.cyvonix.android.services;

import android.content.Intent;
import android.os.RemoteException;

import com.cyvonix.android.RDIOApplication;
import com.cyvonix.android.api.services.IRdioService;
import com.cyvonix.android.api.services.RdioCommonAPI;
import com.cyvonix.common.data.User;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RemoteAPI extends IRdioService.Stub implements Session.SessionListener {
  private final String TAG = "RemoteAPI";

  protected RemoteAPI() {
    Session.getInstance().addListener(this);
  }

  @Override
  public String getPlaybackToken(String appkey, String secret) throws RemoteException {
    Log.warning(TAG, "getPlaybackToken invoked");
    // Stays null, and null is returned, when credentials are missing or any step of the exchange
    // throws.
    String playbackToken = null;

    String email = SettingsStore.getUserName();
    String password = SettingsStore.getPassword();

    if (email != null && password != null) {
      OAuthConsumer consumer = new CommonsHttpOAuthConsumer(appkey, secret);
      OAuthProvider provider = new CommonsHttpOAuthProvider("http://api.cyvonix.com/oauth/request_token", 
          "http://api.cyvonix.com/oauth/access_token", 
      "https://www.cyvonix.com/oauth/authorize_token");
      try {
        // Get a request token for the consumer.
        String requestToken = provider.retrieveRequestToken(consumer, "oob");
        // Splits the provider's result on the token parameter name; unless this yields exactly two
        // parts, the request token is treated as missing.
        String[] tokens = requestToken.split("oauth_token=");
        if (tokens.length == 2) {
          requestToken = tokens[1];
        }
        else {
          throw new Exception("Could not get OAuth request token.");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>(5);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("request_token", requestToken));

        OAuthConsumer pinConsumer = new CommonsHttpOAuthConsumer(appkey, secret);
        JSONObject protectPinRequest = RdioCommonAPI.request("https://www.cyvonix.com/oauth/authorize_token", params, pinConsumer);
        // optString yields an empty string when the verifier is absent, and the next check rejects
        // that.
        String oauthPin = protectPinRequest.optString("oauth_verifier");

        if (oauthPin == null || oauthPin.length() == 0) {
          throw new Exception("Could not get oauth pin for user.");
        }

        // Use the pin to get an access token for the user.
        provider.retrieveAccessToken(consumer, oauthPin);
        Log.warning(TAG, "Access token obtained");

        JSONObject playbackTokenRequest = RdioCommonAPI.apiMethodRequest("getPlaybackToken", null, consumer);
        playbackToken = playbackTokenRequest.getString("result");
        Log.warning(TAG, "Playback token obtained");
      }
      catch (Exception ex) {
        Log.error(TAG, "Error getting playback token for API request", ex);
        playbackToken = null;
      }
    }

    return playbackToken;
  }

  public void onSessionConnecting() { }

  public void onSessionReady() {
    if (Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline()) {
      Intent broadcastIntent = new Intent("com.cyvonix.android.intent.broadcast.UserSignedIn");
      RDIOApplication.getInstance().sendBroadcast(broadcastIntent);
    }
  }

  public void onSessionError(Exception ex) { }

  public int getUserSubscriptionType() throws RemoteException {
    User me = Session.getInstance().getCurrentUser();
    // Returns -1 when no user is signed in.
    int subscriptionType = -1;

    if (me != null) {
      // A carrier unlimited plan maps to 3 before the user's own type is consulted; otherwise
      // account types 0 and 1 map to 0 and 2.
      if (CarrierSubscription.hasCarrierImplementation() &&
          CarrierSubscription.getCarrierImplementation().getSubscriptionType() == CarrierSubscription.CARRIER_SUBSCRIPTION_UNLIMITED) {
        subscriptionType = 3;
      } else if (me.getSubscriptionType() == 0) {
        subscriptionType = 0;
      } else if (me.getSubscriptionType() == 1) {
        subscriptionType = 2;
      } else {
        Date trialEnd = me.getTrialEndDate();
        // Type 2 with no trial end date maps to 3; every remaining case is judged by the trial end
        // date.
        if (me.getSubscriptionType() == 2 && me.getTrialEndDate() == null) {
          subscriptionType = 3;
        } else {
          // Expired means the current time is past the end and the end is after the epoch.
          // Example: an end time of 0 never counts as expired, which gives 1.
          boolean hasExpired = (new Date().getTime() > trialEnd.getTime()) && (trialEnd.getTime() > 0);
          subscriptionType = !hasExpired ? 1 : 0;
        }
      }
    }

    return subscriptionType;
  }

  public String getUsername() throws RemoteException {
    String username = null;

    // Returns null when no user is logged in.
    if (Session.getInstance().isLoggedIn()) {
      User user = Session.getInstance().getCurrentUser();
      username = user.getName();
    }
    return username;
  }

  public final String AUTHORISATION_INTENT_ACTION = 
  "com.cyvonix.android.ui.AUTHORISE_THIRD_PARTY_APP";
  public final String AUTHORISATION_EXTRA_KEY = "extra.appkey";
  public final String AUTHORISATION_EXTRA_SECRET = "extra.appsecret";
}
