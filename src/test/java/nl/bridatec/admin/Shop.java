package nl.bridatec.admin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONException;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/**
 * Shared test steps: the stand-in shop (as a rule, running for each test), the app as the launcher
 * starts it, login and waiting.
 */
final class Shop extends ExternalResource {

    ShopServer server;

    @Override
    protected void before() throws Exception {
        server = ShopServer.start();
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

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

    /** Logs in, waits for the orders to load, then opens another tab. */
    static ActivityMain loggedIn(ShopServer shop, int tab) throws JSONException {
        ActivityMain activity = loggedIn(shop);
        rows(activity, R.id.orders_recycler_view, 3);
        activity.bottomNav.setSelectedItemId(tab);
        return activity;
    }

    /**
     * Runs the main looper until done holds; OkHttp answers on its own threads. A view that is
     * not there yet (NullPointerException) counts as not done.
     */
    static void waitFor(BooleanSupplier done) {
        NullPointerException missing = null;
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (done.getAsBoolean()) return;
            } catch (NullPointerException e) {
                missing = e;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out", missing);
    }

    /**
     * Refreshes the tab on screen while the shop holds its answers, opens another tab, then runs
     * the looper while the late answer reaches the tab that is gone.
     */
    static void leaveWhileLoading(ActivityMain activity, ShopServer shop, int list, int tab) {
        synchronized (shop) {
            ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
            activity.bottomNav.setSelectedItemId(tab);
            waitFor(() -> activity.findViewById(list) == null);
        }
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits until the list shows count rows. */
    static RecyclerView rows(Activity activity, int id, int count) {
        waitFor(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count;
        });
        return activity.findViewById(id);
    }

    /** A view of the row at position. */
    static <T extends View> T inRow(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Clicks the anchor of a popup menu, then the item with itemId in the popup it shows. */
    static void choose(View anchor, int itemId) throws ClassNotFoundException {
        anchor.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(windows, "mViews");
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a dialog, then clicks its OK button. */
    static AlertDialog confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Reads the QR code that an ImageView shows. */
    static String qrText(Activity activity, int id) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
