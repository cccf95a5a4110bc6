/*
 * Drives a pager with one page per entry in a JSON array of app features, building each page's
 * fragment through AppDetailsProvider and caching it by position. The same array supplies titles,
 * icon paths and feature ids, and supports lookup by feature_id. getIconPath also adds a
 * BottomMenuItem, with colours taken from the icon URL's query string, to the shared GlobalData
 * list. Between beginRefresh and endRefresh, every page is reported as gone, so a data change in
 * that window recreates all pages. JSON and lookup errors are reported through ErrorReportTask and
 * give null or empty results.
 */
package com.normevo.store787.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.normevo.store787.R;
import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.providers.AppDetailsProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.common.GlobalData;
import plobalapps.android.baselib.models.BottomMenuItem;

public class FeaturePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fragments keyed by page position. Nothing in this class removes entries, so a fragment
     * outlives destroyItem and is handed out again later.
     */
    private final SparseArray<Fragment> fragmentCache = new SparseArray<>();
    /**
     * Every lookup method except getItem checks this and returns its default when it is null.
     */
    Activity activity = null;
    private boolean refreshing = false;
    private JSONArray features;
    private AppDetailsProvider fragmentFactory;
    public FeaturePagerAdapter(FragmentManager supportFragmentManager, Activity activity, JSONArray menuDetails) {
        super(supportFragmentManager);
        this.activity = activity;
        features = menuDetails;
        fragmentFactory = AppDetailsProvider.getInstance(activity);
    }

    /**
     * Until endRefresh is called, getItemPosition returns -2 for every item.
     */
    public void beginRefresh() {
        refreshing = true;
    }

    public void endRefresh() {
        refreshing = false;
    }

    // Item position for the pager; -2 (POSITION_NONE) while refreshing so every page is recreated
    @Override
    public int getItemPosition(Object object) {
        if (refreshing)
            return POSITION_NONE;
        return super.getItemPosition(object);
    }
    /**
     * null when getItem has not yet built a fragment for this position.
     */
    public Fragment getCachedFragment(int position){
        return fragmentCache.get(position);
    }

    // Fragment for the page: taken from the cache or created from the feature details
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            // Read even for cached pages, so a position outside the array throws; the error is
            // reported and null is returned.
            JSONObject featureDetails = features.getJSONObject(position);
            boolean createNew = true;
            if (fragmentCache.get(position, null) != null) {
                fragment = fragmentCache.get(position);
                createNew = false;
            } else {
                fragment = fragmentFactory.createFragment(featureDetails);
            }

            // Arguments are replaced on every call with a bundle holding only page_position, so
            // any arguments the factory set are dropped.
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putInt("page_position", position);
            fragment.setArguments(fragmentArgs);

            // Only newly built fragments are stored; a cached one is already there.
            if (createNew) {
                fragmentCache.put(position, fragment);
            }
        } catch (Exception e) {
            // After reporting, the method returns whatever fragment holds, which is null when
            // creation failed.
            new ErrorReportTask(activity, e, activity.getResources().getString(R.string.app_id) ,
                    activity.getResources().getString(
                    R.string.api_key), getClass().getSimpleName()).execute();
        }
        return fragment;
    }

    // Number of pages
    @Override
    public int getCount() {
        // features must not be null; its length is the page count.
        return features.length();
    }

    // Page title
    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        String title = null;
        if (activity != null) {
            try {
                JSONObject featureDetails = features.getJSONObject(position);
                // getString throws when feature_name is missing, and the catch then leaves title
                // null. The next line also sets the host activity's title, so asking for a page
                // title changes what the activity shows; an activity that is not a HostActivity
                // throws into the catch.
                title = featureDetails.getString("feature_name");
                ((HostActivity) activity).updateTitle(title);
            } catch (Exception e) {
                new ErrorReportTask(activity, e, activity.getResources()
                                .getString(R.string.app_id),
                        activity.getResources().getString(
                                R.string.api_key), getClass().getSimpleName())
                        .execute();
            }
        }
        return title;

    }



    /**
     * Returns the icon URL without its query string, or "" when icon_path is missing or empty.
     * Each call for an entry with icon_path adds a new BottomMenuItem to
     * GlobalData.bottomMenuItems, so two calls for one position add two items.
     */
    public String getIconPath(int position) {
        String iconPath = "";
        if (activity != null) {
            try {
                JSONObject featureDetails = features.getJSONObject(position);
                if (featureDetails.has("icon_path")) {
                    String pagerIconUrl = "";
                    if (!TextUtils.isEmpty(featureDetails.getString("icon_path"))) {
                        pagerIconUrl = featureDetails.getString("icon_path");
                        iconPath = pagerIconUrl;
                    } else {
                        iconPath = "";
                    }
                    // An empty icon_path is still parsed and yields no parameters, so the item
                    // gets all default colours.
                    Map<String, String> queryParams = parseQueryParams(pagerIconUrl);
                    BottomMenuItem bottomMenu = new BottomMenuItem();
                    // getString throws when feature_id is missing. That skips the menu item and
                    // returns iconPath, already set above, with its query string still attached.
                    bottomMenu.setFeatureId(featureDetails.getString("feature_id"));
                    // Each colour that is missing or empty falls back: active to white, inactive
                    // to black, badge background to white and badge text to black.
                    if (!TextUtils.isEmpty(queryParams.get("active"))) {
                        bottomMenu.setActiveColor(queryParams.get("active"));
                    } else {
                        bottomMenu.setActiveColor("#FFFFFF");
                    }

                    if (!TextUtils.isEmpty(queryParams.get("inactive"))) {
                        bottomMenu.setInactiveColor(queryParams.get("inactive"));
                    } else {
                        bottomMenu.setInactiveColor("#000000");
                    }
                    if (!TextUtils.isEmpty(queryParams.get("badge_bg"))) {
                        bottomMenu.setBadgeBackgroundColor(queryParams.get("badge_bg"));
                    } else {
                        bottomMenu.setBadgeBackgroundColor("#FFFFFF");
                    }
                    if (!TextUtils.isEmpty(queryParams.get("badge_text"))) {
                        bottomMenu.setBadgeTextColor(queryParams.get("badge_text"));
                    } else {
                        bottomMenu.setBadgeTextColor("#000000");
                    }
                    GlobalData.bottomMenuItems.add(bottomMenu);

                    int queryStart = iconPath.indexOf("?");
                    if (queryStart != -1) {
                        iconPath = iconPath.substring(0, queryStart);
                    }
                }
            } catch (Exception e) {
                new ErrorReportTask(activity, e, activity.getResources()
                        .getString(R.string.app_id),
                        activity.getResources().getString(
                                R.string.api_key), getClass().getSimpleName())
                        .execute();
            }
        }
        return iconPath;
    }

    public Map<String,String> parseQueryParams(String imagePath){
        Map<String,String> parsedParams=new HashMap<String,String>();
        // Null, empty and any string that URLUtil.isValidUrl rejects give an empty map.
        if(imagePath!=null && URLUtil.isValidUrl(imagePath)){
            for(String param:imagePath.split("[&,?]")){
                try{
                    // A value that contains '=' keeps only the part before it, and a repeated key
                    // keeps its last value.
                    parsedParams.put(param.split("=")[0],param.split("=")[1]);
                }catch(Exception e){
                    Log.d("Error","No value for parameter");
                }
            }
        }
        return parsedParams;
    }



    /**
     * null when the entry has no feature_id or the position is outside the array.
     */
    public String getFeatureId(int position) {
        String featureId = null;
        if (activity != null) {
            try {
                JSONObject featureDetails = features.getJSONObject(position);
                if (featureDetails.has("feature_id"))
                    featureId = featureDetails.getString("feature_id");
            } catch (Exception e) {
                new ErrorReportTask(activity, e, activity.getResources()
                                .getString(R.string.app_id),
                        activity.getResources().getString(
                                R.string.api_key), getClass().getSimpleName())
                        .execute();
            }
        }
        return featureId;
    }

    /**
     * Same lookup as getFeatureId but for app_feature_id; null when the key is absent or the
     * position is out of range.
     */
    public String getAppFeatureId(int position) {
        String appFeatureId = null;
        if (activity != null) {
            try {
                JSONObject featureDetails = features.getJSONObject(position);
                if (featureDetails.has("app_feature_id"))
                    appFeatureId = featureDetails.getString("app_feature_id");
            } catch (Exception e) {
                new ErrorReportTask(activity, e, activity.getResources()
                                .getString(R.string.app_id),
                        activity.getResources().getString(
                                R.string.api_key), getClass().getSimpleName())
                        .execute();
            }
        }
        return appFeatureId;
    }

    /**
     * Uses the first entry whose feature_id matches ignoring case. Its fragment comes from getItem,
     * so it is built and cached if needed. Null when none match.
     */
    public Fragment getFragmentByFeatureId(String featureId) {

        if (activity != null) {
            try {
                int positionToGet = 0;
                // Linear scan in array order. A null featureId throws at equalsIgnoreCase, and the
                // catch reports it, after which the method returns null.
                for(; positionToGet < features.length(); positionToGet++) {
                    JSONObject featureDetails = features.getJSONObject(positionToGet);
                    if (featureDetails.has("feature_id") && featureId.equalsIgnoreCase(featureDetails.getString("feature_id"))) {
                        return getItem(positionToGet);
                    }
                }

            } catch (Exception e) {
                new ErrorReportTask(activity, e, activity.getResources()
                        .getString(R.string.app_id),
                        activity.getResources().getString(
                                R.string.api_key), getClass().getSimpleName())
                        .execute();

            }
        }
        return null;
    }

    // Destroys the page's item
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // fragmentCache still holds the fragment afterwards, so getItem returns that same instance
        // when the page is needed again.
        super.destroyItem(container, position, object);
    }
}
