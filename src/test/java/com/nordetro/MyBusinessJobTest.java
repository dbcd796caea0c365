/*
 * Tests of the user's own business list opened from the drawer: adding a business with a banner,
 * editing it, sharing it through a chooser and WhatsApp, a banner download that breaks off,
 * deleting, the add form's checks, and the status label, background and delete button of each row.
 * startHome logs in and opens home, open goes through a drawer item, and the server's business
 * list is read directly to check what the screen sent. The list loads in the background, so rows
 * are read only after the adapter count and the laid-out children are both there.
 */
package com.nordetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyBusinessJobTest extends OwnDataJobBase {

    private ListView rows() {
        // The list view of the business screen that is shown at call time.
        return screen("my_business_list").getView().findViewById(R.id.listView);
    }

    /** Row i as laid out on screen, once the list holds count rows. */
    private View row(int count, int i) {
        ListView list = rows();
        // Waits for both the adapter count and the layout, because the list refills after each
        // save.
        waitUntil(() -> list.getAdapter().getCount() == count && list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // Polls until the home activity has started something, since sharing first downloads the
        // banner in the background.
        waitUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    private JSONArray ownBusinesses(String userId) throws Exception {
        // The user's businesses as the server stores them, used to check what the form sent.
        return post("business", "action", "list", "user_id", userId, "lang", "en").getJSONArray("result");
    }

    @Test
    public void myBusinessesAreAddedEditedSharedAndDeleted() throws Exception {
        String id = startHome("ravi", "Ravi").getString("user_id");
        App.imagePath = "";
        open(R.id.nav_business_list, "my_business_list");
        // The business list is cached in preferences once it has loaded, even when it is empty.
        waitUntil(() -> !App.preferences.getString("data_mybusiness").isEmpty());
        TextView empty = screen("my_business_list").getView().findViewById(R.id.empty);
        // With no businesses, the empty view shows, and tapping it opens the add form.
        assertTrue(shown(empty));
        empty.performClick();
        View form = screen("add_business").getView();
        type(form, R.id.et_businame, "Ravi Dairy");
        type(form, R.id.et_busides, "Fresh milk");
        type(form, R.id.et_businumber, "9876500000");
        form.findViewById(R.id.iv_banner).performClick();
        // The banner is picked through the gallery option of the chooser.
        chooseOption("choose_from_gallery");
        pickPicture();
        form.findViewById(R.id.btn_business).performClick();

        View row = row(1, 0);
        assertEquals("Ravi Dairy", text(row, R.id.tv_business_name));
        // A new business shows as pending.
        assertEquals(App.getLabel("status_pending"), text(row, R.id.tv_status));
        String banner = ownBusinesses(id).getJSONObject(0).getString("image");
        // The uploaded banner is stored under the server's media/banner path.
        assertTrue(banner.startsWith(server.baseUrl() + "media/banner"));

        // Edit opens the same form filled with the row's values; only the description is changed.
        row.findViewById(R.id.tv_edit).performClick();
        form = screen("add_business").getView();
        assertEquals("Ravi Dairy", text(form, R.id.et_businame));
        type(form, R.id.et_busides, "Milk and ghee");
        form.findViewById(R.id.btn_business).performClick();
        waitUntil(() -> "Milk and ghee".equals(text(row(1, 0), R.id.tv_tagline)));
        // Saving without picking a new banner keeps the stored banner URL.
        assertEquals(banner, ownBusinesses(id).getJSONObject(0).getString("image"));

        row(1, 0).findViewById(R.id.tv_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the name, ":- " and the description, e.g. "Ravi Dairy:- Milk and
        // ghee".
        assertEquals("Ravi Dairy:- Milk and ghee", share.getStringExtra(Intent.EXTRA_TEXT));
        String file = banner.substring(banner.lastIndexOf('/') + 1);
        // The stream is the provider URI of the banner file, named by the last segment of the
        // banner URL under Business Data.
        assertEquals(Uri.parse("content://com.nordetro.provider/business_data/" + file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Village Directory/Business Data/" + file).length() > 0);
        row(1, 0).findViewById(R.id.tv_whatsapp).performClick();
        Intent whatsapp = shadowOf(home).getNextStartedActivity();
        // WhatsApp gets the same stream, aimed at its package.
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(share.getParcelableExtra(Intent.EXTRA_STREAM), whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
        String broken = brokenMediaHost() + "dairy.jpg"; // a banner whose download breaks off is not kept as stored
        ((JSONObject) rows().getAdapter().getItem(0)).put("image", broken);
        row(1, 0).findViewById(R.id.tv_share).performClick();
        waitUntil(() -> App.getLabel("error_occurred_try_again").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Village Directory/Business Data/dairy.jpg").exists());

        row(1, 0).findViewById(R.id.tv_delete).performClick();
        waitUntil(() -> shown(screen("my_business_list").getView().findViewById(R.id.empty)));
        // Deleting the only business brings back the empty view, and the server list is empty too.
        assertEquals(0, ownBusinesses(id).length());
    }

    @Test
    public void businessFormNeedsNameDescriptionTenCharPhoneAndABannerToAdd() throws Exception {
        startHome("ravi", "Ravi");
        App.imagePath = "";
        open(R.id.nav_business_list, "my_business_list");
        waitUntil(() -> !App.preferences.getString("data_mybusiness").isEmpty());
        screen("my_business_list").getView().findViewById(R.id.empty).performClick();
        screen("add_business").getView().findViewById(R.id.iv_banner).performClick();
        chooseOption("choose_from_gallery");
        pickPicture();
        // Back leaves the form after a banner was picked; the next form must still report the
        // banner as missing.
        home.onBackPressed(); // a banner picked on a form left unsent does not count for the next one
        screen("my_business_list").getView().findViewById(R.id.empty).performClick();
        View form = screen("add_business").getView();
        // A blank name, no description, a nine-digit phone and no banner each report their own
        // error at once.
        type(form, R.id.et_businame, " ");
        type(form, R.id.et_businumber, "987650000");
        tapRejected(form.findViewById(R.id.btn_business));
        assertEquals(App.getLabel("please_enter_business_name"), error(form, R.id.et_businame));
        assertEquals(App.getLabel("please_enter_business_des"), error(form, R.id.et_busides));
        assertEquals(App.getLabel("please_enter_business_phone"), error(form, R.id.et_businumber));
        assertEquals(App.getLabel("please_select_banner"), ShadowToast.getTextOfLatestToast());

        type(form, R.id.et_businame, "Tea Stall");
        type(form, R.id.et_busides, "Masala tea");
        type(form, R.id.et_businumber, "9876500000");
        ShadowToast.reset();
        // With the fields fixed, only the banner is still missing; the toast is reset so that this
        // message must come from this tap.
        tapRejected(form.findViewById(R.id.btn_business));
        assertNull(error(form, R.id.et_businame));
        assertNull(error(form, R.id.et_businumber));
        assertEquals(App.getLabel("please_select_banner"), ShadowToast.getTextOfLatestToast());

        File saved = new File(Environment.getExternalStorageDirectory(), "Business/business_banner.jpg");
        // A folder now sits where the picked banner is saved, so picking fails with the error
        // toast and leaves no banner.
        assertTrue(saved.delete() && new File(saved, "kept").mkdirs()); // a folder in its place: the banner cannot be written
        form.findViewById(R.id.iv_banner).performClick();
        chooseOption("choose_from_gallery");
        pickPicture();
        assertEquals(App.getLabel("error_occurred_try_again"), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tapRejected(form.findViewById(R.id.btn_business));
        assertEquals(App.getLabel("please_select_banner"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusRowsShowTheirLabelAndBackgroundAndApprovedOnesCannotBeDeleted() throws Exception {
        String id = startHome("ravi", "Ravi").getString("user_id");
        String[] statuses = {"pending", "approved", "rejected"};
        for (String status : statuses) {
            // The three businesses are added through the server in the order of statuses, which
            // the indexes below rely on.
            post("business", "action", "add", "user_id", id, "name", status + " shop", "short_desc", "", "mobileno", "9876500000", "lang", "en");
        }
        JSONArray own = ownBusinesses(id);
        // Each business gets its status by index in the server's list.
        for (int i = 0; i < statuses.length; i++) server.setBusinessStatus(own.getJSONObject(i).getString("business_id"), statuses[i]);
        open(R.id.nav_business_list, "my_business_list");
        ListView list = rows();
        waitUntil(() -> list.getAdapter().getCount() == 3);

        String[] labels = {"status_pending", "status_approved", "status_reject"};
        int[] backgrounds = {R.drawable.tv_pending_bg, R.drawable.tv_accept_bg, R.drawable.tv_reject_bg};
        // Only an approved business hides its delete button; edit stays visible for every status.
        boolean[] deletable = {true, false, true};
        for (int i = 0; i < statuses.length; i++) {
            // Each row is built straight from the adapter, so all three are checked whether or not
            // they are laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView status = row.findViewById(R.id.tv_status);
            assertEquals(App.getLabel(labels[i]), status.getText().toString());
            assertEquals(backgrounds[i], shadowOf(status.getBackground()).getCreatedFromResId());
            assertEquals(deletable[i], row.findViewById(R.id.tv_delete).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, row.findViewById(R.id.tv_edit).getVisibility());
        }
    }
}
