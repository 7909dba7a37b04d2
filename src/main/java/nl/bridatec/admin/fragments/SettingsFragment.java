/*
 * Keeps the connection settings: server URL, API key, user email, password and auto-login. Each
 * field writes to Settings as it is edited, and all fields are written again on pause, stop and
 * view destruction. The fields are reloaded from Settings on resume. The login menu item saves and
 * validates the fields, then calls RestAPI.login. Its callback hides the settings tab, enables the
 * other three tabs and selects the orders tab. A floating button opens a dialog with a continuous
 * QR scanner. A scanned "fe_config|server|key" text fills in the server and API key.
 */
package nl.bridatec.admin.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Collections;
import java.util.List;

import nl.bridatec.admin.ActivityMain;
import nl.bridatec.admin.R;
import nl.bridatec.admin.helpers.RestAPI;
import nl.bridatec.admin.helpers.Settings;

public class SettingsFragment extends Fragment {
    /**
     * Called for each decode while decodeContinuous runs. A null text is skipped. Otherwise
     * checkQrcode pauses the scanner and dismisses the dialog, so the first decoded text ends
     * scanning, whether or not it is accepted.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String scanResult = result.getText();
            if (scanResult == null) return;

            checkQrcode(scanResult);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) { }
    };
    /**
     * Null until the scan dialog has been shown once; onPause and onResume test it before use.
     */
    private DecoratedBarcodeView barcodeView;
    /**
     * Set in getScan. onResume reads it only when barcodeView is non-null, and barcodeView is
     * assigned only in this dialog's show listener.
     */
    private Dialog dialog;
    private AlertDialog.Builder alertDialog;
    private EditText serverUrl;
    private EditText apiKey;
    private EditText userEmail;
    private EditText userPwd;
    private Switch autoLogin;

