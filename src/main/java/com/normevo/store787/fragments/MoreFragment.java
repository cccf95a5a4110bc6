/*
 * Builds the store's "More" page: fixed rows for FAQ, contact, orders, login or logout, rating and
 * sharing, plus two lists of entries (info and more) filled in from replies. Each screen request
 * goes through sendRequest to the host activity, which is given a Messenger wrapping MoreHandler.
 * MoreHandler sends each reply by its message code to a handler that shows or hides sections,
 * updates titles, tracks login state or rebuilds a list through populateList. The fields loggedIn,
 * previewMode and shareText are set by these replies or during onCreateView, and they are read
 * later by the click listeners. Preview mode is detected from the launcher activity's class name,
 * and it changes what the login/logout row does.
 */
package com.normevo.store787.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.customtabs.CustomTabsIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.store787.MainMenuTypeThree;
import com.normevo.store787.R;
import com.normevo.store787.activities.ContactUsActivity;
import com.normevo.store787.activities.FAQActivity;
import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.activities.LoginActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.MyOrdersActivity;
import com.normevo.store787.activities.WelcomeActivity;
import com.normevo.store787.common.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Row-list screen whose content arrives asynchronously. Every reply handler except
 * handleLoginStatus first checks isAdded(), so replies that arrive after the fragment detaches are
 * dropped.
 */
public class MoreFragment extends BaseFragment {

    private View rootView;
    private LinearLayout infoLayout, moreLinearLayout;
    private LayoutInflater inflater;
    /**
     * Wraps a MoreHandler and is passed with every request. This is the channel through which
     * replies are routed back to this fragment.
     */
    private Messenger messenger;
    private ProgressBar infoProgressBar, moreProgressBar;
    /**
     * Section headers and row labels. Replies can overwrite their text, and the reply handlers
     * toggle their visibility.
     */
    private TextView infoText, moreText, showLoveText, logoutText, profileText;
    private AppHost appHost;
    /**
     * Set from the is_user_loged_in value in config and login-status replies. On a fresh instance
     * it stays false until one of those replies arrives.
     */
    private boolean loggedIn;
    private SharedPreferences prefs;
    private ImageView loginArrow;
    /**
     * Share message body. It is filled from the share_app key of the config reply in
     * handleConfigResponse.
     */
    private String shareText;
    private RelativeLayout contactUsLayout;
    private LinearLayout showLoveLayout;
    /**
     * True when the app's launcher activity is the preview one. It then locks the login/logout row
     * into the full-logout dialog and stops config replies from changing that row.
     */
    private boolean previewMode = false;
    int pagePosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get the position of the page
        pagePosition = getArguments().getInt("page_position");

