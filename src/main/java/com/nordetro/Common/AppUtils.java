/*
 * Helpers shared across screens: string fallbacks for blank or "null" values, an avatar initial,
 * logging under one tag, keyboard hiding and bitmap-to-Base64 encoding. Only callPhone, showToast
 * and logMessage need an instance, and of these only callPhone uses the context given to the
 * constructor.
 */
package com.nordetro.Common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.nordetro.App;

import java.io.ByteArrayOutputStream;

public class AppUtils {

    /**
     * Set once by the constructor and read only by callPhone to start the call activity.
     */
    Context context;

    public AppUtils(Context context) {
        this.context = context;
    }


    // Returns an empty string instead of an empty or "null" value
    public static String orEmpty(String value) {
        // The match ignores case, so "NULL" or "Null" also becomes an empty string, while " " is
        // returned unchanged because nothing is trimmed.
        if (value.equalsIgnoreCase("") || value.equalsIgnoreCase("null"))
            return "";
        return value;

    }

    // Returns a dash instead of an empty or "null" value

    public static String orDash(String value) {
        // Same checks as orEmpty: for example "null" becomes "----" and "abc" is returned as it
        // is.
        if (value.equalsIgnoreCase("") || value.equalsIgnoreCase("null"))
            return "----";
        return value;

    }

    // The avatar letter: the first letter of the upper-cased name, or none for an empty name
    public static String initialOf(String name) {
        // For "shop" the upper-cased string is "SHOP" and the result is "S".
        return name.isEmpty() ? "" : "" + name.toUpperCase().charAt(0);
    }

    // Places a call to the given number; the call is started whatever the permission check returns
    public void callPhone(String number) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The tel: scheme makes the number the call target, and ACTION_CALL dials it directly
            // instead of only opening the dialer.
            callIntent.setData(Uri.parse("tel:" + number));
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(callIntent);
            } else {
                context.startActivity(callIntent);
            }
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }

    public void showToast(String msg) {
        // Shows through the application context held by App, so the toast does not depend on the
        // context passed to the constructor.
        Toast.makeText(App.context, msg, Toast.LENGTH_SHORT).show();
    }

    public void logMessage(String msg) {
        Log.w("Sanosara Gam", msg);
    }

    public static void logWarning(String msg) {
        Log.w("Sanosara Gam", msg);
    }

    public static void hideKeyboard(Context mContext, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The image is compressed to JPEG at quality 70 before encoding, so any transparency is
        // lost; Base64.DEFAULT wraps the encoded text with line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }
}
