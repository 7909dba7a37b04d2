/*
 * Shows a modal error dialog, with a half-second vibration, for failed settings checks, bad input,
 * unreadable JSON and network errors. Each public method picks a string resource, or takes the
 * caller's text in the network case, and passes it to the one private method that builds, vibrates
 * and shows the dialog.
 */
package nl.bridatec.admin.helpers;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AlertDialog;

import nl.bridatec.admin.R;

public final class Alert {

    /**
     * The title is always the error string and the dialog cannot be cancelled, so the Ok button,
     * whose null listener only dismisses, is the only way to close it. The vibration starts before
     * the dialog appears and uses VibrationEffect from API 26 and the older duration overload
     * below that.
     */
    private static void showWarningMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.error));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", null);

        /* Vibrate for 500 milliseconds */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }

        builder.show();
    }

    public static void showEmptySettingsWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.pref_empty));
    }

    public static void showHttpsWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.https));
    }

    public static void showInvalidUrlWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.pref_invalid_url));
    }

    public static void showEmptyNameWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.empty_name));
    }

    public static void showInvalidEmailaddressWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.pref_invalid_email));
    }

    public static void showInvalidConfigQrcodeWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.invalid_config_qrcode));
    }

    public static void showJsonWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.json_error));
    }

    public static void showNoEventsWarning(Context context) {
        showWarningMessage(context, context.getString(R.string.warning_no_events));
    }

    /**
     * The text is shown exactly as given; RestAPI passes either an IOException message or the
     * server's "message" field here.
     */
    public static void showNetworkWarning(Context context, String message) {
        showWarningMessage(context, message);
    }
}
