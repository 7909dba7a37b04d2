package nl.bridatec.admin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import shopstub.ShopServer;

/**
 * The README's start command: Robolectric plays the host. It starts the stand-in shop, starts
 * ActivityMain as the launcher does, logs in through the Settings screen, waits for the Orders
 * screen and saves a picture of the window in target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopServer shop = ShopServer.start();
        ActivityMain activity = Shop.loggedIn(shop);
        Shop.waitFor(() -> {
            RecyclerView rows = activity.findViewById(R.id.orders_recycler_view);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
        });

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + file.getAbsolutePath());
        shop.stop();
    }
}
