/*
 * Tests for the change-password and feedback screens, run against the stub server. Each test logs
 * in, builds HomeActivity and opens a drawer item, then fills fields by id and clicks the screen's
 * button. Successful sends wait for a given toast and then check the fields and what the server
 * holds, using direct post calls or server.feedback(). Invalid sends click without waiting, read
 * each field's error, and settle before checking that nothing was sent or shown.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.nordetro.Activity.HomeActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestBase {

    /**
     * Set by openFromDrawer; field, submit and the button clicks read views from it, so each test
     * must call openFromDrawer first.
     */
    private HomeActivity home;

    /** Logs in and opens a drawer item of HomeActivity. */
    private void openFromDrawer(int itemId) throws Exception {
        // The session is saved before the activity is built, so it is already in place when
        // HomeActivity starts.
        logIn("asha", "oldpass12", "Asha");
        grantPermissions();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /**
     * Returns the EditText so a test can check its text or error later; calling it again with the
     * same id only replaces the text.
     */
    private EditText field(int id, String text) {
        EditText field = home.findViewById(id);
        field.setText(text);
        return field;
    }

    private void submit(int buttonId, String toast) {
        // Clearing the toast record first keeps a toast from an earlier step from ending the wait;
        // waitUntil fails after 300 tries if the text never appears.
        ShadowToast.reset();
        home.findViewById(buttonId).performClick();
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String error(EditText field) {
        // Null means no error is set, so assertNull means the field passed.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void changePasswordReplacesTheOldOne() throws Exception {
        openFromDrawer(R.id.nav_change_password);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("change_password").isResumed());
        assertEquals(App.getLabel("change_password"), home.getSupportActionBar().getTitle());

        EditText old = field(R.id.etoldpass, "oldpass12");
        field(R.id.etpass, "newpass34");
        field(R.id.et_re_pass, "newpass34");
        submit(R.id.btnchange, "Password changed successfully");

        assertEquals("", old.getText().toString());
        assertFalse(post("login", "username", "asha", "password", "oldpass12", "lang", "en").getBoolean("status"));
        assertTrue(post("login", "username", "asha", "password", "newpass34", "lang", "en").getBoolean("status"));
    }

    @Test
    public void changePasswordChecksItsFieldsAndTheOldPassword() throws Exception {
        openFromDrawer(R.id.nav_change_password);
        // The old password is only a space, and the test expects it to get the same error as an
        // empty field.
        EditText old = field(R.id.etoldpass, " "), pass = field(R.id.etpass, ""), retype = field(R.id.et_re_pass, "");
        home.findViewById(R.id.btnchange).performClick();
        assertEquals(App.getLabel("please_enter_old_password"), error(old));
        assertEquals(App.getLabel("enter_password"), error(pass));
        assertEquals(App.getLabel("enter_password"), error(retype));

        field(R.id.etoldpass, "oldpass12");
        // "short" has five characters, which the test expects to be rejected with the
        // above-8-characters message.
        field(R.id.etpass, "short");
        field(R.id.et_re_pass, "short");
        home.findViewById(R.id.btnchange).performClick();
        assertNull(error(old));
        assertEquals(App.getLabel("enter_above_8_char"), error(pass));
        assertEquals(App.getLabel("enter_above_8_char"), error(retype));

        field(R.id.etpass, "newpass34");
        field(R.id.et_re_pass, "newpass35");
        home.findViewById(R.id.btnchange).performClick();
        assertNull(error(pass));
        assertEquals(App.getLabel("password_retype_pass_not_match"), error(retype));
        // settle gives any request time to answer; a null latest toast shows these invalid sends
        // produced no toast.
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        field(R.id.etoldpass, "wrongpass");
        field(R.id.et_re_pass, "newpass34");
        // With the wrong old password the server refuses, the field keeps its text, and the old
        // password still logs in.
        submit(R.id.btnchange, "Old password is wrong");
        assertEquals("wrongpass", old.getText().toString());
        assertTrue(post("login", "username", "asha", "password", "oldpass12", "lang", "en").getBoolean("status"));
    }

    @Test
    public void feedbackIsStoredByTheServer() throws Exception {
        openFromDrawer(R.id.nav_feedback);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("about_us").isResumed());
        assertEquals(App.getLabel("feedback"), home.getSupportActionBar().getTitle());

        // The spaces around the name and the email are there so the test can check that the stored
        // values come back trimmed.
        EditText name = field(R.id.et_name, " Asha ");
        field(R.id.et_mobile, "9876543210");
        field(R.id.et_email, "asha@example.com ");
        field(R.id.et_description, "Please add the temple timings");
        submit(R.id.btnfeedback, "Thank you for your feedback");

        assertEquals("", name.getText().toString());
        assertEquals(1, server.feedback().size());
        Map<String, String> stored = server.feedback().get(0);
        assertEquals(App.preferences.getString("user_id"), stored.get("user_id"));
        assertEquals("Asha", stored.get("name"));
        assertEquals("9876543210", stored.get("mobileno"));
        assertEquals("asha@example.com", stored.get("email"));
        assertEquals("Please add the temple timings", stored.get("msg"));
        assertEquals("en", stored.get("lang"));
    }

    @Test
    public void feedbackChecksItsFieldsAndSendsEmailOnlyWhenGiven() throws Exception {
        openFromDrawer(R.id.nav_feedback);
        EditText name = field(R.id.et_name, ""), mobile = field(R.id.et_mobile, ""),
                email = field(R.id.et_email, ""), description = field(R.id.et_description, " ");
        home.findViewById(R.id.btnfeedback).performClick();
        assertEquals(App.getLabel("enter_your_name"), error(name));
        assertEquals(App.getLabel("enter_moible_number"), error(mobile));
        assertEquals(App.getLabel("enter_description"), error(description));
        assertNull(error(email));

        field(R.id.et_name, "Asha");
        // Nine digits fail the mobile check, and "asha@example" fails the email format check.
        field(R.id.et_mobile, "987654321");
        field(R.id.et_description, "Hello");
        field(R.id.et_email, "asha@example");
        home.findViewById(R.id.btnfeedback).performClick();
        assertNull(error(name));
        assertNull(error(description));
        assertEquals(App.getLabel("enter_moible_number"), error(mobile));
        assertEquals(App.getLabel("enter_proper_email"), error(email));
        settle();
        // After settle, the server has stored no feedback from the two invalid sends.
        assertTrue(server.feedback().isEmpty());

        field(R.id.et_mobile, "9876543210");
        // An empty email is allowed, and the stored entry then has no email key at all.
        field(R.id.et_email, "");
        submit(R.id.btnfeedback, "Thank you for your feedback");
        assertEquals(1, server.feedback().size());
        assertFalse(server.feedback().get(0).containsKey("email"));
    }
}
