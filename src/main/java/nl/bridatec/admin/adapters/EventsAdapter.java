/*
 * Shows events held in a JSONArray as RecyclerView rows, each with a popup menu of actions on that
 * event. Binding reads each row's fields straight from the array, and the menu finds the event id
 * through the row position stored as the menu icon's tag, then hands it to one of the private
 * actions. Most actions open another screen with the id as an extra, changeSalesDates edits dates
 * through a dialog and RestAPI, and editStock starts an activity for a result that comes back
 * through editItemStock. Local edits change the array's objects in place and redraw only the
 * affected row.
 */
package nl.bridatec.admin.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import nl.bridatec.admin.ActivityEditStock;
import nl.bridatec.admin.ActivityScans;
import nl.bridatec.admin.ActivityWebview;
import nl.bridatec.admin.R;
import nl.bridatec.admin.helpers.Alert;
import nl.bridatec.admin.helpers.Constants;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventsViewHolder> {

    /**
     * Rows in display order, so an index into this array is the adapter position used by binding,
     * the menu tags and editItemStock.
     */
    private JSONArray json;
    private Context context;
    /**
     * One client, built from the same context, serves every server call made from the menu
     * actions.
     */
    private RestAPI restAPI;

    public EventsAdapter(Context context, JSONArray json) {
        this.context = context;
        this.json = json;
        restAPI = new RestAPI(this.context);
    }

    /**
     * Only swaps the array and signals no change, so the list redraws after the caller notifies
     * the adapter.
     */
    public void loadNewData(JSONArray json) {
        this.json = json;
    }

    @Override
    public EventsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.event_row, parent, false);

        return new EventsAdapter.EventsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventsViewHolder holder, final int position) {
        try {
            // Every key read below must exist: a missing one throws JSONException, the warning
            // shows, and the text views set later in this row keep whatever a recycled view last
            // held.
            JSONObject event = json.getJSONObject(position);
            // The counter is the event id with a hash in front, so id 17 shows "#17".
            String counter = "#" + event.getString("id");
            holder.event_counter.setText(counter);
            holder.event_date_start.setText(event.getString("start_date"));
            holder.event_date_end.setText(event.getString("end_date"));
            holder.event_date.setText(event.getString("event_date"));
            holder.event_desc.setText(event.getString("event_name"));
            holder.event_stock.setText(event.getString("stock"));
            holder.event_sold.setText(event.getString("sold"));
            // The position is stored on the icon so the menu can look the row up again when an
            // item is picked, not when the row was bound.
            holder.event_options_menu.setTag(position);
            holder.event_options_menu.setOnClickListener(view -> {
                final PopupMenu popupMenu = new PopupMenu(context, holder.event_options_menu);
                popupMenu.inflate(R.menu.events_options_menu);
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    // The tag is read at click time; it holds the position from this row's most
                    // recent bind.
                    int index = (int) view.getTag();

                    // If the lookup fails the warning shows and the chosen action still runs with
                    // the id "0".
                    String eventId = "0";
                    try {
                        eventId = json.getJSONObject(index).getString("id");
                    } catch (JSONException e) {
                        Alert.showJsonWarning(context);
                    }

                    switch (menuItem.getItemId()) {
                        case R.id.event_menu_1:
                            showDetails(eventId);
                            break;
                        case R.id.event_menu_2:
                            editStock(index, eventId);
                            break;
                        case R.id.event_menu_3:
                            changeSalesDates(index, eventId);
                            break;
                        case R.id.event_menu_4:
                            showScanKeys(eventId);
                            break;
                        case R.id.event_menu_5:
                            showTotalSales(eventId);
                            break;
                        case R.id.event_menu_6:
                            showTotalScans(eventId);
                            break;
                    }

                    return false;
                });

                popupMenu.show();
            });
        } catch (JSONException e) {
            Alert.showJsonWarning(context);
        }
    }

    @Override
    public int getItemCount() {
        // The count always follows the current array, including after loadNewData.
        return json.length();
    }

    private void showDetails(String id) {
        Intent i = new Intent(context, ActivityWebview.class);
        // The type extra separates the pages opened through ActivityWebview: this one,
        // showTotalSales, showTotalScans and OrdersAdapter each pass their own.
        i.putExtra("type", Constants.EVENT_WEBVIEW_DETAILS_TYPE);
        i.putExtra("id", id);
        context.startActivity(i);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void editStock(Integer index, String id) {
        Intent i = new Intent(context, ActivityEditStock.class);
        // context must be an Activity or the cast below throws. The row index travels with the
        // request so the result can be tied back to a row, and its request code lets the host tell
        // this result apart.
        i.putExtra("index", index);
        i.putExtra("eventId", id);
        ((Activity) context).startActivityForResult(i, Constants.EVENT_CHANGE_STOCK);
    }

    @SuppressLint({"NotifyDataSetChanged", "InflateParams"})
    private void changeSalesDates(Integer index, String id) {
        // The event is fetched first so the dialog opens with the server's current sale dates
        // rather than the row's cached ones.
        restAPI.getEvent(id, response -> {
            JSONObject jsonObject = new JSONObject(response);

            View view = LayoutInflater.from(context).inflate(R.layout.event_dialog_sale_dates, null);
            EditText sale_start = view.findViewById(R.id.event_dialog_sale_start);
            EditText sale_end = view.findViewById(R.id.event_dialog_sale_end);
            sale_start.setText(jsonObject.getString("start_date"));
            sale_end.setText(jsonObject.getString("end_date"));
            // The title joins the localized label with the id, for example id 17 gives the label
            // followed by " #17".
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.menu_event_3_title) + " #" + id)
                    .setView(view)
                    .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                    .setPositiveButton(context.getString(R.string.app_ok),
                            (dialog, which) -> restAPI.eventSetDates(id, sale_start.getText().toString(), sale_end.getText().toString(), s -> {
                                // Runs only after eventSetDates answers; the typed dates are then
                                // copied into the cached row so it matches the server without a
                                // reload.
                                try {
                                    JSONObject event = json.getJSONObject(index);
                                    event.put("start_date", sale_start.getText().toString());
                                    event.put("end_date", sale_end.getText().toString());
                                    // Redraws just this row from the updated object.
                                    notifyItemChanged(index);
                                    dialog.cancel();
                                    Toast.makeText(context, context.getString(R.string.menu_event_3_done), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Alert.showJsonWarning(context);
                                }
                            })).show();
        });
    }

    /**
     * Opens the scans screen for the event; only the id is passed.
     */
    private void showScanKeys(String id) {
        Intent i = new Intent(context, ActivityScans.class);
        i.putExtra("id", id);
        context.startActivity(i);
    }

    private void showTotalSales(String id) {
        Intent i = new Intent(context, ActivityWebview.class);
        i.putExtra("type", Constants.EVENT_WEBVIEW_TOTAL_SALES_TYPE);
        i.putExtra("id", id);
        context.startActivity(i);
    }

    private void showTotalScans(String id) {
        Intent i = new Intent(context, ActivityWebview.class);
        i.putExtra("type", Constants.EVENT_WEBVIEW_TOTAL_SCANS_TYPE);
        i.putExtra("id", id);
        context.startActivity(i);
    }

    /**
     * Takes a row index such as the one editStock sends with its request, writes the new stock as
     * given into that row and redraws only that row; an index outside the array shows the JSON
     * warning.
     */
    public void editItemStock(Integer position, String stock) {
        try {
            JSONObject event = json.getJSONObject(position);
            event.put("stock", stock);
            notifyItemChanged(position);
        } catch (JSONException e) {
            Alert.showJsonWarning(context);
        }
    }

    /**
     * Looks up each view of an inflated row once, so binding only sets text and listeners.
     */
    static class EventsViewHolder extends RecyclerView.ViewHolder {
        TextView event_counter;
        TextView event_date_start;
        TextView event_date_end;
        TextView event_date;
        TextView event_desc;
        TextView event_stock;
        TextView event_sold;
        ImageView event_options_menu;

        EventsViewHolder(View view) {
            super(view);

            event_counter = view.findViewById(R.id.event_counter);
            event_date_start = view.findViewById(R.id.event_date_start);
            event_date_end = view.findViewById(R.id.event_date_end);
            event_date = view.findViewById(R.id.event_date);
            event_desc = view.findViewById(R.id.event_desc);
            event_stock = view.findViewById(R.id.event_stock);
            event_sold = view.findViewById(R.id.event_sold);
            event_options_menu = view.findViewById(R.id.event_options_menu);
        }
    }
}
