/*
 * Callback pair that ApiClient chooses between: onSuccess for a 2xx, onFailure otherwise, where
 * error is set only for IO failures.
 */
package plobalapps.android.baselib.network;

import org.apache.http.Header;

/**
 * Receives the outcome of an ApiClient request on the main thread.
 */
public abstract class ResponseHandler {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
