/*
 * Hosts the app's tabbed fragments and decides what the user sees at startup. It opens the stored
 * settings first. If the activity was started by sharing an image, it tries to read a
 * configuration QR code from it and stores the server and API key. With auto-login on and valid
 * settings it logs in: success shows the working tabs and opens orders, and failure falls back to
 * the settings screen. Results from started activities are passed on to every attached fragment.
 */
package nl.bridatec.admin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import nl.bridatec.admin.fragments.ConfigFragment;
import nl.bridatec.admin.fragments.EventsFragment;
import nl.bridatec.admin.fragments.OrdersFragment;
import nl.bridatec.admin.fragments.SettingsFragment;
import nl.bridatec.admin.helpers.Alert;
import nl.bridatec.admin.helpers.RestAPI;
import nl.bridatec.admin.helpers.Settings;

public class ActivityMain extends AppCompatActivity {

    public BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Settings must be open before the QR import and the auto-login check below read or write
        // them.
        Settings.openSettings(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a share (ACTION_SEND) with an image MIME type such as "image/png" triggers the
        // import, and it runs before the login decision so new values are already stored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleConfigurationImage(intent);
            }
        }

        if (Settings.getAutoLogin() && Settings.validateSettings(this)) {
            login();
        } else {
            // Without auto-login the settings fragment is shown directly, with no tab selection.
            createBottomNavigation();
            bottomNav.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked on every create while the camera permission is not granted; request code 50.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 50);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment receives every result, so each must filter by request code itself.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragmentList) {

            fragment.onActivityResult(requestCode, resultCode, data);

        }

    }

    private void login() {

        RestAPI client = new RestAPI(this);

        client.login(new RestAPI.RestCallback() {

            @Override
            public void onSuccess(String strResult) {

                createBottomNavigation();

                // Menu index 0 is hidden and disabled, and 1 to 3 are shown, so the menu needs at
                // least four items.
                bottomNav.getMenu().getItem(0).setEnabled(false);
                bottomNav.getMenu().getItem(0).setVisible(false);

                bottomNav.getMenu().getItem(1).setVisible(true);
                bottomNav.getMenu().getItem(1).setEnabled(true);

                bottomNav.getMenu().getItem(2).setVisible(true);
                bottomNav.getMenu().getItem(2).setEnabled(true);

                bottomNav.getMenu().getItem(3).setVisible(true);
                bottomNav.getMenu().getItem(3).setEnabled(true);

                // Selecting the orders tab fires the listener set in createBottomNavigation, which
                // loads OrdersFragment; that is why createBottomNavigation runs first.
                bottomNav.setSelectedItemId(R.id.tab_orders);

                bottomNav.setVisibility(View.VISIBLE);

            }

            @Override
            public void onFailure(String strResult) {

                // Same outcome as starting without auto-login: navigation visible and the settings
                // fragment shown.
                createBottomNavigation();
                bottomNav.setVisibility(View.VISIBLE);

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();

            }

        });

    }

    private void createBottomNavigation() {

        bottomNav = findViewById(R.id.bottom_navigation);

        // Each selection builds a new fragment instance; returning true marks the item selected
        // even when its id matches no case.
        bottomNav.setOnNavigationItemSelectedListener(item -> {

            Fragment selectedFragment = null;

            switch (item.getItemId()) {

                case R.id.tab_settings:
                    selectedFragment = new SettingsFragment();
                    break;

                case R.id.tab_orders:
                    selectedFragment = new OrdersFragment();
                    break;

                case R.id.tab_events:
                    selectedFragment = new EventsFragment();
                    break;

                case R.id.tab_config:
                    selectedFragment = new ConfigFragment();
                    break;
            }

            if (selectedFragment != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, selectedFragment).commit();
            }

            return true;

        });

    }

    private void handleConfigurationImage(Intent intent) {

        // The shared image arrives as a content URI in EXTRA_STREAM; without one the method does
        // nothing.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null) {

            String decodedText = null;

            Bitmap bMap = null;

            try {
                bMap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An unreadable image leaves bMap null after the caught IOException and ends with the
            // invalid-QR warning.
            if (bMap == null) {
                Alert.showInvalidConfigQrcodeWarning(this);
                return;
            }

            int w = 0, h = 0;

            if (bMap != null) {
                w = bMap.getWidth();
                h = bMap.getHeight();
            }

            // One ARGB int per pixel, e.g. 1080 by 1920 gives 2,073,600 ints.
            int[] pixels = new int[w * h];

            bMap.getPixels(pixels, 0, w, 0, 0, w, h);

            // ZXing turns the pixels into luminance, and HybridBinarizer applies local thresholds
            // to get black and white.
            RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            Reader reader = new QRCodeReader();

            try {
                // decode throws when no QR code is found; the catch leaves decodedText null, which
                // leads to the warning below.
                Result result = reader.decode(bitmap);
                decodedText = result != null ? result.getText() : "";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // reset clears the reader's state whether decoding succeeded or not.
                reader.reset();
            }

            // Expects text like "fe_config|host|key"; the pipe is escaped because split takes a
            // regex, parts past index 2 are ignored, and any text merely starting with "fe_config"
            // passes the prefix test.
            if ((null != decodedText) && decodedText.startsWith("fe_config") && decodedText.split("\\|").length >= 3) {

                String[] newSettings = decodedText.split("\\|");

                Settings.setServer(newSettings[1]);
                Settings.setApiKey(newSettings[2]);

            } else {

                Alert.showInvalidConfigQrcodeWarning(this);

            }
        }
    }

}
