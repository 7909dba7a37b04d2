/*
 * Holds the SharedPreferences file name and keys read and written by Settings, plus integer codes
 * for webview screens, the stock change request and input field kinds.
 */
package nl.bridatec.admin.helpers;

public final class Constants {

    public static final String PREFS_TAG = "nl.fe-data.admin";
    public static final String PREFS_URL = "url";
    public static final String PREFS_API_KEY = "api_key";
    public static final String PREFS_USER_EMAIL = "user_email";
    public static final String PREFS_USER_PWD = "user_pwd";
    public static final String PREFS_AUTO_LOGIN = "auto_login";
    public static final String PREFS_LAST_EVENT = "last_event";

    public static final int EVENT_WEBVIEW_DETAILS_TYPE = 1;
    public static final int EVENT_WEBVIEW_TOTAL_SALES_TYPE = 2;
    public static final int EVENT_WEBVIEW_TOTAL_SCANS_TYPE = 3;

    public static final int EVENT_CHANGE_STOCK = 101;

    public static final int ORDER_WEBVIEW_DETAILS_TYPE = 4;

    /**
     * These codes reuse the values 1 to 4 of the webview types, so the two groups must not be
     * handled in one switch.
     */
    public static final int AO_INPUT_NAME = 1;
    public static final int AO_INPUT_EMAIL = 2;
    public static final int AO_INPUT_TEXT = 3;
    public static final int AO_INPUT_INT = 4;
    public static final int AO_INPUT_SELECT = 5;
    public static final int AO_INPUT_PWD = 6;
}
