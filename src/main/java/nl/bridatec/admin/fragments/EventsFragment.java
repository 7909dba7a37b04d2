/*
 * Lists the events in a RecyclerView with pull-to-refresh and shows the event count as a badge on
 * the events tab. On view creation a posted runnable starts the spinner and the first load. Each
 * load, whether first or refreshed, goes through getAllEvents, which builds the adapter once and
 * then only reloads its data. Stock edits come back through onActivityResult and update one row in
 * place. Logout restores the same logged-out navigation state as in ConfigFragment.
 */
package nl.bridatec.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Objects;

import nl.bridatec.admin.ActivityMain;
import nl.bridatec.admin.R;
import nl.bridatec.admin.adapters.EventsAdapter;
import nl.bridatec.admin.helpers.Constants;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONArray;

public class EventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stays null until the first response. getAllEvents uses this to choose between creating the
     * adapter and reloading it, and onActivityResult expects it to be set.
     */
    private EventsAdapter events = null;
    private RestAPI restAPI;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_login).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_events, container, false);
        requireActivity().setTitle("FE Admin - Events");

        recyclerView = v.findViewById(R.id.events_recycler_view);
        swipeRefresh = v.findViewById(R.id.events_swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        swipeRefresh.post(() -> {
            swipeRefresh.setRefreshing(true);
            getAllEvents();
        });

        restAPI = new RestAPI(requireContext());
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_logout) {
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0).setVisible(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0).setEnabled(true);
            ((ActivityMain) requireActivity()).bottomNav.setSelectedItemId(R.id.tab_settings);

            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1).setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1).setVisible(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2).setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2).setVisible(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3).setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3).setVisible(false);

            ((ActivityMain) requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_events).setVisible(false);
            ((ActivityMain) requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_orders).setVisible(false);

            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result of the stock edit is handled. The "map" extra must hold a numeric
        // "index" and may hold "id" and "stock".
        if (requestCode == Constants.EVENT_CHANGE_STOCK && resultCode == Activity.RESULT_OK) {
            HashMap<String, String> returnData = (HashMap<String, String>) data.getSerializableExtra("map");

            // A non-numeric index such as "x" makes parseInt throw, and a missing one fails
            // requireNonNull. "3" gives row 3.
            Integer index = Integer.parseInt(Objects.requireNonNull(returnData.get("index")));
            String eventId = returnData.get("id");
            String stock = returnData.get("stock");

            events.editItemStock(index, stock);

            // An id of "12" yields "#12: " followed by the stock-changed text.
            Toast.makeText(requireContext(), "#" + eventId + ": " + getString(R.string.ev_stock_changed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        getAllEvents();
    }

    private void getAllEvents() {
        restAPI.getAllEvents((response) -> {
            // The user may have left this tab while the request ran.
            if (!isAdded()) return;
            JSONArray jsonResponse = new JSONArray(response);
            ((ActivityMain)requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_events).setMaxCharacterCount(6);
            ((ActivityMain)requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_events).setVisible(true);
            ((ActivityMain)requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_events).setNumber(jsonResponse.length());
            // The layout manager is set only together with the first adapter. Later loads swap the
            // data and redraw every row.
            if (events == null) {
                events = new EventsAdapter(getContext(), jsonResponse);
                recyclerView.setAdapter(this.events);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            } else {
                events.loadNewData(jsonResponse);
                events.notifyDataSetChanged();
            }
            // Stops the spinner for both the initial load and a pull-to-refresh.
            swipeRefresh.setRefreshing(false);
        });
    }
}
