package io.zalvania.ZalvaniaPlatform.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * Calls to the platform's API. Paths starting with "/" are relative to the organisation's base
 * URL; full URLs are used as given. The auth token, when there is one, goes in the
 * "Authorization: Bearer" header of that request only.
 */
public class WebService {

    /**
     * Paths starting with "/" are appended here: "/sidebar" becomes BASE_URL + "/sidebar".
     */
    public static final String BASE_URL = "https://platform.example/api/v1/orgs/56eff486ce06f403008fff66";

    /**
     * One client is shared by every call, so its settings apply to all requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * This form never sends an auth token.
     */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void get(String url, String authToken, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(null, getAbsoluteUrl(url), authHeaders(authToken), params, responseHandler);
    }

    public static void post(Context context, String url, HttpEntity entity, String contentType,
                            String authToken, AsyncHttpResponseHandler responseHandler) {
        client.post(context, getAbsoluteUrl(url), authHeaders(authToken), entity, contentType, responseHandler);
    }

    private static Header[] authHeaders(String authToken) {
        // No token means no Authorization header at all, rather than an empty "Bearer ".
        if (authToken == null)
            return null;
        return new Header[]{new BasicHeader("Authorization", "Bearer " + authToken)};
    }

    private static String getAbsoluteUrl(String url) {
        if (url.startsWith("/"))
            return BASE_URL + url;
        // Anything not starting with "/" is taken as a full URL.
        return url;
    }
}
