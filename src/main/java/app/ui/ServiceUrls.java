/*
 * Endpoint URLs built once at class load from baseUrl and AppConfig.homeKey; later field changes
 * don't propagate.
 */
package app.ui;

public final class ServiceUrls {
    public static String baseUrl = "https://vendor.example/products/common/services/";
    public static String productUrl = "https://vendor.example/products/" + AppConfig.homeKey + "/";
    public static String versionCheckUrl = baseUrl + "checkversion.php";
}
