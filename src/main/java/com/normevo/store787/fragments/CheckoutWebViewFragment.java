/*
 * Shows a checkout page in a WebView and leaves it for a thank-you screen when the page goes to a
 * matching URL. onCreateView sets up the web view, then sends request type 16 through HostActivity
 * three ways: for a config, for the page URL when the arguments lack one, and for the thank-you
 * URL list. Replies come back on responseMessenger to MessageHandler, and handleResponse tells
 * them apart by their ID. The config reply may turn off back navigation, which configureBackPress
 * applies both then and on each resume. The WebViewClient sends thank-you, phone and mail links
 * out of the web view and handles certificate errors through a dialog.
 */
package com.normevo.store787.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.normevo.store787.R;
import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.activities.ThankYouActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class CheckoutWebViewFragment extends BaseFragment implements View.OnClickListener {

  private View rootView;
  private WebView webView;
  private ProgressBar progressBar;
  /**
   * Substrings that mark a thank-you page. The list is empty from setupWebView until the call_back
   * reply fills it.
   */
  private ArrayList<String> thankYouUrls;
  /**
   * Passed on to ThankYouActivity together with the matched URL, as is orderId.
   */
  private float paymentAmount;
  private String orderId;
  /**
   * Carries replies to requests back to MessageHandler, on the thread that ran onCreateView.
   */
  private Messenger responseMessenger;
  private boolean backPressEnabled = true;
  private JSONObject featureDetails;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    appUtility.trackScreen(getString(R.string.checkout_webview_screen));
    rootView = inflater.inflate(R.layout.webview_1_layout, container, false);

    setHasOptionsMenu(true);

    // Created before any sendRequest, since each request hands this messenger over for its reply.
    responseMessenger = new Messenger(new MessageHandler());

    // Must run before a URL is loaded below. It also resets thankYouUrls to an empty list.
    setupWebView();

    Bundle args = getArguments();
    try {

      Bundle data = new Bundle();
      data.putString("ID", getString(R.string.config));
      // handleResponse tells this reply apart by the config ID. The reply may carry
      // checkout_backpress.
      sendRequest(16, data);

      String checkoutJson = args.getString("feature_details");
      paymentAmount = args.getFloat("payment_amount", 0);
      orderId = args.getString("orderId");

      // A null or empty orderId becomes "0".
      orderId = (TextUtils.isEmpty(orderId)) ? "0" : orderId;

      featureDetails = new JSONObject(checkoutJson);

      // Without elements_json, or without webview_url inside it, the URL is requested instead, and
      // handleResponse loads it when the get_url reply arrives.
      if (featureDetails.has("elements_json")) {

        JSONObject elementsJson = featureDetails.getJSONObject("elements_json");
        if (elementsJson.has("webview_url")) {

          String url = elementsJson.getString("webview_url");

          // Each key of the param object becomes key=value, joined by & in the object's key order.
          // For example, {"a":1,"b":"x y"} gives a=1&b=x+y: keys and values are form-encoded.
          if (elementsJson.has(getString(R.string.param))) {
            // Parameters are sent to the checkout page as a form post
            String postData = "";

            String json =  elementsJson.getString(getString(R.string.param));
            JSONObject object = new JSONObject(json);

            Iterator<String> keys = object.keys();

            while (keys.hasNext()) {

              String key = keys.next();
              Object value = object.get(key);

              // The first pair gets no leading &. For example, two keys give k1=v1 and then
              // k1=v1&k2=v2.
              if (TextUtils.isEmpty(postData)) {
                postData += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
              } else {
                postData += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
              }
            }
            // postUrl sends postData as the POST body, as UTF-8 bytes.
            webView.postUrl(url,
                EncodingUtils.getBytes(postData, "UTF-8"));

          } else {
            webView.loadUrl(url);
          }
        } else {
          Bundle urlData = new Bundle();
          urlData.putString("ID", getString(R.string.get_url));
          sendRequest(16, urlData);
        }
      } else {
        Bundle urlData = new Bundle();
        urlData.putString("ID", getString(R.string.get_url));
        sendRequest(16, urlData);
      }

      // Sent on every path. isThankYouUrl matches nothing until this reply fills thankYouUrls.
      Bundle backData = new Bundle();
      backData.putString("ID", getString(R.string.call_back));
      sendRequest(16, backData);

    } catch (Exception ex) {
      // Any exception in the block, such as bad JSON in feature_details, is reported, and the view
      // is still returned, possibly with no page loaded.
      new ErrorReportTask(activity, ex, getResources().getString(R.string.app_id), getResources()
          .getString(R.string.api_key),
          CheckoutWebViewFragment.this.getClass().getSimpleName()).execute();

    }
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on each resume, so a setting that has already been received is applied again.
    configureBackPress();
  }

  /**
   * Does nothing while activity is null. Otherwise activity must be a HostActivity, or the cast
   * throws.
   */
  public void sendRequest(int requestType, Bundle data) {
    if (activity != null) {
      ((HostActivity) activity).sendRequest(requestType, data, responseMessenger);
    }
  }

  @SuppressLint("HandlerLeak")
  private class MessageHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {

        // replies to the requests made through sendRequest
        case 16:
          handleResponse(msg);
          break;

        default:
          break;

      }
    }
  }

  /**
   * Replies whose REQUEST_STATUS is false or missing are ignored. For config and call_back, the
   * value is read from the bundle under the ID string itself.
   */
  private void handleResponse(Message msg) {

    try {

      Bundle data = msg.getData();

      if (data.getBoolean("REQUEST_STATUS")) {

        String id = data.getString("ID");
        if(id.equalsIgnoreCase(getString(R.string.get_url))) {

          String url = data.getString("TAG");

          webView.loadUrl(url);

        }else if(id.equalsIgnoreCase(getString(R.string.call_back))) {

          thankYouUrls = (ArrayList<String>) data.getSerializable(id);

        }else if(id.equalsIgnoreCase(getString(R.string.config))) {

          String json = (String) data.getSerializable(id);

          JSONObject object = new JSONObject(json);

          // Only a config that holds checkout_backpress changes backPressEnabled.
          if(object.has("checkout_backpress")) {

            backPressEnabled = object.getBoolean("checkout_backpress");
            configureBackPress();
          }
        }
      }
    } catch (Exception e) {
      new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),
          CheckoutWebViewFragment.this.getClass().getSimpleName()).execute();
    }
  }

  /**
   * Only ever disables back navigation; nothing here restores the arrow or the key. It runs both
   * from onResume() and after the config reply, so whichever comes last applies the setting.
   */
  private void configureBackPress() {

    try {

      if (!backPressEnabled) {

        // hide the toolbar's back arrow and swallow the back key
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(null);

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        View.OnKeyListener backKeyListener = new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the back key's down event is consumed. Returning false lets every other key
            // reach the view.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
              }
            }
            return false;
          }
        };
        getView().setOnKeyListener(backKeyListener);
        // The web view takes focus when touched and then gets the keys itself.
        webView.setOnKeyListener(backKeyListener);
      }
    }catch (Exception e) {
      new ErrorReportTask(activity, e, getResources().getString(R.string.app_id),
          getResources().getString(R.string.api_key),
          CheckoutWebViewFragment.this.getClass().getSimpleName()).execute();
    }
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Removes every item already in the menu, so the toolbar shows no menu items while this
    // fragment adds its options.
    menu.clear();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @SuppressLint("NewApi")
  private void setupWebView() {

    thankYouUrls = new ArrayList<>();

    webView = (WebView) rootView.findViewById(R.id.webview_1_webview);
    progressBar = (ProgressBar) rootView.findViewById(R.id.webview_1_progressBar);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(false);

    webView.getSettings().setDomStorageEnabled(true);

    // to disable zoom and pinch controls
    webView.getSettings().setBuiltInZoomControls(false);

    // setDisplayZoomControls exists only from API 11, hence the version check.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      webView.getSettings().setDisplayZoomControls(true);
    }

    webView.setWebViewClient(new WebViewClient() {
      // Returning true keeps the web view from loading the URL. Thank-you, tel: and mailto: links
      // leave the web view, and all others load in place.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (isThankYouUrl(url)) {
          Intent intent = new Intent(activity, ThankYouActivity.class);
          intent.putExtra("url", url);
          intent.putExtra("payment_amount", paymentAmount);
          intent.putExtra("orderId", orderId);
          // The host activity finishes before ThankYouActivity starts, so the checkout screen is
          // no longer on the back stack.
          activity.finish();
          startActivity(intent);
          activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
          return true;
        } else if (url.startsWith("tel:")) {

          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

          startActivity(intent);
          activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
          return true;
        } else if (url.startsWith("mailto:")) {

          Intent emailIntent = new Intent(Intent.ACTION_VIEW);
          emailIntent.setData(Uri.parse(url));
          startActivity(emailIntent);
          activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);

          return true;
        }

        return false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {

        // Runs after every page, so the bar stays hidden once the first page has finished.
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onReceivedSslError(WebView view, final SslErrorHandler handler,
          SslError error) {

        // The dialog offers only a way out. The button and a released back key both cancel the
        // load and finish the activity.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.ssl_error))
            .setNegativeButton(getResources().getString(R.string.back_to_safety), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                handler.cancel();

                activity.finish();
              }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
              public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                  handler.cancel();
                  dialog.dismiss();

                  activity.finish();

                  return true;
                }
                return false;
              }
            });

        builder.create().show();
      }
    });
  }

  /**
   * Returns true when the URL contains any saved substring; for example, ".../thank_you?id=5"
   * matches "thank_you". An empty list gives false.
   */
  private boolean isThankYouUrl(String url) {
    boolean isThankYou = false;

    for (int i = 0; i < thankYouUrls.size(); i++) {

      if (url.contains(thankYouUrls.get(i))) {
        isThankYou = true;
        break;
      }
    }
    return isThankYou;
  }
}
