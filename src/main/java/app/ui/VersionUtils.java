/*
 * Reads the installed package's version name and code from PackageManager, and saves or reads a
 * last-shown version string through LocalePrefs. WhatsNewDialog compares the label built here with
 * that stored value.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvator.touchoverlay.prefs.LocalePrefs;
import com.galvator.utils.FrameworkApplication;

public class VersionUtils {
    public static String getVersionName() {
        // Stays an empty string if the package lookup throws NameNotFoundException.
        String versionName = "";
        try {
            versionName = FrameworkApplication
                    .getAppContext()
                    .getPackageManager()
                    .getPackageInfo(
                            FrameworkApplication.getAppContext()
                                    .getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Builds a label with a leading space: for versionName 1.2 and versionCode 12 it returns "
     * v1.2_12", and if the lookup fails both parts stay empty, giving " v_".
     */
    public static String getVersionLabel() {
        String name = "";
        String code = "";
        try {
            PackageInfo packageInfo = FrameworkApplication
                    .getAppContext()
                    .getPackageManager()
                    .getPackageInfo(
                            FrameworkApplication.getAppContext()
                                    .getPackageName(), 0);
            name = packageInfo.versionName;
            code = ""+packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return " v" + name + "_" + code;
    }

    /**
     * Both the stored and the compared values are full labels from getVersionLabel, not bare
     * version names.
     */
    public static void saveValue(String value) {
        LocalePrefs.setLastShownVersion(value);
    }

    public static String getStoredValue() {
        return LocalePrefs.getLastShownVersion();
    }
}
