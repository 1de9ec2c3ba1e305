package me.disconnect.pro;

public class DisconnectConfig {
    public static final String DEFAULT_SEARCH_COUNTRY_CODE = "US";

    public static final int[] AGGRESSIVE_BROWSING_PORTS = {1194, 443};
    public static final int[] NORMAL_BROWSING_PORTS = {80, 1195};

    /**
     * All service endpoints below share this base, so changing it moves every API call together.
     * The JVM system property "account.base.url", when set, takes its place.
     */
    private static final String BASE_URL = System.getProperty("account.base.url", "https://secure-wifi-api.vpnservice.example");
    /**
     * The tracker-data host; the JVM system property "tracker.base.url", when set, takes its place.
     */
    private static final String TRACKER_BASE_URL = System.getProperty("tracker.base.url", "https://shadow-web.vpnservice.example");

    public static final String PROVISIONING_URL = BASE_URL + "/v1/provision?tag=pro_android";
    public static final String STATUS_URL = BASE_URL + "/v1/status";
    /**
     * Takes one %s, the user name, filled with String.format.
     */
    public static final String ACCOUNT_STATUS_URL_FORMAT = BASE_URL + "/v1/account?username=%s&device=pro_android";
    public static final String UPDATE_AVAILABLE_URL = BASE_URL + "/v1/version?device=android";
    /**
     * Takes two %s in order: user name, then term.
     */
    public static final String UPGRADE_URL_FORMAT = BASE_URL + "/v1/account?username=%s&term=%s";

    public static final String UPGRADE_MONTHLY = "MONTHLY";
    public static final String UPGRADE_YEARLY = "YEARLY";
    public static final String UPGRADE_WITH_CODE = "CODE";

    public static final String UPDATE_DOWNLOAD_URL = "https://vpnservice.example/m";

    /**
     * Two %s in order: query, then country code, e.g. format(..., "cats", "US"). String.format
     * does no URL encoding, so the query must be encoded first.
     */
    public static final String SEARCH_URL_FORMAT = "https://search.vpnservice.example/searchTerms/search?query=%s&ses=Google&country=%s";
    public static final String TOP_APP_LIST = TRACKER_BASE_URL + "/top?type=apps";
    public static final String TOP_WEBSITE_LIST = TRACKER_BASE_URL + "/top?type=websites";
    public static final String WEBSITE_SEARCH = TRACKER_BASE_URL + "/data";
}
