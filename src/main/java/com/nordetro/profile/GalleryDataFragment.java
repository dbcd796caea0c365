/*
 * Shows one gallery category's images and videos in two grids, with two tabs that choose which
 * grid is visible. onCreateView binds the views, parses the "gallery_data" argument and fills both
 * lists through loadImages and loadVideos. Tapping an image stores the image list in prefs and
 * opens GalleryFragment at that position; tapping a video opens VideoPlayerFragment with that
 * entry. onResume turns the toolbar into an up button that pops the back stack and restores the
 * visible tab from the "video_back" flag or the image tab's text colour. The views and adapters
 * live in static fields, so every instance shares them.
 */
package com.nordetro.profile;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.AppUtils;
import com.nordetro.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryDataFragment extends androidx.fragment.app.Fragment {

    JSONObject galleryData;
    /**
     * Static, so these hold the views of the most recently created instance; onResume and the tab
     * listeners reach the views only through them.
     */
    public static GridView imageGrid, videoGrid;
    LinearLayout imageEmptyView, videoEmptyView;
    public static TextView imageTab,videoTab,noImageText,noVideoText;
    public static RelativeLayout imageContainer,videoContainer;
    public static GalleryDataFragment.ImageGridAdapter imageAdapter;
    public static GalleryDataFragment.VideoGridAdapter videoAdapter;
    /**
     * Both lists are handed to their adapters, and loadImages and loadVideos refill them in place;
     * the click listeners index into them by grid position.
     */
    ArrayList<JSONObject> imageItems = new ArrayList<>();
    ArrayList<JSONObject> videoItems = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        // Switches the toolbar from the drawer toggle to an up arrow; HomeTabFragment.onResume
        // switches it back.
        HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up pops the back stack, returning to the screen beneath this one, such as the
                // category list.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        };
        HomeActivity.toolbar.setNavigationOnClickListener(toggle);
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("gellery"));

        // The "video_back" flag is read once and cleared, and it forces the video tab with the
        // same styling a tap on videoTab applies.
        if (HomeActivity.prefs.getBoolean("video_back")) {
            HomeActivity.prefs.putBoolean2("video_back", false);
            imageContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            videoTab.setBackground(getResources().getDrawable(R.drawable.white_right));
            imageTab.setBackground(getResources().getDrawable(R.drawable.white_left));
            videoTab.setTextColor(getResources().getColor(R.color.white));
            imageTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            // Otherwise the tab is recovered from the image tab's text colour: white means the
            // image tab was the selected one. On the first resume, before any tab tap, that colour
            // comes from the layout.
            if (imageTab.getCurrentTextColor() == getResources().getColor(R.color.white)) {
                imageContainer.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
            } else {
                imageContainer.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_data, container, false);
        imageContainer = view.findViewById(R.id.rl_image);
        videoContainer = view.findViewById(R.id.rl_video);
        imageTab = view.findViewById(R.id.tv_image);
        videoTab= view.findViewById(R.id.tv_video);
        noImageText= view.findViewById(R.id.tv_no_image);
        noVideoText= view.findViewById(R.id.tv_no_video);
        imageEmptyView = (LinearLayout) view.findViewById(R.id.empty_view_image);
        videoEmptyView = (LinearLayout) view.findViewById(R.id.empty_view_video);
        imageTab.setText(App.getLabel("image"));
        videoTab.setText(App.getLabel("video"));
        noImageText.setText(App.getLabel("image_data_not_available"));
        noVideoText.setText(App.getLabel("video_data_not_available"));
        imageGrid = (GridView) view.findViewById(R.id.grid_view_image);
        imageGrid.setEmptyView(imageEmptyView);
        // An image tap opens GalleryFragment on the tapped position.
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                // The whole image list travels through prefs under "image_data", while the Bundle
                // carries only the tapped position.
                HomeActivity.prefs.putJsonList("image_data", imageItems);
                args.putInt("position", position);
                GalleryFragment galaryFragment = new GalleryFragment();
                galaryFragment.setArguments(args);
                ft.replace(R.id.home_fragment, galaryFragment, "image_pager").addToBackStack("image_pager").commit();
            }
        });
        videoGrid = (GridView) view.findViewById(R.id.grid_view_video);
        videoGrid.setEmptyView(videoEmptyView);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                // Only the tapped video's object is passed, as JSON text.
                args.putString("video_data", videoItems.get(position).toString());
                VideoPlayerFragment galaryFragment = new VideoPlayerFragment();
                galaryFragment.setArguments(args);
                ft.replace(R.id.home_fragment, galaryFragment, "video_pager").addToBackStack("video_pager").commit();
            }
        });
        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                imageContainer.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
                // The selected tab gets white text and the white_right background, and the other
                // tab gets white_left and the primary colour. onResume depends on the text colour set
                // here.
                imageTab.setBackground(getResources().getDrawable(R.drawable.white_right));
                videoTab.setBackground(getResources().getDrawable(R.drawable.white_left));
                imageTab.setTextColor(getResources().getColor(R.color.white));
                videoTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        // Mirrors the image tab: shows the video grid and gives videoTab the selected styling.
        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                imageContainer.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                videoTab.setBackground(getResources().getDrawable(R.drawable.white_right));
                imageTab.setBackground(getResources().getDrawable(R.drawable.white_left));
                videoTab.setTextColor(getResources().getColor(R.color.white));
                imageTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        // A missing Bundle or text that is not JSON is caught here; galleryData then keeps its
        // earlier value, null on a first view, and both grids show their empty views.
        Bundle bundle = getArguments();
        try {
            galleryData = new JSONObject(bundle.getString("gallery_data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both loads set adapters on the grids, so they must run after the grids are looked up
        // above.
        loadImages();
        loadVideos();
        setHasOptionsMenu(false);
        return view;
    }

    /**
     * Rebuilds imageItems from the "image" array of galleryData and gives the grid a new adapter
     * over it. A missing key leaves the list empty, and an element that is not an object stops the
     * copy there but keeps the earlier ones; a four-object array gives four cells.
     */
    public void  loadImages(){
        imageItems.clear();
        try {
            if (galleryData!=null) {
                JSONArray array = galleryData.getJSONArray("image");
                for (int i = 0; i < array.length(); i++) {
                    imageItems.add(array.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageAdapter=new GalleryDataFragment.ImageGridAdapter(HomeActivity.activityContext ,imageItems );
        imageGrid.setAdapter(imageAdapter);
    }
    /**
     * Same steps as loadImages, but for the "video" array and videoGrid.
     */
    public void  loadVideos(){
        videoItems.clear();
        try {
            if (galleryData!=null) {
                JSONArray array = galleryData.getJSONArray("video");
                for (int i = 0; i < array.length(); i++) {
                    videoItems.add(array.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoAdapter=new GalleryDataFragment.VideoGridAdapter(HomeActivity.activityContext ,videoItems );
        videoGrid.setAdapter(videoAdapter);
    }
    /**
     * Shows one Fresco image per entry, loaded from its "path".
     */
    public class ImageGridAdapter extends ArrayAdapter<JSONObject> {

        private final Context context;

        /**
         * The items to display.
         */
        private final List<JSONObject> items;

        public ImageGridAdapter(Context context,
                                List<JSONObject> items) {
            super(context, R.layout.list_item_image, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() {
            // Counts the list the adapter was built with, which is the same list the fragment
            // refills.
            return this.items.size();
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = ((HomeActivity) HomeActivity.activityContext).getLayoutInflater();
            // A new cell is inflated on every call and the recycled view is ignored; with a null
            // root the true flag has no effect and the inflated cell itself is returned.
            View convertView = inflater.inflate(R.layout.list_item_image, null, true);
            final JSONObject item = items.get(position);
            SimpleDraweeView img = (SimpleDraweeView) convertView.findViewById(R.id.imgvw);

            try {
                // An entry without "path" throws here, and the cell is returned with no image set.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getString("path"))).setProgressiveRenderingEnabled(true).build();
                img.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(img.getController()).build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Same cell logic as ImageGridAdapter, but it shows each video's "thumb" image in the
     * list_item_video layout.
     */
    public class VideoGridAdapter extends ArrayAdapter<JSONObject> {
        private final Context context;
        private final List<JSONObject> items;
        public VideoGridAdapter(Context context,
                                List<JSONObject> items) {
            super(context, R.layout.list_item_video, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = ((HomeActivity) HomeActivity.activityContext).getLayoutInflater();
            View convertView = inflater.inflate(R.layout.list_item_video, null, true);
            final JSONObject item = items.get(position);
            SimpleDraweeView img = (SimpleDraweeView) convertView.findViewById(R.id.imgvw);

            CardView productCardView = (CardView) convertView.findViewById(R.id.card_view);
            try {
                // Only the thumbnail is loaded here; the video itself is opened from the grid
                // click listener.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getString("thumb"))).setProgressiveRenderingEnabled(true).build();
                img.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(img.getController()).build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

}