        this.inflater = inflater;
        // The layout is inflated with no parent, and the same inflater is kept for building list
        // rows later in populateList.
        rootView = inflater.inflate(R.layout.more_page, null);
        // The host activity must implement AppHost, or this cast throws; handleLoginStatus uses it
        // to refresh login state.
        appHost = (AppHost) activity;
        messenger = new Messenger(new MoreHandler());
        infoProgressBar = (ProgressBar) rootView
                .findViewById(R.id.more_info_progressBar);
        infoText = (TextView) rootView.findViewById(R.id.txtview_info);
        moreLinearLayout = (LinearLayout) rootView
                .findViewById(R.id.more_LinearLayout);
        moreProgressBar = (ProgressBar) rootView
                .findViewById(R.id.more_progressBar);
        moreText = (TextView) rootView.findViewById(R.id.txtview_more);
        showLoveLayout = (LinearLayout) rootView
                .findViewById(R.id.layout_show_yor_love);
        showLoveText = (TextView) rootView.findViewById(R.id.txtview_show_love);
        logoutText = (TextView) rootView.findViewById(R.id.txtview_logout);
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.more_info_LinearLayout);
        loginArrow = (ImageView) rootView.findViewById(R.id.imageView_loginarrow);
        // Sets the arrow from whatever loggedIn holds when the view is built. handleLoginStatus
        // and handleConfigResponse update it again when their replies come in.
        if (loggedIn) {
            loginArrow.setVisibility(View.GONE);
        } else {
            loginArrow.setVisibility(View.VISIBLE);
        }

        RelativeLayout faq = (RelativeLayout) rootView.findViewById(R.id.layout_faq);
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open FAQ Page
                Intent i = new Intent(v.getContext().getApplicationContext(),
                        FAQActivity.class);
                startActivity(i);
                // Every navigation on this page uses the same right-in/left-out transition pair.
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });

        contactUsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_contact_us);
        profileText = (TextView) rootView.findViewById(R.id.txtview_profile);
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open ContactUs Activity
                Intent i = new Intent(v.getContext().getApplicationContext(),
                        ContactUsActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });

        RelativeLayout myOrders = (RelativeLayout) rootView
                .findViewById(R.id.layout_manage_orders);
        myOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goto My Orders Page
                Intent i = new Intent(v.getContext().getApplicationContext(),
                        MyOrdersActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            }
        });

        RelativeLayout logout = (RelativeLayout) rootView.findViewById(R.id.layout_logout);

        //Check if this is being loaded from Preview
        ComponentName launchComponent = getActivity().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getPackageName())
                .getComponent();
        String mainActivity = launchComponent.getClassName();
        if (mainActivity.contains("PreviewMainActivity")) {
            previewMode = true;
            logoutText.setText(getString(R.string.preview_logout));
        }
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout, or goto login page
                if(previewMode) {
                    showLogoutDialog();
                } else if (loggedIn) {
                    showGuestLogoutDialog();
                } else {
                    Intent goToLogin = new Intent(activity, LoginActivity.class);
                    goToLogin.putExtra("is_guest_login", false);
                    activity.startActivity(goToLogin);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }

            }
        });

        // On clicking rate us this will go to PlayStore page
        RelativeLayout rateUs = (RelativeLayout) rootView
                .findViewById(R.id.layout_rate_us);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // goto Play Store
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri
                                .parse(getString(R.string.play_store_base_url)
                                        + getActivity().getPackageName()));
                startActivity(goToMarket);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                //log apprate event
                SharedPreferences engagement = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                // The rating event is tracked once per install. After one successful track, the
                // isAppRate flag in the app's private prefs stops further events. The flag is
                // cleared again by the preview logout, which wipes that whole prefs file.
                boolean isAppRate = engagement.getBoolean("isAppRate", false);
                if (!isAppRate) {
                    try {
                        appUtility.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_app_rate),
                                AppConfig.instance.getEventLabel(), 1L, "rate_app_init_click");

                        // shared pref
                        SharedPreferences.Editor editor = engagement.edit();
                        editor.putBoolean("isAppRate", true);
                        editor.commit();

                    } catch (Exception e) {
                        // A failed track is reported, and the flag stays unset, so the next click
                        // tries again.
                        new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                }

            }
        });

        // Share App
        RelativeLayout shareApp = (RelativeLayout) rootView
                .findViewById(R.id.layout_share_app);
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goto Share App page
                Intent shareAppIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareAppIntent.setType("text/plain");
                // if deep linking available, send deeplink url
                if (AppConfig.instance != null && AppConfig.instance.isDeepLinkEnabled()) {
                    shareAppIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + getString(R.string.deep_link_host));
                } else {
                    shareAppIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + getString(R.string.play_store_base_url)
                            + getActivity().getPackageName());

                }
                startActivity(Intent.createChooser(shareAppIntent, "Share with"));

                //log app shared event
                SharedPreferences engagement = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                // The share event is tracked only once, like the rating event, using the
                // isAppShare flag in the same prefs file.
                boolean isAppShare = engagement.getBoolean("isAppShare", false);
                if (!isAppShare) {
                    try {
                        appUtility.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_app_shared),
                                AppConfig.instance.getEventLabel(), 1L, "app_shared_init_click");

                        // shared pref
                        SharedPreferences.Editor editor = engagement.edit();
                        editor.putBoolean("isAppShare", true);
                        editor.commit();
                    } catch (Exception e) {
                        new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }

                }

            }
        });

        // Initial loads: the replies to codes 11 and 38 fill the info and more lists. Code 34,
        // tagged with the more_page string, returns the visibility flags and titles applied by
        // updateContactUsSection.
        sendRequest(11, null);
        sendRequest(38, null);
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getString(R.string.more_page));
        sendRequest(34, bundle);
        return rootView;
    }


    /**
     * Full logout used in preview mode. On OK it clears every key in the package-named prefs file
     * (including the rating and share flags), sends requests 24 and 23, finishes the host activity
     * and opens the welcome screen.
     */
    private void showLogoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you wish to logout?");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getPackageName(),
                        Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();
                // Code 23 is the code whose reply MoreHandler passes to handleLoginStatus. The
                // fragment may be going away by then, so sendRequest's getActivity() check can
                // drop these requests.
                sendRequest(24, null);
                sendRequest(23, null);
                Intent goToWelcome = new Intent(activity, WelcomeActivity.class);
                activity.finish();
                activity.startActivity(goToWelcome);
                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs on every return to the page. It reloads both lists only when MainMenuTypeThree has
     * flagged a refresh and the current config is the shop-more one. Login state and config are
     * always re-requested.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MainMenuTypeThree.refreshRequired && MainMenuTypeThree.currentConfig.equalsIgnoreCase(getActivity().getResources().getString(R.string.config_shop_more))) {
            sendRequest(11, null);
            sendRequest(38, null);
        }

        Bundle bundle = new Bundle();
        // Both requests use code 8 and differ only by TAG. handleConfigResponse reads login state
        // from any successful code-8 reply, but it parses the config JSON only when TAG matches
        // the config string.
        bundle.putString("TAG", getResources().getString(R.string.is_user_loged_in));
        sendRequest(8, bundle);
        Bundle fields = new Bundle();
        fields.putString("TAG", getResources().getString(R.string.config));
        sendRequest(8, fields);

    }

    /**
     * Logout for a logged-in, non-preview user. It only sends request 23 and leaves the prefs and
     * the screen in place. The reply then goes through handleLoginStatus, which refreshes the
     * host's login state and relabels the row.
     */
    private void showGuestLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you wish to logout?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendRequest(23, null);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Routes replies by message code: 8 goes to config/login, 11 to the info list, 23 to login
     * status, 34 to contact section flags and 38 to the more list. Any other code is ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MoreHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 8:
                    handleConfigResponse(msg);
                    break;

                case 11:
                    handleInfoResponse(msg);
                    break;

                case 23:
                    handleLoginStatus(msg);
                    break;
                case 34:
                    updateContactUsSection(msg);
                    break;
                case 38:
                    handleMoreResponse(msg);
                    break;
            }

        }

    }

    /**
     * Hands the request to the host activity, which must be a HostActivity, together with this
     * fragment's messenger. When the fragment is not attached, the request is silently dropped.
     */
    public void sendRequest(int method, Bundle fields) {

        if (getActivity() != null) {
            ((HostActivity) getActivity()).sendRequest(method, fields, messenger);
        }

    }

    /**
     * Applies the reply to request 34. Each section title is replaced only when its key is
     * present, so missing keys keep the layout's text. The show-love and contact-us rows are
     * hidden unless their flag is true, because Bundle.getBoolean returns false for an absent key.
     */
    private void updateContactUsSection(Message msg) {

        try {
            if (isAdded() == false) {
                return;
            }

            Bundle resBundle = msg.getData();
            if (resBundle.getBoolean("REQUEST_STATUS")) {
                boolean isContactUs = resBundle
                        .getBoolean(getString(R.string.is_contact_us));


                // show Your love
                if (resBundle
                        .getBoolean(getString(R.string.is_show_your_love))) {
                    showLoveLayout.setVisibility(View.VISIBLE);
                    showLoveText.setVisibility(View.VISIBLE);
                } else {
                    showLoveLayout.setVisibility(View.GONE);
                    showLoveText.setVisibility(View.GONE);
                }
                if (resBundle.containsKey(getString(R.string.tag_more_title))) {
                    moreText.setText(resBundle.getString(getString(R.string.tag_more_title)));
                }
                if (resBundle.containsKey(getString(R.string.tag_info_title))) {
                    infoText.setText(resBundle.getString(getString(R.string.tag_info_title)));
                }
                if (resBundle.containsKey(getString(R.string.tag_show_love_title))) {
                    showLoveText.setText(resBundle.getString(getString(R.string.tag_show_love_title)));
                }
                if (resBundle.containsKey(getString(R.string.tag_showContactUs_title))) {
                    profileText.setText(resBundle.getString(getString(R.string.tag_showContactUs_title)));
                }
                // showContactUs
                if (isContactUs) {
                    contactUsLayout.setVisibility(View.VISIBLE);
                    profileText.setVisibility(View.VISIBLE);
                } else {
                    contactUsLayout.setVisibility(View.GONE);
                    profileText.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles the info list reply (code 11). On success, the TAG string must be a JSON array of
     * entries, which populateList turns into rows. On failure, rows from an earlier load stay
     * visible; with no rows, the header, list and spinner are all hidden.
     */
    private void handleInfoResponse(Message msg) {

        try {
            // Any list reply clears the shared refresh flag, even before the isAdded check. This
            // means onResume will not reload again until MainMenuTypeThree sets the flag again.
            if (MainMenuTypeThree.refreshRequired) {
                MainMenuTypeThree.refreshRequired = false;
            }
            if (isAdded() == false) {
                return;
            }

            Bundle resBundle = msg.getData();
            if (resBundle.getBoolean("REQUEST_STATUS")) {
                String response = resBundle.getString("TAG");
                JSONArray array = new JSONArray(response);
                populateList(array, getResources().getString(R.string.caller_info));

            } else {
                // keep the info section visible only if it already has children
                if (infoLayout != null && infoLayout.getChildCount() > 0) {
                    infoLayout.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);

                } else {

                    infoText.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.GONE);
                    infoProgressBar.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles the more list reply (code 38) the same way as handleInfoResponse, except that the
     * failure path also hides the spinner when earlier rows are kept.
     */
    private void handleMoreResponse(Message msg) {

        try {
            if (MainMenuTypeThree.refreshRequired) {
                MainMenuTypeThree.refreshRequired = false;
            }
            if (isAdded() == false) {
                return;
            }

            Bundle resBundle = msg.getData();
            if (resBundle.getBoolean("REQUEST_STATUS")) {
                String response = resBundle.getString("TAG");
                JSONArray array = new JSONArray(response);
                populateList(array, getResources().getString(R.string.caller_more));

            } else {
                if (moreLinearLayout != null && moreLinearLayout.getChildCount() > 0) {
                    moreLinearLayout.setVisibility(View.VISIBLE);
                    moreText.setVisibility(View.VISIBLE);
                    moreProgressBar.setVisibility(View.GONE);
                } else {
                    moreText.setVisibility(View.GONE);
                    moreLinearLayout.setVisibility(View.GONE);
                    moreProgressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }

    }

    /**
     * Handles the code-8 replies requested in onResume. Outside preview mode, it updates loggedIn
     * only when the key is present, so a reply without it keeps the earlier value. It then labels
     * the row "logout" or "login" (the login case also shows the arrow). Only the config-tagged
     * reply is parsed further.
     */
    private void handleConfigResponse(final Message msg) {
        try {
            if (isAdded() == false) {
                return;
            }

            Bundle bundle = msg.getData();
            if (bundle.getBoolean("REQUEST_STATUS")) {
                //check if preview mode
                if (!previewMode) {
                    if (bundle.containsKey(getString(R.string.is_user_loged_in))) {
                        loggedIn = bundle.getBoolean(getString(R.string.is_user_loged_in));
                    }

                    if (loggedIn) {
                        logoutText.setText(getString(R.string.logout));
                    } else {
                        logoutText.setText(getString(R.string.login));
                        loginArrow.setVisibility(View.VISIBLE);
                    }
                }

                if (bundle.containsKey("TAG") && bundle.getString("TAG").equalsIgnoreCase(getResources().getString(R.string.config))) {
                    String configResponse = bundle
                            .getString(getString(R.string.config));
                    // The config value must be a JSON object. The share_app key is required, and
                    // outside preview mode is_login_btn_req is required too. A missing key throws
                    // JSONException, which skips the rest and is reported.
                    JSONObject obj = new JSONObject(configResponse);
                    // configuration param - share app
                    shareText = obj.getString(getString(R.string.share_app));
                    //if preview mode, no need to show/hide logout
                    if (!previewMode) {
                        // The config decides whether the login/logout row exists at all. In
                        // preview mode the row is left visible so the preview logout stays
                        // reachable.
                        if (obj.getBoolean(getString(R.string.is_login_btn_req))) {
                            ((RelativeLayout) rootView.findViewById(R.id.layout_logout)).setVisibility(View.VISIBLE);
                        } else {
                            ((RelativeLayout) rootView.findViewById(R.id.layout_logout)).setVisibility(View.GONE);
                        }
                    }
                }
            }

        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

        }
    }

    /**
     * Handles the reply to request 23, sent by either logout dialog. The host is told to refresh
     * its login state first. The label and arrow then follow loggedIn: when logged in, the row
     * reads logout and the arrow is hidden, and otherwise the reverse.
     */
    private void handleLoginStatus(Message msg) {
        try {
            Bundle resBundle = msg.getData();
            if (resBundle.getBoolean("REQUEST_STATUS")) {
                appHost.refreshLoginState();
                if (resBundle.containsKey(getString(R.string.is_user_loged_in))) {
                    loggedIn = resBundle.getBoolean(getString(R.string.is_user_loged_in));
                }

                if (loggedIn) {
                    logoutText.setText(getString(R.string.logout));
                    loginArrow.setVisibility(View.GONE);
                } else {
                    logoutText.setText(getString(R.string.login));
                    loginArrow.setVisibility(View.VISIBLE);
                }

            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Scratch holder for the title of the row being built, reset for each item. Click handlers
     * read the title again from the item itself and do not use this field.
     */
    private String itemTitle = "";

    /**
     * Rebuilds one list from a JSON array. The identifier is compared with caller_info and
     * caller_more to pick the container, so any other value builds no rows. The container is
     * cleared first, so repeated replies replace rows instead of stacking them.
     */
    private void populateList(JSONArray items, String identifier) {

        if (identifier.equalsIgnoreCase(getResources().getString(R.string.caller_info))) {
            infoLayout.removeAllViews();
        }

        if (identifier.equalsIgnoreCase(getResources().getString(R.string.caller_more))) {
            moreLinearLayout.removeAllViews();
        }

        for (int i = 0; i < items.length(); i++) {
            try {
                final JSONObject item = items.getJSONObject(i);

                String tag = "";
                boolean show = false;

                // Picks the row type by the first non-empty field in the order url, body_html,
                // body. A url row is tagged to open in a custom tab. A body row gets an empty tag
                // and opens in the container activity. An item with none of these is skipped.
                // Example: for [{url:""},{body:"x"},{body_html:"y"}] two rows are added.
                if (item.has("url") && !TextUtils.isEmpty(item.getString("url"))) {
                    item.getString("url");
                    tag = getString(R.string.customtabview);
                    show = true;
                } else if (item.has("body_html") && !TextUtils.isEmpty(item.getString("body_html"))) {
                    item.getString("body_html");
                    show = true;

                } else if (item.has("body") && !TextUtils.isEmpty(item.getString("body"))) {
                    item.getString("body");
                    show = true;
                }

                if (show) {

                    View view = inflater.inflate(R.layout.more_list_item, null);
                    final TextView textView = (TextView) view
                            .findViewById(R.id.more_list_item_TextView);

                    // The divider is hidden by the item's index in the whole array, not by how
                    // many rows were added. In the example above, only the third item's row loses
                    // its divider.
                    if (items != null && i == items.length() - 1) {

                        TextView divider = (TextView) view
                                .findViewById(R.id.more_list_item_divider_TextView);
                        divider.setVisibility(View.GONE);

                    }

                    itemTitle = "";
                    if (item.has("title")) {
                        itemTitle = item.getString("title");
                        // An empty title, or the literal string "null", gives a blank label. A
                        // missing title key leaves the layout's default text.
                        if (!TextUtils.isEmpty(itemTitle) && !itemTitle.equals("null")) {
                            textView.setText(Html.fromHtml(itemTitle));
                        } else {
                            textView.setText("");
                        }
                    }

                    view.setTag(tag);
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                // The row type is read back from the view's tag when the row is
                                // clicked, so the url branch is taken only for rows tagged with
                                // the customtabview string.
                                String tagVal = (String) v.getTag();

                                if (!TextUtils.isEmpty(tagVal) && tagVal.equalsIgnoreCase(getString(R.string.customtabview))) {
                                    Uri uriData = Uri.parse(item.getString("url"));
                                    // use custom tab
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    builder.setToolbarColor(appUtility.getToolbarColor());
                                    builder.setShowTitle(true);
                                    Bitmap bmpBack = BitmapFactory.decodeResource(
                                            getResources(), R.drawable.back_arrow);
                                    builder.setCloseButtonIcon(bmpBack);
                                    builder.enableUrlBarHiding();
                                    CustomTabsIntent customTabsIntent = builder
                                            .build();
                                    customTabsIntent.launchUrl(getActivity(), uriData);
                                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                } else {
                                    // Body entries are wrapped as {feature_name: title or "",
                                    // container_id: "3", elements_json: the whole item} and passed
                                    // as a string extra to MainActivityContainer.
                                    JSONObject json = new JSONObject();
                                    if (item.has("title")) {
                                        String text = item.getString("title");
                                        json.put("feature_name", text);
                                    } else {
                                        json.put("feature_name", "");
                                    }
                                    json.put("container_id", "3");
                                    json.put("elements_json", item);
                                    Intent infoIntent = new Intent(getActivity()
                                            .getApplicationContext(),
                                            MainActivityContainer.class);
                                    infoIntent.putExtra("feature_details", json.toString());
                                    getActivity().startActivity(infoIntent);
                                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                }

                            } catch (Exception e) {
                                new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                    });

                    if (identifier
                            .equalsIgnoreCase(getResources()
                                    .getString(R.string.caller_info))) {
                        infoLayout.addView(view);
                    }
                    if (identifier
                            .equalsIgnoreCase(getResources()
                                    .getString(R.string.caller_more))) {
                        moreLinearLayout.addView(view);
                    }

                }

            } catch (Exception e) {
                new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }

        // After the loop the spinner is always hidden. The header and list are shown only when at
        // least one row was added, so an empty or fully skipped array hides the whole section.
        if (identifier
                .equalsIgnoreCase(getResources().getString(R.string.caller_info))) {
            // show the info section only if it has children
            if (infoLayout != null && infoLayout.getChildCount() > 0) {
                infoLayout.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.VISIBLE);
                infoProgressBar.setVisibility(View.GONE);

            } else {
                infoLayout.setVisibility(View.GONE);
                infoText.setVisibility(View.GONE);
                infoProgressBar.setVisibility(View.GONE);
            }

        }

        if (identifier
                .equalsIgnoreCase(getResources().getString(R.string.caller_more))) {
            // show the more section only if it has children
            if (moreLinearLayout != null && moreLinearLayout.getChildCount() > 0) {
                moreLinearLayout.setVisibility(View.VISIBLE);
                moreText.setVisibility(View.VISIBLE);
                moreProgressBar.setVisibility(View.GONE);
            } else {
                moreText.setVisibility(View.GONE);
                moreLinearLayout.setVisibility(View.GONE);
                moreProgressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Adds no teardown of its own; the base fragment handles destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
