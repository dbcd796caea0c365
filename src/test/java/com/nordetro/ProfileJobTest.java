/*
 * Tests for the profile screens: each starts HomeActivity as a logged-in user, opens the profile
 * detail from the drawer, moves to the edit form and saves. Results are checked in three places:
 * the test server's user record, the cached userdata preference and what the screens show. One
 * test runs a full edit with date, marital status and a cropped photo, then removes the photo. One
 * lets the save's reply land while the activity is stopped, then destroyed. One checks the form's
 * field checks and that an empty email is accepted.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileJobTest extends OwnDataJobBase {

    @Test
    public void myProfileShowsUserCallsAndSavesTheEditedProfile() throws Exception {
        // startHome waits until the surname, marital and relationship lists are cached, so the
        // form's spinners have entries; the returned user_id keys every server lookup below.
        String id = startHome("asha", "Asha").getString("user_id");
        View profile = open(R.id.nav_home, "my_profile_detail").getView();
        assertEquals("Asha Ramesh Patel", text(profile, R.id.tv_name));
        // Tapping the mobile number starts a direct ACTION_CALL with a tel: URI of the stored
        // number.
        profile.findViewById(R.id.tv_mobile).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876543210", call.getDataString());

        profile.findViewById(R.id.iv_edit_profile).performClick();
        // screen waits until the fragment with this tag is resumed, so its fields are filled
        // before they are read.
        View form = screen("profile_edit").getView();
        assertEquals("Asha", text(form, R.id.etname));
        assertEquals("Patel", selected(form, R.id.etsname));
        assertEquals("O+", selected(form, R.id.etbloodgroup));
        type(form, R.id.etname, "Asha Ben");
        // The test expects marital spinner position 1 to be saved as "married".
        select(form, R.id.etmarital_status, 1);
        form.findViewById(R.id.etbday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March; the form writes day/month/year
        // with months from one, which gives the "5/3/1990" checked below.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.iv_camera).performClick();
        // chooseOption matches the entry by its label, so the test does not depend on the order of
        // the dialog's entries.
        chooseOption("choose_from_gallery");
        // pickPicture takes the next started activity as the gallery pick, so it must come right
        // after the gallery option is chosen.
        pickPicture();
        assertEquals(2, field(form.findViewById(R.id.iv_profile), "state")); // the cropped photo, not the letter
        form.findViewById(R.id.btnupdate).performClick();

        // The saved form returns to the detail screen; waiting for it to resume also means the
        // save's reply has been handled.
        profile = screen("my_profile_detail").getView();
        Map<String, Object> stored = server.user(id);
        assertEquals("5/3/1990", stored.get("birth_date"));
        assertEquals("married", stored.get("marital_status"));
        assertTrue(stored.get("avatar").toString().startsWith(server.baseUrl() + "media/avatar"));
        // The uploaded avatar URL must reach both the server record and the cached userdata.
        assertEquals(stored.get("avatar"), new JSONObject(App.preferences.getString("userdata")).getString("avatar"));
        // The drawer header shows the same full name as the detail screen: the edited first name,
        // then "Ramesh", then the surname.
        assertEquals("Asha Ben Ramesh Patel", text(home.findViewById(R.id.nav_view), R.id.tv_fullname));
        assertEquals("Asha Ben Ramesh Patel", text(profile, R.id.tv_name));
        assertEquals("5/3/1990", text(profile, R.id.tv_birthdate));
        assertEquals("Profile updated successfully", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.iv_edit_profile).performClick();
        form = screen("profile_edit").getView();
        form.findViewById(R.id.iv_camera).performClick();
        // Removing the picture and saving stores an empty avatar on the server and in the cache.
        chooseOption("remove_profile_picture");
        form.findViewById(R.id.btnupdate).performClick();
        screen("my_profile_detail");
        assertEquals("", server.user(id).get("avatar"));
        assertEquals("", new JSONObject(App.preferences.getString("userdata")).getString("avatar"));
    }

    /** The save's reply arrives after the user left the app: first while it is in the background, then after it was closed. */
    @Test
    public void profileSaveArrivingAfterTheUserLeftIsKept() throws Exception {
        String id = startHome("ravi", "Ravi").getString("user_id");
        open(R.id.nav_home, "my_profile_detail").getView().findViewById(R.id.iv_edit_profile).performClick();
        View form = screen("profile_edit").getView();
        // Two passes: the first save's reply lands while the app is stopped, the second after the
        // activity was also destroyed.
        for (String father : new String[] {"Mohan", "Mahesh"}) {
            type(form, R.id.etfname, father);
            // The toast record is cleared first, so the check below sees only this pass's toast.
            ShadowToast.reset();
            form.findViewById(R.id.btnupdate).performClick();
            // The activity stops right after the tap, so the reply arrives while no screen is
            // showing.
            homeController.pause().stop();
            if (father.equals("Mahesh")) homeController.destroy();
            // With no visible screen to watch, the wait is on the cached userdata instead.
            waitUntil(() -> App.preferences.getString("userdata").contains(father));
            assertEquals(father, server.user(id).get("father_name"));
            assertEquals("Profile updated successfully", ShadowToast.getTextOfLatestToast());
            // Only the first pass brings the activity back, so the second tap hits a running form.
            if (father.equals("Mohan")) homeController.restart().start().resume();
        }
    }

    @Test
    public void profileFormRejectsMissingOrBadFieldsAndTakesAnEmptyEmail() throws Exception {
        String id = startHome("meena", "Meena").getString("user_id");
        open(R.id.nav_home, "my_profile_detail").getView().findViewById(R.id.iv_edit_profile).performClick();
        View form = screen("profile_edit").getView();
        // A name of spaces counts as empty, nine digits are too few, "meena@" is no valid email,
        // and surname position 0 counts as none chosen.
        type(form, R.id.etname, "  ");
        type(form, R.id.etfname, "");
        type(form, R.id.etmobile, "987654321");
        type(form, R.id.et_email, "meena@");
        select(form, R.id.etsname, 0);
        // tapRejected asserts that no new dialog appeared, which means no request went out.
        tapRejected(form.findViewById(R.id.btnupdate));
        assertEquals(App.getLabel("enter_your_name"), error(form, R.id.etname));
        assertEquals(App.getLabel("enter_your_father_name"), error(form, R.id.etfname));
        assertEquals(App.getLabel("enter_moible_number"), error(form, R.id.etmobile));
        assertEquals(App.getLabel("enter_proper_email"), error(form, R.id.et_email));
        // A missing surname is reported by a toast, not by a field error.
        assertEquals(App.getLabel("please_enter_surname"), ShadowToast.getTextOfLatestToast());

        type(form, R.id.etname, "Meena");
        type(form, R.id.etfname, "Mohan");
        type(form, R.id.etmobile, "9876543210");
        // An empty email passes the checks and is stored as "".
        type(form, R.id.et_email, "");
        select(form, R.id.etsname, 2);
        form.findViewById(R.id.btnupdate).performClick();
        assertNull(error(form, R.id.etname));
        assertNull(error(form, R.id.etmobile));
        // The save runs asynchronously, so the test waits for the server record before checking;
        // surname position 2 is expected to be stored as surname_id 2.
        waitUntil(() -> "Mohan".equals(server.user(id).get("father_name")));
        assertEquals(2, server.user(id).get("surname_id"));
        assertEquals("", server.user(id).get("email"));
    }
}
