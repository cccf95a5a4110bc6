/*
 * Fixed build information; getCodeVersion always returns the string "1".
 */
package plobalapps.android.baselib.utils;

public class AppConstants {

    public static final AppInfo appInfo = new AppInfo();

    public static class AppInfo {

        public String getCodeVersion() {
            return "1";
        }
    }
}
