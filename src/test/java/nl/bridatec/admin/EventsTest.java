/*
 * Tests the Events tab: its rows, the tab badge, refresh, three reports, sharing a report image,
 * editing stock and changing sale dates. Each test logs in on the events tab and waits for two
 * rows. The helpers open a row's options menu, check the intent that starts ActivityWebview and
 * read the HTML that the report loaded. The checks compare both the screen and the server's stored
 * JSON.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import nl.bridatec.admin.fragments.EventsFragment;

/** Jobs 18 to 23 and 32: the Events screen, its reports and edits, and sharing a report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EventsTest {

    /**
     * A new Shop rule instance per test gives each test its own server data, so the edits made
     * here do not leak into other tests.
     */
    @Rule
    public final Shop shop = new Shop();
    private ActivityMain activity;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        activity = Shop.loggedIn(shop.server, R.id.tab_events);
        // The server holds two events, so setUp does not go on until both rows are bound.
        rows = Shop.rows(activity, R.id.events_recycler_view, 2);
    }

    private String text(int position, int id) {
        return Shop.<TextView>inRow(rows, position, id).getText().toString();
    }

    /**
     * Opens the options menu of the row at that position and picks the item with the given id.
     */
    private void choose(int position, int itemId) throws Exception {
        Shop.choose(Shop.inRow(rows, position, R.id.event_options_menu), itemId);
    }

    /**
     * Every report is opened from row 0. getIntExtra defaults to 0, so a missing "type" extra
     * fails the assertion. setup() runs the activity through create, start and resume, so the
     * report starts loading.
     */
    private ActivityWebview report(int itemId, int type) throws Exception {
        choose(0, itemId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type, intent.getIntExtra("type", 0));
        return Robolectric.buildActivity(ActivityWebview.class, intent).setup().get();
    }

    /**
     * Waits until loadDataWithBaseURL has been called on the report's WebView, then returns the
     * HTML passed to it.
     */
    private static String page(ActivityWebview report) {
        ShadowWebView page = shadowOf((WebView) report.findViewById(R.id.event_webview));
        Shop.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        return page.getLastLoadDataWithBaseURL().data;
    }

    private static void assertHas(String html, String... parts) {
        // Each part is used as the failure message, so a failing check names the missing text.
        for (String part : parts) assertTrue(part, html.contains(part));
    }

    @Test
    public void eventRowsBadgeAndSwipeRefresh() throws Exception {
        assertEquals("#1", text(0, R.id.event_counter));
        assertEquals("Winter Concert", text(1, R.id.event_desc));
        assertEquals("4", text(0, R.id.event_sold));
        // The badge counts the events: 2 here, the same as the number of rows.
        assertEquals(2, activity.bottomNav.getBadge(R.id.tab_events).getNumber());

        // The test changes the server's copy, and the new name can only appear through a fresh
        // load started by onRefresh.
        shop.server.events.getJSONObject(1).put("event_name", "Winter Gala");
        ((EventsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        Shop.waitFor(() -> "Winter Gala".equals(text(1, R.id.event_desc)));

        // After leaving the events tab while a load is running, the orders tab must still show its
        // three rows.
        Shop.leaveWhileLoading(activity, shop.server, R.id.events_recycler_view, R.id.tab_orders);
        Shop.rows(activity, R.id.orders_recycler_view, 3);
    }

    @Test
    public void detailsReport() throws Exception {
        // Type 1 is the details report. It should show the event's name, its input field with
        // options, a ticket with price, and a scan key with its location.
        assertHas(page(report(R.id.event_menu_1, 1)), "Summer Fair", "2027-07-10 10:00", "Shirt size", "S,M,L",
                "Adult", "$12.50", "k7d2m9q4x1b8c3z", "Main gate");
    }

    @Test
    public void totalSalesReport() throws Exception {
        // Type 2 is the sales report. It should give totals per payment status and a per-ticket
        // amount in italics.
        assertHas(page(report(R.id.event_menu_5, 2)), ">paid<", "$43.50", "<i>Adult</i>", "$37.50", ">open<", "$12.00");
    }

    @Test
    public void totalScansReport() throws Exception {
        // Type 3 is the scans report. A location with no scans shows the scans_no_entry text
        // instead of counts.
        assertHas(page(report(R.id.event_menu_6, 3)), "Play area", activity.getString(R.string.scans_no_entry), "Main gate");
    }

    @Test
    public void shareAReportImage() throws Exception {
        ActivityWebview report = report(R.id.event_menu_5, 2);
        // The page must be loaded before sharing so that the picture has content.
        page(report);
        WebView wv = report.findViewById(R.id.event_webview);
        // Robolectric's stand-in for the WebView engine never gives the view its frame, which the
        // engine does on a device: the host's part.
        ReflectionHelpers.setField(wv, "mRight", wv.getMeasuredWidth());
        // With right and bottom set to the measured size, the view has a non-zero frame, so the
        // shared bitmap can be drawn.
        ReflectionHelpers.setField(wv, "mBottom", wv.getMeasuredHeight());
        shadowOf(report).clickMenuItem(R.id.webview_share);
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://nl.bridatec.admin.fileprovider/images/Event_statistics1.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(report.getCacheDir(), "images/Event_statistics1.png").length() > 0);
    }

    @Test
    public void editStock() throws Exception {
        choose(0, R.id.event_menu_2);
        // The stock editor is started for a result, so the intent is taken from the pending result
        // requests.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityEditStock edit = Robolectric.buildActivity(ActivityEditStock.class, intent).setup().get();
        RecyclerView tickets = Shop.rows(edit, R.id.ev_stock_recycler_view, 2);
        EditText stock = edit.findViewById(R.id.edit_stock_input);
        assertEquals("500", stock.getText().toString());
        // Row 1 is the second ticket. Its field shows the stored stock of that ticket.
        assertEquals("200", Shop.<EditText>inRow(tickets, 1, R.id.es_ticket_stock).getText().toString());
        stock.setText("450");
        Shop.<EditText>inRow(tickets, 0, R.id.es_ticket_stock).setText("250");

        edit.findViewById(R.id.event_stock_ok).performClick();
        Shop.waitFor(edit::isFinishing);
        // Activities built separately do not pass results to each other, so the editor's result is
        // handed to the main activity here.
        shadowOf(activity).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Shop.waitFor(() -> "450".equals(text(0, R.id.event_stock)));
        // The toast starts with the event number, "#1: ", and then the changed-stock text.
        assertEquals("#1: " + activity.getString(R.string.ev_stock_changed), ShadowToast.getTextOfLatestToast());
        JSONObject stored = shop.server.events.getJSONObject(0);
        assertEquals("450", stored.getString("stock"));
        // The ticket stock is kept inside input_fields.tickets on the server, next to the event's
        // own stock field.
        assertEquals("250", stored.getJSONObject("input_fields").getJSONArray("tickets").getJSONObject(0).getString("stock"));
    }

    @Test
    public void changeSaleDates() throws Exception {
        // The dates dialog is opened for row 1, and the dialog shows up asynchronously.
        choose(1, R.id.event_menu_3);
        Shop.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText start = dialog.findViewById(R.id.event_dialog_sale_start);
        assertEquals("2027-09-01 00:00", start.getText().toString());
        start.setText("2027-10-01 00:00");
        Shop.confirm();
        Shop.waitFor(() -> "2027-10-01 00:00".equals(text(1, R.id.event_date_start)));
        assertEquals(activity.getString(R.string.menu_event_3_done), ShadowToast.getTextOfLatestToast());
        // The new start date must reach the row, the toast and the server's start_date.
        assertEquals("2027-10-01 00:00", shop.server.events.getJSONObject(1).getString("start_date"));
    }
}
