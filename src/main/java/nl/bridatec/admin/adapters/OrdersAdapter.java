/*
 * Lists ticket orders from a JSONArray as RecyclerView rows, with a text filter and a popup menu
 * of actions for each order. Two arrays are kept: json is what is shown, while jsonFull is the
 * complete set the filter searches, and actions that change an order update both the shown row and
 * the entry with the same id in jsonFull. Most actions first fetch the order through RestAPI, then
 * ask for confirmation in a dialog, and change local rows only in the success callback of the
 * second call. Filtering, deleting and adding cast the context to ActivityMain and set the orders
 * tab badge to the shown row count.
 */
package nl.bridatec.admin.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.HashMap;

import nl.bridatec.admin.ActivityMain;
import nl.bridatec.admin.ActivityWebview;
import nl.bridatec.admin.R;
import nl.bridatec.admin.helpers.Alert;
import nl.bridatec.admin.helpers.Constants;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrdersViewHolder> implements Filterable {

    /**
     * Currency format of the default locale, used for each row's total.
     */
    private NumberFormat cf;
    /**
     * Rows currently shown; after a filter this is only the matching subset.
     */
    private JSONArray json;
    /**
     * Every known order; the filter always searches this array, never the shown one.
     */
    private JSONArray jsonFull;
    private Context context;
    private RestAPI restAPI;

    /**
     * jsonFull arrives as a string and is parsed here, so its objects are separate from those in
     * json even when both hold the same orders.
     */
    public OrdersAdapter(Context context, JSONArray json, String jsonFull) throws JSONException {
        this.context = context;
        this.json = json;
        this.jsonFull = new JSONArray(jsonFull);
        // Allows at most two fraction digits, so a total of "12.5" is shown as a currency amount
        // of 12.50 in the default locale.
        cf = NumberFormat.getCurrencyInstance();
        cf.setMaximumFractionDigits(2);
        restAPI = new RestAPI(this.context);
    }

    /**
     * If jsonFull cannot be parsed the stack trace is printed and the previous full set stays;
     * nothing is notified here.
     */
    public void loadNewData(JSONArray json, String jsonFull) {
        this.json = json;
        try {
            this.jsonFull = new JSONArray(jsonFull);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrdersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.order_row, parent, false);

        return new OrdersAdapter.OrdersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrdersViewHolder holder, final int position) {
        try {
            // Each key below must exist, and total must parse as a number, or the row stops being
            // bound part way.
            JSONObject order = json.getJSONObject(position);
            String counter = "#" + order.getString("id");
            holder.order_counter.setText(counter);
            holder.order_name.setText(order.getString("name"));
            holder.order_email.setText(order.getString("email"));
            holder.order_status.setText(order.getString("payment_status"));
            holder.order_num_tickets.setText(order.getString("num_tickets"));
            holder.order_created.setText(order.getString("created_at"));
            holder.order_amount.setText(cf.format(Double.parseDouble(order.getString("total"))));
            // The position is stored on the icon so the menu finds the row when an item is picked.
            holder.order_options_menu.setTag(position);
            holder.order_options_menu.setOnClickListener(view -> {
                final PopupMenu popupMenu = new PopupMenu(context, holder.order_options_menu);
                popupMenu.inflate(R.menu.orders_options_menu);
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int index = (int) view.getTag();

                    // On a failed lookup the warning shows and the chosen action still receives
                    // the id "0".
                    String orderId = "0";
                    try {
                        orderId = json.getJSONObject(index).getString("id");
                    } catch (JSONException e) {
                        Alert.showJsonWarning(context);
                    }

                    switch (menuItem.getItemId()) {
                        case R.id.order_menu_details:
                            showDetails(orderId);
                            break;
                        case R.id.order_menu_email:
                            sendEmail(orderId);
                            break;
                        case R.id.order_menu_credentials:
                            editCredentials(index, orderId);
                            break;
                        case R.id.order_menu_refund:
                            refundOrder(index, orderId);
                            break;
                        case R.id.order_menu_create_tickets:
                            createTickets(orderId);
                            break;
                        case R.id.order_menu_delete:
                            deleteOrder(index, orderId);
                            break;
                        case R.id.order_menu_delete_tickets:
                            deleteTickets(orderId);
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
        return json.length();
    }

    @Override
    public Filter getFilter() {
        // Always returns the same filter instance, which reads and writes this adapter's fields.
        return orderFilter;
    }

    /**
     * performFiltering runs off the UI thread and only reads jsonFull; publishResults runs on the
     * UI thread and is the one place the shown array is swapped.
     */
    private Filter orderFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            JSONArray fltOrders = new JSONArray();
            // A null or blank query returns jsonFull itself, so afterwards json and jsonFull are
            // the same array.
            if (constraint == null || constraint.toString().trim().length() == 0) {
                fltOrders = jsonFull;
            } else {
                // The query is lowercased and trimmed, so " Jan " becomes "jan".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (int i = 0; i < jsonFull.length(); i++) {
                    JSONObject order = jsonFull.optJSONObject(i);
                    try {
                        // Only name and email are lowercased before the check; status, date and id
                        // are compared as stored, so "jan" matches the name "Jansen" and "04"
                        // matches id 1042.
                        if (order.getString("name").toLowerCase().contains(filterPattern)
                                || order.getString("email").toLowerCase().contains(filterPattern)
                                || order.getString("payment_status").contains(filterPattern)
                                || order.getString("created_at").contains(filterPattern)
                                || String.valueOf(order.getInt("id")).contains(filterPattern)) {
                            fltOrders.put(order);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = fltOrders;
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown rows with the result, then redraws everything and sets the badge
            // to the result's size, capped at six characters.
            json = (JSONArray) results.values;
            notifyDataSetChanged();

            ((ActivityMain) context).bottomNav.getOrCreateBadge(R.id.tab_orders).setMaxCharacterCount(6);
            ((ActivityMain) context).bottomNav.getOrCreateBadge(R.id.tab_orders).setVisible(true);
            ((ActivityMain) context).bottomNav.getOrCreateBadge(R.id.tab_orders).setNumber(json.length());
        }
    };

    private void showDetails(String id) {
        Intent i = new Intent(context, ActivityWebview.class);
        // Its own type keeps this page apart from the event pages.
        i.putExtra("type", Constants.ORDER_WEBVIEW_DETAILS_TYPE);
        i.putExtra("id", id);
        context.startActivity(i);
    }

    @SuppressLint("InflateParams")
    private void sendEmail(String id) {
        // The order is fetched so the dialog can be pre-filled with its current email address.
        restAPI.getOrder(id, response -> {
            JSONObject jsonObject = new JSONObject(response);

            // The dialog's view is inflated without a parent, since the dialog attaches it.
            View view = LayoutInflater.from(context).inflate(R.layout.order_dialog_email, null);
            EditText email = view.findViewById(R.id.order_dialog_email);
            email.setText(jsonObject.getString("email"));
            new AlertDialog.Builder(context)
                    .setTitle("#" + id + " " + context.getString(R.string.menu_order_email_to))
                    .setView(view)
                    .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                    .setPositiveButton(context.getString(R.string.app_ok),
                            (dialog, which) -> restAPI.sendOrderEmail(id, email.getText().toString().trim(), s -> {
                                // Runs only after sendOrderEmail answers; nothing local changes,
                                // so the dialog is just closed and a confirmation shown.
                                dialog.cancel();
                                Toast.makeText(context, context.getString(R.string.menu_order_email_sent), Toast.LENGTH_SHORT).show();
                            })).show();
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void editCredentials(Integer index, String id) {
        // Fetches the order so the dialog opens with its stored name and email.
        restAPI.getOrder(id, response -> {
            JSONObject jsonObject = new JSONObject(response);

            View view = LayoutInflater.from(context).inflate(R.layout.order_dialog_edit_user, null);
            EditText name = view.findViewById(R.id.order_dialog_edit_user_name);
            EditText email = view.findViewById(R.id.order_dialog_edit_user_email);
            name.setText(jsonObject.getString("name"));
            email.setText(jsonObject.getString("email"));
            new AlertDialog.Builder(context)
                    .setTitle("#" + id + " " + context.getString(R.string.menu_order_credentials))
                    .setView(view)
                    .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                    .setPositiveButton(context.getString(R.string.app_ok),
                            (dialog, which) -> restAPI.editCredentails(id, name.getText().toString().trim(), email.getText().toString().trim(), s -> {
                                try {
                                    // After editCredentails answers, the trimmed values are
                                    // written into the shown row.
                                    JSONObject order = json.getJSONObject(index);
                                    order.put("name", name.getText().toString().trim());
                                    order.put("email", email.getText().toString().trim());
                                    // jsonFull holds its own copy of the row until a blank filter,
                                    // so that copy is changed too and the filter finds the new values.
                                    for (int i = 0; i < jsonFull.length(); i++) {
                                        // Ids are compared as integers, so jsonFull entries whose
                                        // id was stored as the string "1042" still match.
                                        if (jsonFull.getJSONObject(i).getInt("id") == Integer.parseInt(id)) {
                                            jsonFull.getJSONObject(i).put("name", order.getString("name")).put("email", order.getString("email"));
                                        }
                                    }
                                    // Only this row is redrawn; the shown array's order and size
                                    // are unchanged.
                                    notifyItemChanged(index);
                                    dialog.cancel();
                                    Toast.makeText(context, context.getString(R.string.menu_order_credentials_changed), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Alert.showJsonWarning(context);
                                }
                            })).show();
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void deleteOrder(Integer index, String id) {
        // The fetched order is not read; the confirmation dialog opens once that request has
        // answered, and the id is put in the message where the string has "%d".
        restAPI.getOrder(id, response -> new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.menu_order_delete_ask).replace("%d", id))
                .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(context.getString(R.string.app_ok),
                        (dialog, which) -> restAPI.orderDelete(id, s -> {
                            // The row leaves the shown array only after orderDelete reports
                            // success.
                            json.remove(index);
                            notifyItemRemoved(index);
                            // Rows after the removed one shift down and their icon tags still hold
                            // old positions, so they are rebound: with five rows and index 1
                            // removed, positions 1 to 3 are rebound.
                            notifyItemRangeChanged(index, getItemCount() - index);

                            // Also removes the order from the full set by id; when both fields
                            // share one array the row is already gone and no entry matches.
                            for (int i = 0; i < jsonFull.length(); i++) {
                                JSONObject order = jsonFull.optJSONObject(i);
                                try {
                                    if (order.getInt("id") == Integer.parseInt(id)) {
                                        jsonFull.remove(i);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            ((ActivityMain) context).bottomNav.getOrCreateBadge(R.id.tab_orders).setNumber(getItemCount());

                            // The badge above now shows the count after removal.
                            dialog.cancel();
                            // Strip the first and last character (surrounding quotes) of the response
                            Toast.makeText(context, s.replaceAll("^.|.$", ""), Toast.LENGTH_SHORT).show();
                        })).show());
    }

    private void deleteTickets(String id) {
        // Confirms first, then asks the server to delete the order's tickets; only the toast shows
        // the outcome and no row changes.
        restAPI.getOrder(id, response -> new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.menu_order_delete_tickets_ask).replace("%d", id))
                .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(context.getString(R.string.app_ok),
                        (dialog, which) -> restAPI.deleteTickets(id, s -> {
                            dialog.cancel();
                            Toast.makeText(context, s.replaceAll("^.|.$", ""), Toast.LENGTH_SHORT).show();
                        })).show());
    }

    private void createTickets(String id) {
        // Same confirm-then-call flow as deleteTickets, asking the server to create tickets for
        // the order.
        restAPI.getOrder(id, response -> new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.menu_order_create_tickets_ask).replace("%d", id))
                .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(context.getString(R.string.app_ok),
                        (dialog, which) -> restAPI.createTickets(id, s -> {
                            dialog.cancel();
                            Toast.makeText(context, s.replaceAll("^.|.$", ""), Toast.LENGTH_SHORT).show();
                        })).show());
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refundOrder(Integer index, String id) {
        // Confirms, then asks the server to refund the order; the local status changes only in the
        // success callback.
        restAPI.getOrder(id, response -> new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.menu_order_refund_ask).replace("%d", id))
                .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(context.getString(R.string.app_ok),
                        (dialog, which) -> restAPI.refundOrder(id, s -> {
                            // Searches the full set by id so the filter will also see the new
                            // status.
                            for (int i = 0; i < jsonFull.length(); i++) {
                                JSONObject order = jsonFull.optJSONObject(i);
                                try {
                                    if (order.getInt("id") == Integer.parseInt(id)) {
                                        // Both the shown row and the full entry become "refunded";
                                        // if the fields share one array these are the same object.
                                        json.getJSONObject(index).put("payment_status", "refunded");
                                        order.put("payment_status", "refunded");
                                        notifyItemChanged(index);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            dialog.cancel();
                            Toast.makeText(context, s.replaceAll("^.|.$", ""), Toast.LENGTH_SHORT).show();
                        })).show());
    }

    /**
     * Adds an order given as a string map; the map's "order_id" becomes the row's "id", and every
     * value is stored as a string.
     */
    public void addOrderRow(HashMap<String, String> item) {
        JSONObject order = new JSONObject();
        try {
            order.put("id", item.get("order_id"));
            order.put("name", item.get("name"));
            order.put("email", item.get("email"));
            order.put("payment_status", item.get("payment_status"));
            order.put("num_tickets", item.get("num_tickets"));
            order.put("created_at", item.get("created_at"));
            order.put("total", item.get("total"));
            // The new row goes at the end of the shown array, even while a filter is active and
            // the order does not match it.
            json.put(order);
            // After an empty filter both fields point to the same array
            if (jsonFull != json) {
                jsonFull.put(order);
            }
        } catch (JSONException e) {
            Alert.showJsonWarning(context);
        }
        // With four rows before the call, the new row sits at index 4 and only that insertion is
        // signalled.
        notifyItemInserted(getItemCount() - 1);

        ((ActivityMain) context).bottomNav.getOrCreateBadge(R.id.tab_orders).setNumber(getItemCount());
    }

    /**
     * Looks up each view of an inflated order row once, so binding only sets text and the menu
     * listener.
     */
    static class OrdersViewHolder extends RecyclerView.ViewHolder {
        TextView order_counter;
        TextView order_name;
        TextView order_email;
        TextView order_status;
        TextView order_num_tickets;
        TextView order_created;
        TextView order_amount;
        ImageView order_options_menu;

        OrdersViewHolder(View view) {
            super(view);

            order_counter = view.findViewById(R.id.order_counter);
            order_name = view.findViewById(R.id.order_name);
            order_email = view.findViewById(R.id.order_email);
            order_status = view.findViewById(R.id.order_status);
            order_num_tickets = view.findViewById(R.id.order_num_tickets);
            order_amount = view.findViewById(R.id.order_amount);
            order_created = view.findViewById(R.id.order_created);
            order_options_menu = view.findViewById(R.id.order_options_menu);
        }
    }
}
