/*
 * Tests the Orders tab against three stored orders of the first event. The tests cover the event
 * spinner and its saved choice, refresh, search, and the row actions: details, email, credentials,
 * refund, tickets and delete. They also cover adding an order, including input values that must
 * survive row recycling, a failed load, and cancel. stored() finds an order by id in the server's
 * JSON, so each test can check both the list and the server data after an action. Results of the
 * add screen are handed back by hand through receiveResult.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import nl.bridatec.admin.fragments.OrdersFragment;

/** Jobs 8 to 17: the Orders screen, its row actions, and adding an order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrdersTest {

    /**
     * The rule gives each test its own server, so added, deleted and changed orders start fresh
     * every time.
     */
    @Rule
    public final Shop shop = new Shop();
    private ActivityMain activity;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        activity = Shop.loggedIn(shop.server);
        // setUp waits until the three orders of the first event are bound as rows.
        rows = Shop.rows(activity, R.id.orders_recycler_view, 3);
    }

    /**
     * Reads the number on the orders tab badge. The tests expect it to match the number of rows
     * shown.
     */
    private int badge() {
        return activity.bottomNav.getBadge(R.id.tab_orders).getNumber();
    }

    private String text(int position, int id) {
        return Shop.<TextView>inRow(rows, position, id).getText().toString();
    }

    private void choose(int position, int itemId) throws Exception {
        Shop.choose(Shop.inRow(rows, position, R.id.order_options_menu), itemId);
    }

    /**
     * Finds an order by comparing the "id" of each stored order. It returns null when none
     * matches, which the delete test relies on.
     */
    private JSONObject stored(int id) throws Exception {
        for (int i = 0; i < shop.server.orders.length(); i++) {
            if (shop.server.orders.getJSONObject(i).getInt("id") == id) return shop.server.orders.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void ordersOfTheChosenEventAndTheChoiceIsKept() throws Exception {
        Spinner events = activity.findViewById(R.id.order_spinner);
        // Spinner entries are written as "<event id> => <event name>".
        assertEquals("1 => Summer Fair", events.getItemAtPosition(0));
        assertEquals("2 => Winter Concert", events.getItemAtPosition(1));
        assertEquals("#101", text(0, R.id.order_counter));
        assertEquals(3, badge());

        events.setSelection(1);
        // The second event has no orders, so the badge drops to 0 and a warning toast follows.
        Shop.waitFor(() -> badge() == 0);
        assertEquals(activity.getString(R.string.warning_no_orders), ShadowToast.getTextOfLatestToast());

        ActivityMain next = Shop.loggedIn(shop.server);
        // A second login restores spinner position 1, and its empty order list shows the same
        // warning again, so the toast count reaches 2.
        Shop.waitFor(() -> next.<Spinner>findViewById(R.id.order_spinner).getSelectedItemPosition() == 1
                && ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void swipeRefreshesTheRows() throws Exception {
        // Only the server's copy changes, so the new name can reach row 2 only through the
        // refresh.
        stored(103).put("name", "Carla Visser");
        ((OrdersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        Shop.waitFor(() -> "Carla Visser".equals(text(2, R.id.order_name)));

        // After leaving during a load, the events tab must still work.
        Shop.leaveWhileLoading(activity, shop.server, R.id.orders_recycler_view, R.id.tab_events);
    }

    @Test
    public void searchFiltersByNameEmailStatusDateAndId() {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView query = (SearchView) search.getActionView();
        // Each query must match exactly one order. The cases are a name in lower case, an email
        // prefix in upper case, a payment status, a date prefix and an order id.
        String[][] cases = {{"bram", "#102"}, {"CARLA@", "#103"}, {"open", "#103"}, {"2027-02", "#101"}, {"102", "#102"}};
        for (String[] c : cases) {
            query.setQuery(c[0], false);
            // The adapter count, the badge and the number of child views must all drop to 1.
            // Otherwise stale rows could still be on screen.
            Shop.waitFor(() -> rows.getAdapter().getItemCount() == 1 && badge() == 1 && rows.getChildCount() == 1);
            assertEquals(c[1], text(0, R.id.order_counter));
        }
        query.setQuery("", false);
        // An empty query brings back all three rows.
        Shop.waitFor(() -> rows.getAdapter().getItemCount() == 3 && badge() == 3);
    }

    @Test
    public void detailsShowTheOrderItsTicketsAndCheckins() throws Exception {
        choose(0, R.id.order_menu_details);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Type 4 is the order details report.
        assertEquals(4, intent.getIntExtra("type", 0));
        ActivityWebview report;
        // The report is built and its share item clicked while the server object's monitor is
        // held.
        synchronized (shop.server) {
            report = Robolectric.buildActivity(ActivityWebview.class, intent).setup().get();
            shadowOf(report).clickMenuItem(R.id.webview_share);
        }
        ShadowWebView page = shadowOf((android.webkit.WebView) report.findViewById(R.id.event_webview));
        Shop.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        String html = page.getLastLoadDataWithBaseURL().data;
        // The page should show the order's ids and event, payment data, the buyer's name and city,
        // the ticket and its code, and a check-in location.
        for (String part : new String[] {"u-101", "1 => Summer Fair", "tr_101", "ideal", "Anna de Vries", "Utrecht", "Adult", "QC101-3", "Play area"}) {
            assertTrue(part, html.contains(part));
        }
    }

    @Test
    public void emailTheOrder() throws Exception {
        choose(1, R.id.order_menu_email);
        // Shop.confirm returns the dialog it confirmed, and its email field was prefilled from row
        // 1's order.
        AlertDialog dialog = Shop.confirm();
        assertEquals("bram@example.com", ((EditText) dialog.findViewById(R.id.order_dialog_email)).getText().toString());
        // The mail is sent asynchronously, so the test waits until the server has logged a
        // recipient.
        Shop.waitFor(() -> !shop.server.sentMails.isEmpty());
        assertEquals("bram@example.com", shop.server.sentMails.get(0));
        Shop.waitFor(() -> activity.getString(R.string.menu_order_email_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editNameAndEmail() throws Exception {
        choose(1, R.id.order_menu_credentials);
        Shop.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.order_dialog_edit_user_name)).setText("Bram de Boer");
        Shop.confirm();
        // The new name must reach the row, the server and the toast.
        Shop.waitFor(() -> "Bram de Boer".equals(text(1, R.id.order_name)));
        assertEquals("Bram de Boer", stored(102).getString("name"));
        assertEquals(activity.getString(R.string.menu_order_credentials_changed), ShadowToast.getTextOfLatestToast());

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("de boer", false);
        Shop.waitFor(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals("Bram de Boer", text(0, R.id.order_name));
    }

    @Test
    public void refundTheOrder() throws Exception {
        choose(0, R.id.order_menu_refund);
        Shop.confirm();
        // After a refund, payment_status changes both in the row and on the server.
        Shop.waitFor(() -> "refunded".equals(text(0, R.id.order_status)));
        assertEquals("refunded", stored(101).getString("payment_status"));
        assertEquals("Order #101 refunded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createAndDeleteTickets() throws Exception {
        choose(1, R.id.order_menu_create_tickets);
        Shop.confirm();
        Shop.waitFor(() -> "1 tickets created for order #102".equals(ShadowToast.getTextOfLatestToast()));
        // Creating tickets adds one entry to the order's "issued" array, and deleting tickets
        // empties it again.
        assertEquals(1, stored(102).getJSONArray("issued").length());

        choose(1, R.id.order_menu_delete_tickets);
        Shop.confirm();
        Shop.waitFor(() -> "1 tickets deleted of order #102".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, stored(102).getJSONArray("issued").length());
    }

    @Test
    public void deleteTheOrder() throws Exception {
        choose(1, R.id.order_menu_delete);
        Shop.confirm();
        // After deleting row 1, the third order moves up to position 1 and stored(102) returns
        // null.
        Shop.waitFor(() -> rows.getAdapter().getItemCount() == 2 && badge() == 2);
        assertEquals("#103", text(1, R.id.order_counter));
        assertEquals(null, stored(102));
        assertEquals("Order #102 deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAnOrder() throws Exception {
        activity.findViewById(R.id.orders_fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The add screen is given the id of the chosen event, which is the first one, as a string.
        assertEquals("1", intent.getStringExtra("eventId"));
        ActivityAddOrder add = Robolectric.buildActivity(ActivityAddOrder.class, intent).setup().get();
        // The event has six input rows, including the name, the email and a select with its label,
        // and two ticket rows.
        RecyclerView inputs = Shop.rows(add, R.id.ao_input_recycler_view, 6);
        RecyclerView tickets = Shop.rows(add, R.id.ao_tickets_recycler_view, 2);
        Shop.<EditText>inRow(inputs, 0, R.id.ao_input_name).setText("Dirk Bakker");
        Shop.<EditText>inRow(inputs, 1, R.id.ao_input_email).setText("dirk@example.com");
        Shop.<EditText>inRow(inputs, 2, R.id.ao_input_text).setText("Leiden");
        // The hint of a text input is the field's name.
        assertEquals("City", Shop.<EditText>inRow(inputs, 2, R.id.ao_input_text).getHint().toString());
        assertEquals("Shirt size", Shop.<TextView>inRow(inputs, 4, R.id.ao_input_select_label).getText().toString());

        Shop.inRow(tickets, 0, R.id.ao_button_min).performClick();
        // The ticket's minimum is 0, so pressing minus at 0 is refused with a toast.
        assertEquals(add.getString(R.string.ao_minimum_allowed) + ": 0", ShadowToast.getTextOfLatestToast());
        // Five plus presses against a maximum of 4: the count goes 1, 2, 3, 4, and the fifth press
        // only shows the maximum toast. One minus then leaves 3.
        for (int i = 0; i < 5; i++) {
            Shop.inRow(tickets, 0, R.id.ao_button_plus).performClick();
            // Shop.waitFor is run with a condition that is already true between clicks, as after
            // each scroll below.
            Shop.waitFor(() -> true);
        }
        assertEquals(add.getString(R.string.ao_maximum_allowed) + ": 4", ShadowToast.getTextOfLatestToast());
        Shop.inRow(tickets, 0, R.id.ao_button_min).performClick();
        Shop.waitFor(() -> "3".equals(Shop.<TextView>inRow(tickets, 0, R.id.ao_ticket_counter).getText().toString()));

        add.findViewById(R.id.order_add_ok).performClick();
        Shop.waitFor(add::isFinishing);
        shadowOf(activity).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The new order becomes row 3, numbered #104, and the list, the badge and the child views
        // all grow to 4.
        Shop.waitFor(() -> rows.getAdapter().getItemCount() == 4 && badge() == 4 && rows.getChildCount() == 4);
        assertEquals("#104", text(3, R.id.order_counter));
        assertEquals("Order #104 added", ShadowToast.getTextOfLatestToast());
        JSONObject order = stored(104);
        assertEquals("Leiden", order.getJSONObject("fields").getString("city"));
        // The size select was never touched, so its first option is sent.
        assertEquals("S", order.getJSONObject("fields").getString("size"));
        // Ticket counts are stored by ticket id, so ticket "1" gets 3.
        assertEquals(3, order.getJSONObject("tickets").getInt("1"));
    }

    @Test
    public void addOrderInputsKeepTheirValuesWhenRowsAreReused() throws Exception {
        JSONObject input = shop.server.events.getJSONObject(0).getJSONObject("input_fields");
        // The first ticket's minimum is raised to 1, and this test never presses plus.
        input.getJSONArray("tickets").getJSONObject(0).put("min", 1);
        for (int i = 0; i < 60; i++) {
            // Sixty password fields p0 to p59 follow the six base inputs, giving 66 rows. So p59
            // sits at position 65.
            input.getJSONArray("fields").put(new JSONObject().put("id", "p" + i).put("name", "Code " + i).put("type", "password").put("value", "").put("required", 0));
        }
        activity.findViewById(R.id.orders_fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityAddOrder add = Robolectric.buildActivity(ActivityAddOrder.class, intent).setup().get();
        // More than six children means the extra rows are being laid out.
        Shop.waitFor(() -> add.<RecyclerView>findViewById(R.id.ao_input_recycler_view).getChildCount() > 6);
        RecyclerView inputs = add.findViewById(R.id.ao_input_recycler_view);
        Shop.<EditText>inRow(inputs, 0, R.id.ao_input_name).setText("Dirk Bakker");
        Shop.<EditText>inRow(inputs, 1, R.id.ao_input_email).setText("dirk@example.com");
        Shop.<Spinner>inRow(inputs, 4, R.id.ao_input_select).setSelection(2);
        Shop.<EditText>inRow(inputs, 5, R.id.ao_input_pwd).setText("secret");
        // The test scrolls down in 300-pixel steps to the end, then back up to the top. At every
        // step, each visible password row other than position 5 must be empty, so a value typed in
        // one row must not show up in a recycled row.
        for (int dy : new int[] {300, -300}) {
            while (inputs.canScrollVertically(dy)) {
                inputs.scrollBy(0, dy);
                Shop.waitFor(() -> true);
                for (int i = 0; i < inputs.getChildCount(); i++) {
                    EditText pwd = inputs.getChildAt(i).findViewById(R.id.ao_input_pwd);
                    if (pwd != null && inputs.getChildAdapterPosition(inputs.getChildAt(i)) != 5) assertEquals("", pwd.getText().toString());
                }
            }
            // p59, at position 65, is filled only after the downward pass, while its row is on
            // screen.
            if (dy > 0) Shop.<EditText>inRow(inputs, 65, R.id.ao_input_pwd).setText("x");
        }
        assertEquals("secret", Shop.<EditText>inRow(inputs, 5, R.id.ao_input_pwd).getText().toString());
        // Selection index 2 of the size select is "L", and it is still selected after the scroll
        // round trip.
        assertEquals("L", Shop.<Spinner>inRow(inputs, 4, R.id.ao_input_select).getSelectedItem());

        add.findViewById(R.id.order_add_ok).performClick();
        Shop.waitFor(add::isFinishing);
        JSONObject fields = stored(104).getJSONObject("fields");
        assertEquals("L", fields.getString("size"));
        assertEquals("secret", fields.getString("code"));
        assertEquals("x", fields.getString("p59"));
        // Each password field that was never typed into is sent as an empty string.
        for (int i = 0; i < 59; i++) assertEquals("", fields.getString("p" + i));
    }

    @Test
    public void addAnOrderAfterAFailedLoad() throws Exception {
        // The appended order has no id, and loading it fails with a "Bad request" dialog.
        shop.server.orders.put(new JSONObject().put("event_id", 1).put("payment_status", "open"));
        ActivityMain next = Shop.loggedIn(shop.server);
        // String.valueOf turns a missing dialog message into "null", so the startsWith check does
        // not throw.
        Shop.waitFor(() -> String.valueOf(Shop.dialogMessage()).startsWith("Bad request"));
        // Index 3 is the broken order appended after the three real ones.
        shop.server.orders.remove(3);
        next.findViewById(R.id.orders_fab).performClick();
        Intent intent = shadowOf(next).getNextStartedActivityForResult().intent;
        ActivityAddOrder add = Robolectric.buildActivity(ActivityAddOrder.class, intent).setup().get();
        RecyclerView inputs = Shop.rows(add, R.id.ao_input_recycler_view, 6);
        Shop.<EditText>inRow(inputs, 0, R.id.ao_input_name).setText("Eva Smit");
        Shop.<EditText>inRow(inputs, 1, R.id.ao_input_email).setText("eva@example.com");
        Shop.inRow(Shop.rows(add, R.id.ao_tickets_recycler_view, 2), 0, R.id.ao_button_plus).performClick();
        add.findViewById(R.id.order_add_ok).performClick();
        Shop.waitFor(add::isFinishing);
        shadowOf(next).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Adding an order still works after the failed load, and the list shows four rows.
        Shop.rows(next, R.id.orders_recycler_view, 4);
    }

    @Test
    public void addButtonWaitsForAnEvent() throws Exception {
        // Index 1 is removed before index 0, so that the second removal still points at an
        // existing event.
        shop.server.events.remove(1);
        shop.server.events.remove(0);
        ActivityMain next = Shop.loggedIn(shop.server);
        Shop.waitFor(() -> activity.getString(R.string.warning_no_events).equals(Shop.dialogMessage()));
        next.findViewById(R.id.orders_fab).performClick();
        // With no events, the intent started by the button must name no component, so the add
        // screen is not opened.
        assertEquals(null, shadowOf(next).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void cancelAddsNoOrder() {
        activity.findViewById(R.id.orders_fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityAddOrder add = Robolectric.buildActivity(ActivityAddOrder.class, intent).setup().get();
        // Cancel finishes the add screen at once, with no server call to wait for.
        add.findViewById(R.id.order_add_cancel).performClick();
        assertTrue(add.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Shop.waitFor(() -> true);
        assertEquals(3, rows.getAdapter().getItemCount());
        // Both the list and the server still hold the three original orders.
        assertEquals(3, shop.server.orders.length());
    }
}
