/*
 * Edits the overall stock of one event and the stock of each of its ticket types. onCreate fetches
 * the event. Its callback puts the event stock into editStock and builds ticketList, which
 * createViews hands to EsTicketsAdapter. On OK, processInput sends the event id, the stock text
 * and each ticket's current stock through eventSaveStock. When the reply comes back it returns the
 * same map, plus the caller's list index, with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
package nl.bridatec.admin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import nl.bridatec.admin.adapters.EsTicketsAdapter;
import nl.bridatec.admin.classes.TicketTypes;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityEditStock extends AppCompatActivity {

    private String eventId = "0";
    /**
     * Caller's list position, echoed back as "index"; Bundle.getInt yields 0 when the key is
     * missing.
     */
    private Integer eventIndex = 0;

    EditText editStock;

    private List<TicketTypes> ticketList = new ArrayList<TicketTypes>();

    EsTicketsAdapter esTickets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_stock);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            eventId = extras.getString("eventId");
            eventIndex = extras.getInt("index");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        editStock = findViewById(R.id.edit_stock_input);

        Button btnOk = findViewById(R.id.event_stock_ok);
        Button btnCancel = findViewById(R.id.event_stock_cancel);

        getSupportActionBar().setTitle(getString(R.string.menu_event_2_title) + " #" + eventId);

        RestAPI client = new RestAPI(this);
        client.getEvent(eventId, strResult -> {

            JSONObject eventObj = new JSONObject(strResult);
            // The event's total stock is a top-level field, while ticket stocks sit inside the
            // nested input_fields JSON.
            String eventStock = eventObj.getString("stock");

            editStock.setText(eventStock);

            String event_input_fields = eventObj.getString("input_fields");
            JSONObject jsonInput = new JSONObject(event_input_fields);

            JSONArray tickets = jsonInput.optJSONArray("tickets");

            if ( !Objects.isNull(tickets) && ( tickets.length() != 0 ) ) {

                for (int i = 0; i < tickets.length(); i++) {

                    JSONObject ticket = tickets.optJSONObject(i);

                    // Unlike the add-order screen, the raw ticket id is kept unprefixed, because
                    // processInput uses it directly as a map key.
                    ticketList.add(new TicketTypes(ticket.getString("id"),
                            ticket.getString("name"),
                            ticket.get("stock"),
                            ticket.getInt("min"),
                            ticket.getInt("max"),
                            Double.parseDouble(ticket.getString("price")),
                            Double.parseDouble(ticket.getString("vat")),
                            ticket.getInt("cnt"),
                            ticket.getInt("min")
                        ));
                }
            }

            createViews();

        });

        btnCancel.setOnClickListener(view -> {

            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();

        });

        btnOk.setOnClickListener(view -> processInput());

    }

    private void createViews() {

        RecyclerView rvTickets = findViewById(R.id.ev_stock_recycler_view);

        esTickets = new EsTicketsAdapter(this, ticketList);
        rvTickets.setAdapter(esTickets);
        rvTickets.setLayoutManager(new LinearLayoutManager(this));

    }

    private void processInput() {

        // Ticket ids share the key space with "id" and "stock"; a ticket whose id equals one of
        // them overwrites it in the request.
        HashMap<String, String> map = new HashMap<>();
        map.put("id", eventId);
        map.put("stock", editStock.getText().toString());

        for (TicketTypes entry : ticketList) {
            // Reads whatever each TicketTypes holds when OK is pressed, so edits made in the list
            // rows are included.
            map.put(entry.getId(), entry.getStock().toString());
        }

        RestAPI client = new RestAPI(this);
        client.eventSaveStock(map, strResult -> {

            // parsing validates the response
            new JSONObject(strResult);

            // "id" and "stock" are put again so the returned map holds the event values even if a
            // ticket key overwrote them; "index" tells the caller which row to update.
            map.put("index", eventIndex.toString());
            map.put("id", eventId);
            map.put("stock", editStock.getText().toString());

            Intent returnIntent = new Intent();
            returnIntent.putExtra("map", map);
            setResult(RESULT_OK, returnIntent);
            finish();

        });

    }

}
