package nl.bridatec.admin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/** Shared test steps: the stand-in shop, the app as the launcher starts it, login and waiting. */
final class Shop {

    private Shop() { }

    static ActivityMain startApp() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the shop's address and user into the Settings screen. */
    static void fillSettings(ActivityMain activity, ShopServer shop) throws JSONException {
        type(activity, R.id.pref_url, shop.url());
        type(activity, R.id.pref_api_key, shop.user.getString("api_key"));
        type(activity, R.id.pref_user_email, shop.user.getString("email"));
        type(activity, R.id.pref_user_pwd, shop.user.getString("password"));
    }

    /** Starts the app, logs in through Settings and waits for the Orders screen. */
    static ActivityMain loggedIn(ShopServer shop) throws JSONException {
        ActivityMain activity = startApp();
        fillSettings(activity, shop);
        shadowOf(activity).clickMenuItem(R.id.action_login);
        waitFor(() -> activity.bottomNav.getSelectedItemId() == R.id.tab_orders);
        return activity;
    }

    /** Runs the main looper until done holds; OkHttp answers on its own threads. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
