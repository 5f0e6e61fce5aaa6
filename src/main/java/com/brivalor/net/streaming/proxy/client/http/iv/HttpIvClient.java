package com.brivalor.net.streaming.proxy.client.http.iv;

import com.brivalor.net.streaming.proxy.client.http.HttpClient;
import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpIvClient extends HttpClient {

    public static final int HTTP_RESPONSE_CODE_UNAUTHORIZED = 401;

    private IvConfig mIvConfig;
    private String mSession;
    private String mIvAns;

    public void setIvConfig(IvConfig ivConfig) {
        mIvConfig = ivConfig;
    }

    /**
     * Headers are added only when a config is set. The Authorization answer goes out once and is
     * then cleared, so later requests carry only the SecID.
     */
    protected void appendUrlHeaders(HttpURLConnection urlConnection) {
        super.appendUrlHeaders(urlConnection);

        if (mIvConfig != null) {
            urlConnection.addRequestProperty("X-STW-IgorVision-SecID", mIvConfig.getSecId());

            if (mIvAns != null) {
                urlConnection.addRequestProperty("Authorization", "STW-IgorVision session=\"" + mSession + "\", response=\"" + mIvAns + "\"");
                mIvAns = null;
            }
        }
    }

    /**
     * On 401, the challenge is parsed, the answer is computed and the client reconnects, so the
     * next request carries the answer. If callingCode throws, no new answer is set.
     */
    protected void receiveResponse(HttpURLConnection urlConnection) throws IOException {

        int responseCode = urlConnection.getResponseCode();
        if (responseCode == HTTP_RESPONSE_CODE_UNAUTHORIZED) {

            String authorization = urlConnection.getHeaderField("WWW-Authenticate");
            String challenge = getValue("challenge", authorization);
            String code = getValue("code", authorization);
            mSession = getValue("session", authorization);

            try {
                mIvAns = mIvConfig.callingCode(challenge, code);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
            reconnect();
        }

        else {
            super.receiveResponse(urlConnection);
        }
    }

    /**
     * Returns the quoted text after str=, so session="ab" gives ab; the +1 skips the opening
     * quote. Returns null when the tag or the closing quote is missing. input must not be null.
     */
    private String getValue(String str, String input) {

        String res = null;

        String tag = str + "=";
        int pos = input.indexOf(tag);
        if (pos >= 0) {
            int start = pos + tag.length() + 1;
            int end = input.indexOf("\"", start);
            if (end >= 0) {
                res = input.substring(start, end);
            }
        }
        return res;
    }
}
