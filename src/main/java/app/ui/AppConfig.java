/*
 * Holds static identifiers used in request parameters and URLs, plus a lazily created singleton
 * whose one method forwards VersionUtils' version name.
 */
package app.ui;

public class AppConfig {
    public static String packageName = "com.example.touchoverlay";
    public static String homeKey = "homekey";
    public static String appId = "1";

    private static AppConfig instance = null;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public String getVersionName() {
        return VersionUtils.getVersionName();
    }
}
