/*
 * Shows one scan key as a QR code so a scanning device can read it, with the location and server
 * as text. The key, server and location come from the starting intent's extras. The QR payload
 * joins a fixed prefix, the server and the key with pipes. If encoding fails, the image stays
 * empty.
 */
package nl.bridatec.admin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * Shows the QR code of one scan key for a scanning device: "fe_scan|<server>|<key>", with the
 * location and the server as text.
 */
public class ActivityScanShare extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or those lookups return null.
        setContentView(R.layout.activity_scan_share);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The action bar exists only after setSupportActionBar, so the title and up-arrow set-up
        // has to follow it.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.scan_share_title));
        }

        Bundle extras = getIntent().getExtras();
        String server = extras.getString("server");
        String key = extras.getString("key");
        ((TextView) findViewById(R.id.scan_share_location)).setText(extras.getString("location"));
        ((TextView) findViewById(R.id.scan_share_server)).setText(server);

        try {
            // Example: server "S" and key "K" give the payload "fe_scan|S|K". It is encoded as a
            // 300 by 300 QR matrix.
            BitMatrix bitMatrix = new MultiFormatWriter().encode("fe_scan|" + server + "|" + key, BarcodeFormat.QR_CODE, 300, 300);
            // BarcodeEncoder draws each set module of the BitMatrix as a dark pixel in a Bitmap.
            Bitmap bitmap = new BarcodeEncoder().createBitmap(bitMatrix);
            ((ImageView) findViewById(R.id.scan_share_qrcode)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            // Only a stack trace is printed, and the QR ImageView keeps whatever it showed before.
            e.printStackTrace();
        }
    }
}
