/*
 * Base fragment that gives each fragment its host activity and shared helpers, set as soon as it
 * attaches, plus a short toast helper.
 */
package plobalapps.android.baselib;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.AppUtility;

/**
 * Base of the app's fragments: keeps the host activity and the shared helpers.
 */
public class BaseFragment extends Fragment {

    protected Activity activity;
    protected AppUtility appUtility;
    protected ConnectionDetector connectionDetector;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This runs after super.onAttach so that getActivity returns the host. Before attachment
        // all three fields are null.
        initFragment();
    }

    /** Sets the host activity and the helpers; onAttach calls it. */
    protected void initFragment() {
        activity = getActivity();
        appUtility = AppUtility.getInstance(activity);
        connectionDetector = ConnectionDetector.getInstance(activity);
    }

    /**
     * Needs activity, so it works only after onAttach has run. It shows a short toast.
     */
    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
