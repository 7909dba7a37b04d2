/*
 * Shows the scan keys of one event and lets the user add or edit them. onCreate fetches the event.
 * The callback turns the scan_keys object into ScanEntry items and collects the ticket names, then
 * creates ScansAdapter over both lists. The floating button opens ActivityScansEdit with type 0
 * and the shared date format and ticket names. onActivityResult appends a new entry for type 0 and
 * otherwise updates the entry at the returned position, notifying the adapter in both cases.
 */
package nl.bridatec.admin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import nl.bridatec.admin.adapters.ScansAdapter;
import nl.bridatec.admin.classes.ScanEntry;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityScans extends AppCompatActivity {

    private String eventId = "0";
    /**
     * Holds the date format of the last key parsed, or the default, and is passed on to new keys.
     */
    private String dateFormat = "";
    private List<String> ticketsList = new ArrayList<String>();

    /**
     * Request code checked in onActivityResult.
     */
    private final int SCAN_REQUEST_EDIT = 1;

    List<ScanEntry> scanEntryList = new ArrayList<>();
    ScansAdapter scans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scans);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // This screen reads the event id from "id", not "eventId" as the other screens do.
            eventId = extras.getString("id");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getSupportActionBar().setTitle(getString(R.string.scan_keys) + " #" + eventId);

        final RecyclerView list = findViewById(R.id.scans_recycler_view);
        FloatingActionButton fab = findViewById(R.id.scans_fab);

        fab.setOnClickListener(view -> {

            addScanEntry();

        });

        RestAPI client = new RestAPI(this);
        client.getEvent(eventId, strResult -> {

            JSONObject eventObj = new JSONObject(strResult);
            // Both scan_keys and input_fields are JSON strings nested in the event JSON and need
            // their own parse.
            JSONObject jsonScans = new JSONObject(eventObj.getString("scan_keys"));
            JSONObject jsonInput = new JSONObject(eventObj.getString("input_fields"));

            if ( !Objects.isNull(jsonScans) && ( jsonScans.length() != 0 ) ) {

                // Each key names an object with tickets, location, entry and an optional
                // date_format.
                Iterator<String> keys = jsonScans.keys();

                while (keys.hasNext()) {

                    String key = keys.next();
                    JSONObject jsonScanData = jsonScans.getJSONObject(key);

                    // A missing or empty date_format falls back to the default strftime-style
                    // pattern (weekday, day, month, time); since the field is overwritten per key,
                    // it ends as the last key's format.
                    if (jsonScanData.has("date_format")) {

                        if (jsonScanData.getString("date_format").isEmpty()) {

                            dateFormat = "%A, %e %B %H:%M:%S";

                        } else {

                            dateFormat = jsonScanData.getString("date_format");

                        }

                    } else {

                        dateFormat = "%A, %e %B %H:%M:%S";

                    }

                    // The integer "entry" goes into the same constructor slot that
                    // onActivityResult fills from "level".
                    scanEntryList.add(new ScanEntry(key, jsonScanData.getString("tickets"), jsonScanData.getString("location"), dateFormat, jsonScanData.getInt("entry")));

                }

            }

            if ( !Objects.isNull(jsonInput) && ( jsonInput.length() != 0 ) ) {

                JSONArray jsonTicketsList = jsonInput.optJSONArray("tickets");

                if ( !Objects.isNull(jsonTicketsList) && ( jsonTicketsList.length() != 0 ) ) {

                    // Only ticket entries with a "name" are kept, so positions here need not match
                    // the tickets array.
                    ticketsList.clear();
                    for (int i = 0; i < jsonTicketsList.length(); i++) {

                        JSONObject arrayObject = jsonTicketsList.optJSONObject(i);

                        if (arrayObject.has("name")) {

                            ticketsList.add(arrayObject.getString("name"));

                        }

                    }

                }

            }

            // The adapter exists only after the event response, so scans is null until then.
            scans = new ScansAdapter(this, eventId, scanEntryList, ticketsList);
            list.setAdapter(scans);
            list.setLayoutManager(new LinearLayoutManager(this));

        });

    }

    private void addScanEntry() {

        Intent intent = new Intent(this, ActivityScansEdit.class);

        // Empty when no key has been parsed yet, so the editor still gets the default format.
        if (dateFormat.isEmpty()) { dateFormat = "%A, %e %B %H:%M:%S"; }

        intent.putExtra("type", 0); // does not exist and can be added
        intent.putExtra("eventId", eventId);
        intent.putExtra("dateFormat", dateFormat);
        // The cast holds because ticketsList is created as an ArrayList, which putExtra requires.
        intent.putExtra("tickets", (ArrayList<String>) ticketsList);
        startActivityForResult(intent, SCAN_REQUEST_EDIT);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SCAN_REQUEST_EDIT) {

            if (resultCode == RESULT_OK) {

                HashMap<String, String> map = (HashMap<String, String>)data.getSerializableExtra("map");

                // The editor returns "type" as a string, so a new key is recognised by "0".
                if ("0".equals(map.get("type"))) {
                    // new custom key added

                    scanEntryList.add(new ScanEntry(
                            map.get("key"),
                            map.get("tickets"),
                            map.get("location"),
                            map.get("date_format"),
                            Integer.parseInt(Objects.requireNonNull(map.get("level")))));
                    // The entry was appended, so the inserted position is the last index.
                    scans.notifyItemInserted(scanEntryList.size() - 1);

                    Toast.makeText(this, "'" + map.get("location") + "' " + getString(R.string.scans_edit_added), Toast.LENGTH_SHORT).show();

                } else {
                    // editing one of the keys

                    int pos = Integer.parseInt(Objects.requireNonNull(map.get("position")));

                    // An edit updates key, location, tickets and level; the entry's date format is
                    // left as it was.
                    scanEntryList.get(pos).setKey(map.get("key"));
                    scanEntryList.get(pos).setLocation(map.get("location"));
                    scanEntryList.get(pos).setTickets(map.get("tickets"));
                    scanEntryList.get(pos).setLevel(Integer.parseInt(Objects.requireNonNull(map.get("level"))));
                    scans.notifyItemChanged(pos);

                    Toast.makeText(this, "'" + map.get("location") + "' " + getString(R.string.scans_edit_updated), Toast.LENGTH_SHORT).show();

                }

            }

        }

    }

}
