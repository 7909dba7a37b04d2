/*
 * Shows one row per scan entry in a RecyclerView and runs the per-row popup actions: show its QR
 * code, edit it, renew its key, or delete it. Rows are bound from the shared scanEntryList, and
 * each row's menu button stores its position as a tag so that menu actions know which entry they
 * act on. Renew and delete ask for confirmation and then call RestAPI. Only after the server
 * replies do they change the list and notify the adapter, so the list and the visible rows stay in
 * step.
 */
package nl.bridatec.admin.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.bridatec.admin.ActivityScanShare;
import nl.bridatec.admin.ActivityScans;
import nl.bridatec.admin.ActivityScansEdit;
import nl.bridatec.admin.R;
import nl.bridatec.admin.classes.ScanEntry;
import nl.bridatec.admin.helpers.RestAPI;
import nl.bridatec.admin.helpers.Settings;

public class ScansAdapter extends RecyclerView.Adapter<ScansAdapter.ScansViewHolder> {
    /**
     * Used to inflate rows, build dialogs and start activities. changeScanKeyEntry casts it to
     * ActivityScans, so it must be that activity.
     */
    private Context context;
    private String eventId;
    private List<ScanEntry> scanEntryList;
    /**
     * Every ticket of the event. It is passed to the edit screen as the choosable set and as the
     * default selection, and it must be an ArrayList at runtime because changeScanKeyEntry casts
     * it.
     */
    private List<String> fullTicketList;
    /**
     * Formats the level in the default locale, so 1234 may show as "1,234" or "1.234".
     */
    private NumberFormat nf = NumberFormat.getInstance();
    private RestAPI restAPI;

    public ScansAdapter(Context context, String eventId, List<ScanEntry> scanEntryList, List<String> fullTicketList) {
        this.context = context;
        this.eventId = eventId;
        this.scanEntryList = scanEntryList;
        this.fullTicketList = fullTicketList;
        this.restAPI = new RestAPI(this.context);
    }

