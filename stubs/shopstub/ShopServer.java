/*
 * STAND-IN: the ticket shop's server, which can't be had here. It answers the admin routes the app
 * calls (POST /wp-json/fast-events/v0/admin/<route>, form-encoded, basic auth plus X-FE-API-Key)
 * over HTTPS on 127.0.0.1, working on in-memory state seeded from stubs/shop.json. OkHttp's
 * MockWebServer does the HTTP part; start() also makes this JVM trust its certificate through
 * javax.net.ssl.trustStore.
 */
package shopstub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer extends Dispatcher {

    private static final String PREFIX = "/wp-json/fast-events/v0/admin/";

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    public final JSONObject user;
    public final JSONArray events;
    public final JSONArray orders;
    private String paymentKey;
    private int nextOrderId = 1;
    /** The addresses that orders/email mailed an order to. */
    public final List<String> sentMails = new ArrayList<>();

    private ShopServer(JSONObject seed) throws JSONException {
        user = seed.getJSONObject("user");
        events = seed.getJSONArray("events");
        orders = seed.getJSONArray("orders");
        paymentKey = seed.getString("payment_key");
        for (int i = 0; i < orders.length(); i++) {
            nextOrderId = Math.max(nextOrderId, orders.getJSONObject(i).getInt("id") + 1);
        }
    }

    /** Starts the server at a free port of 127.0.0.1 and makes this JVM trust it. */
    public static ShopServer start() throws Exception {
        ShopServer shop;
        try (InputStream in = ShopServer.class.getResourceAsStream("/shop.json")) {
            shop = new ShopServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        shop.server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        shop.server.setDispatcher(shop);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        shop.server.start(InetAddress.getByName("127.0.0.1"), 0);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("shop", certificate.certificate());
        File file = File.createTempFile("shop-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return shop;
    }

    /** The address to type into the app's server setting. */
    public String url() {
        return "https://127.0.0.1:" + server.getPort();
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : request.getBody().readUtf8().split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String path = request.getPath();
            if (!"POST".equals(request.getMethod()) || !path.startsWith(PREFIX)) throw new Failure(404, "No route " + path);
            // The password is checked at login only: the app forgets it after a login without
            // auto-login, so later calls carry the user's email and the API key.
            String route = path.substring(PREFIX.length());
            String password = "login".equals(route) ? user.getString("password") : "";
            String auth = request.getHeader("Authorization");
            if (!user.getString("api_key").equals(request.getHeader("X-FE-API-Key")) || auth == null
                    || !(auth.equals(Credentials.basic(user.getString("email"), password)) || auth.equals(Credentials.basic(user.getString("email"), user.getString("password"))))) {
                throw new Failure(401, "Wrong email, password or API key");
            }
            return answer(200, route(route, form));
        } catch (Failure e) {
            return answer(e.code, new JSONObject(Map.of("message", e.getMessage())));
        } catch (Exception e) {
            return answer(400, new JSONObject(Map.of("message", "Bad request: " + e.getMessage())));
        }
    }

    private Object route(String route, Map<String, String> form) throws Exception {
        switch (route) {
            case "login":
                if (!user.getString("email").equals(form.get("email")) || !user.getString("password").equals(form.get("password"))
                        || !user.getString("api_key").equals(form.get("api_key"))) {
                    throw new Failure(401, "Wrong email, password or API key");
                }
                return message("Logged in as " + form.get("email"));
            case "events/all": {
                JSONArray all = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    all.put(new JSONObject().put("id", event.getInt("id")).put("event_name", event.getString("event_name"))
                            .put("event_date", event.getString("event_date")).put("start_date", event.getString("start_date"))
                            .put("end_date", event.getString("end_date")).put("stock", event.getString("stock"))
                            .put("sold", String.valueOf(sold(event, null))));
                }
                return all;
            }
            case "events/get": {
                JSONObject event = event(form.get("id"));
                JSONObject answer = new JSONObject(event.toString());
                JSONObject input = answer.getJSONObject("input_fields");
                for (JSONObject type : list(input.getJSONArray("tickets"))) type.put("sold", sold(event, type.getString("id")));
                return answer.put("sold", String.valueOf(sold(event, null)))
                        .put("input_fields", input.toString()).put("scan_keys", answer.getJSONObject("scan_keys").toString());
            }
            case "events/savestock": {
                JSONObject event = event(form.get("id"));
                event.put("stock", number(form.get("stock")));
                for (JSONObject type : ticketTypes(event)) {
                    if (form.containsKey(type.getString("id"))) type.put("stock", number(form.get(type.getString("id"))));
                }
                return message("Stock of event #" + form.get("id") + " saved");
            }
            case "events/setdates":
                event(form.get("id")).put("start_date", form.get("start_date")).put("end_date", form.get("end_date"));
                return message("Sale dates of event #" + form.get("id") + " saved");
            case "events/totalsales":
                return totalSales(event(form.get("id")));
            case "events/totalscans":
                return totalScans(event(form.get("id")));
            case "orders/all": {
                JSONObject event = event(form.get("id"));
                JSONArray all = new JSONArray();
                for (JSONObject order : list(orders)) {
                    if (order.getInt("event_id") == event.getInt("id")) all.put(row(order));
                }
                return all;
            }
            case "orders/get":
                return row(order(form.get("id")));
            case "orders/details":
                return details(order(form.get("id")));
            case "orders/gettickets":
                return checkins(order(form.get("id")));
            case "orders/email": {
                JSONObject order = order(form.get("id"));
                if (!form.getOrDefault("email", "").contains("@")) throw new Failure(400, "Invalid email address");
                sentMails.add(form.get("email"));
                return message("Order #" + order.getInt("id") + " mailed to " + form.get("email"));
            }
            case "orders/credentials":
                order(form.get("id")).put("name", form.get("name")).put("email", form.get("email"));
                return message("Order #" + form.get("id") + " changed");
            case "orders/refund": {
                JSONObject order = order(form.get("id"));
                if ("refunded".equals(order.getString("payment_status"))) throw new Failure(400, "Order #" + form.get("id") + " is refunded already");
                order.put("payment_status", "refunded");
                return JSONObject.quote("Order #" + form.get("id") + " refunded");
            }
            case "orders/createtickets":
                return JSONObject.quote(createTickets(order(form.get("id"))) + " tickets created for order #" + form.get("id"));
            case "orders/delete":
                orders.remove(list(orders).indexOf(order(form.get("id"))));
                return JSONObject.quote("Order #" + form.get("id") + " deleted");
            case "orders/deletetickets": {
                JSONObject order = order(form.get("id"));
                int count = order.getJSONArray("issued").length();
                order.put("issued", new JSONArray());
                return JSONObject.quote(count + " tickets deleted of order #" + form.get("id"));
            }
            case "orders/adddashboardorder":
                return addOrder(form);
            case "scans/addorupdatekey": {
                JSONObject keys = event(form.get("id")).getJSONObject("scan_keys");
                String key = form.get("key");
                if ("0".equals(form.get("type")) == keys.has(key)) {
                    throw new Failure(keys.has(key) ? 400 : 404, (keys.has(key) ? "Scan key exists: " : "Unknown scan key ") + key);
                }
                keys.put(key, new JSONObject().put("tickets", form.get("tickets")).put("location", form.get("location"))
                        .put("entry", Integer.parseInt(form.get("level"))).put("date_format", form.get("date_format")));
                return message("Scan key " + key + " saved");
            }
            case "scans/renewkey": {
                JSONObject keys = event(form.get("id")).getJSONObject("scan_keys");
                String key = newKey();
                keys.put(key, scanKey(keys, form.get("key")));
                keys.remove(form.get("key"));
                return JSONObject.quote(key);
            }
            case "scans/deletekey": {
                JSONObject keys = event(form.get("id")).getJSONObject("scan_keys");
                scanKey(keys, form.get("key"));
                keys.remove(form.get("key"));
                return message("Scan key " + form.get("key") + " deleted");
            }
            case "fepayment/renewkey":
                paymentKey = newKey();
                // fall through: the answer is the new key
            case "fepayment/getkey":
                return new JSONObject().put("server", url()).put("api_key", paymentKey);
            default:
                throw new Failure(404, "No route " + route);
        }
    }

    private static MockResponse answer(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JSONObject message(String text) throws JSONException {
        return new JSONObject().put("message", text);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static String number(String value) throws Failure {
        if (value == null || !value.matches("\\d+")) throw new Failure(400, "Not a stock number: " + value);
        return value;
    }

    private JSONObject event(String id) throws Exception {
        for (JSONObject event : list(events)) if (String.valueOf(event.getInt("id")).equals(id)) return event;
        throw new Failure(404, "Unknown event #" + id);
    }

    private JSONObject order(String id) throws Exception {
        for (JSONObject order : list(orders)) if (String.valueOf(order.getInt("id")).equals(id)) return order;
        throw new Failure(404, "Unknown order #" + id);
    }

    private static JSONObject scanKey(JSONObject keys, String key) throws Exception {
        if (key == null || !keys.has(key)) throw new Failure(404, "Unknown scan key " + key);
        return keys.getJSONObject(key);
    }

    private static List<JSONObject> ticketTypes(JSONObject event) throws JSONException {
        return list(event.getJSONObject("input_fields").getJSONArray("tickets"));
    }

    private String newKey() {
        return new BigInteger(100, random).toString(32).substring(0, 15);
    }

    /** Tickets of one type (or of all types when typeId is null) in the event's paid orders. */
    private int sold(JSONObject event, String typeId) throws JSONException {
        int sold = 0;
        for (JSONObject order : list(orders)) {
            if (order.getInt("event_id") != event.getInt("id") || !"paid".equals(order.getString("payment_status"))) continue;
            JSONObject counts = order.getJSONObject("tickets");
            for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
                String type = it.next();
                if (typeId == null || typeId.equals(type)) sold += counts.getInt(type);
            }
        }
        return sold;
    }

    private int numTickets(JSONObject order) throws JSONException {
        int count = 0;
        JSONObject counts = order.getJSONObject("tickets");
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) count += counts.getInt(it.next());
        return count;
    }

    private double total(JSONObject order) throws Exception {
        double total = 0;
        JSONObject counts = order.getJSONObject("tickets");
        for (JSONObject type : ticketTypes(event(order.getString("event_id")))) {
            total += counts.optInt(type.getString("id")) * Double.parseDouble(type.getString("price"));
        }
        return total;
    }

    private JSONObject row(JSONObject order) throws Exception {
        return new JSONObject().put("id", order.getInt("id")).put("name", order.getString("name"))
                .put("email", order.getString("email")).put("payment_status", order.getString("payment_status"))
                .put("num_tickets", String.valueOf(numTickets(order))).put("created_at", order.getString("created_at"))
                .put("total", String.format(Locale.ROOT, "%.2f", total(order)));
    }

    private JSONObject details(JSONObject order) throws Exception {
        JSONObject event = event(order.getString("event_id"));
        JSONObject values = order.getJSONObject("fields");
        JSONArray fields = new JSONArray();
        for (JSONObject field : list(event.getJSONObject("input_fields").getJSONArray("fields"))) {
            fields.put(new JSONObject().put("name", field.getString("name")).put("value", values.optString(field.getString("id"))));
        }
        JSONArray tickets = new JSONArray();
        for (JSONObject type : ticketTypes(event)) {
            tickets.put(new JSONObject().put("name", type.getString("name")).put("price", type.getString("price"))
                    .put("count", String.valueOf(order.getJSONObject("tickets").optInt(type.getString("id")))));
        }
        JSONObject details = new JSONObject().put("uid", order.getString("uid")).put("event_id", event.getInt("id"))
                .put("event_name", event.getString("event_name")).put("custom_status", order.getString("custom_status"))
                .put("status", order.getString("payment_status")).put("created_at", order.getString("created_at"))
                .put("name", order.getString("name")).put("email", order.getString("email"))
                .put("input_fields", new JSONObject().put("fields", fields).put("tickets", tickets).toString());
        JSONObject payment = order.optJSONObject("payment");
        if (payment != null) {
            for (Iterator<String> it = payment.keys(); it.hasNext(); ) {
                String key = it.next();
                details.put(key, payment.get(key));
            }
        }
        return details;
    }

    private String typeName(JSONObject event, String typeId) throws JSONException {
        for (JSONObject type : ticketTypes(event)) if (type.getString("id").equals(typeId)) return type.getString("name");
        return typeId;
    }

    /** One row a scan of each issued ticket; a ticket not scanned yet gives one row at level 0. */
    private JSONArray checkins(JSONObject order) throws Exception {
        JSONObject event = event(order.getString("event_id"));
        JSONArray rows = new JSONArray();
        for (JSONObject ticket : list(order.getJSONArray("issued"))) {
            List<JSONObject> scans = list(ticket.getJSONArray("scans"));
            if (scans.isEmpty()) scans.add(new JSONObject().put("level", 0).put("location", "").put("date", ""));
            for (JSONObject scan : scans) {
                rows.put(new JSONObject().put("qrcode", ticket.getString("qrcode")).put("ticket_type", typeName(event, ticket.getString("ticket")))
                        .put("scan_level", String.valueOf(scan.getInt("level"))).put("scan_location", scan.getString("location"))
                        .put("scan_date", scan.getString("date")));
            }
        }
        return rows;
    }

    /** Issues the tickets that the order counts and doesn't hold yet; returns how many. */
    private int createTickets(JSONObject order) throws Exception {
        JSONArray issued = order.getJSONArray("issued");
        JSONObject counts = order.getJSONObject("tickets");
        int created = 0;
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
            String type = it.next();
            int held = 0;
            for (JSONObject ticket : list(issued)) if (ticket.getString("ticket").equals(type)) held++;
            for (; held < counts.getInt(type); held++, created++) {
                issued.put(new JSONObject().put("qrcode", newKey()).put("ticket", type).put("scans", new JSONArray()));
            }
        }
        return created;
    }

    private JSONObject addOrder(Map<String, String> form) throws Exception {
        JSONObject info = new JSONObject(form.get("event_info"));
        JSONObject event = event(String.valueOf(info.getJSONArray("event_ids").getInt(0)));
        String name = form.getOrDefault("name", "").trim();
        String email = form.getOrDefault("email", "").trim();
        if (name.isEmpty() || !email.contains("@")) throw new Failure(400, "A name and an email address are needed");
        JSONObject counts = new JSONObject();
        for (JSONObject type : ticketTypes(event)) {
            int count = Integer.parseInt(form.getOrDefault("e" + event.getInt("id") + type.getString("id"), "0"));
            if (count < type.getInt("min") || count > type.getInt("max")) throw new Failure(400, type.getString("name") + ": out of range");
            if (count > 0) counts.put(type.getString("id"), count);
        }
        if (counts.length() == 0) throw new Failure(400, "No tickets ordered");
        JSONObject values = new JSONObject();
        for (JSONObject field : list(event.getJSONObject("input_fields").getJSONArray("fields"))) {
            values.put(field.getString("id"), form.getOrDefault(field.getString("id"), ""));
        }
        int id = nextOrderId++;
        JSONObject order = new JSONObject().put("id", id).put("event_id", event.getInt("id")).put("name", name).put("email", email)
                .put("payment_status", "dashboard").put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
                .put("uid", "u-" + id).put("custom_status", "").put("fields", values).put("tickets", counts).put("issued", new JSONArray());
        orders.put(order);
        return row(order).put("message", "Order #" + id + " added");
    }

    private JSONObject totalSales(JSONObject event) throws Exception {
        JSONObject totals = new JSONObject();
        JSONObject perStatus = new JSONObject();
        for (JSONObject order : list(orders)) {
            if (order.getInt("event_id") != event.getInt("id")) continue;
            String status = order.getString("payment_status");
            if (!totals.has(status)) {
                totals.put(status, new JSONObject());
                perStatus.put(status, sums());
            }
            add(perStatus.getJSONObject(status), numTickets(order), total(order));
            for (JSONObject type : ticketTypes(event)) {
                int count = order.getJSONObject("tickets").optInt(type.getString("id"));
                JSONObject byType = totals.getJSONObject(status);
                if (!byType.has(type.getString("name"))) byType.put(type.getString("name"), sums());
                if (count > 0) add(byType.getJSONObject(type.getString("name")), count, count * Double.parseDouble(type.getString("price")));
            }
        }
        return new JSONObject().put("totals", totals).put("orders", perStatus);
    }

    private static JSONObject sums() throws JSONException {
        return new JSONObject().put("num_orders", "0").put("num_tickets", "0").put("amount", "0.00");
    }

    private static void add(JSONObject sums, int tickets, double amount) throws JSONException {
        sums.put("num_orders", String.valueOf(sums.getInt("num_orders") + 1))
                .put("num_tickets", String.valueOf(sums.getInt("num_tickets") + tickets))
                .put("amount", String.format(Locale.ROOT, "%.2f", sums.getDouble("amount") + amount));
    }

    /** Counts of issued tickets by ticket type, scan location and level, grouped by ticket type. */
    private JSONArray totalScans(JSONObject event) throws Exception {
        Map<String, Integer> counts = new TreeMap<>();
        for (JSONObject order : list(orders)) {
            if (order.getInt("event_id") != event.getInt("id")) continue;
            for (JSONObject ticket : list(order.getJSONArray("issued"))) {
                String type = typeName(event, ticket.getString("ticket"));
                List<JSONObject> scans = list(ticket.getJSONArray("scans"));
                if (scans.isEmpty()) counts.merge(type + "\t\t0", 1, Integer::sum);
                for (JSONObject scan : scans) counts.merge(type + "\t" + scan.getString("location") + "\t" + scan.getInt("level"), 1, Integer::sum);
            }
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            String[] key = count.getKey().split("\t", 3);
            rows.put(new JSONObject().put("ticket_type", key[0]).put("scan_location", key[1]).put("scan_level", key[2])
                    .put("total", String.valueOf(count.getValue())));
        }
        return rows;
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
