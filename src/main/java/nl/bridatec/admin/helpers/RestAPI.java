/*
 * Sends each admin request to the server as a form POST and hands the reply to a RestCallback on
 * the main thread. Each public method builds a form body from its arguments and passes it with an
 * endpoint path to call(). call() adds Basic auth, the API key header and a User-Agent, all taken
 * from Settings. Settings.openSettings must have run first, or the server, key and credentials are
 * null when the request is built. On any failure an alert is shown before the callback's onFailure
 * runs; on success the raw response text goes to onSuccess.
 */
package nl.bridatec.admin.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestAPI {

    /**
     * Every request method overwrites this field, and call() receives the body as a parameter, so
     * the field only holds the most recently built body.
     */
    private RequestBody formBody;
    private final Context ct;
    /**
     * Goes into the User-Agent header and falls back to "Unknown-01" when the package lookup
     * fails.
     */
    private String appVersion;

    /**
     * The context is kept for the main-looper handler and for the alerts; the version name is
     * looked up once, here.
     */
    public RestAPI(Context ct) {
        this.ct = ct;

        PackageManager manager = ct.getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(ct.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "Unknown-01";
        }
    }

    /**
     * Sends the stored key and credentials as form fields, and call() also sends them as headers.
     */
    public void login(RestCallback cb) {
        formBody = new FormBody.Builder()
                .add("api_key", Settings.getApiKey())
                .add("email", Settings.getUserEmail())
                .add("password", Settings.getUserPwd()).build();

        call(cb, formBody, "login");
    }

    /**
     * The body is empty, so the path alone selects the endpoint, while authentication still
     * travels in the headers.
     */
    public void getNonce(RestCallback cb) {
        formBody = new FormBody.Builder().build();
        call(cb, formBody, "login/getnonce");
    }

    public void getAllEvents(RestCallback cb) {
        formBody = new FormBody.Builder().build();
        call(cb, formBody, "events/all");
    }

    public void getEvent(String id, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", id).build();
        call(cb, formBody, "events/get");
    }

    /**
     * Every map entry becomes a form field under its own key, so keys must match the server's
     * field names. HashMap gives no fixed field order, and an empty map sends an empty body.
     */
    public void eventSaveStock(HashMap<String, String> data, RestCallback cb) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        formBody = builder.build();
        call(cb, formBody, "events/savestock");
    }

    public void getOrders(String id, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", id).build();
        call(cb, formBody, "orders/all");
    }

    public void eventSetDates(String eventId, String start, String end, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", eventId).add("start_date", start).add("end_date", end).build();
        call(cb, formBody, "events/setdates");
    }

    public void getTotalSales(String eventId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", eventId).build();
        call(cb, formBody, "events/totalsales");
    }

    public void getTotalScans(String eventId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", eventId).build();
        call(cb, formBody, "events/totalscans");
    }

    public void getOrder(String orderId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).build();
        call(cb, formBody, "orders/get");
    }

    public void orderDetails(String orderId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).build();
        call(cb, formBody, "orders/details");
    }

    public void sendOrderEmail(String orderId, String email, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).add("email", email).build();
        call(cb, formBody, "orders/email");
    }

    public void editCredentails(String orderId, String name, String email, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).add("name", name).add("email", email).build();
        call(cb, formBody, "orders/credentials");
    }

    public void orderDelete(String orderId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).build();
        call(cb, formBody, "orders/delete");
    }

    public void deleteTickets(String orderId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).build();
        call(cb, formBody, "orders/deletetickets");
    }

    public void createTickets(String orderId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).build();
        call(cb, formBody, "orders/createtickets");
    }

    public void getTicketCheckin(String orderId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).build();
        call(cb, formBody, "orders/gettickets");
    }

    public void refundOrder(String orderId, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", orderId).build();
        call(cb, formBody, "orders/refund");
    }

    public void renewScanKey(String eventId, String key, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", eventId).add("key", key).build();
        call(cb, formBody, "scans/renewkey");
    }

    public void deleteScanKey(String eventId, String key, RestCallback cb) {
        formBody = new FormBody.Builder().add("id", eventId).add("key", key).build();
        call(cb, formBody, "scans/deletekey");
    }

    /**
     * All seven keys must be present with non-null values. A missing one, such as "date_format",
     * makes requireNonNull throw NullPointerException before any request is sent.
     */
    public void addOrUpdateScanKey(HashMap<String, String> data, RestCallback cb) {
        formBody = new FormBody.Builder()
                .add("type", Objects.requireNonNull(data.get("type")))
                .add("id", Objects.requireNonNull(data.get("id")))
                .add("key", Objects.requireNonNull(data.get("key")))
                .add("location", Objects.requireNonNull(data.get("location")))
                .add("level", Objects.requireNonNull(data.get("level")))
                .add("tickets", Objects.requireNonNull(data.get("tickets")))
                .add("date_format", Objects.requireNonNull(data.get("date_format"))).build();

        call(cb, formBody, "scans/addorupdatekey");
    }

    /**
     * Forwards the map as-is, like eventSaveStock.
     */
    public void addDashboardOrder(HashMap<String, String> data, RestCallback cb) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        formBody = builder.build();
        call(cb, formBody, "orders/adddashboardorder");
    }

    public void getFePaymentApiKey(RestCallback cb) {
        formBody = new FormBody.Builder().build();
        call(cb, formBody, "fepayment/getkey");
    }

    public void renewFePaymentApiKey(RestCallback cb) {
        formBody = new FormBody.Builder().build();
        call(cb, formBody, "fepayment/renewkey");
    }

    /**
     * Builds a new client per request. With app version 2.0, brand B, release 12, SDK 31, model M
     * and kernel K, the agent reads "FE Admin/2.0 (B; Android/12(31); M/K)".
     */
    private void call(RestCallback cb, RequestBody formBody, String call) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        String userAgent = "FE Admin/" + appVersion + " ("
                +Build.BRAND+"; "
                +"Android/"+ Build.VERSION.RELEASE
                +"("+Build.VERSION.SDK_INT+"); "
                +Build.MODEL+"/"+System.getProperty("os.version")+")";

        // The URL is plain concatenation, so server S and endpoint events/all give
        // S/wp-json/fast-events/v0/admin/events/all. A server value ending in a slash yields a
        // double slash before wp-json.
        Request request = new Request.Builder()
                .header("Authorization", Credentials.basic(Settings.getUserEmail(), Settings.getUserPwd()))
                .header("X-FE-API-Key", Settings.getApiKey())
                .header("User-Agent", userAgent)
                .url(Settings.getServer() + "/wp-json/fast-events/v0/admin/" + call).post(formBody)
                .build();

        // enqueue returns at once, and OkHttp runs both callbacks on a background thread, which is
        // why all UI work below is posted to the main handler.
        client.newCall(request).enqueue(new Callback() {

            // Bound to the context's main looper, so the alerts and the RestCallback methods
            // always run on the UI thread.
            final Handler mainHandler = new Handler(ct.getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                // Shows the exception text, cancels the call and then tells the callback. A
                // callback that does not override onFailure ignores the failure, but the alert is
                // still shown.
                mainHandler.post(() -> {
                    Alert.showNetworkWarning(ct, e.getMessage());
                    call.cancel();
                    cb.onFailure(e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the background thread, because string() does blocking
                // I/O and the body can be consumed only once. A response with no body makes
                // requireNonNull throw at this point.
                final String responseData = Objects.requireNonNull(response.body()).string();

                mainHandler.post(() -> {
                    try {
                        // For a non-2xx reply the body must be JSON with a "message" field. For
                        // example, a 401 with a "message" of "Invalid key" shows that text and
                        // passes it to onFailure. A body that is not JSON, or has no message, goes
                        // to the catch instead.
                        if(!response.isSuccessful()) {
                            JSONObject object = new JSONObject(responseData);
                            Alert.showNetworkWarning(ct, object.getString("message"));
                            cb.onFailure(object.getString("message"));
                            return;
                        }

                        // onSuccess gets the raw text. A JSONException thrown while it parses is
                        // caught below, so the JSON alert shows and onFailure receives the
                        // exception message.
                        cb.onSuccess(responseData);
                    } catch (JSONException e) {
                        Alert.showJsonWarning(ct);
                        cb.onFailure(e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Only onSuccess must be implemented, because onFailure defaults to doing nothing. call() has
     * already shown an alert by the time either method runs, and both run on the main thread.
     */
    public interface RestCallback {
        void onSuccess(String data) throws JSONException;
        default void onFailure(String message) {}
    }
}
