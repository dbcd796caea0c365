/*
 * Tests of the login screen in StartActivity. openLogin caches the English words and presses
 * English, and logIn fills the two fields and taps the login button. The tests cover a successful
 * login through to the drawer header, a reply that arrives after the screen has been recreated,
 * the empty-field checks, a wrong password clearing a stale session, the forgot-password dialog's
 * e-mail checks and server replies, and logout from the drawer. Results are read from toasts,
 * App.preferences and the activity the screen starts, and server messages are fetched by repeating
 * the same request.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTestBase {

    /** Starts the app with the English words cached and picks English, which opens the login screen. */
    private StartActivity openLogin() throws Exception {
        // The words are stored before the activity starts, so App.getLabel and the screen use the
        // same English labels.
        App.saveWords(post("word", "lang", "en").toString());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.findViewById(R.id.btn_english).performClick();
        // Waits for the language choice to finish opening the login screen.
        settle();
        return activity;
    }

    private static void logIn(StartActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.etuser)).setText(username);
        ((EditText) activity.findViewById(R.id.etpass)).setText(password);
        activity.findViewById(R.id.btnlogin).performClick();
    }

    @Test
    public void registeredUserLogsInAndSeesNameInDrawer() throws Exception {
        registerUser("amit", "secret123", "Amit");
        StartActivity activity = openLogin();

        // The spaces around the username are dropped before sending, since this login succeeds,
        // whereas the trailing space in the password at 478 makes the login fail.
        logIn(activity, " amit ", "secret123");
        waitUntil(activity::isFinishing);

        // The expected toast is the server's success message, fetched by sending the same
        // credentials again.
        assertEquals(post("login", "username", "amit", "password", "secret123").getString("message"), ShadowToast.getTextOfLatestToast());
        assertTrue(App.preferences.getBoolean("login"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The full name is the name, the father name and the surname, each followed by a space.
        assertEquals("Amit Ramesh Patel ", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_fullname)).getText().toString());
        assertEquals("amit", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_username)).getText().toString());
    }

    /** The phone is turned while the login request runs: the new start screen opens home. */
    @Test
    public void loginReplyAfterTheScreenTurnedOpensHome() throws Exception {
        registerUser("amit", "secret123", "Amit");
        grantPermissions();
        StartActivity activity = openLogin();
        // The server's lock is held across recreate, so the login reply is handled only after the
        // old activity is gone and must reach the new one.
        synchronized (server) { // the server answers only once the screen has turned
            logIn(activity, "amit", "secret123");
            activity.recreate();
        }
        // The recreated StartActivity replaces the static activityContext, and it is this new
        // instance that finishes and opens home.
        waitUntil(() -> StartActivity.activityContext != activity);
        StartActivity turned = (StartActivity) StartActivity.activityContext;
        waitUntil(turned::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.preferences.getBoolean("login"));
    }

    /** The app's empty-field messages send nothing; a wrong password shows the server's message and clears any session. */
    @Test
    public void loginFieldChecksAndWrongPassword() throws Exception {
        registerUser("amit", "secret123", "Amit");
        StartActivity activity = openLogin();

        // Blank fields count as empty after trimming; both empty give the combined message, and
        // otherwise the username is checked before the password.
        logIn(activity, " ", " ");
        assertEquals(App.getLabel("enter_username_password"), ShadowToast.getTextOfLatestToast());
        logIn(activity, "", "secret123");
        assertEquals(App.getLabel("enter_username"), ShadowToast.getTextOfLatestToast());
        logIn(activity, "amit", "  ");
        assertEquals(App.getLabel("enter_password"), ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown, so none of the three taps started a request.
        assertNull(ShadowDialog.getLatestDialog());

        // A stale session is stored so that the refused login can be seen to clear it.
        App.preferences.putString2("user_id", "stale");
        App.preferences.putBoolean2("login", true);
        logIn(activity, "amit", "secret123 ");
        // The message for any wrong password is fetched by sending the password "x".
        String refused = post("login", "username", "amit", "password", "x").getString("message");
        waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(App.preferences.getBoolean("login"));
        assertEquals("", App.preferences.getString("user_id"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forgotPasswordRejectsMalformedAddressAndSendsGoodOne() throws Exception {
        registerUser("amit", "secret123", "Amit");
        StartActivity activity = openLogin();
        activity.findViewById(R.id.tv_forgotpass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.et_forgot_email);

        // An address without a dot after the @ is refused on the field itself, and nothing is
        // sent.
        email.setText("amit@example");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(App.getLabel("enter_proper_email"), email.getError().toString());

        email.setText("amit@example.com");
        dialog.findViewById(R.id.ok).performClick();
        // For a known address, the server's reply becomes the toast, the field error is cleared
        // and the dialog closes.
        String sent = post("forgot", "email", "amit@example.com").getString("message");
        waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(email.getError());
        assertFalse(dialog.isShowing());
    }

    /** The forgot e-mail check: blank and space-padded addresses are refused on the field; an unknown one keeps the dialog open. */
    @Test
    public void forgotEmailCheck() throws Exception {
        StartActivity activity = openLogin();
        activity.findViewById(R.id.tv_forgotpass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.et_forgot_email);

        // Empty, blank, space-padded and @-less addresses each give the field error; the error is
        // cleared before each case so that a previous one cannot satisfy the check.
        for (String bad : new String[] {"", "   ", " amit@example.com", "amit.example.com"}) {
            email.setError(null);
            email.setText(bad);
            dialog.findViewById(R.id.ok).performClick();
            // String.valueOf turns a missing error into "null", so a failure prints readably
            // together with the bad input as its message.
            assertEquals(bad, App.getLabel("enter_proper_email"), String.valueOf(email.getError()));
        }
        assertTrue(dialog.isShowing());

        email.setText("nobody@example.com");
        dialog.findViewById(R.id.ok).performClick();
        // An unknown address gets the server's refusal as a toast, but the dialog stays open for
        // another try.
        String refused = post("forgot", "email", "nobody@example.com").getString("message");
        waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutClearsSessionAndReturnsToStart() throws Exception {
        logIn("amit", "secret123", "Amit");
        // A cached business list is stored to show that logout clears per-user caches.
        App.preferences.putString2("data_mybusiness", "[]");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The words are read before logout to check afterwards that they survive it.
        String words = App.preferences.getString("words");

        NavigationView nav = home.findViewById(R.id.nav_view);
        // Runs the drawer's logout item as if it had been tapped.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);

        assertTrue(home.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", App.preferences.getString("user_id"));
        assertEquals("", App.preferences.getString("userdata"));
        assertFalse(App.preferences.getBoolean("login"));
        // Logout also forgets the language choice and resets the language to "en", while keeping
        // the cached words.
        assertFalse(App.preferences.getBoolean("select_language"));
        assertEquals("en", App.preferences.getString("language"));
        assertEquals("", App.preferences.getString("data_mybusiness"));
        assertEquals(words, App.preferences.getString("words"));
    }
}
