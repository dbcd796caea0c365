/*
 * Robolectric tests of HomeActivity for a logged-in user: the drawer header built from stored user
 * data, the background refresh of the user, the cached lists and the device token, the
 * store-version update prompt, Back handling through the drawer, the profile and a two-press exit,
 * logout when the server no longer knows the user, and the recreation after permissions are
 * granted. Each test stores a login through the base class before the activity is built, and most
 * grant permissions first. The test server and App.preferences are shared state, so values seeded
 * before openHome decide what the screen shows and what it fetches.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;
import com.nordetro.Common.AvatarImageView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeJobTest extends HomeScreenBase {

    @Test
    public void homeShowsStoredUserRefreshesItCachesListsSendsTokenPromptsUpdateAndGoesBack() throws Exception {
        grantPermissions();
        JSONObject user = logIn("asha", "secret123", "asha");
        String id = user.getString("user_id");
        // Changing the name on the server leaves the stored copy stale, so the header shows the
        // old name first and the refresh brings in the new one.
        post("profile_save", "user_id", id, "lang", "en", "your_name", "Asha Devi"); // changed on another device
        // 1.1 is one of the versions the prompt test below expects to trigger the update dialog.
        App.preferences.putString2("store_version", "1.1");

        HomeActivity home = openHome();

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("asha", ((TextView) header.findViewById(R.id.tv_username)).getText().toString());
        // The full name joins the stored name, the father name Ramesh and the surname, each
        // followed by a space, so it ends in a space.
        assertEquals("asha Ramesh " + user.getString("surname") + " ", ((TextView) header.findViewById(R.id.tv_fullname)).getText().toString());
        AvatarImageView avatar = header.findViewById(R.id.iv_profile_img);
        // The avatar's private fields are read by reflection; with no picture it shows the letter
        // state with the name's first letter uppercased, so "asha" gives "A".
        assertEquals(1, field(avatar, "state"));
        assertEquals("A", field(avatar, "text"));
        // All of these are filled by background requests after the screen opens, and the token
        // must match the one the server recorded for this user id.
        waitUntil(() -> App.preferences.getString("userdata").contains("Asha Devi")
                && !App.preferences.getString("marital_data").isEmpty() && !App.preferences.getString("relation_data").isEmpty()
                && !App.preferences.getString("device_token").isEmpty()
                && App.preferences.getString("device_token").equals(server.deviceTokens().get(id)));
        // The cached lists are the server's result arrays stored as their JSON text.
        assertEquals(post("getMarital", "lang", "en").getJSONArray("result").toString(), App.preferences.getString("marital_data"));
        assertEquals(post("getRelationship", "lang", "en").getJSONArray("result").toString(), App.preferences.getString("relation_data"));

        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // The prompt's message names the store version.
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains(" 1.1"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the prompt opens the app's store page by its package id.
        assertEquals("market://details?id=com.nordetro", nextStarted(home).getDataString());

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer slides open in computeScroll, so frames must be drawn for isDrawerOpen to
        // become true.
        navigationButton(HomeActivity.toolbar).performClick();
        drawFramesUntil(home, () -> drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, Back closes it rather than leaving the home screen.
        home.onBackPressed();
        drawFramesUntil(home, () -> !drawer.isDrawerVisible(Gravity.START));
        avatar.performClick();
        // The avatar opens the profile detail, and Back then returns to the home tab.
        waitUntil(() -> shown(home.getSupportFragmentManager().findFragmentByTag("my_profile_detail").getView()));
        home.onBackPressed();
        waitUntil(() -> shown(home.getSupportFragmentManager().findFragmentByTag("home_tab").getView()));
        // The first Back on the home tab only warns with a toast; the second one finishes the
        // activity.
        home.onBackPressed();
        assertEquals(App.getLabel("click_back_to_exit"), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void userGoneOnServerIsLoggedOutToStart() throws Exception {
        grantPermissions();
        logIn("asha", "secret123", "Asha");
        // After the reset the server no longer has the account, so the user lookup made on opening
        // fails.
        server.reset(); // the account was deleted

        HomeActivity home = openHome();

        waitUntil(home::isFinishing);
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(App.preferences.getBoolean("login"));
        assertEquals("", App.preferences.getString("userdata"));
        // The toast is the server's not-found message, obtained by looking up an id that the reset
        // server does not have.
        assertEquals(post("getUserById", "user_id", "1", "lang", "en").getString("message"), ShadowToast.getTextOfLatestToast());
    }

    /** A stored user with an empty name and no picture gets the letter avatar, without a letter. */
    @Test
    public void storedUserWithAnEmptyNameOpensHome() throws Exception {
        grantPermissions();
        JSONObject user = logIn("asha", "secret123", "Asha");
        // The stored user gets an empty name and an empty avatar URL before the activity reads it.
        App.preferences.putString2("userdata", user.put("your_name", "").put("avatar", "").toString());

        // Built directly, without the start screen, so only the stored userdata drives the header.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        AvatarImageView avatar = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.iv_profile_img);
        assertEquals(1, field(avatar, "state"));
        // The letter state stays, but an empty name yields an empty text instead of failing on the
        // first character.
        assertEquals("", field(avatar, "text"));
    }

    @Test
    public void updatePromptOnlyForANewerStoreVersion() throws Exception {
        grantPermissions();
        logIn("asha", "secret123", "Asha");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Each pair is a store version and whether a prompt is expected; "1.00" behaves like
        // "1.0", so the versions are not compared as plain text.
        String[][] cases = {{"1.1", "true"}, {"2.0", "true"}, {"1.0", "false"}, {"1.00", "false"}, {"0.9", "false"}};
        for (String[] c : cases) {
            App.preferences.putString2("store_version", c[0]);
            Dialog before = ShadowDialog.getLatestDialog();
            // Pause and resume make the activity check the stored store version again on the same
            // instance.
            home.pause().resume();
            Dialog after = ShadowDialog.getLatestDialog();
            // A prompt counts only if a new dialog was created and is showing; a dialog left over
            // from an earlier case does not count.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), after != before && after.isShowing());
        }
    }

    /**
     * A denial answered at once ("don't ask again": no rationale to show) asks no more; granting the permissions asked on
     * the home screen recreates it with the home tab once, so Back asks to exit.
     */
    @Test
    public void permissionGrantRecreatesHomeWithOneHomeTab() throws Exception {
        // No grantPermissions here, so the home screen requests permissions as it starts.
        logIn("asha", "secret123", "Asha");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        StartJobsTest.answerPermissions(home, PackageManager.PERMISSION_DENIED);
        // A denial with no rationale to show leads to no new request, so the last request is still
        // the same object.
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
        assertFalse(App.preferences.getBoolean("permission"));
        grantPermissions();
        StartJobsTest.answerPermissions(home, PackageManager.PERMISSION_GRANTED);
        // Granting recreates the activity, which is seen through the changed static
        // activityContext.
        waitUntil(() -> HomeActivity.activityContext != home);
        HomeActivity recreated = (HomeActivity) HomeActivity.activityContext;
        // The recreated activity holds a single back-stack entry, not a second home tab stacked on
        // the first.
        assertEquals(1, recreated.getSupportFragmentManager().getBackStackEntryCount());
        recreated.onBackPressed();
        assertEquals(App.getLabel("click_back_to_exit"), ShadowToast.getTextOfLatestToast());
    }

    private static View navigationButton(Toolbar toolbar) {
        // The toolbar's navigation button is taken to be its first ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The drawer slides in computeScroll, which runs as frames are drawn. */
    private static void drawFramesUntil(HomeActivity home, BooleanSupplier condition) {
        // Drawing the decor view onto an offscreen bitmap on each poll drives the scroll animation
        // forward until the condition holds.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            home.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }
}