    @Override
    public ScansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.scan_row, parent, false);
        return new ScansViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ScansViewHolder holder, final int position) {
        holder.scan_key.setText(scanEntryList.get(position).getKey());
        holder.scan_location.setText(scanEntryList.get(position).getLocation());
        // An empty ticket string means the key is valid for all tickets, so a label is shown
        // instead of a blank.
        if (scanEntryList.get(position).getTickets().isEmpty()) {
            holder.scan_tickets.setText(context.getString(R.string.scans_all_tickets));
        } else {
            holder.scan_tickets.setText(scanEntryList.get(position).getTickets());
        }
        holder.scan_level.setText(nf.format(scanEntryList.get(position).getLevel()));

        // The tag is rewritten on every bind, and the menu handler reads it at click time rather
        // than capturing position. Rows that shift after a delete are rebound by
        // notifyItemRangeChanged, so their tags move with them.
        holder.scan_options_menu.setTag(position);

        holder.scan_options_menu.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(context, holder.scan_options_menu);
            popupMenu.inflate(R.menu.scans_options_menu);

            popupMenu.setOnMenuItemClickListener(item -> {
                int pos = (int) view.getTag();
                switch (item.getItemId()) {
                    case R.id.scan_menu_qrcode:
                        showQrcode(pos);
                        break;
                    case R.id.scan_menu_change:
                        changeScanKeyEntry(pos);
                        break;
                    case R.id.scan_menu_reset:
                        resetQrcode(pos);
                        break;
                    case R.id.scan_menu_delete:
                        deleteScanKeyEntry(pos);
                        break;
                }
                return false;
            });

            popupMenu.show();
        });
    }

    @Override
    public int getItemCount() {
        return scanEntryList.size();
    }

    private void showQrcode(int position) {
        Intent intent = new Intent(context, ActivityScanShare.class);
        intent.putExtra("server", Settings.getServer());
        intent.putExtra("location", scanEntryList.get(position).getLocation());
        intent.putExtra("key", scanEntryList.get(position).getKey());
        context.startActivity(intent);
    }

    private void resetQrcode(int position) {
        new AlertDialog.Builder(context)
                .setMessage(
                        context.getString(R.string.scan_menu_reset_ask) +
                                " \"" +
                                scanEntryList.get(position).getLocation() +
                                "\""
                )
                .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(context.getString(R.string.app_ok), (dialog, which) -> {
                    // List and row change only inside the success callback, so a failed renewal
                    // leaves the old key shown.
                    restAPI.renewScanKey(eventId, scanEntryList.get(position).getKey(), key -> {
                        // The returned key is wrapped in quotes; strip the first and last character
                        scanEntryList.get(position).setKey(key.replaceAll("^.|.$", ""));
                        notifyItemChanged(position);
                        dialog.cancel();
                        Toast.makeText(context, context.getString(R.string.scan_menu_reset_done), Toast.LENGTH_SHORT).show();
                    });
                })
                .show();
    }

    /**
     * Opens the edit screen as type 1 with the entry's fields and its ticket selection. The result
     * returns to ActivityScans under request code 1, carrying "position" so the edited row can be
     * found.
     */
    private void changeScanKeyEntry(Integer position) {
        Intent intent = new Intent(context, ActivityScansEdit.class);
        List<String> tickets;

        if(scanEntryList.get(position).getTickets().isEmpty()) {
            tickets = fullTicketList;
        } else {
            // The ticket string is comma-separated, so "A,B" gives [A, B]. A string made only of
            // commas, such as ",,", splits to an empty array because trailing empty strings are
            // dropped, which falls back to all tickets.
            tickets = new ArrayList<>(Arrays.asList(scanEntryList.get(position).getTickets().split(",")));
            if(tickets.size() == 0) {
                tickets = fullTicketList;
            }
        }

        intent.putExtra("type", 1);
        intent.putExtra("eventId", eventId);
        intent.putExtra("position", position);
        intent.putExtra("key", scanEntryList.get(position).getKey());
        intent.putExtra("dateFormat", scanEntryList.get(position).getDate_format());
        intent.putExtra("location", scanEntryList.get(position).getLocation());
        intent.putExtra("level", scanEntryList.get(position).getLevel());
        intent.putExtra("tickets", (ArrayList<String>) fullTicketList);
        intent.putExtra("checked_tickets", (ArrayList<String>) tickets);
        ((ActivityScans) context).startActivityForResult(intent, 1);
    }

    private void deleteScanKeyEntry(int position) {
        new AlertDialog.Builder(context)
                .setMessage(
                        context.getString(R.string.scan_menu_delete_ask) +
                                " \"" +
                                scanEntryList.get(position).getLocation() +
                                "\""
                )
                .setNegativeButton(context.getString(R.string.app_cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(context.getString(R.string.app_ok), (dialog, which) -> {
                    restAPI.deleteScanKey(eventId, scanEntryList.get(position).getKey(), key -> {
                        // Remove from the list before notifying, because the adapter reads
                        // getItemCount and the rows from scanEntryList.
                        scanEntryList.remove(position);
                        notifyItemRemoved(position);
                        // Rebinds the rows that moved up so their position tags are correct. For
                        // example, deleting position 2 of 5 leaves 4 items, so positions 2 and 3
                        // are rebound.
                        notifyItemRangeChanged(position, getItemCount() - position);
                        dialog.cancel();
                        Toast.makeText(context, context.getString(R.string.scan_menu_delete_done), Toast.LENGTH_SHORT).show();
                    });
                })
                .show();
    }

    /**
     * Caches the row's views once per inflated row, so binding does not repeat the findViewById
     * lookups.
     */
    static class ScansViewHolder extends RecyclerView.ViewHolder {
        TextView scan_key, scan_location, scan_tickets, scan_level;
        ImageView scan_options_menu;

        ScansViewHolder(View itemView) {
            super(itemView);

            scan_key = itemView.findViewById(R.id.scan_key);
            scan_location = itemView.findViewById(R.id.scan_location);
            scan_tickets = itemView.findViewById(R.id.scan_tickets);
            scan_level = itemView.findViewById(R.id.scan_level);
            scan_options_menu = itemView.findViewById(R.id.scan_options_menu);
        }
    }
}
