/*
 * Builds a JSON report from the exception: the class name the caller gave, the message and the
 * full stack trace. ApiClient posts it to the stored base URL plus error_report, with the caller's
 * app id and API key as headers. The response is ignored, and any failure while building or
 * sending is printed, never thrown.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.network.ApiClient;
import plobalapps.android.baselib.network.ResponseHandler;

/**
 * Sends an exception to the backend's error_report endpoint.
 */
public class ErrorReportTask {

    private final Context context;
    private final Exception exception;
    private final String appId;
    private final String apiKey;
    private final String className;

    public ErrorReportTask(Context context, Exception exception, String appId, String apiKey, String className) {
        // Only the application context is kept, so the task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.exception = exception;
        this.appId = appId;
        this.apiKey = apiKey;
        this.className = className;
    }

    /**
     * The varargs parameters are ignored.
     */
    public void execute(String... params) {
        try {
            String baseUrl = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "");
            // With no stored base URL the report is dropped silently.
            if (TextUtils.isEmpty(baseUrl)) {
                return;
            }
            JSONObject report = new JSONObject();
            report.put("class_name", className);
            // String.valueOf turns a null message into the text "null", whereas putting a null
            // would leave the key out.
            report.put("message", String.valueOf(exception.getMessage()));
            report.put("stack_trace", Log.getStackTraceString(exception));
            ApiClient client = new ApiClient(new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
            client.addHeader("Api-Key", apiKey);
            client.addHeader("App-Id", appId);
            client.sendRequest(baseUrl + "error_report", report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
