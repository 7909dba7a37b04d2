/*
 * Robolectric tests for the settings screen: typed values survive a restart, and the server and
 * API key can come from a QR code. The code can be read by the camera dialog behind the floating
 * button or from an image another app shares to ActivityMain. Camera codes reach the app through
 * the barcode view's callback, and shared images go through a MediaStore shadow that decodes the
 * real file. The tests also check that the camera is released when the scan is cancelled, and that
 * codes of the wrong kind or shape leave the settings as they were.
 */
package nl.bridatec.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import nl.bridatec.admin.helpers.Settings;

/** Jobs 2, 6 and 7: the settings are kept, and read from a camera or a shared QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsTest.DecodingMedia.class)
public class SettingsTest {

    /** The platform decodes the shared image; Robolectric's own shadow returns a blank one. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws java.io.IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Reads what an EditText of the settings screen currently shows.
     */
    private static String text(ActivityMain activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typedSettingsShowAgainOnTheNextStart() {
        ActivityMain first = Shop.startApp();
        Shop.type(first, R.id.pref_url, "https://shop.example");
        Shop.type(first, R.id.pref_api_key, "key-9");
        Shop.type(first, R.id.pref_user_email, "me@shop.example");
        Shop.type(first, R.id.pref_user_pwd, "pw");
        // Finishing the first activity stands for closing the app; the next startApp has to show
        // the stored values again.
        first.finish();

        ActivityMain next = Shop.startApp();
        assertEquals("https://shop.example", text(next, R.id.pref_url));
        assertEquals("key-9", text(next, R.id.pref_api_key));
        assertEquals("me@shop.example", text(next, R.id.pref_user_email));
        assertEquals("pw", text(next, R.id.pref_user_pwd));
        // The switch was never touched, so auto-login stays off.
        assertEquals(false, ((Switch) next.findViewById(R.id.pref_auto_login)).isChecked());
    }

    @Test
    public void cameraCodeSetsServerAndKeyAndOtherCodesAreRefused() {
        ActivityMain activity = Shop.startApp();
        // The fe_scan code goes first and must be refused; the fe_config code then has to be
        // accepted.
        for (String code : new String[] {"fe_scan|https://other.example|k", "fe_config|https://shop.example|key-7"}) {
            activity.findViewById(R.id.fab).performClick();
            Shop.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            DecoratedBarcodeView scanner = ShadowDialog.getLatestDialog().findViewById(R.id.config_barcode_scanner);
            // The private callback field of the BarcodeView is read by reflection, so a decode
            // result can be handed to it as if the camera had seen the code, with no camera frames
            // at all.
            BarcodeCallback camera = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
            camera.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
            // The scan dialog closes after either code, accepted or not.
            Shop.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            if (code.startsWith("fe_scan")) {
                assertEquals(activity.getString(R.string.invalid_config_qrcode), ShadowToast.getTextOfLatestToast());
                // A refused code leaves the server setting empty, as it was at the start.
                assertEquals("", Settings.getServer());
            }
        }
        // After the loop the latest toast comes from the accepted config code, which filled in the
        // URL field and stored key-7.
        assertEquals(activity.getString(R.string.pref_new_settings), ShadowToast.getTextOfLatestToast());
        assertEquals("https://shop.example", text(activity, R.id.pref_url));
        assertEquals("key-7", Settings.getApiKey());
    }

    @Test
    public void cancelledScanReleasesTheCamera() {
        // Registers one camera in Robolectric so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<ActivityMain> app = Robolectric.buildActivity(ActivityMain.class).setup();
        app.get().findViewById(R.id.fab).performClick();
        Shop.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        BarcodeView scanner = dialog.<DecoratedBarcodeView>findViewById(R.id.config_barcode_scanner).getBarcodeView();
        // Pausing and resuming the activity while the dialog is open leaves the scanner holding a
        // camera.
        app.pause().resume();
        assertNotNull(scanner.getCameraInstance());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that is at once true still runs the main looper once, so the cancel takes
        // effect.
        Shop.waitFor(() -> true);
        assertNull(scanner.getCameraInstance());
        // A later resume must not open the camera again for the cancelled scanner.
        app.pause().resume();
        assertNull(scanner.getCameraInstance());
    }

    /**
     * Acts as another app sharing an image: it encodes qrText as a 300 by 300 PNG QR code in the
     * cache folder and starts a new ActivityMain with an ACTION_SEND intent whose stream is that
     * file. Each call overwrites the same file.
     */
    private static ActivityMain share(String qrText) throws Exception {
        File image = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        Bitmap bitmap = new BarcodeEncoder().encodeBitmap(qrText, BarcodeFormat.QR_CODE, 300, 300);
        try (OutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        return Robolectric.buildActivity(ActivityMain.class, send).setup().get();
    }

    @Test
    public void sharedImageWithConfigCodeSetsServerAndKey() throws Exception {
        // A well-formed config code is stored and shown in the API key field at once.
        ActivityMain activity = share("fe_config|https://shop.example|key-8");
        assertEquals("https://shop.example", Settings.getServer());
        assertEquals("key-8", text(activity, R.id.pref_api_key));

        // Both plain text and a config code with no key part are refused with a dialog, and key-8
        // from the first share stays stored.
        for (String text : new String[] {"just text", "fe_config|https://other.example"}) {
            share(text);
            assertEquals(activity.getString(R.string.invalid_config_qrcode), Shop.dialogMessage());
            assertEquals("key-8", Settings.getApiKey());
        }
    }
}
