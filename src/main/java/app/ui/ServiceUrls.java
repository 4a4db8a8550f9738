package app.ui;

public final class ServiceUrls {
    public static String baseUrl = "https://vendor.example/products/common/services/";
    public static String productUrl = "https://vendor.example/products/" + AppConfig.homeKey + "/";
    /**
     * Reads baseUrl during static init, so baseUrl must stay declared above this line; otherwise
     * it would become "nullcheckversion.php".
     */
    public static String versionCheckUrl = baseUrl + "checkversion.php";

    static {
        String eveUrl = baseUrl + "eve.php";
        String orderUrl = productUrl + "order.php";
        String cfgUrl = productUrl + "cfg.php";
        String hotapsUrl = baseUrl + "hotaps.php";
        String moreappsUrl = baseUrl + "moreapps.php";
        String whatsnewUrl = baseUrl + "whatsnew.php";
        String adscfgUrl = baseUrl + "adscfg.php";
    }
}
