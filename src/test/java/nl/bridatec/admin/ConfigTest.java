/*
 * Tests the Config tab against the shop server that the Shop rule provides. Each test first logs
 * in on that tab and waits for it to load. One test checks the QR payload, resets the payment key
 * and checks that the key changes. The other checks that sharing writes the QR image to the cache
 * and offers it as an image stream.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;


/** Jobs 30 and 31: the payment config code, its reset, and sharing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTest {

    @Rule
    public final Shop shop = new Shop();
    private ActivityMain activity;

    @Before
    public void setUp() throws Exception {
        activity = Shop.loggedIn(shop.server, R.id.tab_config);
        // An empty server text means the config has not been loaded yet, so the test waits until
        // that text is filled.
        Shop.waitFor(() -> ((TextView) activity.findViewById(R.id.config_share_server)).getText().length() > 0);
    }

    @Test
    public void configCodeAndItsReset() throws Exception {
        assertEquals(shop.server.url(), ((TextView) activity.findViewById(R.id.config_share_server)).getText().toString());
        // The payload has three pipe-separated parts: the "fe_config" prefix, the server URL and
        // the current payment key.
        assertEquals("fe_config|" + shop.server.url() + "|payment-key-1", Shop.qrText(activity, R.id.config_share_qrcode));

        activity.findViewById(R.id.config_share_button).performClick();
        // The reset is asynchronous, so the test waits until the QR no longer ends with the old
        // key.
        Shop.waitFor(() -> {
            try {
                return !Shop.qrText(activity, R.id.config_share_qrcode).endsWith("|payment-key-1");
            } catch (Exception e) {
                // The wait condition cannot throw checked exceptions, so the failure from reading
                // the QR is rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
        // split takes a regex, and a bare "|" would match the empty string, so the pipe is
        // escaped. Part 2 is the new key.
        String[] code = Shop.qrText(activity, R.id.config_share_qrcode).split("\\|");
        assertEquals(15, code[2].length());
    }

    @Test
    public void shareTheConfigImage() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The started activity is a chooser, and its EXTRA_INTENT extra holds the actual send
        // intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://nl.bridatec.admin.fileprovider/images/scan_config_qrcode.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
        // A non-empty file under images in the cache directory shows that the bitmap was written
        // before sharing.
        assertTrue(new File(activity.getCacheDir(), "images/scan_config_qrcode.png").length() > 0);
    }
}
