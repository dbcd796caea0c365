package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FamilyJobTest extends OwnDataJobBase {
    // Positions in the seeded relationship list (0 is the prompt).
    private static final int FATHER = 1, WIFE = 6, SON = 7, MAMA = 15;

    /** Row i of my family as laid out on screen, once the list holds count rows. */
    private View row(int count, int i) {
        ListView list = screen("my_family").getView().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == count && list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private JSONArray family(String userId) throws Exception {
        return post("family_member", "action", "list", "user_id", userId, "lang", "en").getJSONArray("result");
    }

    private static SweetAlertDialog sweetAlert() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void myFamilyMembersAreAddedCalledShownEditedAndDeleted() throws Exception {
        String id = startHome("kiran", "Kiran").getString("user_id");
        open(R.id.nav_family, "my_family");
        waitUntil(() -> !App.preferences.getString("data_myfamily").isEmpty());
        screen("my_family").getView().findViewById(R.id.empty).performClick();
        View form = screen("member_add_edit").getView();
        select(form, R.id.etrelationship, SON);
        type(form, R.id.etname, "Rohan");
        type(form, R.id.etfname, "Kiran");
        type(form, R.id.etmobile, "9123456789");
        select(form, R.id.etmarital_status, 0);
        ((CheckBox) form.findViewById(R.id.cb_marriage)).setChecked(true);
        form.findViewById(R.id.iv_camera).performClick();
        chooseOption("choose_from_gallery");
        pickPicture();
        form.findViewById(R.id.btnupdate).performClick();

        View row = row(1, 0);
        assertEquals("Rohan Kiran Patel", text(row, R.id.tv_name));
        JSONObject son = family(id).getJSONObject(0);
        assertEquals("putra", son.getString("relationship"));
        assertEquals(1, son.getInt("surname_id"));
        assertTrue(son.getBoolean("is_marriage_subject"));
        assertTrue(son.getString("avatar").startsWith(server.baseUrl() + "media/avatar"));
        row.findViewById(R.id.tv_mobileno).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9123456789", call.getDataString());
        row.findViewById(R.id.rl_main).performClick();
        assertEquals("Rohan Kiran Patel", text(screen("member_detail").getView(), R.id.tv_name));
        home.onBackPressed();

        row(1, 0).findViewById(R.id.rl_main).performLongClick();
        assertEquals(App.getLabel("want_to_edit_delete"), sweetAlert().getContentText());
        sweetAlert().findViewById(R.id.confirm_button).performClick();
        form = screen("member_add_edit").getView();
        assertEquals("Rohan", text(form, R.id.etname));
        type(form, R.id.etstudy, "B.Com");
        form.findViewById(R.id.btnupdate).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("member_add_edit") == null);
        assertEquals("B.Com", family(id).getJSONObject(0).getString("study"));

        row(1, 0).findViewById(R.id.rl_main).performLongClick();
        sweetAlert().findViewById(R.id.cancel_button).performClick();
        SweetAlertDialog confirm = sweetAlert();
        assertEquals(App.getLabel("yes_delete_it"), confirm.getConfirmText());
        confirm.findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> confirm.getAlerType() == SweetAlertDialog.SUCCESS_TYPE);
        assertEquals(App.getLabel("user_has_been_deleted"), confirm.getContentText());
        assertTrue(shown(screen("my_family").getView().findViewById(R.id.empty)));
        assertEquals(0, family(id).length());
    }
}
