/*
 * Tests for the My family screen. Members are added through the form that opens from the empty
 * list, then edited and deleted through the SweetAlert that a long press opens. Each result is
 * checked twice: on the laid-out list rows, and in the server's copy read back through a
 * family_member "list" post. The spinner positions in FamilyJobTest choose relationships, and that
 * choice controls the surname fields, the marital status list and the marriage box.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test logs in its own user with no family, through startHome or addForm.
 */
public class FamilyJobTest extends OwnDataJobBase {
    // Positions in the seeded relationship list (0 is the prompt).
    private static final int FATHER = 1, MOTHER = 2, WIFE = 6, SON = 7, MAMA = 15;

    /** Row i of my family as laid out on screen, once the list holds count rows. */
    private View row(int count, int i) {
        // getChildAt(i) below equals row i only while the list is not scrolled, which holds for
        // the one-row lists used here.
        ListView list = screen("my_family").getView().findViewById(R.id.listView);
        // Waiting on both the adapter count and the child count means the data has arrived and the
        // row is laid out.
        waitUntil(() -> list.getAdapter().getCount() == count && list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private JSONArray family(String userId) throws Exception {
        // Reads the server's copy, so the checks do not depend on what the screen caches.
        return post("family_member", "action", "list", "user_id", userId, "lang", "en").getJSONArray("result");
    }

    /** Holds a finger on view past the long-press time, then lifts it, as a user does. */
    private static void longPress(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling past the long-press timeout lets the long-press callback fire while the finger is
        // still down; with a 500 ms timeout, the finger lifts at 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(0, ViewConfiguration.getLongPressTimeout() + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static SweetAlertDialog sweetAlert() {
        // This only works while the latest dialog shown is a SweetAlertDialog, as it is after each
        // long press and button tap in these tests.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void myFamilyMembersAreAddedCalledShownEditedAndDeleted() throws Exception {
        View form = addForm();
        String id = App.preferences.getString("user_id");
        select(form, R.id.etrelationship, SON);
        type(form, R.id.etname, "Rohan");
        type(form, R.id.etfname, "Kiran");
        type(form, R.id.etmobile, "9123456789");
        ((CheckBox) form.findViewById(R.id.cb_marriage)).setChecked(true);
        // The photo comes from the gallery option of the camera chooser, so the save also uploads
        // an avatar.
        form.findViewById(R.id.iv_camera).performClick();
        chooseOption("choose_from_gallery");
        pickPicture();
        form.findViewById(R.id.btnupdate).performClick();

        View row = row(1, 0);
        assertEquals("Rohan Kiran Patel", text(row, R.id.tv_name));
        // On the server, Son is stored as "putra" and the surname id comes from the user's own
        // surname 1.
        JSONObject son = family(id).getJSONObject(0);
        assertEquals("putra", son.getString("relationship"));
        assertEquals(1, son.getInt("surname_id"));
        assertTrue(son.getBoolean("is_marriage_subject"));
        // The avatar URL points at the test server's media/avatar path, which shows that the
        // picture was uploaded.
        assertTrue(son.getString("avatar").startsWith(server.baseUrl() + "media/avatar"));
        row.findViewById(R.id.tv_mobileno).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9123456789", call.getDataString());
        row.findViewById(R.id.rl_main).performClick();
        View detail = screen("member_detail").getView();
        assertEquals("Rohan Kiran Patel", text(detail, R.id.tv_name));
        assertFalse(shown(detail.findViewById(R.id.tv_gender))); // members carry no gender
        detail.findViewById(R.id.iv_back).performClick();

        // A real long press, down and up, is used here so that the release can be checked for not
        // acting as a tap.
        longPress(row(1, 0).findViewById(R.id.rl_main));
        assertEquals(App.getLabel("want_to_edit_delete"), sweetAlert().getContentText());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("member_detail")); // the release is no tap
        // Confirm on the first alert means edit, and it opens the form already filled in.
        sweetAlert().findViewById(R.id.confirm_button).performClick();
        form = screen("member_add_edit").getView();
        assertEquals("Rohan", text(form, R.id.etname));
        type(form, R.id.etstudy, "B.Com");
        form.findViewById(R.id.btnupdate).performClick();
        // The form closing marks a finished save, so the server read that follows sees the new
        // study.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("member_add_edit") == null);
        assertEquals("B.Com", family(id).getJSONObject(0).getString("study"));

        row(1, 0).findViewById(R.id.rl_main).performLongClick();
        // Cancel on the first alert means delete, and it brings up a second, confirming alert.
        sweetAlert().findViewById(R.id.cancel_button).performClick();
        SweetAlertDialog confirm = sweetAlert();
        assertEquals(App.getLabel("yes_delete_it"), confirm.getConfirmText());
        confirm.findViewById(R.id.confirm_button).performClick();
        // The same dialog changes to success type once the delete is done, so it is polled rather
        // than fetched again.
        waitUntil(() -> confirm.getAlerType() == SweetAlertDialog.SUCCESS_TYPE);
        assertEquals(App.getLabel("user_has_been_deleted"), confirm.getContentText());
        assertTrue(shown(screen("my_family").getView().findViewById(R.id.empty)));
        assertEquals(0, family(id).length());
    }

    /** A logged-in user with no family yet opens My family and taps the empty list to add a member. */
    private View addForm() throws Exception {
        startHome("kiran", "Kiran");
        open(R.id.nav_family, "my_family");
        // Waiting for the cached family data means the list load has finished, so the empty view
        // reflects loaded data before it is tapped.
        waitUntil(() -> !App.preferences.getString("data_myfamily").isEmpty());
        screen("my_family").getView().findViewById(R.id.empty).performClick();
        return screen("member_add_edit").getView();
    }

    /** Editing a widowed mother shows and saves her stored marital status, not the list's first entry. */
    @Test
    public void editingAMemberKeepsTheirMaritalStatus() throws Exception {
        View form = addForm();
        select(form, R.id.etrelationship, MOTHER);
        type(form, R.id.etname, "Gita");
        type(form, R.id.etfname, "Ramesh");
        // Entry 1 of a mother's marital list is Widowed.
        select(form, R.id.etmarital_status, 1);
        form.findViewById(R.id.btnupdate).performClick();
        row(1, 0).findViewById(R.id.rl_main).performLongClick();
        sweetAlert().findViewById(R.id.confirm_button).performClick();
        View edit = screen("member_add_edit").getView();
        // Lets pending main-looper work run before the spinner's selection is read.
        settle();
        assertEquals("Widowed", selected(edit, R.id.etmarital_status));
        edit.findViewById(R.id.btnupdate).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("member_add_edit") == null);
        // The shown "Widowed" is saved as lower-case "widowed".
        assertEquals("widowed", family(App.preferences.getString("user_id")).getJSONObject(0).getString("marital_status"));
    }

