/*
 * Shows each ticket type's name with an editable stock field and writes every edit straight back
 * into the shared TicketTypes list. Binding fills the field from getStock() and attaches an
 * FeTextWatcher. The watcher finds its entry through the position kept in the field's tag, so a
 * field reused for another row writes to the entry it now shows.
 */
package nl.bridatec.admin.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.bridatec.admin.R;
import nl.bridatec.admin.classes.TicketTypes;

public class EsTicketsAdapter extends RecyclerView.Adapter<EsTicketsAdapter.EsTicketsViewHolder> {

    private Context context;
    private List<TicketTypes> ticketList;

    public EsTicketsAdapter(Context context, List<TicketTypes> ticketList) {
        this.context = context;
        this.ticketList = ticketList;
    }

    static class EsTicketsViewHolder extends RecyclerView.ViewHolder {
        TextView ticket_name;
        EditText ticket_stock;

        EsTicketsViewHolder(View itemView) {
            super(itemView);
            ticket_name = itemView.findViewById(R.id.es_ticket_name);
            ticket_stock = itemView.findViewById(R.id.es_ticket_stock);
        }
    }

    @NonNull
    @Override
    public EsTicketsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View itemView = layoutInflater.inflate(R.layout.event_stock_row, parent, false);
        return new EsTicketsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EsTicketsViewHolder holder, final int position) {
        holder.ticket_name.setText(ticketList.get(position).getName());
        // The tag is set before the text, so a watcher attached in an earlier bind already reads
        // the new position when setText triggers it.
        holder.ticket_stock.setTag(position);
        holder.ticket_stock.setText(ticketList.get(position).getStock().toString());
        FeTextWatcher feTextWatcher = new FeTextWatcher(holder.ticket_stock);
        holder.ticket_stock.addTextChangedListener(feTextWatcher);
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    /**
     * Holds only the field. The target entry is looked up from the tag on each change rather than
     * fixed when the watcher is created.
     */
    private class FeTextWatcher implements TextWatcher {
        private EditText editText;

        public FeTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Get the list position stored in the EditText tag
            int myPosition = (Integer) editText.getTag();
            // The entry is updated in onTextChanged, so it already holds the new text before
            // afterTextChanged runs.
            ticketList.get(myPosition).setStock(editText.getText());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
