/*
 * Fetches one of four server reports as JSON and shows it as generated HTML in a WebView: event
 * details, sales totals per order status, scan totals, or order details with ticket check-ins. The
 * user can share a PNG snapshot of the page. onCreate reads the report type and id from the
 * intent, sets the toolbar title and calls one builder. Each builder sets shareImageName, asks
 * RestAPI for data and, in its callback, builds HTML in a StringBuilder, assigns wv and loads the
 * page. The share item then draws wv into a bitmap, and saveImage turns it into a content uri for
 * an ACTION_SEND chooser.
 */
package nl.bridatec.admin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import nl.bridatec.admin.helpers.Constants;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityWebview extends AppCompatActivity {
    
    /**
     * Created in onCreate before the switch, because every builder method sends its request
     * through it.
     */
    RestAPI restAPI;
    /**
     * Report selector taken from the "type" extra and matched against the Constants values in
     * onCreate; Bundle.getInt gives 0 when the key is absent.
     */
    private Integer webviewType;
    /**
     * Stays null until a report callback has loaded its HTML, which is why the share handler
     * checks it before drawing.
     */
    private WebView wv;
    /**
     * Base name, without ".png", of the snapshot file in the cache; each builder sets it before
     * its request, e.g. "Event_details_42" for id 42.
     */
    private String shareImageName;
    /**
     * Record id from the "id" extra, used in the toolbar title, in the REST requests and in the
     * snapshot file name.
     */
    private String id;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below and before any callback looks up
        // R.id.event_webview.
        setContentView(R.layout.activity_webview);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.webviewType = extras.getInt("type");
            this.id = extras.getString("id");
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar is what makes getSupportActionBar return it,
        // both for the up arrow here and for the titles set in the switch.
        setSupportActionBar(toolbar);
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        restAPI = new RestAPI(this);
        // Each case titles the bar as label plus " #" plus id, e.g. "<label> #42", then starts the
        // matching request. A type that matches no case leaves the page empty and wv null, so
        // sharing then does nothing.
        switch (webviewType) {
            case Constants.EVENT_WEBVIEW_DETAILS_TYPE:
                this.getSupportActionBar().setTitle(getString(R.string.webview_details_event) + " #" + id);
                getEventDetails();
                break;
    
            case Constants.EVENT_WEBVIEW_TOTAL_SALES_TYPE:
                this.getSupportActionBar().setTitle(getString(R.string.webview_total_sales_event) + " #" + id);
                getTotalSales();
                break;
    
            case Constants.EVENT_WEBVIEW_TOTAL_SCANS_TYPE:
                this.getSupportActionBar().setTitle(getString(R.string.webview_total_scans_event) + " #" + id);
                getTotalScans();
                break;

            case Constants.ORDER_WEBVIEW_DETAILS_TYPE:
                this.getSupportActionBar().setTitle(getString(R.string.webview_order_details) + " #" + id);
                getOrderDetails();
                break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share action whose selection is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.webview_share, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing is only handled for the share item; the up arrow and other items fall through to
        // the superclass.
        if (item.getItemId() == R.id.webview_share) {
            // The WebView is set when the report has arrived; until then there is nothing to share.
            if (wv == null) return true;
            // The bitmap matches the view's width and measured height; at ARGB_8888 that is 4
            // bytes per pixel, e.g. 1080 × 1920 takes about 8.3 MB.
            Bitmap bm = Bitmap.createBitmap(
                    wv.getWidth(),
                    wv.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas c = new Canvas(bm);
            // Painting white first gives the PNG an opaque background wherever the page itself
            // draws nothing.
            c.drawColor(Color.WHITE);
            wv.draw(c);
            
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // saveImage returns null when writing fails, in which case the stream extra carries
            // null.
            sendIntent.putExtra(Intent.EXTRA_STREAM, saveImage(bm));
            // The read grant lets the app chosen in the chooser open the content uri issued by the
            // FileProvider.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("image/*");
            // A chooser is shown on every share, so the user picks the target app each time.
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.menu_share_with)));
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Writes the bitmap to cacheDir/images/<shareImageName>.png and returns a FileProvider content
     * uri for it, or null if an IOException occurs. FileOutputStream truncates an existing file,
     * so sharing the same report again reuses and overwrites one file.
     */
    private Uri saveImage(Bitmap image) {
        File imagesFolder = new File(getCacheDir(), "images");
        Uri uri = null;
        try {
            // The result of mkdirs is ignored; it is false when the folder already exists. If the
            // folder cannot be made, opening the stream throws and the catch returns null.
            imagesFolder.mkdirs();
            File file = new File(imagesFolder, shareImageName + ".png");
            
            FileOutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value 90 for this format.
            image.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.flush();
            stream.close();
            // The authority must match the FileProvider declared for this app, and the images
            // folder under the cache must lie within its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(this, "nl.bridatec.admin.fileprovider", file);
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }
    
    /**
     * Builds the event report in four parts: a key/value table of event fields, then input fields,
     * tickets and scan keys. Each of the last three shows either a table or a grey "none" bar.
     */
    private void getEventDetails() {
        shareImageName = "Event_details_" + id;
        restAPI.getEvent(id, response -> {
            // org.json getString throws JSONException when a key is missing, so every key read
            // below must be present in the response.
            JSONObject obj = new JSONObject(response);
            StringBuilder sb = new StringBuilder();
            // CSS roles: "id" keeps label cells on one line, "desc" lets long values break
            // anywhere, "inp" and "tic" pad section cells, and "tic" also right-aligns them.
            sb.append("<html><head><style>" +
                    ".id{white-space:nowrap;padding-right:10px;vertical-align:top} " +
                    ".desc{word-break:break-all}" +
                    ".inp{word-break:break-all;padding-right:10px;vertical-align:top}" +
                    ".tic{word-break:break-all;padding-right:7px;vertical-align:top;text-align:right}" +
                    "</style></head><body style=\"font-size:80%\">")
                    .append(getCurrentDate())
                    .append("<table style=\"font-size:80%;width:100%\">")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_id)).append("</b></td><td>").append(obj.getString("id")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_name)).append("</b></td><td class=\"desc\">").append(obj.getString("event_name")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_date)).append("</b></td><td>").append(obj.getString("event_date")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_date_format)).append("</b></td><td>").append(obj.getString("event_date_format")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_start_sale)).append("</b></td><td>").append(obj.getString("start_date")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_end_sale)).append("</b></td><td>").append(obj.getString("end_date")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.menu_event_2)).append("</b></td><td>").append(obj.getString("stock")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_linked_event)).append("</b></td><td>").append(obj.getString("stock_link")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_sold)).append("</b></td><td>").append(obj.getString("sold")).append("</td></tr>")
                    .append("<tr><td class=\"id\"><b>").append(getString(R.string.ev_det_redirect)).append("</b></td>")
                    .append("<td class=\"desc\">").append(obj.getString("redirect")).append("</td></tr></table><br>");
            
            // input_fields arrives as a string that itself holds JSON, so it is parsed a second
            // time; the same object supplies the "fields" array here and the "tickets" array
            // below.
            JSONObject inputObj = new JSONObject(obj.getString("input_fields"));
            // optJSONArray yields null when the key is missing or not an array, so both null and
            // an empty array lead to the "no fields" bar.
            JSONArray inputFields = inputObj.optJSONArray("fields");
            if (!Objects.isNull(inputFields) && inputFields.length() != 0) {
                sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.inp_fields))
                        .append("</div><table style=\"font-size:80%;width:100%\">")
                        .append("<tr><td><b>").append(getString(R.string.inp_field)).append("</b></td><td><b>")
                        .append(getString(R.string.inp_type)).append("</b></td><td><b>")
                        .append(getString(R.string.inp_value)).append("</b></td><td style=\"text-align:right\"><b>")
                        .append(getString(R.string.inp_mandatory)).append("</b></td></tr>");
                for (int i = 0; i < inputFields.length(); i++) {
                    JSONObject section = inputFields.optJSONObject(i);
                    sb.append("<tr><td class=\"inp\">").append(section.getString("name"))
                            .append("</td><td class=\"inp\">").append(section.getString("type"))
                            .append("</td><td class=\"inp\">").append(section.getString("value"))
                            .append("</td><td style=\"text-align:right\" class=\"inp\">");
                    // Only a value of 1 prints yes; 0 or any other number prints no. getInt also
                    // accepts a numeric string such as "1".
                    if (1 == section.getInt("required")) {
                        sb.append(getString(R.string.inp_yes));
                    } else {
                        sb.append(getString(R.string.inp_no));
                    }
                    sb.append("</td></tr>");
                }
                sb.append("</table><br>");
            } else {
                sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.inp_no_fields))
                        .append("</div><br>");
            }
            
            JSONArray tickets = inputObj.optJSONArray("tickets");
            if (!Objects.isNull(tickets) && tickets.length() != 0) {
                // Currency format of the default locale, capped at two decimals; a price of "12.5"
                // shows as $12.50 in en_US.
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setMaximumFractionDigits(2);
                sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.tick_tickets))
                        .append("</div><table style=\"font-size:80%;width:100%\">")
                        .append("<tr><td><b>").append(getString(R.string.tick_desc)).append("</b></td>")
                        .append("<td style=\"text-align:right;padding-right:5px\"><b>").append(getString(R.string.tick_price)).append("</b></td>")
                        .append("<td style=\"text-align:right;padding-right:5px\"><b>").append(getString(R.string.tick_stock)).append("</b></td>")
                        .append("<td style=\"text-align:right;padding-right:5px\"><b>").append(getString(R.string.tick_sold)).append("</b></td>")
                        .append("<td style=\"text-align:right;padding-right:5px\"><b>").append(getString(R.string.tick_number)).append("</b></td>")
                        .append("<td style=\"text-align:right;padding-right:5px\"><b>").append(getString(R.string.tick_vat)).append("</b></td>")
                        .append("<td style=\"text-align:right\"><b>").append(getString(R.string.tick_count)).append("</b></td></tr>");
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject section = tickets.optJSONObject(i);
                    // Price is parsed from a string with Double.parseDouble, stock is printed with
                    // get so any JSON type appears as-is, and min and max form a range such as
                    // "1-10".
                    sb.append("<tr><td class=\"tick\">").append(section.getString("name"))
                            .append("</td><td class=\"tic\">")
                            .append(format.format(Double.parseDouble(section.getString("price"))))
                            .append("</td><td class=\"tic\">").append(section.get("stock"))
                            .append("</td><td class=\"tic\">").append(section.getInt("sold"))
                            .append("</td><td class=\"tic\">")
                            .append(section.getInt("min")).append("-").append(section.getInt("max"))
                            .append("</td><td class=\"tic\">").append(section.getString("vat"))
                            .append("</td><td class=\"tic\">");
                    // As with required above, only a cnt of 1 prints yes.
                    if (1 == section.getInt("cnt")) {
                        sb.append(getString(R.string.inp_yes));
                    } else {
                        sb.append(getString(R.string.inp_no));
                    }
                    sb.append("</td></tr>");
                }
                sb.append("</table><br>");
            } else {
                sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.tick_no_tickets))
                        .append("</div><br>");
            }
            
            // scan_keys is also a JSON string, here an object keyed by scan key, each value
            // holding tickets, entry and location.
            JSONObject scanKeys = new JSONObject(obj.getString("scan_keys"));
            if (scanKeys.length() != 0) {
                sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.scan_keys))
                        .append("</div><table style=\"font-size:80%;width:100%\">")
                        .append("<tr><td><b>").append(getString(R.string.scan_key)).append("</b></td>")
                        .append("<td><b>").append(getString(R.string.scan_tickets)).append("</b></td>")
                        .append("<td style=\"text-align:right;padding-right:10px\"><b>").append(getString(R.string.scan_level)).append("</b></td>")
                        .append("<td><b>").append(getString(R.string.scan_location)).append("</b></td></tr>");
                Iterator<String> keys = scanKeys.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    JSONObject keyDetails = scanKeys.getJSONObject(key);
                    // One row per scan key; the "entry" value fills the column headed with the
                    // scan-level label.
                    sb.append("<tr><td class=\"inp\">").append(key).append("</td><td class=\"inp\">").append(keyDetails.getString("tickets"))
                            .append("</td><td style=\"text-align:right\" class=\"inp\">").append(keyDetails.getString("entry"))
                            .append("</td><td style=\"word-break:break-all;vertical-align:top\">").append(keyDetails.getString("location"))
                            .append("</td></tr>");
                }
                sb.append("</table><br>");
            } else {
                sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.scan_no_keys))
                        .append("</div><br>");
            }
            sb.append("</body></html>");
            // wv is assigned only now, inside the callback, so sharing stays a no-op until the
            // report has arrived.
            wv = findViewById(R.id.event_webview);
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden; the same two
            // settings are used by every report.
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setDisplayZoomControls(false);
            // A null base URL gives the inline HTML no origin to resolve relative links against;
            // the page is fully self-contained.
            wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        });
    }
    
    /**
     * Builds the sales report. The response has "totals" and "orders", both keyed by order status.
     * Each status gets a grey summary row from orders[status], then indented per-ticket rows from
     * totals[status].
     */
    private void getTotalSales() {
        // Scan totals use the same prefix, so for one id both reports write the same snapshot
        // file, e.g. "Event_statistics42".
        shareImageName = "Event_statistics" + id;
        restAPI.getTotalSales(id, response -> {
            JSONObject obj = new JSONObject(response);
            // Plain number format of the default locale, grouping thousands, e.g. 1234 shows as
            // 1,234 in en_US.
            NumberFormat intFormat = NumberFormat.getInstance();
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setMaximumFractionDigits(2);
            
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><style>" +
                    ".num{text-align:right;padding-right:10px;vertical-align:top} " +
                    ".am{text-align:right;vertical-align:top}" +
                    "</style></head><body>")
                    .append(getCurrentDate())
                    .append("<table style=\"border-spacing:0;font-size:80%;width:100%\">")
                    .append("<tr><td style=\"padding-right:15px\">&nbsp;</td>")
                    .append("<td class=\"num\"><b>").append(getString(R.string.ev_det_orders)).append("</b></td>")
                    .append("<td class=\"num\"><b>").append(getString(R.string.ev_det_tickets)).append("</b></td>")
                    .append("<td style=\"text-align:right\"><b>").append(getString(R.string.ev_det_amount)).append("</b></td>")
                    .append("</tr>");
            
            JSONObject totals = obj.getJSONObject("totals");
            JSONObject orders = obj.getJSONObject("orders");
            
            // The statuses are taken from totals, so each status key there must also exist in
            // orders, or getJSONObject throws.
            Iterator<String> keys = totals.keys();
            while(keys.hasNext()) {
                String status = keys.next();
                JSONObject order = orders.getJSONObject(status);
                sb.append("<tr style=\"background-color:#e2e2e2\">")
                        .append("<td  style=\"padding-right:10px\">").append(status).append("</td>")
                        .append("<td  class=\"num\">")
                        .append(intFormat.format(Integer.parseInt(order.getString("num_orders"))))
                        .append("</td>")
                        .append("<td  class=\"num\">")
                        .append(intFormat.format(Integer.parseInt(order.getString("num_tickets"))))
                        .append("</td>")
                        .append("<td  class=\"am\">").append(format.format(Double.parseDouble(order.getString("amount"))))
                        .append("</td></tr>");
                
                JSONObject tickets = totals.getJSONObject(status);
                Iterator<String> keysTkt = tickets.keys();
                while(keysTkt.hasNext()) {
                    String ticket = keysTkt.next();
                    JSONObject tkt = tickets.getJSONObject(ticket);
                    // Ticket types with zero tickets are left out, e.g. a num_tickets of "0" adds
                    // no row while "3" does.
                    if (Integer.parseInt(tkt.getString("num_tickets")) != 0) {
                        sb.append("<tr>")
                                .append("<td  style=\"padding: 0 10px 0 5px;word-break:break-all\">-<i>").append(ticket).append("</i></td>")
                                .append("<td  class=\"num\">")
                                .append(intFormat.format(Integer.parseInt(tkt.getString("num_orders"))))
                                .append("</td>")
                                .append("<td  class=\"num\">")
                                .append(intFormat.format(Integer.parseInt(tkt.getString("num_tickets"))))
                                .append("</td>")
                                .append("<td  class=\"am\">")
                                .append(format.format(Double.parseDouble(tkt.getString("amount"))))
                                .append("</td></tr>");
                    }
                }
            }
            sb.append("</table></body></html>");
            wv = findViewById(R.id.event_webview);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setDisplayZoomControls(false);
            wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        });
    }
    
    /**
     * Builds the scan report from a JSON array of rows with ticket_type, scan_location, scan_level
     * and total, one table row each.
     */
    private void getTotalScans() {
        shareImageName = "Event_statistics" + id;
        restAPI.getTotalScans(id, response -> {
            JSONArray obj = new JSONArray(response);
            NumberFormat intFormat = NumberFormat.getInstance();
            // Holds the previous row's ticket type; it starts empty, so no spacer goes before the
            // first row.
            String prev = "";
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><style>").append(".num{text-align:right;vertical-align:top;padding-right:10px;}")
                    .append(".nume{text-align:right;vertical-align:top;}")
                    .append(".txtl{vertical-align:top;padding-right:10px;}")
                    .append("</style>")
                    .append("</head><body style=\"font-size:80%\">")
                    .append(getCurrentDate())
                    .append("<table style=\"border-spacing:0;font-size:80%;width:100%\">")
                    .append("<tr>")
                    .append("<td class=\"txtl\"><b>").append(getString(R.string.or_det_checkin_ticket)).append("</b></td>")
                    .append("<td class=\"txtl\"><b>").append(getString(R.string.scan_location)).append("</b></td>")
                    .append("<td class=\"num\"><b>").append(getString(R.string.scan_level)).append("</b></td>")
                    .append("<td class=\"nume\"><b>").append(getString(R.string.scan_totals)).append("</b></td>")
                    .append("</tr>");
            for (int i = 0; i < obj.length(); i++) {
                JSONObject section = obj.optJSONObject(i);
                // A blank spacer row goes in whenever the ticket type changes, e.g. types A, A, B
                // give one spacer between the second A and B. Nothing is sorted here, so grouping
                // follows the order the server sends.
                if (!prev.equals(section.getString("ticket_type")) && !prev.isEmpty()) {
                    sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>");
                }
                sb.append("<tr>").append("<td style=\"txtl\">").append(section.getString("ticket_type")).append("</td>");
                // An empty location prints the no-entry label in red instead of a location.
                if (section.getString("scan_location").isEmpty()) {
                    sb.append("<td style=\"color:red;\" class=\"txtl\">").append(getString(R.string.scans_no_entry)).append("</td>");
                } else {
                    sb.append("<td class=\"txtl\">").append(section.getString("scan_location")).append("</td>");
                }
                // Level and total arrive as numeric strings, are parsed to int and are formatted
                // with locale grouping.
                sb.append("<td class=\"num\">")
                    .append(intFormat.format(Integer.parseInt(section.getString("scan_level"))))
                    .append("</td>")
                    .append("<td class=\"nume\">")
                    .append(intFormat.format(Integer.parseInt(section.getString("total"))))
                    .append("</td>")
                .append("</tr>");
                prev = section.getString("ticket_type");
            }
            sb.append("</table></body></html>");
            wv = findViewById(R.id.event_webview);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setDisplayZoomControls(false);
            wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        });
    }
    
    /**
     * Builds the order report from two chained requests: order details first, then ticket
     * check-ins for the same id. The outer callback starts the HTML and the inner one finishes it,
     * so the page loads only after both responses.
     */
    private void getOrderDetails() {
        shareImageName = "Order_details" + id;
        restAPI.orderDetails(id, response -> {
            JSONObject obj = new JSONObject(response);
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setMaximumFractionDigits(2);
    
            // sb is captured by the nested callback below, which keeps appending to the same
            // builder before loading it.
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><style>")
                    .append(".num{text-align:right;padding-right:10px;vertical-align:top}")
                    .append(".am{text-align:right;vertical-align:top}")
                    .append(".txtl{vertical-align:top;padding-right:10px}")
                    .append("</style>")
                    .append("</head><body style=\"font-size:80%\">")
                    .append(getCurrentDate())
                    .append("<table style=\"border-spacing:0;font-size:80%;width:100%\">")
                    .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_uid)).append("</b></td>")
                    .append("<td>").append(obj.getString("uid")).append("</td></tr>")
    
                    .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_orderid)).append("</b></td>")
                    .append("<td>").append(id).append("</td></tr>")
    
                    .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_eventname)).append("</b></td>")
                    .append("<td>").append(obj.getString("event_id")).append(" => ").append(obj.getString("event_name")).append("</td></tr>");
            
            // The custom status row is added only when the string is non-empty.
            if (! obj.getString("custom_status").isEmpty()) {
                sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_custom_status)).append("</b></td>")
                        .append("<td>").append(obj.getString("custom_status")).append("</td></tr>");
            }
            sb.append("</table><br>");
            
            sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.or_det_payment_info)).append("</div>");
            // Without a payment_id key only a short block appears, with status under the
            // payment-method label plus created_at. With one, the full payment block follows,
            // reading camelCase keys such as createdAt.
            if (! obj.has("payment_id")) {
                sb.append("<table style=\"border-spacing:0;font-size:80%;width:100%\">")
                        .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_method)).append("</b></td>")
                        .append("<td>").append(obj.getString("status")).append("</td></tr>")
                        .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_created)).append("</b></td>")
                        .append("<td>").append(obj.getString("created_at")).append("</td></tr>");
                
            } else {
                sb.append("<table style=\"border-spacing:0;font-size:80%;width:100%\">")
                        .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_mollie_id)).append("</b></td>")
                        .append("<td style=\"vertical-align:top\">").append(obj.getString("payment_id")).append("</td></tr>")
                        .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_desc)).append("</b></td>")
                        .append("<td>").append(obj.getString("description")).append("</td></tr>")
        
                        .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_status)).append("</b></td>")
                        .append("<td>").append(obj.getString("status")).append("</td></tr>");
                // The method row is skipped when method is an empty string; the key itself must
                // still exist, since getString is used.
                if (! obj.getString("method").isEmpty()) {
                    sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_method)).append("</b></td>")
                        .append("<td>").append(obj.getString("method")).append("</td></tr>");
                }
                sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_amount)).append("</b></td>")
                        .append("<td>").append(obj.getString("amount")).append("</td></tr>")
        
                        .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_created)).append("</b></td>")
                        .append("<td style=\"vertical-align:top\">").append(obj.getString("createdAt")).append("</td></tr>");
    
                // Each optional payment row appears only when its key is present. Name and account
                // go through TextUtils.htmlEncode so characters such as <, & and quotes show as
                // text rather than markup.
                if (obj.has("consumerName")) {
                    sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_name)).append("</b></td>")
                            .append("<td>").append(TextUtils.htmlEncode(obj.getString("consumerName"))).append("</td></tr>");
                }
                if (obj.has("consumerAccount")) {
                    sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_cardno)).append("</b></td>")
                            .append("<td>").append(TextUtils.htmlEncode(obj.getString("consumerAccount"))).append("</td></tr>");
                }
                if (obj.has("paidAt")) {
                    sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_at)).append("</b></td>")
                            .append("<td style=\"vertical-align:top\">").append(obj.getString("paidAt")).append("</td></tr>");
                }
                if (obj.has("canceledAt")) {
                    sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_canceled)).append("</b></td>")
                            .append("<td style=\"vertical-align:top\">").append(obj.getString("canceledAt")).append("</td></tr>");
                }
                if (obj.has("expiredAt")) {
                    sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_expired)).append("</b></td>")
                            .append("<td style=\"vertical-align:top\">").append(obj.getString("expiredAt")).append("</td></tr>");
                }
                if (obj.has("failedAt")) {
                    sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_failed)).append("</b></td>")
                            .append("<td style=\"vertical-align:top\">").append(obj.getString("failedAt")).append("</td></tr>");
                }
                if (obj.has("amountRefunded")) {
                    // optJSONArray gives null if amountRefunded is not an array, so no refund row
                    // appears; otherwise each entry adds one row such as "<value> (<date>)".
                    JSONArray refunds = obj.optJSONArray("amountRefunded");
                    if (! Objects.isNull(refunds) && refunds.length() != 0) {
                        for (int i = 0; i < refunds.length(); i++) {
                            JSONObject refund = refunds.optJSONObject(i);
                            sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_payment_refunded)).append("</b></td>")
                                    .append("<td style=\"vertical-align:top\">").append(refund.getString("value"))
                                    .append(" (").append(refund.getString("date")).append(")</td></tr>");
                        }
                    }
                }
            }
            
            // The payment table is still open here, so these rows and the input rows continue the
            // same table opened in either branch, which is closed after the input fields.
            sb
                    .append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>")
                    .append("<tr style=\"background-color:#e2e2e2;\"><td colspan=\"2\">").append(getString(R.string.or_det_input)).append("</td></tr>");
            
            // Customer name and email are HTML-encoded because they hold free user input.
            sb.append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_name)).append("</b></td>")
                    .append("<td>").append(TextUtils.htmlEncode(obj.getString("name"))).append("</td></tr>")
                    .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_email)).append("</b></td>")
                    .append("<td>").append(TextUtils.htmlEncode(obj.getString("email"))).append("</td></tr>");
                    
            // As in the event report, input_fields is a nested JSON string holding both "fields"
            // and "tickets".
            JSONObject inputObj = new JSONObject(obj.getString("input_fields"));
            JSONArray inputFields = inputObj.optJSONArray("fields");
            if (! Objects.isNull(inputFields) && inputFields.length() != 0) {
                for (int i = 0; i < inputFields.length(); i++) {
                    JSONObject field = inputFields.optJSONObject(i);
                    // Custom field names and values are both encoded, since both come from form
                    // input.
                    sb.append("<tr><td class=\"txtl\"><b>").append(TextUtils.htmlEncode(field.getString("name"))).append("</b></td>")
                            .append("<td>").append(TextUtils.htmlEncode(field.getString("value"))).append("</td></tr>");
                }
            }
            sb.append("</table><br>");
    
            sb.append("<table style=\"border-spacing:0;font-size:80%;width:100%\">")
                    .append("<tr><td><b>").append(getString(R.string.or_det_ticket_type)).append("</b></td>")
                    .append("<td style=\"padding-right:10px\" class=\"am\"><b>").append(getString(R.string.or_det_ticket_number)).append("</b></td>")
                    .append("<td class=\"am\"><b>").append(getString(R.string.or_det_ticket_amount)).append("</b></td></tr>");
            JSONArray tickets = inputObj.optJSONArray("tickets");
            if (! Objects.isNull(tickets) && tickets.length() != 0) {
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket = tickets.optJSONObject(i);
                    // Ticket lines with a count of "0" are skipped. The amount is count × price,
                    // e.g. count "3" and price "12.50" give 37.5, shown as $37.50 in en_US.
                    if (Integer.parseInt(ticket.getString("count")) != 0) {
                        sb.append("<tr><td class=\"txtl\">").append(ticket.getString("name")).append("</td>")
                                .append("<td style=\"padding-right:10px\" class=\"am\">").append(ticket.getString("count")).append("</td>")
                                .append("<td class=\"am\">");
                        sb.append(format.format(Double.parseDouble(ticket.getString("count")) * Double.parseDouble(ticket.getString("price"))))
                                .append("</td></tr>");
                    }
                }
            }
            sb.append("</table><br>");
            
            // Second request, made only after the order response, for the check-in rows of the
            // same order id; it appends to the same sb.
            restAPI.getTicketCheckin(id, res -> {
                JSONArray checkin = new JSONArray(res);
                // The check-in section appears only when the array has entries; otherwise the page
                // ends after the ticket table.
                if (!Objects.isNull(checkin) && checkin.length() != 0) {
                    sb.append("<div style=\"background-color:#e2e2e2\">").append(getString(R.string.or_det_checkin)).append("</div>");
                    sb.append("<table style=\"border-spacing:0;font-size:80%;width:100%\">")
                            .append("<tr><td class=\"txtl\"><b>").append(getString(R.string.or_det_checkin_ticket)).append("</b></td>")
                            .append("<td class=\"txtl\"><b>").append(getString(R.string.or_det_ticket_type)).append("</b></td>")
                            .append("<td><b>").append(getString(R.string.or_det_checkin_scanned)).append("</b></td></tr>");
                    for (int i = 0; i < checkin.length(); i++) {
                        JSONObject tick = checkin.optJSONObject(i);
                        sb.append("<tr><td class=\"txtl\">");
                        // Only rows with scan_level "0" show the QR code and ticket type; other
                        // levels leave those two cells blank, so the code and type appear only on
                        // level-0 rows.
                        if (tick.getString("scan_level").equals("0")) {
                            sb.append(tick.getString("qrcode"))
                                    .append("</td><td class=\"txtl\">").append(tick.getString("ticket_type"))
                                    .append("</td>");
                        } else {
                            sb.append("&nbsp;</td><td></td>");
                        }
                        sb.append("<td>");
                        // An empty scan_location prints "---"; otherwise the cell shows
                        // "<scan_date> (<scan_location>)".
                        if (tick.getString("scan_location").isEmpty()) {
                            sb.append("---");
                        } else {
                            sb.append(tick.getString("scan_date"))
                                    .append(" (").append(tick.getString("scan_location"))
                                    .append(")");
                        }
                        sb.append("</td></tr>");
                    }
                }
                sb.append("</body></html>");
    
                // As in the other reports, wv is assigned and loaded only here, at the end of the
                // inner callback.
                wv = findViewById(R.id.event_webview);
                wv.getSettings().setBuiltInZoomControls(true);
                wv.getSettings().setDisplayZoomControls(false);
                wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
            });
        });
    }
    
    /**
     * Returns a centered header with the device's current date and time in the default locale.
     * Each builder calls it when its response arrives, so the shared snapshot shows when the page
     * was built, not when it was shared.
     */
    private String getCurrentDate() {
        return "<div style=\"text-align:center\"><span><i><u>" +
                DateFormat.getDateTimeInstance().format(new Date()) + "</u></i></span></div><br>";
    }
}
