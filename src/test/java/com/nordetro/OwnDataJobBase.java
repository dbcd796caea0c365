package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for the drawer screens on the user's own data: reaching HomeActivity, its screens and the picture pick. */
public abstract class OwnDataJobBase extends AppTestBase {
    protected HomeActivity home;
    protected ActivityController<HomeActivity> homeController;

    /**
     * A logged-in user starts the app: StartActivity caches the surnames, English is picked (which arms the
     * marital and relationship loaders), and HomeActivity starts and caches those lists.
     */
    protected JSONObject startHome(String username, String name) throws Exception {
        JSONObject user = logIn(username, "password1", name);
        grantPermissions();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil(() -> !App.preferences.getString("surname_data").isEmpty());
        start.findViewById(R.id.btn_english).performClick();
        homeController = Robolectric.buildActivity(HomeActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        home = homeController.get();
        waitUntil(() -> !App.preferences.getString("marital_data").isEmpty() && !App.preferences.getString("relation_data").isEmpty());
        return user;
    }

    /** Opens a drawer item and returns the screen it shows. */
    protected <T extends Fragment> T open(int navItem, String tag) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        return screen(tag);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen(String tag) {
        waitUntil(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed();
        });
        return (T) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The error a form field shows, or null. */
    protected static String error(View root, int id) {
        CharSequence error = ((TextView) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    protected static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected static String selected(View root, int id) {
        Object item = ((Spinner) root.findViewById(id)).getSelectedItem();
        return item == null ? null : item.toString();
    }

    /** Taps a save button whose form checks fail: no request goes out (ServiceRequestTask would show its dialog). */
    protected static void tapRejected(View button) {
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** Taps the entry labelled W:key in the option dialog on screen. */
    protected static void chooseOption(String key) {
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).toString().equals(App.getLabel(key))) options.performItemClick(null, i, i);
        }
    }

    /** Answers the screen's gallery pick with a new picture and runs the cropper on it, as the system would. */
    protected void pickPicture() throws Exception {
        ShadowActivity shadow = shadowOf(home);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = File.createTempFile("picked", ".png", app().getCacheDir());
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivity();
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).setup().get());
        shadow.receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
    }
}
