/*
 * Edits one scan-key entry for an event. Type 0 starts a new entry, and type 1 loads an existing
 * one from the Intent extras and pre-sets its location, level and checked tickets. onCreate reads
 * the extras, builds one checkbox per ticket and wires the two buttons. OK runs processInput,
 * which checks the location, builds a map of strings and sends it through
 * RestAPI.addOrUpdateScanKey. When the request reports back, the same map is returned to the
 * caller as the "map" extra with RESULT_OK. Cancel returns RESULT_CANCELED and makes no request.
 */
package nl.bridatec.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import nl.bridatec.admin.helpers.RestAPI;

public class ActivityScansEdit extends AppCompatActivity {
    /**
     * 0 means a new entry and 1 an existing one. Without extras it stays 0, and ticketsList stays
     * empty.
     */
    private Integer activityType = 0;
    private RestAPI restAPI;

    private String eventId;
    private String savedKey;
    private TextView location;
    private RadioButton level_0;
    private RadioButton level_1;
    private RadioButton level_9;
    private List<String> ticketsList = new ArrayList<>();
    private List<String> checkedTicketsList = new ArrayList<>();
    /**
     * Index i in checkboxList belongs to index i in ticketsList; processInput reads the choices by
     * that shared index, so both lists must keep the same order and length.
     */
    private List<CheckBox> checkboxList = new ArrayList<>();
    private String dateFormat = "%A, %e %B %H:%M:%S";
    /**
     * Sent as "position" and stays 0 for a new entry.
     */
    private Integer scanEntryPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scansedit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Button buttonScanEditOk = findViewById(R.id.scan_edit_ok);
        Button buttonScanEditCancel = findViewById(R.id.scan_edit_cancel);
        location = findViewById(R.id.scan_location);
        level_0 = findViewById(R.id.scan_level_0);
        level_1 = findViewById(R.id.scan_level_1);
        level_9 = findViewById(R.id.scan_level_9);

        // Get the data from the Intent
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            activityType = bundle.getInt("type");
            eventId = bundle.getString("eventId");
            dateFormat = bundle.getString("dateFormat");
            ticketsList = bundle.getStringArrayList("tickets");
            if (1 == activityType) {
                // Pre-set scan settings
                scanEntryPosition = bundle.getInt("position");
                savedKey = bundle.getString("key");
                location.setText(bundle.getString("location"));
                checkedTicketsList = bundle.getStringArrayList("checked_tickets");
                // Levels 0 and 1 select their own button; every other value, such as 9, selects
                // level_9.
                int level = bundle.getInt("level");
                if (level == 0) { level_0.setChecked(true); }
                else if (1 == level) { level_1.setChecked(true); }
                else { level_9.setChecked(true); }
            }
        }
        // A new entry defaults to level 0; change mode keeps the level that was set above.
        if (activityType == 0) {
            getSupportActionBar().setTitle(getString(R.string.scans_edit_new));
            level_0.setChecked(true);
        } else {
            getSupportActionBar().setTitle(getString(R.string.scans_edit_change));
        }

        // create checkboxes for all tickets
        createTicketList();

        restAPI = new RestAPI(this);

        buttonScanEditCancel.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });
        buttonScanEditOk.setOnClickListener(v -> processInput());
    }

    private void createTicketList() {
        LinearLayout ticketsLayout = findViewById(R.id.scan_tickets_list);

        for (int i = 0; i < ticketsList.size(); i++) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(ticketsList.get(i));

            // Boxes are pre-checked only in change mode, so a new entry starts with every box
            // clear.
            if (1 == activityType && checkedTicketsList.contains(ticketsList.get(i))) {
                checkBox.setChecked(true);
            }

            ticketsLayout.addView(checkBox);
            checkboxList.add(checkBox);
        }
    }

    private void processInput() {
        // Check for errors
        if (location.getText().toString().isEmpty()) {
            // An empty location stops here with a message, and no request is made.
            Toast.makeText(this, getText(R.string.scans_edit_location_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // Get checked checkboxes
        StringBuilder checksBoxChecked = new StringBuilder();
        boolean addComma = false;

        // Joins the checked names in list order. For example, tickets A, B and C with B and C
        // checked give "B,C".
        for (int i = 0; i < ticketsList.size(); i++) {
            if(checkboxList.get(i).isChecked()) {
                if (addComma) { checksBoxChecked.append(","); }
                checksBoxChecked.append(ticketsList.get(i));
                addComma = true;
            }
        }

        // If all items are checked reset checksBoxChecked to an empty string
        List<String> checkList = new ArrayList<>(Arrays.asList(checksBoxChecked.toString().split(",")));
        // When every box is checked, "A,B,C" splits back to [A, B, C], which equals the list, so
        // the string is cleared. An empty tickets value therefore stands for all tickets.
        if (checkList.equals(ticketsList)) { checksBoxChecked.setLength(0); }

        // Generate new key
        SecureRandom random = new SecureRandom();
        // 100 random bits give at most 20 base-32 digits, and a new entry keeps the first 15 as
        // its key. Change mode sends savedKey instead and does not use this value.
        BigInteger bInt = new BigInteger(100, random);

        // Get level / security
        final String levelSelected;
        if (level_0.isChecked()) { levelSelected = "0"; }
        else if (level_1.isChecked()) { levelSelected = "1"; }
        else { levelSelected = "9"; }

        // Every value is sent as a string. type is "0" for a new entry and "1" otherwise, and
        // level is "0", "1" or "9".
        final HashMap<String, String> map = new HashMap<String, String>() {{
             put("type", activityType == 0 ? "0" : "1");
             put("id", eventId);
             put("key", activityType == 0 ? bInt.toString(32).substring(0, 15) : savedKey);
             put("location", location.getText().toString());
             put("level", levelSelected);
             put("position", scanEntryPosition.toString());
             put("date_format", dateFormat);
             put("tickets", checksBoxChecked.toString());

        }};

        // Add or change scan-key
        this.restAPI.addOrUpdateScanKey(map, result -> {
            // Runs once the request reports back. The result is not inspected, and the map that
            // was sent is handed to the caller.
            Intent intentData = new Intent();
            intentData.putExtra("map", map);
            setResult(Activity.RESULT_OK, intentData);
            finish();
        });
    }
}
