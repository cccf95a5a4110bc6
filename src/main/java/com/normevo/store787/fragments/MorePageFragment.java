/*
 * Shows one page of content in a WebView, taking its source from a JSON string passed in the
 * fragment arguments under "feature_details". onCreateView inflates the layout and lets initViews
 * wire up the views, client callbacks and retry button. It then either loads a remote URL or
 * renders an HTML body that showHtml wraps into a styled document. The WebViewClient callbacks and
 * the retry button share the errorCode field and switch three views (progress bar, WebView, error
 * view) so that either the page or the error screen ends up showing. When the device is offline,
 * URL content and link-bearing HTML are not loaded at all; the error screen appears instead, and
 * its retry button repeats the same branching.
 */
package com.normevo.store787.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevo.store787.R;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.ErrorReportTask;

public class MorePageFragment extends Fragment implements View.OnClickListener {
    /**
     * The "elements_json" object parsed in onCreateView; the retry button reads it again instead
     * of re-parsing the arguments, so it carries the content choice from the first load to every
     * retry.
     */
    private JSONObject elements;
    /**
     * The integer value
     * representing the error
     * code
     */
    private int errorCode;
    /**
     * The object of the webview
     */
    private WebView webView;
    /**
     * The object of the Network
     */
    protected ConnectionDetector network;

    /**
     * The object of the error view
     */
    private View errorView;
    /**
     * The object of the retry button
     */
    private Button retryButton;
    /**
     * The object of the error
     * description
     */
    private TextView errorDescription;
    /**
     * The object of the rootView
     */
    private View rootView;
    /**
     * The progressBar object
     */
    private ProgressBar progressBar;
    /**
     * The Json object of the feature
     * details
     */
    private JSONObject featureDetails;

    /**
     * Content is picked in priority order: "url", then "body", then "body_html"; if elements_json
     * has none of these keys, nothing is loaded. Any failure here is caught, sent through
     * ErrorReportTask, and the inflated view is still returned: missing arguments, unparsable
     * JSON, or no "elements_json" key.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.more_sub_page, container, false);
        // setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu below,
        // where the menu is cleared.
        setHasOptionsMenu(true);
        // Must run before the arguments are read, because every branch below uses progressBar,
        // webView, errorView and network, which initViews assigns.
        initViews();
        Bundle bundle = getArguments();
        try {
            String more_sub_page = bundle.getString("feature_details");
            featureDetails = new JSONObject(more_sub_page);
            Log.d("morepagewebview", featureDetails.toString());
            elements = featureDetails.getJSONObject("elements_json");

            if (elements.has("url")) {
                String url = elements.getString("url");
                if (network.isConnected()) {
                    // The spinner stays up until onPageFinished or onReceivedError hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    webView.loadUrl(url);
                } else {
                    // Offline, the page is not attempted; trying again goes through the error
                    // screen's retry button.
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }

            } else if (elements.has("body")) {
                String more_sub_page_body = elements.getString("body");
                // Plain "body" text is rendered locally without any connectivity check.
                showHtml(more_sub_page_body);
            } else if (elements.has("body_html")) {
                String body_html = elements.getString("body_html");

                /* In some case, the body_html has wrong link having string format "src="//".
                 * To avoid the problem, we are replacing it with a correct format
                 * */
                String protocolRelativeSrc = "src=\"//";
                String httpsSrc = "src=\"https://";
                String fixedBodyHtml = body_html.replace(protocolRelativeSrc, httpsSrc);

