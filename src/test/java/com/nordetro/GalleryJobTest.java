/*
 * Robolectric tests that walk the gallery as a logged-in user. Categories come from the test
 * server, a category opens grids of images and videos, and a tapped item opens a pager where it
 * can be shared, downloaded and, for videos, played. The first test reaches the gallery through
 * the home tabs and compares each saved file byte for byte with what its URL serves. The second
 * builds a category by hand whose media host breaks downloads off, then checks for the error toast
 * and that no file is left. Loading runs in the background, so the helpers at the end poll until
 * fragments and grid cells are laid out before touching them.
 */
package com.nordetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.devbrackets.android.exomedia.ui.widget2.VideoView;
import com.nordetro.profile.GalleryCategoryFragment;
import com.nordetro.profile.GalleryDataFragment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class GalleryJobTest extends HomeScreenBase {

    @Test
    public void galleryShowsCategoriesImagesAndVideosThatPlayDownloadAndShare() throws Exception {
        // A stored login comes before openHome, which asserts that the start screen hands over to
        // HomeActivity.
        grantPermissions();
        logIn("asha", "secret123", "Asha");
        // The first category of the server's gallery reply; its second image and first video
        // supply the URLs that the saved files are checked against.
        JSONObject festivals = post("gallery", "lang", "en").getJSONArray("result").getJSONObject(0);
        String imageUrl = festivals.getJSONArray("image").getJSONObject(1).getString("path");
        String videoUrl = festivals.getJSONArray("video").getJSONObject(0).getString("path");
        // ShadowMediaPlayer can only prepare a data source that has media info registered, here a
        // 1000 ms clip with no preparation delay, so this must run before the video is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));

        HomeActivity home = openHome();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView categories = screen(home, GalleryCategoryFragment.class).getView().findViewById(R.id.listView);
        // The categories arrive from a background request, so rows are read only once all three
        // are in the adapter.
        waitUntil(() -> categories.getAdapter().getCount() == 3);
        assertEquals("Temple", text(row(categories, 1), R.id.tv_name_cat));
        // The tap goes to the card inside the row, not the row itself.
        row(categories, 0).findViewById(R.id.card_view).performClick();
        View data = shownScreen(home, "gallery_data");
        assertEquals(3, ((GridView) data.findViewById(R.id.grid_view_image)).getAdapter().getCount());
        data.findViewById(R.id.tv_video).performClick();
        assertTrue(shown(data.findViewById(R.id.grid_view_video)));
        assertEquals(1, ((GridView) data.findViewById(R.id.grid_view_video)).getAdapter().getCount());
        data.findViewById(R.id.tv_image).performClick();
        // Cell 1 is tapped, so the pager must open at item 1 rather than at the start.
        tapCell(data.findViewById(R.id.grid_view_image), 1);

        View pager = shownScreen(home, "image_pager");
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem());
        // Sharing first downloads the image into the gallery folder and then starts a chooser
        // whose EXTRA_INTENT is the share; nextStarted waits for that start.
        pager.findViewById(R.id.share).performClick();
        Intent share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        File image = galleryFile(imageUrl);
        // The saved file must match a fresh download of the same URL exactly, with no truncation.
        assertArrayEquals(download(imageUrl), Files.readAllBytes(image.toPath()));
        assertEquals("image/*", share.getType());
        // The shared stream is the FileProvider URI of that same file under the app's provider
        // authority.
        assertEquals(FileProvider.getUriForFile(home, "com.nordetro.provider", image), share.getParcelableExtra(Intent.EXTRA_STREAM));
        pager.findViewById(R.id.download).performClick();
        waitUntil(() -> App.getLabel("saved_to_gallery").equals(ShadowToast.getTextOfLatestToast()));

        // Back pops the image pager and returns to the category grid.
        home.onBackPressed();
        data = shownScreen(home, "gallery_data");
        data.findViewById(R.id.tv_video).performClick();
        tapCell(data.findViewById(R.id.grid_view_video), 0);
        View player = shownScreen(home, "video_pager");
        VideoView video = player.findViewById(R.id.video_videoview);
        // Tapping the thumbnail starts playback, and only then does the player view itself become
        // visible.
        player.findViewById(R.id.rl_thumb).performClick();
        waitUntil(video::isPlaying);
        assertTrue(shown(video));
        // The image download left a toast with the same text, so without a reset the wait below
        // would pass at once.
        ShadowToast.reset();
        player.findViewById(R.id.iv_download).performClick();
        waitUntil(() -> App.getLabel("saved_to_gallery").equals(ShadowToast.getTextOfLatestToast()));
        // Once the video is saved, the done marker is what shows.
        assertTrue(shown(player.findViewById(R.id.ll_done)));
        File clip = galleryFile(videoUrl);
        assertArrayEquals(download(videoUrl), Files.readAllBytes(clip.toPath()));
        player.findViewById(R.id.iv_share).performClick();
        share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(FileProvider.getUriForFile(home, "com.nordetro.provider", clip), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aDownloadThatBreaksOffIsReportedAndLeavesNoPartialFile() throws Exception {
        grantPermissions();
        logIn("asha", "secret123", "Asha");
        // Every file under this host fails partway through its download, so both media URLs below
        // break off.
        String media = brokenMediaHost();
        String imageUrl = media + "poster.png", videoUrl = media + "clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
        HomeActivity home = openHome();
        Bundle args = new Bundle();
        // One image and one video, whose thumbnail is the same failing image, passed to the
        // fragment as the JSON string it reads from its arguments.
        args.putString("gallery_data", new JSONObject().put("name", "Fair").put("image", new JSONArray().put(new JSONObject().put("path", imageUrl)))
                .put("video", new JSONArray().put(new JSONObject().put("path", videoUrl).put("thumb", imageUrl))).toString());
        GalleryDataFragment category = new GalleryDataFragment();
        category.setArguments(args);
        // Added under the tag and back-stack name gallery_data, so shownScreen can find it and
        // Back later returns to it.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, category, "gallery_data").addToBackStack("gallery_data").commit();
        tapCell(shownScreen(home, "gallery_data").findViewById(R.id.grid_view_image), 0);

        shownScreen(home, "image_pager").findViewById(R.id.download).performClick();
        waitUntil(() -> App.getLabel("error_occurred_try_again").equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog must not be left open after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A broken download must not leave a partial file under the gallery folder.
        assertFalse(galleryFile(imageUrl).exists());

        home.onBackPressed();
        View data = shownScreen(home, "gallery_data");
        data.findViewById(R.id.tv_video).performClick();
        tapCell(data.findViewById(R.id.grid_view_video), 0);
        View player = shownScreen(home, "video_pager");
        // The image failure already showed the same error text, so the toast is reset to make the
        // wait depend on the video download.
        ShadowToast.reset();
        player.findViewById(R.id.iv_download).performClick();
        waitUntil(() -> App.getLabel("error_occurred_try_again").equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the progress view is hidden again and the download button is back.
        assertFalse(shown(player.findViewById(R.id.rl_progress)));
        assertTrue(shown(player.findViewById(R.id.ll_download)));
        assertFalse(galleryFile(videoUrl).exists());
    }

    private static View shownScreen(HomeActivity home, String tag) {
        // The lookup is repeated on each poll because the fragment transaction commits
        // asynchronously, and an earlier fragment may still hold the tag.
        waitUntil(() -> {
            Fragment screen = home.getSupportFragmentManager().findFragmentByTag(tag);
            return screen != null && shown(screen.getView());
        });
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void tapCell(GridView grid, int position) {
        // A GridView has children only after layout; performItemClick is given the position as
        // both position and id.
        waitUntil(() -> grid.getChildCount() > position);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static File galleryFile(String url) {
        // Files are named by the URL's last path segment, e.g. a URL ending in /poster.png maps to
        // Village Directory/Gallery/poster.png on external storage.
        return new File(Environment.getExternalStorageDirectory(), "Village Directory/Gallery/" + url.substring(url.lastIndexOf('/') + 1));
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole body in one go, giving the bytes the app should have written.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
