/*
 * Keeps the server, API key, login and last-event choice in static fields loaded from a private
 * SharedPreferences file, and persists each change through one shared editor. openSettings must
 * run first: it fills the fields and creates the editor. Before it runs, the string getters return
 * null and every setter throws NullPointerException. Each setter updates memory at once and saves
 * asynchronously with apply(). validateSettings checks the cached values and shows the matching
 * Alert.
 */
package nl.bridatec.admin.helpers;

import static nl.bridatec.admin.helpers.Constants.PREFS_API_KEY;
import static nl.bridatec.admin.helpers.Constants.PREFS_AUTO_LOGIN;
import static nl.bridatec.admin.helpers.Constants.PREFS_LAST_EVENT;
import static nl.bridatec.admin.helpers.Constants.PREFS_TAG;
import static nl.bridatec.admin.helpers.Constants.PREFS_URL;
import static nl.bridatec.admin.helpers.Constants.PREFS_USER_EMAIL;
import static nl.bridatec.admin.helpers.Constants.PREFS_USER_PWD;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

public final class Settings {

    private static String server;
    private static String apiKey;
    private static String userEmail;
    private static String userPwd;
    private static Boolean autoLogin;
    /**
     * Starts at 0 so the getter has a value even before openSettings, the same value openSettings
     * uses for a missing key.
     */
    private static Integer indexLastEventSelected = 0;

    /**
     * Shared by all setters and created only in openSettings, so no setter works before that call.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Missing keys read as empty strings, false and 0, so after this call no cached string is null
     * unless a setter stores one.
     */
    public static void openSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        server = sp.getString(PREFS_URL, "");
        apiKey = sp.getString(PREFS_API_KEY, "");
        userEmail = sp.getString(PREFS_USER_EMAIL, "");
        userPwd = sp.getString(PREFS_USER_PWD, "");
        autoLogin = sp.getBoolean(PREFS_AUTO_LOGIN, false);
        indexLastEventSelected = sp.getInt(PREFS_LAST_EVENT, 0);

        editor = sp.edit();
    }

    public static String getServer() {
        return server;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getUserEmail() {
        return userEmail;
    }

    public static String getUserPwd() {
        return userPwd;
    }

    public static Boolean getAutoLogin() { return autoLogin; }

    public static Integer getIndexLastEventSelected() {
        return indexLastEventSelected;
    }

    public static void setServer(String server) {
        Settings.server = server;
        editor.putString(PREFS_URL, server);
        editor.apply();
    }

    public static void setApiKey(String apiKey) {
        Settings.apiKey = apiKey;
        editor.putString(PREFS_API_KEY, apiKey);
        editor.apply();
    }

    public static void setUserEmail(String userEmail) {
        Settings.userEmail = userEmail;
        editor.putString(PREFS_USER_EMAIL, userEmail);
        editor.apply();
    }

    public static void setUserPwd(String userPwd) {
        Settings.userPwd = userPwd;
        editor.putString(PREFS_USER_PWD, userPwd);
        editor.apply();
    }

    /**
     * A null argument reaches the field, but unboxing it for putBoolean throws
     * NullPointerException; setIndexLastEventSelected behaves the same way with putInt.
     */
    public static void setAutoLogin(Boolean autoLogin) {
        Settings.autoLogin = autoLogin;
        editor.putBoolean(PREFS_AUTO_LOGIN, autoLogin);
        editor.apply();
    }

    public static void setIndexLastEventSelected(Integer indexLastEventSelected) {
        Settings.indexLastEventSelected = indexLastEventSelected;
        editor.putInt(PREFS_LAST_EVENT, indexLastEventSelected);
        editor.apply();
    }

    public static Boolean validateSettings(Context ct) {
        if(apiKey == null || server == null || userEmail == null || userPwd == null ||
                "".equals(server) || "".equals(apiKey) || "".equals(userEmail) || "".equals(userPwd)) {
            Alert.showEmptySettingsWarning(ct);
            return false;
        } else if(!server.startsWith("https://")) {
            Alert.showHttpsWarning(ct);
            return false;
        } else if(!Patterns.WEB_URL.matcher(server).matches()) {
            Alert.showInvalidUrlWarning(ct);
            return false;
        }
        return true;
    }
}
