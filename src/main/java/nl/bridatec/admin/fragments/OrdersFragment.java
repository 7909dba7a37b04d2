/*
 * Shows the orders of one event in a list, with an event picker, live search filtering,
 * pull-to-refresh and a button that opens a separate activity to add an order. onViewCreated calls
 * getEvents. getEvents fills the spinner with "id => name" entries, restores the stored selection
 * index, sets eventId and attaches a selection listener whose callbacks call getOrders. getOrders
 * fetches the orders for eventId. It creates the adapter on its first success and reloads the same
 * adapter after that, then updates the orders tab badge with the count. The eventsFound flag, set
 * only by a non-empty event list, gates both refresh and adding. The logout menu item swaps this
 * screen for SettingsFragment and hides the other tabs.
 */
package nl.bridatec.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.bridatec.admin.ActivityAddOrder;
import nl.bridatec.admin.ActivityMain;
import nl.bridatec.admin.R;
import nl.bridatec.admin.adapters.OrdersAdapter;
import nl.bridatec.admin.helpers.Alert;
import nl.bridatec.admin.helpers.RestAPI;
import nl.bridatec.admin.helpers.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener itself, so onRefresh is the pull-to-refresh handler that
 * onCreateView registers.
 */
public class OrdersFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Holds the "id => name" strings built in getEvents; eventId is parsed back out of the
     * selected string.
     */
    private AppCompatSpinner spinner;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first successful getOrders; the search listener and onActivityResult
     * test for null before using it.
     */
    private OrdersAdapter orders = null;
    /**
     * Stays false until getEvents receives a non-empty list. Until then the initial load and
     * pull-to-refresh load no orders.
     */
    private Boolean eventsFound = false;
    /**
     * The text before the first space of the selected spinner entry, for example "12" from "12 =>
     * Fair". getOrders sends it, and addOrderEntry passes it to the add activity.
     */
    private String eventId;
    /**
     * Set in onCreateOptionsMenu. getOrders calls collapseActionView on it, so the menu must exist
     * before any order load.
     */
    private MenuItem searchItem;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Request code that onActivityResult matches to recognise the add activity's result.
     */
    private final int ADD_ORDER_REQUEST = 10;
    /**
     * Created in onCreateView. It is in place before onViewCreated calls getEvents, which uses it.
     */
    private RestAPI restAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks below are not called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Shows search and logout and hides share and login; SettingsFragment sets the opposite
        // visibility.
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_login).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_orders, container, false);
        recyclerView = rootView.findViewById(R.id.orders_recycler_view);
        spinner = rootView.findViewById(R.id.order_spinner);

        requireActivity().setTitle("FE Admin - Orders");

        FloatingActionButton fab = rootView.findViewById(R.id.orders_fab);
        // Opens the add activity; addOrderEntry returns at once while no events are loaded.
        fab.setOnClickListener(view -> addOrderEntry());

        swipeRefresh = rootView.findViewById(R.id.orders_swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        // The refresh indicator cycles through these colours while it spins.
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);

        // Show the refresh indicator and fetch the orders when events are already known
        swipeRefresh.post(() -> {
            // The indicator stays on until getOrders, or a failed or empty getEvents, turns it
            // off. On a first view getEvents has not answered yet, so eventsFound is false and no
            // order load starts here.
            swipeRefresh.setRefreshing(true);
            if (eventsFound) getOrders();
        });

        // onViewCreated runs after this method returns, so getEvents finds restAPI already set.
        restAPI = new RestAPI(requireContext());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts the chain: events first, then orders for the chosen event through the spinner
        // listener.
        getEvents();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes any items already in the menu, so it holds only menu_main's items.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);

        searchItem = menu.findItem(R.id.action_search);
        // The cast relies on menu_main giving this item an androidx SearchView as its action view.
        SearchView searchView = (SearchView) searchItem.getActionView();

        // The keyboard shows a Done key instead of a search key.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (orders != null) {
                    // Filters the loaded list on each keystroke. Before the first load there is
                    // nothing to filter, so the text is ignored.
                    orders.getFilter().filter(newText);
                }
                return false;
            }
        });
    }

    /* Log out: return to the settings tab and hide the other tabs */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            // show the settings tab
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0)
                    .setVisible(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0)
                    .setEnabled(true);
            ((ActivityMain) requireActivity()).bottomNav
                    .setSelectedItemId(R.id.tab_settings);

            // disable the rest of the tabs
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1)
                    .setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1)
                    .setVisible(false);

            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2)
                    .setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2)
                    .setVisible(false);

            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3)
                    .setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3)
                    .setVisible(false);

            // Hide all the badges
            ((ActivityMain) requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_events)
                    .setVisible(false);
            ((ActivityMain) requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_orders)
                    .setVisible(false);

            // replace fragment
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
            // Returning true marks the logout item as handled, so it is not passed on.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // With no events there is no eventId to load, so only the spinning indicator is stopped.
        if (eventsFound) getOrders(); else swipeRefresh.setRefreshing(false);
    }

    /** Get the data at the end of the add activity and add it to the existing orders **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the add activity's request code with RESULT_OK is handled; a cancelled add changes
        // nothing.
        if (requestCode == ADD_ORDER_REQUEST && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> orderMap = (HashMap<String, String>) data.getSerializableExtra("map");
            // Appends the new row to the current list instead of fetching all orders again. With no
            // list yet, as after a failed load, all orders are fetched.
            if (orders == null) getOrders(); else orders.addOrderRow(orderMap);
            // The toast text is the "message" entry of the map returned by the add activity.
            Toast.makeText(requireContext(), orderMap.get("message"), Toast.LENGTH_SHORT).show();
        }
    }

    /* Open the add activity */
    private void addOrderEntry() {
        // Without a loaded event there is no eventId to add an order to.
        if (!eventsFound) return;
        // The add activity receives the currently selected eventId under the key "eventId".
        Intent addOrderPage = new Intent(requireContext(), ActivityAddOrder.class);
        addOrderPage.putExtra("eventId", eventId);
        startActivityForResult(addOrderPage, ADD_ORDER_REQUEST);
    }

    private void getOrders() {
        // Closes the search field before the list is reloaded.
        searchItem.collapseActionView();
        restAPI.getOrders(eventId, new RestAPI.RestCallback() {
            @Override
            public void onSuccess(String responseString) throws JSONException {
                // The user may have left this tab while the request ran.
                if (!isAdded()) return;
                // The response is a JSON array of orders; its length also becomes the badge number
                // below.
                JSONArray responseOrders = new JSONArray(responseString);
                if (responseOrders.length() == 0) {
                    // An empty result still goes on to reset the adapter, so the list empties and
                    // the badge shows 0.
                    Toast.makeText(requireContext(), requireContext().getString(R.string.warning_no_orders), Toast.LENGTH_SHORT).show();
                }
                if (orders == null) {
                    // create new or reset existing
                    orders = new OrdersAdapter(getContext(), responseOrders, responseString);
                    recyclerView.setAdapter(orders);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                }
                else {
                    orders.loadNewData(responseOrders, responseString);
                    // Redraws every row, because the whole data set was replaced.
                    orders.notifyDataSetChanged();
                }
                ((ActivityMain)requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_orders).setMaxCharacterCount(6);
                ((ActivityMain)requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_orders).setVisible(true);
                ((ActivityMain)requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_orders).setNumber(responseOrders.length());

                // By this point the badge shows the order count, capped at six characters. For
                // example, 42 orders shows 42. The indicator stops only after the list and badge
                // are updated.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(String errorMessage) {
                // The list keeps whatever it showed before. If it never loaded, orders stays null.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void getEvents() {
        // Loads all events to fill the spinner, then picks the event whose orders are shown.
        restAPI.getAllEvents(new RestAPI.RestCallback() {
            @Override
            public void onSuccess(String responseString) throws JSONException {
                // The response can arrive after the fragment has left; requireContext would then
                // throw, so it returns first.
                if (!isAdded()) return;
                JSONArray allEvents = new JSONArray(responseString);
                // eventsFound is set here and never reset in this class, so later refreshes and
                // adds are enabled.
                if (allEvents.length() > 0) {
                    eventsFound = true;
                    // extract the id and event names to be shown in the drop down selection
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < allEvents.length(); i++) {
                        JSONObject row = allEvents.getJSONObject(i);
                        // Builds entries such as "7 => Spring Fair" from id 7 and that name;
                        // split(" ")[0] later recovers "7". getInt and getString throw
                        // JSONException if a row lacks id or event_name.
                        items.add(row.getInt("id") + " => " + row.getString("event_name"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                            android.R.layout.simple_spinner_item, items);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinner.setAdapter(adapter);

                    // Get the last index selected/saved before then load the orders
                    Integer indexLastEventSelected = Settings.getIndexLastEventSelected();
                    // A stored index past the end falls back to the first event. For example,
                    // stored index 5 with 3 events gives 0.
                    if (spinner.getCount() <= indexLastEventSelected) indexLastEventSelected = 0;
                    // Get the event id
                    String eventNameId = spinner.getItemAtPosition(indexLastEventSelected).toString();
                    // eventId is set before the listener is attached, so it is valid even before
                    // any selection callback.
                    eventId = eventNameId.split(" ")[0];
                    // Set the spinner to have that last index
                    spinner.setSelection(indexLastEventSelected);

                    // Each selection sets eventId, stores the index for the next getEvents and
                    // reloads the orders.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                            // split eventId => event name (get the id)
                            String eventNameId = adapterView.getItemAtPosition(i).toString();
                            eventId = eventNameId.split(" ")[0];
                            // Stores the position so the next getEvents can restore this event.
                            Settings.setIndexLastEventSelected(i);

                            // Loads the orders of the newly selected event.
                            getOrders();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // Get the last index selected/saved before then load the orders
                            Integer indexLastEventSelected = Settings.getIndexLastEventSelected();
                            // Same fallback as above: an out-of-range stored index becomes 0
                            // before the entry is read.
                            if (spinner.getCount() <= indexLastEventSelected) indexLastEventSelected = 0;
                            String eventNameId = adapterView.getItemAtPosition(indexLastEventSelected).toString();
                            eventId = eventNameId.split(" ")[0];
                            adapterView.setSelection(indexLastEventSelected);

                            // Reloads the orders for the restored event.
                            getOrders();
                        }
                    });

                } else {
                    // No events: eventsFound stays false, so refresh and the add button do
                    // nothing, and the user is warned.
                    swipeRefresh.setRefreshing(false);
                    Alert.showNoEventsWarning(requireContext());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // On failure eventsFound keeps its value and only the indicator is stopped.
                swipeRefresh.setRefreshing(false);
            }
        });
    }
}
