/*
 * Robolectric tests for the scan keys of the first event. Each test drives ActivityScans and the
 * activities it starts against a fresh in-memory shop server, then checks both the list rows and
 * the scan_keys object that server keeps. Robolectric queues started activities instead of
 * launching them, so every test builds the next activity by hand from the queued intent. For
 * edits, finish hands the edit screen's result back to ActivityScans. The tall h2000dp screen lets
 * every row be laid out, which Shop.rows needs because it compares the child count with the item
 * count. Native graphics gives real bitmap pixels, which qrText decodes.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


/** Jobs 24 to 29: the scan keys of an event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class ScansTest {

    /**
     * The rule starts a new server seeded from shop.json before each test and stops it after, so
     * keys added, renewed or deleted in one test never reach another.
     */
    @Rule
    public final Shop shop = new Shop();
    /**
     * Built in setUp from the intent ActivityMain queued, and the receiver of each edit result.
     */
    private ActivityScans scans;
    /**
     * Reassigned whenever the row count changes, because Shop.rows returns the list only once it
     * shows exactly the expected count.
     */
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        // loggedIn with a tab first waits for three order rows, then switches to the events tab.
        ActivityMain activity = Shop.loggedIn(shop.server, R.id.tab_events);
        // Waits until both events of the seed are laid out as rows.
        RecyclerView events = Shop.rows(activity, R.id.events_recycler_view, 2);
        // Picks event_menu_4 from the first event's options popup; the next line relies on this
        // item starting the scans screen.
        Shop.choose(Shop.inRow(events, 0, R.id.event_options_menu), R.id.event_menu_4);
        // getNextStartedActivity hands over the queued intent, and setup() runs the lifecycle
        // through resume so the list can load.
        scans = Robolectric.buildActivity(ActivityScans.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The first event starts with two scan keys.
        rows = Shop.rows(scans, R.id.scans_recycler_view, 2);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not bound, so this throws
     * NullPointerException, which waitFor counts as not done yet.
     */
    private String text(int position, int id) {
        return Shop.<TextView>inRow(rows, position, id).getText().toString();
    }

    /**
     * Reads the same JSONObject that the server's routes change, so it shows what the app saved
     * over HTTP.
     */
    private JSONObject keys() throws Exception {
        return shop.server.events.getJSONObject(0).getJSONObject("scan_keys");
    }

    private ActivityScansEdit edit(Intent intent) {
        return Robolectric.buildActivity(ActivityScansEdit.class, intent).setup().get();
    }

    /**
     * Robolectric does not pass results between activities, so the result code and intent are
     * delivered to ActivityScans by hand; without this the scans screen never learns of the edit.
     */
    private void finish(ActivityScansEdit edit, Intent intent) {
        edit.findViewById(R.id.scan_edit_ok).performClick();
        Shop.waitFor(edit::isFinishing);
        shadowOf(scans).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void listsTheEventsScanKeys() {
        // Seed data: the first key covers all ticket types, so its tickets cell shows the
        // scans_all_tickets text instead of type names.
        assertEquals("k7d2m9q4x1b8c3z", text(0, R.id.scan_key));
        assertEquals("Main gate", text(0, R.id.scan_location));
        assertEquals(scans.getString(R.string.scans_all_tickets), text(0, R.id.scan_tickets));
        assertEquals("Child", text(1, R.id.scan_tickets));
        assertEquals("1", text(1, R.id.scan_level));
    }

    @Test
    public void addAKey() throws Exception {
        scans.findViewById(R.id.scans_fab).performClick();
        Intent intent = shadowOf(scans).getNextStartedActivityForResult().intent;
        ActivityScansEdit edit = edit(intent);
        LinearLayout tickets = edit.findViewById(R.id.scan_tickets_list);
        // One checkbox per ticket type of the event; the seeded event has two types, and the first
        // is Adult.
        assertEquals(2, tickets.getChildCount());

        // An empty location is refused with a toast and the screen stays open.
        edit.findViewById(R.id.scan_edit_ok).performClick();
        assertEquals(edit.getString(R.string.scans_edit_location_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.scan_location)).setText("Side door");
        ((CheckBox) tickets.getChildAt(0)).setChecked(true);
        finish(edit, intent);
        // The new key comes third, after the two seeded ones.
        rows = Shop.rows(scans, R.id.scans_recycler_view, 3);
        assertEquals("Side door", text(2, R.id.scan_location));
        assertEquals("Adult", text(2, R.id.scan_tickets));
        assertEquals("'Side door' " + scans.getString(R.string.scans_edit_added), ShadowToast.getTextOfLatestToast());
        // The key shown in the new row is the one the server stored, with the single checked type
        // as its tickets value.
        assertEquals("Adult", keys().getJSONObject(text(2, R.id.scan_key)).getString("tickets"));
        assertEquals(3, keys().length());
    }

    @Test
    public void changeAKey() throws Exception {
        // Row 1 holds key p5r8t2w6y9a3e1u, at Play area, level 1, Child only.
        Shop.choose(Shop.inRow(rows, 1, R.id.scan_options_menu), R.id.scan_menu_change);
        Intent intent = shadowOf(scans).getNextStartedActivityForResult().intent;
        ActivityScansEdit edit = edit(intent);
        EditText location = edit.findViewById(R.id.scan_location);
        LinearLayout tickets = edit.findViewById(R.id.scan_tickets_list);
        // The edit form is prefilled from that key: its location, level 1 and only the second
        // ticket type checked.
        assertEquals("Play area", location.getText().toString());
        assertTrue(((RadioButton) edit.findViewById(R.id.scan_level_1)).isChecked());
        assertFalse(((CheckBox) tickets.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) tickets.getChildAt(1)).isChecked());

        location.setText("Playground");
        finish(edit, intent);
        // The update answer arrives on an OkHttp thread, so the test waits until the row shows the
        // new location.
        Shop.waitFor(() -> "Playground".equals(text(1, R.id.scan_location)));
        assertEquals("'Playground' " + scans.getString(R.string.scans_edit_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("Playground", keys().getJSONObject("p5r8t2w6y9a3e1u").getString("location"));
    }

    @Test
    public void renewAKey() throws Exception {
        // A reset asks for confirmation first, and Shop.confirm presses OK.
        Shop.choose(Shop.inRow(rows, 0, R.id.scan_options_menu), R.id.scan_menu_reset);
        Shop.confirm();
        Shop.waitFor(() -> !"k7d2m9q4x1b8c3z".equals(text(0, R.id.scan_key)));
        // The server stores the key under a new random name and drops the old one, and the row
        // shows the new name.
        assertTrue(keys().has(text(0, R.id.scan_key)));
        assertFalse(keys().has("k7d2m9q4x1b8c3z"));
        assertEquals(scans.getString(R.string.scan_menu_reset_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAKey() throws Exception {
        Shop.choose(Shop.inRow(rows, 0, R.id.scan_options_menu), R.id.scan_menu_delete);
        Shop.confirm();
        // Only the Play area key is left.
        rows = Shop.rows(scans, R.id.scans_recycler_view, 1);
        assertEquals("Play area", text(0, R.id.scan_location));
        assertFalse(keys().has("k7d2m9q4x1b8c3z"));
        assertEquals(scans.getString(R.string.scan_menu_delete_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showAKeysQrCode() throws Exception {
        Shop.choose(Shop.inRow(rows, 1, R.id.scan_options_menu), R.id.scan_menu_qrcode);
        // The QR menu item starts ActivityScanShare with a plain start, not for a result.
        ActivityScanShare share = Robolectric.buildActivity(ActivityScanShare.class, shadowOf(scans).getNextStartedActivity()).setup().get();
        // The QR code encodes the fe_scan prefix, the server address and the key, separated by
        // bars.
        assertEquals("fe_scan|" + shop.server.url() + "|p5r8t2w6y9a3e1u", Shop.qrText(share, R.id.scan_share_qrcode));
        assertEquals("Play area", ((TextView) share.findViewById(R.id.scan_share_location)).getText().toString());
        assertEquals(shop.server.url(), ((TextView) share.findViewById(R.id.scan_share_server)).getText().toString());
    }
}
