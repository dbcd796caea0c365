/*
 * Robolectric tests of StartActivity's language screen and of App's word list cache. Each test
 * builds the activity, drives it with clicks, back presses or permission answers, and then checks
 * App.preferences, App.getLabel, toasts, the fragment back stack or the next started activity.
 * Expected words are fetched from the test server with post in the same test, so no label text is
 * written into the tests. Fetches run in the background, so every check that follows one first
 * polls with waitUntil. App.preferences and StartActivity.activityContext are static and are read
 * across the activity's life.
 */
package com.nordetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StartJobsTest extends AppTestBase {

    @Test
    public void startShowsLanguageScreenAndCachesWordsAndSurnames() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(shown(activity.findViewById(R.id.btn_english)));
        assertTrue(shown(activity.findViewById(R.id.btn_gujarati)));
        // The start screen fetches both lists in the background after setup. Asserting before both
        // are non-empty would race those requests.
        waitUntil(() -> !App.preferences.getString("words").isEmpty()
                && !App.preferences.getString("surname_data").isEmpty());
        assertEquals(post("word", "lang", "en").getJSONObject("result").getString("login"), App.getLabel("login"));
        // Re-serialising the cached string puts both sides into the same JSON text form, so
        // spacing and escaping differences cannot fail the match.
        assertEquals(post("surname", "lang", "en").toString(), new JSONObject(App.preferences.getString("surname_data")).toString());

        // Back press rule as exercised here: the first press only warns with a toast. A press
        // within the window finishes the activity.
        activity.onBackPressed();
        assertEquals(App.getLabel("click_back_to_exit"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Idling 2.1 s lets the first warning expire. The next press therefore only warns again,
        // and the third press, made at once, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A denial that may still be prompted for asks again for what is still missing; one answered at once ("don't ask
     * again": no rationale to show) asks no more; both store false. A grant recreates the screen and stores true.
     */
    @Test
    public void permissionAnswers() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // At start the activity asks for five permissions in one request.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // READ_EXTERNAL_STORAGE is among the five asked and may show a rationale, so the denial
        // that follows counts as one that may still be prompted for.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // Only the three permissions not yet granted are asked again. The two storage permissions
        // granted above are left out.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, again.requestedPermissions);
        assertEquals(1, again.requestCode);
        assertFalse(App.preferences.getBoolean("permission"));

        // The three now asked have no rationale to show ("don't ask again"), so no new request is
        // made and the last one stays the same object.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
        assertFalse(App.preferences.getBoolean("permission"));

        grantPermissions();
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(App.preferences.getBoolean("permission"));
        // A grant recreates the screen, which replaces the static activityContext. Waiting for it
        // to change avoids reading the old instance.
        waitUntil(() -> StartActivity.activityContext != activity);
        StartActivity recreated = (StartActivity) StartActivity.activityContext;
        // The recreated screen has one fragment pushed on its back stack.
        assertEquals(1, recreated.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Delivers the answer to the last permission request the way the platform does. */
    static void answerPermissions(Activity activity, int answer) {
        // Every permission in the last request gets the same answer.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        Arrays.fill(answers, answer);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers);
        // The request code is fixed at 1, which is the code the repeated request is asserted to
        // use.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data);
    }

    /** A reply with Gujarati as raw UTF-8 (not as backslash-u escapes) is read as UTF-8 and shown intact. */
    @Test
    public void rawUtf8WordsReachTheScreenIntact() throws Exception {
        // The expected Gujarati text is fetched before the server stops escaping non-ASCII, so the
        // reference value does not itself depend on UTF-8 decoding.
        String login = post("word", "lang", "gu").getJSONObject("result").getString("login");
        server.asciiOnly(false);
        // Storing "gu" before the activity starts makes its start-up fetch load the Gujarati list,
        // sent as raw UTF-8.
        App.preferences.putString2("language", "gu");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil(() -> !App.preferences.getString("words").isEmpty());
        assertEquals(login, App.getLabel("login"));

        activity.findViewById(R.id.btn_gujarati).performClick();
        waitUntil(() -> activity.findViewById(R.id.btnlogin) != null);
        assertEquals(login, ((Button) activity.findViewById(R.id.btnlogin)).getText().toString());
    }

    /** Language choice on a fresh install, English words cached by the start: Gujarati fetches its own list, stores the language and opens login. */
    @Test
    public void gujaratiLoadsItsWordsAndOpensLogin() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The English list cached at start must be in place first. Otherwise the Gujarati fetch
        // would race the start-up fetch.
        waitUntil(() -> !App.preferences.getString("words").isEmpty());

        activity.findViewById(R.id.btn_gujarati).performClick();
        waitUntil(() -> activity.findViewById(R.id.btnlogin) != null);

        assertEquals("gu", App.preferences.getString("language"));
        String login = post("word", "lang", "gu").getJSONObject("result").getString("login");
        assertEquals(login, ((Button) activity.findViewById(R.id.btnlogin)).getText().toString());
        assertTrue(shown(activity.findViewById(R.id.btnlogin)));
        // The single back-stack entry is the login fragment the click pushed.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Language choice with words cached in the chosen language: they are reused at once, and a stored login goes straight to the home screen. */
    @Test
    public void cachedWordsAndStoredLoginOpenHome() throws Exception {
        logIn("amit", "secret123", "Amit");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        // The test checks right after the click, with no wait. This holds only because the cached
        // English words are used without a fetch.
        activity.findViewById(R.id.btn_english).performClick();

        assertEquals("en", App.preferences.getString("language"));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** App.saveWords / getLabel: a good reply replaces the words and is cached; a bad one returns false and keeps them. */
    @Test
    public void wordListParseAndLookUp() throws Exception {
        String english = post("word", "lang", "en").toString();
        assertTrue(App.saveWords(english));
        assertEquals(english, App.preferences.getString("words"));
        assertEquals(new JSONObject(english).getJSONObject("result").getString("logout"), App.getLabel("logout"));
        // An unknown key gives the key itself back.
        assertEquals("no_such_key", App.getLabel("no_such_key"));

        // Rejected replies: null, empty, not JSON, status false, no result, result not an object,
        // and status given as the number 1. Each one leaves the stored string and the labels as
        // they were.
        for (String bad : new String[] {null, "", "<html>500</html>", "{\"status\":false,\"result\":{\"logout\":\"x\"}}",
                "{\"status\":true}", "{\"status\":true,\"result\":[1]}", "{\"status\":1,\"result\":{}}"}) {
            assertFalse(bad, App.saveWords(bad));
            assertEquals(english, App.preferences.getString("words"));
            assertEquals(new JSONObject(english).getJSONObject("result").getString("logout"), App.getLabel("logout"));
        }
        // A status of the string "true" is accepted. The new list replaces the old one whole, so
        // "login" now falls back to the key itself.
        assertTrue(App.saveWords("{\"status\":\"true\",\"result\":{\"logout\":\"Bye\"}}"));
        assertEquals("Bye", App.getLabel("logout"));
        assertEquals("login", App.getLabel("login"));
    }
}
