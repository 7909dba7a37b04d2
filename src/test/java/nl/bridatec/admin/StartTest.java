/*
 * Checks that a bare launch of ActivityMain shows the Settings screen, with its bottom bar visible
 * but only the Settings item shown.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.bridatec.admin.fragments.SettingsFragment;

/** Job 1: the launcher starts ActivityMain, which shows the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsSettingsWithOnlyTheSettingsTab() {
        // No Shop rule is used, because nothing here talks to a server.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        assertNotNull(activity.findViewById(R.id.pref_url));
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());
        Menu tabs = activity.bottomNav.getMenu();
        assertTrue(tabs.getItem(0).isVisible());
        // Items 1 to 3 of the bottom bar stay hidden until a login.
        for (int i = 1; i < 4; i++) assertFalse(tabs.getItem(i).isVisible());
    }
}