                // The test reads the text before replacement; markup mentioning "http" is treated
                // as needing the network, while markup without it is shown even offline.
                if (body_html.contains("http")) {
                    if (network.isConnected()) {
                        // showHtml never touches errorView, so it is hidden here first, in case an
                        // earlier attempt left it showing.
                        errorView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        showHtml(fixedBodyHtml);
                    } else {
                        progressBar.setVisibility(View.GONE); //If network not available, we need to make the progress bar visibility as GONE
                        webView.setVisibility(View.GONE); //If network not available, we need to make the webview visibility as GONE
                        errorView.setVisibility(View.VISIBLE); //If network not available, we need to make the error view visibility as visible
                    }
                } else {
                    showHtml(fixedBodyHtml);
                }
            }
        } catch (Exception exception) {
            ErrorReportTask errorReport = new ErrorReportTask
                    (getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            errorReport.execute();

        }
        return rootView;
    }

    /**
     * Function to show the webview based on html content
     *
     * @param body_html the html content which should be displayed as the
     *                  content of the webview
     */

    private void showHtml(String body_html) {
        // Example: a body of "Hi" yields <html><body><p ...><font ...><span
        // ...>Hi<br/></span></p></body></html>, followed by the meta/style block. If the body
        // already contains "<html><body>", the outer wrapper is dropped, but the paragraph still
        // encloses the whole body, document tags included.
        String paragraph = "<p align=\"justify\" ><font color=\"black\"><span style=\"font-family:Helvetica; font-size: 15; line-height:1.5\">" + body_html + "<br/></span></p>";
        String html_format_for_body_part = "<html><body>" + paragraph + "</body></html>";
        // The check is literal and case-sensitive and needs the two tags side by side;
        // "<HTML><BODY>" or "<html> <body>" still gets the extra wrapper.
        if (body_html.contains("<html><body>")) {
            html_format_for_body_part = paragraph;
        }
        String css_format = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "<style type=\"text/css\">\n" +
                "img{display: block;\n" +
                "   max-width: 100%;\n" +
                "   height: auto;}\n" +
                "</style>";

        // The viewport tag and image rule are appended after the closing tags. The rule caps every
        // img at the WebView's width, and height:auto keeps its aspect ratio.
        html_format_for_body_part = html_format_for_body_part + css_format;

        webView.setVisibility(View.VISIBLE);

        // The document comes straight from the string, with no base URL and no history URL;
        // resources it references by absolute URL are still fetched by the WebView.
        webView.loadDataWithBaseURL(null, html_format_for_body_part, "text/html", "utf-8", null);
        // Hidden at once rather than waiting for rendering; onPageFinished hides it again when the
        // load completes.
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item already placed in the options menu, including ones the host activity
        // added, so this screen shows no menu items.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Function that calls during the the view construction
     * helpful to initialize the views & objects
     */
    @SuppressLint("NewApi")
    private void initViews() {
        // Everything is looked up in rootView, so this must be called after the layout has been
        // inflated.
        progressBar = (ProgressBar) rootView.findViewById(R.id.more_sub_page_progressBar);
        webView = (WebView) rootView.findViewById(R.id.more_page_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        network = ConnectionDetector.getInstance(getActivity());
        errorView = rootView.findViewById(R.id.error_more_page);
        retryButton = (Button) rootView.findViewById(R.id.error_screen_retry_btn);
        errorDescription = (TextView) rootView.findViewById(R.id.error_screen_description);
        // onReceivedError records the code and shows the error screen. onPageFinished uses that
        // code to decide whether the WebView stays hidden. SSL problems open a dialog instead of
        // loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                progressBar.setVisibility(View.GONE);
                AlertDialog.Builder sslerror = new AlertDialog.Builder(getActivity());
                sslerror.setMessage(getString(R.string.ssl_error))
                        .setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.back_to_safety),
                                new DialogInterface.OnClickListener() {
                                    // Cancels the pending SSL load and finishes the hosting
                                    // activity, closing the screen.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.cancel();
                                        getActivity().finish();
                                    }
                                })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back is acted on only at ACTION_UP; returning true consumes it
                                // so the dialog's own back handling does not also run. Every other
                                // key returns false and keeps its default behaviour.
                                if (event.getAction() == KeyEvent.ACTION_UP
                                        && keyCode == KeyEvent.KEYCODE_BACK) {
                                    handler.cancel();
                                    dialog.dismiss();
                                    getActivity().finish();
                                    return true;
                                }
                                return false;
                            }
                        });
                sslerror.create().show();
            }

            public void onReceivedError(WebView webView, int errorCode,
                                        String description, String failingUrl) {

                // MorePageFragment.this is needed because the parameters errorCode and webView
                // shadow the fragment's fields of the same names.
                MorePageFragment.this.errorCode = errorCode;
                MorePageFragment.this.webView.setVisibility(View.GONE);
                MorePageFragment.this.errorView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);// If error occurs it
                // will show the UI error screen
                // also

            }

            public void onPageFinished(WebView view, String url) {

                // If error as occurred it will handle the error screen and
                // if not error free screen
                progressBar.setVisibility(View.GONE);
                // The constants come from WebViewClient and are visible unqualified because this
                // is an anonymous subclass. Codes outside the list, such as ERROR_AUTHENTICATION,
                // fall to the else branch, which hides the error view onReceivedError just showed
                // and reveals the WebView. errorCode keeps its value until the retry button resets
                // it, so every later page finish sees it.
                if (MorePageFragment.this.errorCode == ERROR_HOST_LOOKUP
                        || MorePageFragment.this.errorCode == ERROR_TIMEOUT
                        || MorePageFragment.this.errorCode == ERROR_UNKNOWN
                        || MorePageFragment.this.errorCode == ERROR_FILE
                        || MorePageFragment.this.errorCode == ERROR_FILE_NOT_FOUND
                        || MorePageFragment.this.errorCode == ERROR_CONNECT
                        || MorePageFragment.this.errorCode == ERROR_BAD_URL) {
                    // errorView is left as onReceivedError set it, i.e. visible.
                    MorePageFragment.this.webView.setVisibility(View.GONE);

                } else {

                    MorePageFragment.this.errorView.setVisibility(View.GONE);
                    MorePageFragment.this.webView.setVisibility(View.VISIBLE);
                }

            }
        });

        /***
         * This listener will perform the retry
         * option of the error View
         */
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Repeats onCreateView's choice among url, body and body_html, using the
                    // stored elements object.
                    if (elements.has("url")) {
                        String url = elements.getString("url");
                        if (network.isConnected()) {
                            // Clears the previous failure's code so onPageFinished for this
                            // attempt does not hide the page again; none of the listed
                            // WebViewClient error constants is 0.
                            errorCode = 0;
                            // INVISIBLE keeps the error view's layout space while the spinner
                            // shows; the WebView itself becomes visible again only in
                            // onPageFinished.
                            MorePageFragment.this.errorView.setVisibility(View.INVISIBLE);
                            MorePageFragment.this.progressBar.setVisibility(View.VISIBLE);
                            MorePageFragment.this.webView.loadUrl(url);
                        } else {
                            progressBar.setVisibility(View.GONE); // If network still not available, we need to make the progress bar visibility as GONE
                            webView.setVisibility(View.GONE); // If network still not available, we need to make the webview visibility as GONE
                            errorView.setVisibility(View.VISIBLE); // If network still not available, we need to make the error view visibility as VISIBLE again
                        }
                    } else if (elements.has("body")) {
                        String more_sub_page_body = elements.getString("body");
                        showHtml(more_sub_page_body);
                    } else if (elements.has("body_html")) {
                        String body_html = elements.getString("body_html");

                        /* In some case, the body_html has wrong link having string format "src="//".
                         * To avoid the problem, we are replacing it with a correct format
                         * */
                        String protocolRelativeSrc = "src=\"//";
                        String httpsSrc = "src=\"https://";
                        String fixedBodyHtml = body_html.replace(protocolRelativeSrc, httpsSrc);

                        if (body_html.contains("http")) {
                            if (network.isConnected()) {
                                errorView.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                                showHtml(fixedBodyHtml);
                            } else {
                                progressBar.setVisibility(View.GONE); //If network not available, we need to make the progress bar visibility as GONE
                                webView.setVisibility(View.GONE); //If network not available, we need to make the webview visibility as GONE
                                errorView.setVisibility(View.VISIBLE); //If network not available, we need to make the error view visibility as visible
                            }
                        } else {
                            showHtml(fixedBodyHtml);
                        }
                    }

                } catch (JSONException exception) {
                    ErrorReportTask errorReport = new ErrorReportTask
                            (getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
                    errorReport.execute();
                }

            }
        });
        // Pinch-zoom gestures stay enabled while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_DOWN is inspected. Back then steps through the WebView's own history
                // and is consumed. Once there is no history, false lets the key reach the
                // activity; ACTION_UP events always return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {

                        case KeyEvent.KEYCODE_BACK:
                            if (MorePageFragment.this.webView.canGoBack()) {
                                MorePageFragment.this.webView.goBack();
                                return true;
                            }
                            break;

                        default:
                            break;
                    }

                }
                return false;
            }
        });
    }


}
