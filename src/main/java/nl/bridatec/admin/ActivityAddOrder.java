/*
 * Lets a dashboard user create an order for one event. onCreate takes the event id from the
 * launching intent and fetches the event. Inside the fetch callback it fills the form-input list,
 * the ticket list and eventInfo, then calls createViews to attach both lists to RecyclerView
 * adapters. The OK button runs processInput, which flattens the inputs, tickets and eventInfo into
 * one string map and posts it with addDashboardOrder. It then returns that map, enriched with the
 * server's reply, through setResult. Cancel returns RESULT_CANCELED.
 */
package nl.bridatec.admin;

import static nl.bridatec.admin.helpers.Constants.AO_INPUT_EMAIL;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_INT;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_NAME;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_PWD;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_SELECT;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_TEXT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import nl.bridatec.admin.adapters.AoInputAdapter;
import nl.bridatec.admin.adapters.AoTicketsAdapter;
import nl.bridatec.admin.classes.InputTypes;
import nl.bridatec.admin.classes.TicketTypes;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAddOrder extends AppCompatActivity {

    /**
     * Stays "0" when the intent has no extras; later passed to Integer.parseInt, so it must hold
     * digits by the time the event callback runs.
     */
    private String eventId = "0";

    /**
     * Filled only in the getEvent callback; the same list objects are handed to the adapters and
     * read back in processInput.
     */
    private List<TicketTypes> ticketList = new ArrayList<>();
    private List<InputTypes> inputList = new ArrayList<>();

    AoInputAdapter aoInput;
    AoTicketsAdapter aoTickets;

    /**
     * Request context built in the getEvent callback and sent as the "event_info" value; if OK is
     * pressed before the callback it serializes as "{}".
     */
    JSONObject eventInfo = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addorder);

        // Both lists start from empty here so the callback's appends and indexed inserts line up.
        ticketList.clear();
        inputList.clear();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            eventId = extras.getString("eventId");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Button btnOk = findViewById(R.id.order_add_ok);
        Button btnCancel = findViewById(R.id.order_add_cancel);

        // Title is the or_add_title text plus " #" and the id, e.g. event "42" ends in " #42".
        getSupportActionBar().setTitle(getString(R.string.or_add_title) + " #" + eventId);

        RestAPI client = new RestAPI(this);
        client.getEvent(eventId, strResult -> {

            JSONObject eventObj = new JSONObject(strResult);
            // input_fields is itself a JSON string inside the event JSON, so it is parsed a second
            // time.
            String event_input_fields = eventObj.getString("input_fields");
            JSONObject jsonInput = new JSONObject(event_input_fields);

            // Name and email always take positions 0 and 1 as required fields, ahead of any
            // event-defined fields.
            inputList.add(0,new InputTypes("name", "name", AO_INPUT_NAME, "", true, ""));
            inputList.add(1, new InputTypes("email", "email", AO_INPUT_EMAIL, "", true, ""));

            // optJSONArray gives null when "fields" is missing or not an array, which the check
            // below guards.
            JSONArray fields = jsonInput.optJSONArray("fields");

            if ( !Objects.isNull(fields) && ( fields.length() != 0 ) )  {

                for (int i = 0; i < fields.length(); i++) {

                    JSONObject field = fields.optJSONObject(i);
                    // Only the integer 1 counts as required; 0 or any other number gives false.
                    Boolean required_option = 1 == field.getInt("required");
                    String input_type = field.getString("type");

                    // Unknown types, e.g. "number", fall back to AO_INPUT_INT.
                    int tpe = AO_INPUT_INT;
                    if ( "text".equals(input_type)) { tpe = AO_INPUT_TEXT; } else if ( "select".equals(input_type)) { tpe = AO_INPUT_SELECT; } else if ( "password".equals(input_type)) { tpe = AO_INPUT_PWD; }

                    // Offset by 2 to sit after name and email: field 0 goes to index 2, field 1 to
                    // index 3.
                    inputList.add(i + 2, new InputTypes(field.getString("id"), field.getString("name"), tpe, field.getString("value"), required_option, ""));
                }
            }

            JSONArray tickets = jsonInput.optJSONArray("tickets");

            if ( !Objects.isNull(tickets) && ( tickets.length() != 0 ) )  {

                for (int i = 0; i < tickets.length(); i++) {

                    JSONObject ticket = tickets.optJSONObject(i);

                    // The ticket id is prefixed with "e" and the event id, e.g. event 42 ticket 3
                    // gives "e423"; this becomes the ticket's key in the posted map.
                    ticketList.add(new TicketTypes( "e" + eventId + ticket.getString("id"),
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

            eventInfo.put("terms", 0);
            eventInfo.put("recaptcha", 0);

            eventInfo.put("event_type", 1);
            // With org.json, putting a null array removes the key, so "extra_input" is absent when
            // the event has no fields.
            eventInfo.put("extra_input", fields);

            JSONArray jsonArray = new JSONArray();
            // The order targets a single event, sent as a one-element array, e.g. [42].
            jsonArray.put(Integer.parseInt(eventId));

            eventInfo.put("event_ids", jsonArray);

            // Only group type 3 carries its event_group through; every other value is sent as 0
            // with an empty group.
            if (3 == eventObj.getInt("group_type")) {

                eventInfo.put("group_type", 3);
                eventInfo.put("event_group", eventObj.getString("event_group"));

            } else {

                eventInfo.put("group_type", 0);
                eventInfo.put("event_group", "");

            }

            // Adapters are built only here, after both lists are filled.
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

        RecyclerView rvTickets = findViewById(R.id.ao_tickets_recycler_view);
        RecyclerView rvInput = findViewById(R.id.ao_input_recycler_view);

        aoInput = new AoInputAdapter(this, inputList);
        rvInput.setAdapter(aoInput);
        rvInput.setLayoutManager(new LinearLayoutManager(this));

        aoTickets = new AoTicketsAdapter(this, ticketList);
        rvTickets.setAdapter(aoTickets);
        rvTickets.setLayoutManager(new LinearLayoutManager(this));

    }

    private void processInput() {

        // Keys are input ids, then "event_info" and "event_nonce", then prefixed ticket ids; a
        // later put with an equal key overwrites an earlier one.
        HashMap<String, String> map = new HashMap<>();

        for (InputTypes entry : inputList) {
            map.put(entry.getId(), entry.getInputValue());
        }

        map.put("event_info", eventInfo.toString());
        map.put("event_nonce", "");

        for (TicketTypes entry : ticketList) {
            map.put(entry.getId(), entry.getTicketsOrdered().toString());
        }

        RestAPI client = new RestAPI(this);
        client.addDashboardOrder(map, strResult -> {

            // The reply fields overwrite the request's "name" and "email" entries with the
            // server's values.
            JSONObject json = new JSONObject(strResult);

            map.put("message", json.getString("message"));
            map.put("order_id", json.getString("id"));
            map.put("created_at", json.getString("created_at"));
            map.put("name", json.getString("name"));
            map.put("email", json.getString("email"));
            // Fixed marker for orders created from this screen rather than taken from the reply.
            map.put("payment_status", "dashboard");
            map.put("num_tickets", json.getString("num_tickets"));
            map.put("total", json.getString("total"));

            Intent returnIntent = new Intent();
            // The whole map, request and reply values, goes back to the caller under "map".
            returnIntent.putExtra("map", map);
            setResult(RESULT_OK, returnIntent);
            finish();

        });

    }

}
