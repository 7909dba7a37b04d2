/*
 * Robolectric tests for starting and ending a session: auto-login with a stored right or wrong
 * password, and logging out from each tab after login. storeAutoLogin writes the settings through
 * one ActivityMain and finishes it, so the next startApp reads them back as a fresh launch would.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.bridatec.admin.fragments.SettingsFragment;

/** Jobs 4 and 5: auto-login at start, and log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * A fresh server per test, so each login runs against the seeded user.
     */
    @Rule
    public final Shop shop = new Shop();

    /**
     * Fills in the server's address, API key and email, but with the given password, and switches
     * auto-login on.
     */
    private void storeAutoLogin(String password) throws Exception {
        ActivityMain first = Shop.startApp();
        Shop.fillSettings(first, shop.server);
        Shop.type(first, R.id.pref_user_pwd, password);
        ((Switch) first.findViewById(R.id.pref_auto_login)).setChecked(true);
        first.finish();
    }

    @Test
    public void autoLoginShowsOrders() throws Exception {
        storeAutoLogin("secret");
        ActivityMain activity = Shop.startApp();
        // Auto-login with the right password ends on the Orders tab with no button pressed.
        Shop.waitFor(() -> activity.bottomNav.getSelectedItemId() == R.id.tab_orders);
        // Item 1 of the bottom bar is shown only after a login.
        assertTrue(activity.bottomNav.getMenu().getItem(1).isVisible());
    }

    @Test
    public void refusedAutoLoginShowsSettings() throws Exception {
        storeAutoLogin("wrong");
        ActivityMain activity = Shop.startApp();
        Shop.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        // The dialog shows the server's 401 message unchanged.
        assertEquals("Wrong email, password or API key", Shop.dialogMessage());
        // The tabs after Settings stay hidden when the login is refused.
        assertFalse(activity.bottomNav.getMenu().getItem(1).isVisible());
    }

    @Test
    public void logoutFromEachTabBringsBackSettings() throws Exception {
        ActivityMain activity = Shop.loggedIn(shop.server);
        // Each round ends with a logout, so every round after the first logs in again through
        // Settings before going on.
        for (int tab : new int[] {R.id.tab_orders, R.id.tab_events, R.id.tab_config}) {
            if (tab != R.id.tab_orders) {
                Shop.fillSettings(activity, shop.server);
                shadowOf(activity).clickMenuItem(R.id.action_login);
            }
            // The Orders badge shows once the orders have loaded, so the logout only comes after
            // that tab has had its answer.
            Shop.waitFor(() -> activity.bottomNav.getBadge(R.id.tab_orders) != null && activity.bottomNav.getBadge(R.id.tab_orders).isVisible());
            if (tab != R.id.tab_orders) activity.bottomNav.setSelectedItemId(tab);
            if (tab == R.id.tab_events) {
                Shop.waitFor(() -> activity.bottomNav.getBadge(R.id.tab_events) != null && activity.bottomNav.getBadge(R.id.tab_events).isVisible());
            } else if (tab == R.id.tab_config) {
                // The Config tab counts as loaded once its server text is not empty.
                Shop.waitFor(() -> ((TextView) activity.findViewById(R.id.config_share_server)).getText().length() > 0);
            }
            shadowOf(activity).clickMenuItem(R.id.action_logout);
            Shop.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);

            Menu tabs = activity.bottomNav.getMenu();
            assertTrue(tabs.getItem(0).isVisible());
            assertEquals(R.id.tab_settings, activity.bottomNav.getSelectedItemId());
            // Items 1 to 3 of the bottom bar are hidden again, leaving only Settings.
            for (int i = 1; i < 4; i++) assertFalse(tabs.getItem(i).isVisible());
            // Both getBadge calls return a badge here, because the waits above already saw them
            // visible.
            assertFalse(activity.bottomNav.getBadge(R.id.tab_orders).isVisible());
            if (tab != R.id.tab_orders) assertFalse(activity.bottomNav.getBadge(R.id.tab_events).isVisible());
        }
    }
}
