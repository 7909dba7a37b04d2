/*
 * Shows the payment configuration as a QR code and lets the user share it or renew its API key. On
 * view creation it fetches the current server and key from RestAPI, and generateQrcode encodes
 * them as "fe_config|server|api_key" into a 300×300 image. The reset button requests a new key and
 * redraws the code the same way. Share renders the config layout to a PNG in the cache and sends
 * it through a FileProvider URI. Logout resets the bottom navigation to its logged-out state and
 * switches to SettingsFragment.
 */
package nl.bridatec.admin.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.bridatec.admin.ActivityMain;
import nl.bridatec.admin.R;
import nl.bridatec.admin.helpers.RestAPI;

import org.json.JSONObject;

public class ConfigFragment extends Fragment {
    private TextView scanServer;
    private ImageView scanQrcode;
    private Button resetButton;
    private RestAPI restAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(true);
        menu.findItem(R.id.action_login).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_share) {
            final ConstraintLayout constraintLayout = requireActivity().findViewById(R.id.fragment_configshare_layout);
            // The layout must already be laid out, because Bitmap.createBitmap throws on a width
            // or height of zero.
            Bitmap screen = Bitmap.createBitmap(constraintLayout.getWidth(), constraintLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            // The new ARGB bitmap starts transparent, so white gives the shared image a solid
            // background.
            canvas.drawColor(Color.WHITE);
            constraintLayout.draw(canvas);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, saveImage(screen));
            // Lets the receiving app read the content URI from saveImage without the file being
            // public.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setType("image/*");
            startActivity(Intent.createChooser(i, getResources().getText(R.string.menu_share_with)));
            return true;
        } else if(item.getItemId() == R.id.action_logout) {
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0).setVisible(true);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(0).setEnabled(true);
            ((ActivityMain) requireActivity()).bottomNav.setSelectedItemId(R.id.tab_settings);

            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1).setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(1).setVisible(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2).setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(2).setVisible(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3).setEnabled(false);
            ((ActivityMain) requireActivity()).bottomNav.getMenu().getItem(3).setVisible(false);

            ((ActivityMain) requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_events).setVisible(false);
            ((ActivityMain) requireActivity()).bottomNav.getOrCreateBadge(R.id.tab_orders).setVisible(false);

            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_config, container, false);
        requireActivity().setTitle("FE Admin - Payment config");
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanServer = requireActivity().findViewById(R.id.config_share_server);
        scanQrcode = requireActivity().findViewById(R.id.config_share_qrcode);
        resetButton = requireActivity().findViewById(R.id.config_share_button);
        resetButton.setOnClickListener((view1) -> restAPI.renewFePaymentApiKey((response) -> {
            JSONObject responseJSON = new JSONObject(response);
            generateQrcode(responseJSON.getString("server"), responseJSON.getString("api_key"));
        }));

        restAPI = new RestAPI(requireContext());
        restAPI.getFePaymentApiKey((response) -> {
            JSONObject responseJSON = new JSONObject(response);
            generateQrcode(responseJSON.getString("server"), responseJSON.getString("api_key"));
        });
    }

    /**
     * Writes the bitmap to cache/images/scan_config_qrcode.png, replacing the previous share, and
     * returns its content URI. It returns null if writing fails. The authority string must match
     * the FileProvider declared for the app, or getUriForFile throws.
     */
    private Uri saveImage(Bitmap screen) {
        Uri uri = null;

        File imagePath = new File(requireActivity().getCacheDir(), "images");
        try {
            imagePath.mkdirs();
            File file = new File(imagePath, "scan_config_qrcode.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value 90.
            screen.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            uri = FileProvider.getUriForFile(requireContext(), "nl.bridatec.admin.fileprovider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }

    private void generateQrcode(String server, String api_key) {
        String qrBody = "fe_config|" + server + "|" + api_key;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(qrBody, BarcodeFormat.QR_CODE, 300, 300);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            scanQrcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // The server text is set even when encoding fails, leaving the previous QR image in place.
        scanServer.setText(server);
    }
}