    /** A member whose name came back empty still opens for editing, with the rest of his data filled in. */
    @Test
    public void aMemberWithAnEmptyNameOpensForEditingWithHisData() throws Exception {
        String id = startHome("kiran", "Kiran").getString("user_id");
        String son = post("family_member", "action", "add", "user_id", id, "lang", "en", "your_name", "Rohan", "father_name", "Kiran",
                "surname_id", "1", "mobileno", "9123456789", "relationship", "putra", "marital_status", "unmarried")
                .getJSONArray("result").getJSONObject(0).getString("user_id");
        // Set on the server after the add, so the app first sees the empty name when the list
        // loads.
        post("family_member", "action", "edit", "user_id", son, "pid", id, "lang", "en", "your_name", "");
        open(R.id.nav_family, "my_family");
        row(1, 0).findViewById(R.id.rl_main).performLongClick();
        sweetAlert().findViewById(R.id.confirm_button).performClick();
        View form = screen("member_add_edit").getView();
        settle();
        assertEquals("9123456789", text(form, R.id.etmobile));
        // The stored "putra" selects "Son" even though the name is empty.
        assertEquals("Son", selected(form, R.id.etrelationship));
    }

    /** The user's own surname is missing from the cached list, so the member's surname list is empty: saving asks for one. */
    @Test
    public void savingWithAnEmptySurnameListAsksForASurname() throws Exception {
        View form = addForm();
        // The cached user gets surname id 7, and the check below shows the member surname spinner
        // has no entries as a result.
        App.preferences.putString2("userdata", new JSONObject(App.preferences.getString("userdata")).put("surname_id", 7).toString());
        select(form, R.id.etrelationship, SON);
        assertEquals(0, spinnerItems(form, R.id.etsname));
        type(form, R.id.etname, "Rohan");
        type(form, R.id.etfname, "Kiran");
        tapRejected(form.findViewById(R.id.btnupdate));
        assertTrue(ShadowToast.showedToast(App.getLabel("please_enter_surname")));
    }

