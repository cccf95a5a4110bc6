/*
 * Performs the "init" request and hands the result to a client Messenger as a Message with what 1.
 * sendInit tags the request with API credentials from params, the code version, the platform and
 * an install-source header. It then appends the saved device token and MAC id as query parameters.
 * onSuccess and onFailure package the reply in a Bundle with REQUEST_STATUS and RESPONSE.
 * Exceptions anywhere are reported through ErrorReportTask rather than passed to the client.
 */
package com.normevo.store787.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.normevo.store787.R;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.network.ApiClient;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConstants;
import plobalapps.android.baselib.utils.AppPreferences;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class InitHandler extends ResponseHandler {

    private JSONObject params;
    private String token;
    private Messenger messenger = null;
    private Context context = null;

    public InitHandler(Messenger responseMessenger, Context context, JSONObject params) {
        this.params = params;
        this.messenger = responseMessenger;
        this.context = context;
    }

    /**
     * authCode becomes the "code" query parameter in sendInit.
     */
    public InitHandler(Messenger responseMessenger, Context context, JSONObject params, String authCode) {
        this.params = params;
        this.messenger = responseMessenger;
        this.context = context;
        this.token = authCode;
    }

    public void sendInit() {
        try {
            ApiClient client = new ApiClient(this);
            client.addHeader("Api-Key", params.getString("api_key"));
            client.addHeader("App-Id", params.getString("app_id"));
            client.addHeader("Code-Version", AppConstants.appInfo.getCodeVersion());
            client.addHeader("Platform", "ANDROID");
            //********set installation source*********
            PackageManager pm = context.getPackageManager();
            // getInstallerPackageName returns null when no installer was recorded, for example for
            // apps installed with adb; the null check sends those to source_testing. Only an exact
            // match with installed_from_google gets source_store.
            String installer = pm.getInstallerPackageName(context.getPackageName());
            if (installer != null && installer.equals(context.getResources().getString(R.string.installed_from_google))) {
                client.addHeader("Source", context.getResources().getString(R.string.source_store));
            } else {
                client.addHeader("Source", context.getResources().getString(R.string.source_testing));
            }
            //*******set device token and macid*****
            AppPreferences localStorage = AppPreferences.getInstance(context);
            String deviceToken = localStorage.getDeviceToken();
            String macId = localStorage.getMacId();
            SharedPreferences preferences = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE);
            //*******Check if the base url is valid
            String baseUrl = preferences.getString("base_url", "");
            // No separator is inserted between the base URL and "init". An empty base URL means no
            // request and no message to the client.
            if (!TextUtils.isEmpty(baseUrl)) {
                String path;
                if (!TextUtils.isEmpty(token)) {
                    // Example: code "abc", device token "t1" and MAC id "m1" give baseUrl +
                    // "init?code=abc&device_token=t1&mac_id=m1". Values are concatenated without
                    // encoding, and a null value appears as the text "null".
                    path = baseUrl + "init" + "?code=" + token;
                    path += "&device_token=" + deviceToken + "&mac_id=" + macId;
                    client.sendRequest(path);
                } else {
                    // Without a code the same values give baseUrl +
                    // "init?device_token=t1&mac_id=m1".
                    path = baseUrl + "init";
                    path += "?device_token=" + deviceToken + "&mac_id=" + macId;
                    client.sendRequest(path);
                }
            }
        } catch (Exception exception) {
            // Failures here are only reported; the messenger receives no reply.
            ErrorReportTask errorReport = new ErrorReportTask
                    (context, exception, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), "");
            errorReport.execute();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        try {
            // A message is always sent with REQUEST_STATUS false. RESPONSE is the body text when
            // the body is non-empty, the preview_fail_msg resource when it is empty, and absent
            // when it is null.
            Message responseMessage = Message.obtain(null, 1);
            Bundle data = new Bundle();
            if (responseBody != null) {
                if (responseBody.length > 0) {
                    try {
                        String response = new String(responseBody);
                        Log.d("OnFailure", response);
                        data.putString("RESPONSE", response);
                    } catch (Exception exception) {
                        // This inner catch keeps a conversion failure from skipping the send; the
                        // message still goes out, just without RESPONSE.
                        ErrorReportTask errorReport = new ErrorReportTask
                                (context, exception, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), "");
                        errorReport.execute();
                    }
                } else {
                    data.putString("RESPONSE", context.getResources().getString(R.string.preview_fail_msg));
                }
            }
            data.putBoolean("REQUEST_STATUS", false);
            responseMessage.setData(data);
            messenger.send(responseMessage);
        } catch (Exception exception) {
            ErrorReportTask errorReport = new ErrorReportTask
                    (context, exception, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), "");
            errorReport.execute();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // A null body throws here, and the catch reports it without messaging the client; an
            // empty body also sends nothing.
            String response = new String(responseBody);
            Log.d("InitResponse", response);
            if (!TextUtils.isEmpty(response)) {
                Message responseMessage = Message.obtain(null, 1);
                Bundle data = new Bundle();
                data.putBoolean("REQUEST_STATUS", true);
                data.putString("RESPONSE", response);
                responseMessage.setData(data);
                messenger.send(responseMessage); //send init response back
            }
        } catch (Exception exception) {
            ErrorReportTask errorReport = new ErrorReportTask
                    (context, exception, context.getResources().getString(R.string.app_id), context.getResources().getString(R.string.api_key), "");
            errorReport.execute();
        }
    }

}