    private RestAPI restAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks are not called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Shows only login among these four items, the opposite of the orders screen's settings.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_login).setVisible(true);
        menu.findItem(R.id.action_logout).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * handles the login option
     **/
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_login) {
            // Consumes the item; startLogin may still return without logging in if validation
            // fails.
            startLogin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The five fields are looked up first, because getSharedPreferences writes into them.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        serverUrl = rootView.findViewById(R.id.pref_url);
        apiKey = rootView.findViewById(R.id.pref_api_key);
        userEmail = rootView.findViewById(R.id.pref_user_email);
        userPwd = rootView.findViewById(R.id.pref_user_pwd);
        autoLogin = rootView.findViewById(R.id.pref_auto_login);

        // load the app preferences
        this.getSharedPreferences();

        requireActivity().setTitle("FE Admin");

        serverUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // Writes on every edit. The watchers are added after the first
                // getSharedPreferences call, but setText in onResume also fires them, writing the
                // same values back.
                Settings.setServer(serverUrl.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        apiKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                Settings.setApiKey(apiKey.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        userEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                Settings.setUserEmail(userEmail.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        userPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                Settings.setUserPwd(userPwd.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // Ignores the listener arguments and reads the switch state directly.
        autoLogin.setOnCheckedChangeListener((b, v) -> Settings.setAutoLogin(autoLogin.isChecked()));

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        // Opens the QR scan dialog.
        fab.setOnClickListener(view -> this.getScan());

        return rootView;
    }

    /**
     * get preferences stored previously
     **/
    private void getSharedPreferences() {
        // Fills each field from Settings; called on creation and on each resume.
        serverUrl.setText(Settings.getServer());
        apiKey.setText(Settings.getApiKey());
        userEmail.setText(Settings.getUserEmail());
        userPwd.setText(Settings.getUserPwd());
        autoLogin.setChecked(Settings.getAutoLogin());
    }

    private void setSharedPreferences() {
        // Copies all five fields to Settings; called before login and from onPause, onStop and
        // onDestroyView.
        Settings.setServer(serverUrl.getText().toString());
        Settings.setApiKey(apiKey.getText().toString());
        Settings.setUserEmail(userEmail.getText().toString());
        Settings.setUserPwd(userPwd.getText().toString());
        Settings.setAutoLogin(autoLogin.isChecked());
    }

    /**
     * start login into the server
     * switch to the orders tab when it is successful
     **/
    private void startLogin() {
        // Saves first so validateSettings checks what is on screen now.
        this.setSharedPreferences();
        // Make sure all the fields are filled in
        boolean validated = Settings.validateSettings(requireContext());
        // Stops the login when validateSettings reports incomplete settings.
        if (!validated) return;

        // A new RestAPI is built for each login attempt.
        restAPI = new RestAPI(requireContext());
        // The callback updates the tabs through ActivityMain's bottomNav, so the host activity
        // must be ActivityMain.
        restAPI.login(response -> {

            // clear the password when the auto login is not enabled
            // this will force the user to re-enter their passwords
            if (!Settings.getAutoLogin()) {
                // Clears the password both in Settings and on screen; setText also fires the
                // watcher, writing the empty value again.
                Settings.setUserPwd("");
                userPwd.setText("");
            }

            // hide the settings tab and show the other tabs
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0).setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0).setVisible(false);

            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1).setVisible(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1).setEnabled(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2).setVisible(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2).setEnabled(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3).setVisible(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3).setEnabled(true);

            // move to menu to the orders page
            ((ActivityMain) requireActivity()).bottomNav.setSelectedItemId(R.id.tab_orders);
        });
    }

    @Override
    public void onDestroyView() {
        // Saves while the field references still point at the views being destroyed.
        setSharedPreferences();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Saves again when the fragment is no longer visible.
        setSharedPreferences();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Stops the camera while paused, then saves the fields.
        if (barcodeView!=null) { barcodeView.pause(); }
        setSharedPreferences();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only the scanner of a dialog still on screen is resumed.
        if (barcodeView!=null && dialog.isShowing()) { barcodeView.resume(); }
        // Reloads the fields, including values a scan wrote to Settings.
        this.getSharedPreferences();
        super.onResume();
    }

    private void getScan() {
        // scan for QR-Code
        @SuppressLint("InflateParams") View dialogLayout = LayoutInflater.from(requireActivity()).inflate(R.layout.settings_dialog_scan, null);

        // A fresh builder, layout and dialog are created on every scan, so barcodeView is looked
        // up again in the new layout.
        alertDialog = new AlertDialog.Builder(requireActivity());
        alertDialog.setView(dialogLayout);
        alertDialog.setTitle(requireActivity().getString(R.string.settings_scan_title));

        // on cancel clicked
        alertDialog.setNegativeButton(requireActivity().getString(R.string.app_cancel), (dialog, id) -> dialog.cancel());

        // create the dialog
        dialog = alertDialog.create();
        // However the dialog goes (cancel, back, an outside tap or a scan), the camera stops.
        dialog.setOnDismissListener(dialog -> barcodeView.pause());

        // The scanner is set up once the dialog is shown and its layout is attached.
        dialog.setOnShowListener(dialog -> {
            // Set up the barcode view to read the QR-code
            barcodeView = dialogLayout.findViewById(R.id.config_barcode_scanner);
            barcodeView.setStatusText(getString(R.string.scan_settings_help));

            // set barcode scanner camera settings
            CameraSettings settings = new CameraSettings();
            // Lets the camera focus on codes held at different distances.
            settings.setAutoFocusEnabled(true);
            barcodeView.getBarcodeView().setCameraSettings(settings);

            // use only qr-codes
            List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
            // Only QR codes are decoded; other barcode types produce no callback.
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
            // Keeps decoding and calling callback until the view is paused.
            barcodeView.decodeContinuous(callback);

            // Starts the camera so scanning begins.
            barcodeView.resume();
        });

        dialog.show();
    }

    // make sure the qrcode is relevant for this config and add the prefs to preferences
    private void checkQrcode(String scanResult) {
        // Pausing before dismissing stops further callbacks; the dismiss listener then pauses once
        // more.
        barcodeView.pause();
        dialog.dismiss();

        // Needs the fe_config prefix and at least three '|'-separated parts. For example,
        // "fe_config|S|K" splits into [fe_config, S, K], giving server S and key K. Parts after
        // the third are ignored. "fe_config|S|" loses its trailing empty part and has length 2, so
        // it is rejected.
        if (scanResult.startsWith("fe_config") && scanResult.split("\\|").length >= 3) {
            // handle the settings code and set the preferences
            // should look like this "fe_config|https://server.example|<api key>"
            String[] scanSettings = scanResult.split("\\|");

            // Writes to Settings and to the field; the field's watcher then writes the same value
            // again.
            Settings.setServer(scanSettings[1]);
            serverUrl.setText(scanSettings[1]);
            Settings.setApiKey(scanSettings[2]);
            apiKey.setText(scanSettings[2]);

            // beep on success
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
            // The tone lasts 200 ms. The generator is released 250 ms later on the main thread,
            // after the tone has ended.
            toneG.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 200);
            new Handler(Looper.getMainLooper()).postDelayed(toneG::release, 250);
            // Confirms that the new settings were applied.
            Toast.makeText(requireActivity(), getString(R.string.pref_new_settings), Toast.LENGTH_SHORT).show();
        }
        else {
            // show error to the user (really basic)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            }
            // Follows a 500 ms vibration. The fields and Settings are left unchanged.
            Toast.makeText(requireActivity(), getString(R.string.invalid_config_qrcode), Toast.LENGTH_SHORT).show();
        }
    }
}