    @Test
    public void memberFormChecksRelationshipNamesSurnameEmailAndMobile() throws Exception {
        View form = addForm();
        tapRejected(form.findViewById(R.id.btnupdate));
        assertTrue(ShadowToast.showedToast(App.getLabel("select_a_family_member")));
        // An empty form gets both toasts and the name errors, but no errors on mobile or email,
        // which are optional while blank.
        assertTrue(ShadowToast.showedToast(App.getLabel("please_enter_surname")));
        assertEquals(App.getLabel("enter_your_name"), error(form, R.id.etname));
        assertEquals(App.getLabel("enter_your_father_husband_name"), error(form, R.id.etfname));
        assertNull(error(form, R.id.etmobile));
        assertNull(error(form, R.id.et_email));

        select(form, R.id.etrelationship, MAMA);
        type(form, R.id.etname, "Suresh");
        type(form, R.id.etfname, "Mohan");
        type(form, R.id.et_email, "suresh@");
        // Both the email without a domain and the nine-digit mobile are rejected.
        type(form, R.id.etmobile, "912345678");
        tapRejected(form.findViewById(R.id.btnupdate));
        assertNull(error(form, R.id.etname));
        // For Mama, the surname check moves to the free-text surname field.
        assertEquals(App.getLabel("please_enter_surname"), error(form, R.id.et_surname));
        assertEquals(App.getLabel("enter_proper_email"), error(form, R.id.et_email));
        assertEquals(App.getLabel("enter_moible_number"), error(form, R.id.etmobile));
    }

    @Test
    public void relationshipChoiceDecidesSurnameFieldsMaritalListAndMarriageBox() throws Exception {
        View form = addForm();
        CheckBox marriage = form.findViewById(R.id.cb_marriage);
        select(form, R.id.etrelationship, SON);
        assertEquals(App.getLabel("father_name"), ((TextView) form.findViewById(R.id.etfname)).getHint().toString());
        // Son offers four marital statuses, starting at Unmarried, and the marriage box is enabled
        // only while Unmarried is chosen.
        assertEquals(4, spinnerItems(form, R.id.etmarital_status));
        assertEquals("Unmarried", selected(form, R.id.etmarital_status));
        assertTrue(marriage.isEnabled());
        select(form, R.id.etmarital_status, 1);
        assertFalse(marriage.isEnabled());

        select(form, R.id.etrelationship, WIFE);
        // For Wife the surname spinner holds only the user's own surname, Patel.
        assertEquals(1, spinnerItems(form, R.id.etsname));
        assertEquals("Patel", selected(form, R.id.etsname));
        assertTrue(shown(form.findViewById(R.id.et_fathername)));
        assertEquals(App.getLabel("father_husband_name"), ((TextView) form.findViewById(R.id.etfname)).getHint().toString());
        // Wife offers three statuses, preset to Married, and the marriage box is disabled.
        assertEquals(3, spinnerItems(form, R.id.etmarital_status));
        assertEquals("Married", selected(form, R.id.etmarital_status));
        assertFalse(marriage.isEnabled());

        // For Mama the surname spinner, the et_fathername field, the committee box and the
        // marriage box are all hidden, and a free-text surname is typed instead.
        select(form, R.id.etrelationship, MAMA);
        assertFalse(shown(form.findViewById(R.id.etsname)));
        assertFalse(shown(form.findViewById(R.id.et_fathername)));
        assertTrue(shown(form.findViewById(R.id.et_surname)));
        assertFalse(shown(form.findViewById(R.id.cb_committe)));
        assertFalse(shown(marriage));
        type(form, R.id.etname, "Suresh");
        type(form, R.id.etfname, "Mohan");
        type(form, R.id.et_surname, "Mehta");
        form.findViewById(R.id.btnupdate).performClick();
        assertEquals("Suresh Mohan Mehta", text(row(1, 0), R.id.tv_name));
        JSONObject mama = family(App.preferences.getString("user_id")).getJSONObject(0);
        // A typed surname is saved with surname_id 0, and the row shows the typed text.
        assertEquals(0, mama.getInt("surname_id"));
        assertEquals("mama", mama.getString("relationship"));
    }

    /**
     * Counts a spinner's adapter entries, including any prompt entry.
     */
    private static int spinnerItems(View form, int id) {
        return ((Spinner) form.findViewById(id)).getAdapter().getCount();
    }
}
