/*
 * Sends OAuth-signed, form-encoded POST requests to the web API and returns each response body
 * parsed as a JSON object. apiMethodRequest adds the method name as a parameter and delegates to
 * request. request builds the POST, signs it with the caller's consumer, executes it and turns
 * non-200 statuses into exceptions, with 401 mapped to RdioAuthorisationException. The client's
 * connections are shut down after every call, whether it succeeds or throws.
 */
package com.cyvonix.android.api.services;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RdioCommonAPI {

    public static final String INTENT_RDIO_USER_SIGNED_IN = "com.cyvonix.android.intent.broadcast.UserSignedIn";

    public static final String AUTHORISATION_EXTRA_KEY = "extra.appkey";
    public static final String AUTHORISATION_EXTRA_SECRET = "extra.appsecret";

    public static final String RESPONSE_STATUS = "status";
    public static final String RESPONSE_STATUS_SUCCESS = "ok";
    public static final String RESPONSE_RESULT = "result";

    public static final int RESULT_AUTHORISATION_ACCEPTED = 100;
    public static final int RESULT_AUTHORISATION_REJECTED = 101;

    private static final String TAG = "RdioCommonAPI";

    // Rdio API endpoints
    public static final String URL_API_ENDPOINT = "http://api.cyvonix.com/1/";
    public static final String URL_REQUEST_ENDPOINT = "http://api.cyvonix.com/oauth/request_token";
    public static final String URL_ACCESS_ENDPOINT = "http://api.cyvonix.com/oauth/access_token";
    public static final String URL_AUTH_ENDPOINT = "https://www.cyvonix.com/oauth/authorize_token";

    private static final String PROPERTY_USERAGENT = "User-Agent";
    private static final String PROPERTY_CACHECONTROL = "Cache-Control";
    private static final String PROPERTY_CACHECONTROL_NOTRANSFORM = "no-transform";

    /**
     * Sent as the User-Agent header on every request; it is built once from the device name and OS
     * release, and is public so it can be replaced.
     */
    public static String userAgent = "Android Device " + Build.DEVICE + ", Build " + Build.VERSION.RELEASE;

    public static JSONObject request(String url, List<NameValuePair> params, OAuthConsumer oauthConsumer)
            throws Exception {
        // A new client is created for every call, so nothing is pooled between requests.
        HttpClient client = new DefaultHttpClient();
        try {
        HttpPost httpPost = null;

        // The body, headers and OAuth signature are added in that order, so the signature is
        // computed over the finished request.
        httpPost = new HttpPost(url);

        // Add parameters to POST body
        httpPost.setEntity(new UrlEncodedFormEntity(params));

        // Set the user agent of the connection
        httpPost.addHeader(PROPERTY_USERAGENT, userAgent);

        // Make sure API responses are not transformed by proxies
        httpPost.addHeader(PROPERTY_CACHECONTROL, PROPERTY_CACHECONTROL_NOTRANSFORM);

        // oAuth sign the POST
        oauthConsumer.sign(httpPost);

        // Execute the query
        HttpResponse response = client.execute(httpPost);

        // Any status other than 200 fails, with the status line in the message; 401 gets its own
        // exception type so callers can tell rejected authorisation apart from other errors.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            String errorStr = "Request failed with status " + response.getStatusLine();

            Log.e(TAG, errorStr);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                throw new RdioAuthorisationException(errorStr);
            }

            throw new Exception(errorStr);
        }

        HttpEntity entity = response.getEntity();

        // A 200 response with no body is treated as an error rather than an empty result.
        if (entity != null) {
            // The stream's data format can be found in entity.getContentType
            // and entity.getContentEncoding
            String jsonString = EntityUtils.toString(entity);

            // The body must be a JSON object; an array or plain text makes the JSONObject
            // constructor throw, and that exception propagates to the caller.
            return new JSONObject(jsonString);
        } else {
            String errorString = "Null entity in response";

            Log.e(TAG, errorString);
            throw new Exception(errorString);
        }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public static JSONObject apiMethodRequest(String method, List<NameValuePair> params, OAuthConsumer oauthConsumer)
            throws Exception {
        // A null list is replaced by a new one; a non-null list is modified in place, so the
        // caller's list gains another method entry on each call.
        if (params == null)
            params = new ArrayList<NameValuePair>(2);

        // Put the method in a parameter
        params.add(new BasicNameValuePair("method", method));
        
        return request(URL_API_ENDPOINT, params, oauthConsumer);
    }
}
