/*
 * Tests for registration from the start screen: the field checks, a full registration with a
 * cropped gallery photo that gets uploaded, and a registration whose reply arrives after the
 * activity was recreated. openRegister caches the surnames, picks English and opens the form
 * inside start_fragment. Results are read from the test server's user record, preferences and the
 * activity started next.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterJobTest extends AppTestBase {

    /** Starts the app (surnames cached, English words) and goes from the login screen to the register form. */
    private View openRegister(StartActivity[] started) throws Exception {
        // The English words are fetched and saved before the activity starts, so App.getLabel
        // returns the texts the assertions compare with.
        App.saveWords(post("word", "lang", "en").toString());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The form's root view is the return value, so the activity is passed back through the
        // one-slot array.
        started[0] = activity;
        // The surname list must be cached before the form opens; the spinner's item 2 is read
        // later.
        waitUntil(() -> !App.preferences.getString("surname_data").isEmpty());
        activity.findViewById(R.id.btn_english).performClick();
        settle();
        activity.findViewById(R.id.tv_register).performClick();
        settle();
        // The register screen is the fragment inside start_fragment, so its root view is the form.
        return activity.getSupportFragmentManager().findFragmentById(R.id.start_fragment).getView();
    }

    /**
     * Sets all seven text fields and the surname position, then settles so the spinner selection
     * takes effect before the next tap.
     */
    private static void fill(View form, String name, String father, String mobile, String username, String email,
            String password, String retype, int surname) {
        ((EditText) form.findViewById(R.id.etname)).setText(name);
        ((EditText) form.findViewById(R.id.etfname)).setText(father);
        ((EditText) form.findViewById(R.id.etmobile)).setText(mobile);
        ((EditText) form.findViewById(R.id.etuser)).setText(username);
        ((EditText) form.findViewById(R.id.et_email)).setText(email);
        ((EditText) form.findViewById(R.id.etpass)).setText(password);
        ((EditText) form.findViewById(R.id.et_re_pass)).setText(retype);
        ((Spinner) form.findViewById(R.id.etsname)).setSelection(surname);
        settle();
    }

    @Test
    public void registerWithGalleryPhotoOpensHome() throws Exception {
        grantPermissions();
        StartActivity[] started = new StartActivity[1];
        View form = openRegister(started);
        StartActivity activity = started[0];
        Spinner surnames = form.findViewById(R.id.etsname);
        // Position 2 is "Shah", which the server record must hold after registering.
        assertEquals("Shah", surnames.getAdapter().getItem(2));

        fill(form, "Neha", "Suresh", "9876543210", "neha", "", "password1", "password1", 2);
        ((Spinner) form.findViewById(R.id.etbloodgroup)).setSelection(4);
        form.findViewById(R.id.radioFemale).performClick();

        form.findViewById(R.id.iv_camera).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the photo dialog is the gallery choice, confirmed by the ACTION_PICK on the
        // external images URI below.
        picker.getListView().performItemClick(null, 0, 0);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The pick is answered with a file URI, as a gallery would; the screen then starts the
        // cropper for a result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));

        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Setting up CropImageActivity produces its result code and intent, which are fed back so
        // the form shows the cropped bitmap.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.iv_profile)).getDrawable()).getBitmap();
        // The shown bitmap keeps the 60x40 size of galleryPhoto, so the crop kept the whole
        // picture.
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());

        form.findViewById(R.id.btnregister).performClick();
        // A successful registration finishes the start screen after starting HomeActivity.
        waitUntil(activity::isFinishing);

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.preferences.getBoolean("login"));
        Map<String, Object> user = server.user(App.preferences.getString("user_id"));
        assertEquals("neha", user.get("username"));
        assertEquals("Shah", user.get("surname"));
        assertEquals("A+", user.get("blood_group"));
        assertEquals("female", user.get("gender"));
        assertEquals("", user.get("email"));
        // The avatar is fetched from its stored URL; a width of 60 shows that the uploaded file is
        // the picked picture.
        try (InputStream in = new URL((String) user.get("avatar")).openStream()) {
            assertEquals(60, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    /** The phone is turned while the registration request runs: the new start screen opens home. */
    @Test
    public void registerReplyAfterTheScreenTurnedOpensHome() throws Exception {
        grantPermissions();
        StartActivity[] started = new StartActivity[1];
        View form = openRegister(started);
        fill(form, "Neha", "Suresh", "9876543210", "neha", "", "password1", "password1", 2);
        // The click and the recreate both run inside the block, so the request is still in flight
        // when the activity is recreated.
        synchronized (server) { // the server answers only once the screen has turned
            form.findViewById(R.id.btnregister).performClick();
            started[0].recreate();
        }
        // activityContext holds the current StartActivity; once it differs from the first
        // instance, the recreated screen is up.
        waitUntil(() -> StartActivity.activityContext != started[0]);
        StartActivity turned = (StartActivity) StartActivity.activityContext;
        // The recreated instance handles the reply, finishes and starts HomeActivity.
        waitUntil(turned::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
        assertEquals("neha", server.user(App.preferences.getString("user_id")).get("username"));
    }

    /** A picture in the app's files, as the gallery would hand it over. */
    private static Uri galleryPhoto() throws Exception {
        // A solid 60x40 picture; its size is what the registration test checks after cropping.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The picture is written to the app's files directory and handed over as a file URI.
        File file = new File(app().getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** validateForm flags every bad field at once and sends nothing until all of them hold. */
    @Test
    public void registerFieldChecks() throws Exception {
        View form = openRegister(new StartActivity[1]);

        // On an empty form, each required field shows its error at once; email is optional, and
        // the missing surname shows as a toast.
        form.findViewById(R.id.btnregister).performClick();
        assertEquals(App.getLabel("enter_your_name"), error(form, R.id.etname));
        assertEquals(App.getLabel("enter_your_father_name"), error(form, R.id.etfname));
        assertEquals(App.getLabel("enter_moible_number"), error(form, R.id.etmobile));
        assertEquals(App.getLabel("please_enter_username"), error(form, R.id.etuser));
        assertNull(error(form, R.id.et_email));
        assertEquals(App.getLabel("enter_password"), error(form, R.id.etpass));
        assertEquals(App.getLabel("enter_password"), error(form, R.id.et_re_pass));
        assertEquals(App.getLabel("please_enter_surname"), ShadowToast.getTextOfLatestToast());

        // The mobile number is still rejected with spaces around nine digits, "neha@example" fails
        // the email check, and "pass 12" has seven characters, too short for both password fields.
        fill(form, "Neha", "Suresh", " 987654321 ", "neha", "neha@example", "pass 12", "pass 12", 0);
        form.findViewById(R.id.btnregister).performClick();
        assertNull(error(form, R.id.etname));
        assertEquals(App.getLabel("enter_moible_number"), error(form, R.id.etmobile));
        assertEquals(App.getLabel("enter_proper_email"), error(form, R.id.et_email));
        assertEquals(App.getLabel("enter_above_8_char"), error(form, R.id.etpass));
        assertEquals(App.getLabel("enter_above_8_char"), error(form, R.id.et_re_pass));

        // A trailing space in the email passes; the only remaining error is the retype mismatch,
        // and with a surname now chosen no toast appears after the reset.
        fill(form, "Neha", "Suresh", "9876543210", "neha", "neha@example.com ", "password1", "password2", 1);
        ShadowToast.reset();
        form.findViewById(R.id.btnregister).performClick();
        assertNull(error(form, R.id.etmobile));
        assertNull(error(form, R.id.et_email));
        assertNull(error(form, R.id.etpass));
        assertEquals(App.getLabel("password_retype_pass_not_match"), error(form, R.id.et_re_pass));
        assertNull(ShadowToast.getTextOfLatestToast());

        // No dialog appeared over all three taps, and no user record exists, so nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.user("1"));
    }

    /**
     * Reads a field's error as a string, or null when the field has none; this class extends
     * AppTestBase, so it keeps its own copy.
     */
    private static String error(View form, int id) {
        CharSequence error = ((EditText) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
