/*
 * Robolectric tests of the village tab (BusinessFragment) inside HomeActivity. addBusiness seeds
 * the test server with businesses, each owned by a newly registered user and set to a chosen
 * review status. A viewer then logs in and opens home. The tests wait for the slider and the
 * business list to fill, then click the call, share and WhatsApp controls and check the started
 * intents. They also check the banner file that sharing writes under external storage, whose path
 * storedBanner derives from the banner URL.
 */
package com.nordetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.profile.BusinessFragment;

import ir.apend.slider.ui.Slider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VillageTabJobTest extends HomeScreenBase {
    /**
     * The bytes uploaded as every business banner. A downloaded banner file must match them byte
     * for byte.
     */
    private static final byte[] BANNER = "banner of the dairy".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void villageTabShowsSliderAndApprovedBusinessesAndCallsAndSharesABanner() throws Exception {
        grantPermissions();
        String banner = addBusiness("ravi", "Ravi Dairy", "Fresh milk", "9800000001", "approved");
        addBusiness("mohan", "Mohan Tailors", "", "9800000002", "approved");
        addBusiness("kiran", "Kiran Shop", "Opening soon", "9800000003", "pending");
        logIn("asha", "secret123", "Asha");

        HomeActivity home = openHome();
        View village = screen(home, BusinessFragment.class).getView();
        Slider slider = village.findViewById(R.id.slider);
        // Waits until the slider has built its ViewPager and the first page's image has loaded.
        waitUntil(() -> slider.getChildCount() == 1 && ((ImageView) ((ViewPager) slider.getChildAt(0)).getChildAt(0)).getDrawable() != null);
        // The page count must equal the number of slider entries the server returns.
        assertEquals(post("slider", "lang", "en").getJSONArray("result").length(), ((ViewPager) slider.getChildAt(0)).getAdapter().getCount());
        ListView list = village.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // header + the two approved
        // The pending shop is absent. A business with an empty tagline shows "----" in its place.
        assertEquals("Mohan Tailors", text(row(list, 2), R.id.tv_business_name));
        assertEquals("----", text(row(list, 2), R.id.tv_tagline));
        View dairy = row(list, 1);
        assertEquals("Ravi Dairy", text(dairy, R.id.tv_business_name));
        assertEquals("Fresh milk", text(dairy, R.id.tv_tagline));

        dairy.findViewById(R.id.tv_call).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Calling dials the business's mobile number directly with ACTION_CALL.
        assertEquals("tel:9800000001", call.getDataString());

        dairy.findViewById(R.id.tv_share).performClick();
        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins name and description as "Name:- <name> \nDescription:- <desc>".
        assertEquals("Name:- Ravi Dairy \nDescription:- Fresh milk", share.getStringExtra(Intent.EXTRA_TEXT));
        File stored = storedBanner(banner);
        assertArrayEquals(BANNER, Files.readAllBytes(stored.toPath()));
        // The shared stream is the downloaded file, exposed through the FileProvider with
        // authority "com.nordetro.provider".
        assertEquals(FileProvider.getUriForFile(home, "com.nordetro.provider", stored), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aStoredBannerIsSharedAgainWithoutDownloadingIt() throws Exception {
        grantPermissions();
        String banner = addBusiness("ravi", "Ravi Dairy", "Fresh milk", "9800000001", "approved");
        logIn("asha", "secret123", "Asha");
        HomeActivity home = openHome();
        ListView list = screen(home, BusinessFragment.class).getView().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View dairy = row(list, 1);
        dairy.findViewById(R.id.tv_share).performClick();
        nextStarted(home);
        File stored = storedBanner(banner);
        byte[] kept = "the copy on the device".getBytes(StandardCharsets.US_ASCII);
        // Overwriting the stored file with other bytes shows whether the next share downloads the
        // banner again.
        Files.write(stored.toPath(), kept);

        dairy.findViewById(R.id.tv_share).performClick();
        Intent again = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        dairy.findViewById(R.id.tv_whatsapp).performClick();
        Intent whatsapp = nextStarted(home);

        // The file still holds the overwritten bytes, so both the share and the WhatsApp send
        // reused it without downloading.
        assertArrayEquals(kept, Files.readAllBytes(stored.toPath()));
        assertEquals(FileProvider.getUriForFile(home, "com.nordetro.provider", stored), again.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals(FileProvider.getUriForFile(home, "com.nordetro.provider", stored), whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));

        String broken = brokenMediaHost() + "dairy.jpg"; // a banner whose download breaks off is not kept as stored
        ((JSONObject) list.getAdapter().getItem(1)).put("image", broken);
        dairy.findViewById(R.id.tv_share).performClick();
        waitUntil(() -> App.getLabel("error_occurred_try_again").equals(ShadowToast.getTextOfLatestToast()));
        // After the error toast, no partial file is left under the broken URL's name.
        assertFalse(storedBanner(broken).exists());
    }

    /** Registers the owner, adds the business as the owner's device does, and sets the admin's review; returns the banner URL. */
    private String addBusiness(String owner, String name, String description, String mobile, String status) throws Exception {
        // Each owner is registered with the password "secret123" and the owner's name as display
        // name.
        String ownerId = registerUser(owner, "secret123", owner).getString("user_id");
        // The banner travels as MIME Base64, which wraps lines every 76 characters.
        post("business", "action", "add", "user_id", ownerId, "name", name, "short_desc", description, "mobileno", mobile,
                "image", Base64.getMimeEncoder().encodeToString(BANNER), "lang", "en");
        // The owner has just added one business, so the first entry of the list is that business.
        JSONObject row = post("business", "action", "list", "user_id", ownerId, "lang", "en").getJSONArray("result").getJSONObject(0);
        server.setBusinessStatus(row.getString("business_id"), status);
        // Returns the banner URL the server stored for the business, which is what the app
        // downloads.
        return row.getString("image");
    }

    private static File storedBanner(String url) {
        // The file is named after the text following the last '/', for example
        // ".../uploads/dairy.jpg" gives "Village Directory/Business Data/dairy.jpg". A URL with no
        // '/' keeps its whole text, since lastIndexOf returns -1.
        return new File(Environment.getExternalStorageDirectory(), "Village Directory/Business Data/" + url.substring(url.lastIndexOf('/') + 1));
    }
}
