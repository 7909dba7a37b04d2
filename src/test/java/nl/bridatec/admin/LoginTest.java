/*
 * Tests logging in from the Settings screen. After a successful login the orders screen shows, the
 * first tab is hidden and the other three are shown. The password is cleared unless auto-login is
 * on. Each input error keeps the user on Settings with a dialog: an empty API key, a non-https
 * URL, a malformed URL or credentials the server rejects. A login with no events shows a warning
 * dialog.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.bridatec.admin.fragments.OrdersFragment;
import nl.bridatec.admin.fragments.SettingsFragment;
import nl.bridatec.admin.helpers.Settings;
/** Job 3: log in from the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final Shop shop = new Shop();

    @Test
    public void loginShowsOrdersAndClearsThePassword() throws Exception {
        // The auto-login switch is left off here, so the stored password is expected to be cleared
        // after login.
        ActivityMain activity = Shop.loggedIn(shop.server);

        Menu tabs = activity.bottomNav.getMenu();
        // Tab 0 is hidden after login, and tabs 1 to 3 must be both visible and enabled.
        assertFalse(tabs.getItem(0).isVisible());
        for (int i = 1; i < 4; i++) assertTrue(tabs.getItem(i).isVisible() && tabs.getItem(i).isEnabled());
        Shop.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OrdersFragment);
        assertEquals("", Settings.getUserPwd());
    }

    @Test
    public void autoLoginKeepsThePassword() throws Exception {
        ActivityMain activity = Shop.startApp();
        Shop.fillSettings(activity, shop.server);
        // With auto-login on, the password is kept after a successful login.
        activity.<android.widget.Switch>findViewById(R.id.pref_auto_login).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_login);
        // Login is asynchronous, so the test waits for the orders tab to become selected.
        Shop.waitFor(() -> activity.bottomNav.getSelectedItemId() == R.id.tab_orders);

        assertEquals("secret", Settings.getUserPwd());
    }

    @Test
    public void mistakesShowTheirDialogAndStayOnSettings() throws Exception {
        // Each step fixes the previous field and breaks the next one. That order lets each check
        // in turn be reached: empty field, then https, then URL syntax, then server rejection.
        ActivityMain activity = Shop.startApp();
        Shop.fillSettings(activity, shop.server);

        Shop.type(activity, R.id.pref_api_key, "");
        shadowOf(activity).clickMenuItem(R.id.action_login);
        assertEquals(activity.getString(R.string.pref_empty), Shop.dialogMessage());

        Shop.type(activity, R.id.pref_api_key, "admin-key-1");
        // Turning https into http gives a well-formed URL that fails only the https rule.
        Shop.type(activity, R.id.pref_url, shop.server.url().replace("https", "http"));
        shadowOf(activity).clickMenuItem(R.id.action_login);
        assertEquals(activity.getString(R.string.https), Shop.dialogMessage());

        Shop.type(activity, R.id.pref_url, "https://not a url");
        shadowOf(activity).clickMenuItem(R.id.action_login);
        assertEquals(activity.getString(R.string.pref_invalid_url), Shop.dialogMessage());

        Shop.type(activity, R.id.pref_url, shop.server.url());
        Shop.type(activity, R.id.pref_user_pwd, "wrong");
        shadowOf(activity).clickMenuItem(R.id.action_login);
        // This message comes back from the server, so the test waits for the dialog instead of
        // reading it at once.
        Shop.waitFor(() -> "Wrong email, password or API key".equals(Shop.dialogMessage()));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        assertTrue(activity.bottomNav.getMenu().getItem(0).isVisible());
        // A failed login leaves the typed password in its field.
        assertEquals("wrong", ((EditText) activity.findViewById(R.id.pref_user_pwd)).getText().toString());
    }

    @Test
    public void ordersWithoutEventsShowADialog() throws Exception {
        while (shop.server.events.length() > 0) shop.server.events.remove(0);
        ActivityMain activity = Shop.loggedIn(shop.server);
        Shop.waitFor(() -> activity.getString(R.string.warning_no_events).equals(Shop.dialogMessage()));
    }
}
