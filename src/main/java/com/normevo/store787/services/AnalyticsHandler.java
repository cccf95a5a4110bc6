/*
 * Sends an analytics request and relays the outcome to a client through a Messenger. sendAnalytics
 * builds an ApiClient with this object as its callback, adds identifying headers, and requests
 * "analytics" under the base URL kept in the "BaseUrlPreference" preferences. The ApiClient then
 * calls onSuccess or onFailure, which post a Message with what 41 and a Bundle holding
 * REQUEST_STATUS and RESPONSE.
 */
package com.normevo.store787.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.network.ApiClient;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConstants;

public class AnalyticsHandler extends ResponseHandler {

    private JSONObject params;
    private String token;
    private Messenger messenger = null;
    private Context context = null;

    /**
     * token stays null with this constructor, so sendAnalytics takes the path without a query
     * string.
     */
    public AnalyticsHandler(Messenger responseMessenger, Context context, JSONObject params) {
        this.params = params;
        this.messenger = responseMessenger;
        this.context = context;
    }

    public AnalyticsHandler(Messenger responseMessenger, Context context, JSONObject params, String authCode) {
        this.params = params;
        this.messenger = responseMessenger;
        this.context = context;
        this.token = authCode;
    }

    /**
     * params must contain "api_key" and "app_id"; a missing key throws JSONException. That
     * exception, like any other here, is routed into onFailure with status 0 and no body, so the
     * client still gets a failed message carrying the exception's text.
     */
    public void sendAnalytics() {
        try {
            ApiClient client = new ApiClient(AnalyticsHandler.this);
            client.addHeader("Api-Key", params.getString("api_key"));
            client.addHeader("App-Id", params.getString("app_id"));
            client.addHeader("Code-Version", AppConstants.appInfo.getCodeVersion());
            client.addHeader("Platform", "ANDROID");
            SharedPreferences preferences = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE);
            String baseUrl = preferences.getString("base_url", "");
            // With an empty base URL, no request is made and no callback runs, so the messenger
            // never receives a reply.
            if (!TextUtils.isEmpty(baseUrl)) {
                if (!TextUtils.isEmpty(token)) {
                    String path = baseUrl + "analytics" + "?analytics_access_token=YOUR_ANALYTICS_ACCESS_TOKEN";
                    client.sendRequest(path);
                } else {
                    String path = baseUrl + "analytics";
                    client.sendRequest(path);
                }
            }
        } catch (Exception e) {
            onFailure(0, new Header[0], null, e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Without a body (no connection, a time-out, a failed setup) the error's text is told.
        if (responseBody != null || error != null) {
            try {
                // The body wins over the error. A server error with a body reports the body text,
                // while a failure with a null body reports error.toString().
                String response = responseBody != null ? new String(responseBody) : String.valueOf(error);
                Log.d("OnFailure", response);
                Message responseMessage = Message.obtain(null, 41);
                Bundle data = new Bundle();
                data.putBoolean("REQUEST_STATUS", false);
                data.putString("RESPONSE", response);
                responseMessage.setData(data);
                // send throws RemoteException if the receiving side is gone; that is caught below
                // and only printed.
                messenger.send(responseMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // Decodes with the platform default charset; a null body throws NullPointerException,
            // which is caught below, and then no message is sent.
            String response = new String(responseBody);
            Log.d("Analytics", response);
            if (!TextUtils.isEmpty(response)) {
                Message responseMessage = Message.obtain(null, 41);
                Bundle data = new Bundle();
                data.putBoolean("REQUEST_STATUS", true);
                data.putString("RESPONSE", response);
                // Saved under GOOGLE_ANALYTICS_RESPONSE in preferences named after the package;
                // commit() writes synchronously before the message goes out. An empty body is
                // neither stored nor sent.
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("GOOGLE_ANALYTICS_RESPONSE", response).commit();
                responseMessage.setData(data);
                messenger.send(responseMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
