/*
 * Lists ticket types with a name, a currency-formatted price and an order count, and lets plus and
 * minus buttons change the count within each ticket's min and max. Binding tags both buttons with
 * the row position. A click passes that position to changeCounter, which either updates the
 * TicketTypes entry in the shared list or shows a toast at a limit, and then rebinds the row.
 */
package nl.bridatec.admin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import nl.bridatec.admin.R;
import nl.bridatec.admin.classes.TicketTypes;

public class AoTicketsAdapter extends RecyclerView.Adapter<AoTicketsAdapter.AoTicketsViewHolder> {

    private Context context;
    private List<TicketTypes> ticketList;

    public AoTicketsAdapter(Context context, List<TicketTypes> ticketList) {
        this.context = context;
        this.ticketList = ticketList;
        // cf can already be set here because field initializers run before the constructor body.
        // Prices show at most two fraction digits.
        cf.setMaximumFractionDigits(2);
    }

    static class AoTicketsViewHolder extends RecyclerView.ViewHolder {
        TextView ticket_name;
        TextView ticket_price;
        TextView ticket_counter;
        ImageView button_min;
        ImageView button_plus;

        AoTicketsViewHolder(View itemView) {
            super(itemView);
            ticket_name = itemView.findViewById(R.id.ao_ticket_name);
            ticket_price = itemView.findViewById(R.id.ao_ticket_price);
            ticket_counter = itemView.findViewById(R.id.ao_ticket_counter);
            button_min = itemView.findViewById(R.id.ao_button_min);
            button_plus = itemView.findViewById(R.id.ao_button_plus);
        }
    }

    /**
     * Action codes used only by changeCounter to choose the direction.
     */
    private final int AO_INCREASE_COUNTER = 1;
    private final int AO_DECREASE_COUNTER = 2;
    /**
     * A plain number format for the count, using the default locale's grouping.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    private NumberFormat cf = NumberFormat.getCurrencyInstance();

    @NonNull
    @Override
    public AoTicketsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View itemView = layoutInflater.inflate(R.layout.order_tickets_row, parent, false);
        return new AoTicketsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AoTicketsViewHolder holder, final int position) {
        holder.ticket_name.setText(ticketList.get(position).getName());
        holder.ticket_price.setText(cf.format(ticketList.get(position).getPrice()));
        holder.ticket_counter.setText(nf.format(ticketList.get(position).getTicketsOrdered()));
        // The position is kept in the tag and read back at click time, so a click uses the
        // position from the latest bind of that view.
        holder.button_min.setTag(position);
        holder.button_min.setOnClickListener(v -> changeCounter((Integer) v.getTag(), AO_DECREASE_COUNTER));
        holder.button_plus.setTag(position);
        holder.button_plus.setOnClickListener(v -> changeCounter((Integer) v.getTag(), AO_INCREASE_COUNTER));
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    /**
     * Tries the count plus or minus one and stores it only if it stays within the bounds. For
     * example, with max 4 and 4 already ordered, plus gives 5, which is above 4, so the count
     * stays 4 and a toast shows the maximum. Minus works the same way against min.
     */
    private void changeCounter(int position, int action) {
        int ticketsSet = ticketList.get(position).getTicketsOrdered();
        switch (action) {
            case AO_INCREASE_COUNTER:
                ticketsSet++;
                if (ticketsSet <= ticketList.get(position).getMax()) {
                    ticketList.get(position).setTicketsOrdered(ticketsSet);
                } else {
                    Toast.makeText(
                        context,
                            context.getString(R.string.ao_maximum_allowed) + ": " + ticketList.get(position).getMax(),
                        Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            case AO_DECREASE_COUNTER:
                ticketsSet--;
                if (ticketsSet >= ticketList.get(position).getMin()) {
                    ticketList.get(position).setTicketsOrdered(ticketsSet);
                } else {
                    Toast.makeText(
                        context,
                            context.getString(R.string.ao_minimum_allowed) + ": " + ticketList.get(position).getMin(),
                        Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            default:
                break;
        }
        // Runs in every case, also when a limit blocked the change, so the row is always redrawn
        // from the entry.
        notifyItemChanged(position);
    }
}
