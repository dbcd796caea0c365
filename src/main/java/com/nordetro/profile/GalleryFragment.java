/*
 * Shows a swipeable pager of images whose URLs come from the stored "image_data" JSON list,
 * opening at the page given by the "position" argument. Each page shows the copy in the app's
 * Gallery folder on external storage if a file named after the URL's last path segment is there,
 * and otherwise loads the URL through Fresco. The share and download buttons both go through
 * DownloadTask, and shareRequested, set before the task starts, decides whether onPostExecute
 * opens the share chooser or only reports the save. App.isDownloading is true while a task runs,
 * and both buttons refuse to start another until it is cleared. isDownloaded, getLocalFile and
 * doInBackground all build the same folder and file name, so the pager, the share path and the
 * download agree on which images are saved.
 */
package com.nordetro.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GalleryFragment extends androidx.fragment.app.Fragment {


    ViewPager viewPager;
    /**
     * Filled in onCreateView and handed to the pager adapter as the same list, so an index from
     * viewPager.getCurrentItem() points straight into it.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    String placeholder = "";
    ImagePagerAdapter pagerAdapter;
    /**
     * Stays 0 if the arguments are null, because the exception is caught before any path is read,
     * which also leaves the pager empty.
     */
    int currentPosition = 0;
    ImageView shareButton;
    ImageView downloadButton;


    /**
     * Set true by the share button and false by the download button before a task starts;
     * onPostExecute reads it and then resets it.
     */
    boolean shareRequested = false;


    /**
     * Runs each time the fragment comes to the front. It swaps the drawer icon for an up arrow
     * whose click pops this fragment off the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Configure the toolbar title and navigation
        HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("gellery"));
        // Replaces any navigation listener set earlier on the shared toolbar.
        HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_image_pager, container, false);
        Bundle bundle = this.getArguments();
        // The fragment's fields outlive its view, so without clearing, a recreated view would
        // append every path a second time.
        imagePaths.clear();
        try {
            // getInt gives 0 when the key is absent, which opens the first page.
            currentPosition = bundle.getInt("position");
            ArrayList<JSONObject> jsonObjects = HomeActivity.prefs.getJsonList("image_data");
            for (int i = 0; i < jsonObjects.size(); i++) {
                // Each element needs a "path" string. A missing one throws, which ends the loop
                // and keeps only the paths read before it.
                imagePaths.add(jsonObjects.get(i).getString("path").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewPager = (ViewPager) layout.findViewById(R.id.viewpager);
        shareButton = (ImageView) layout.findViewById(R.id.share);
        downloadButton = (ImageView) layout.findViewById(R.id.download);
        pagerAdapter = new ImagePagerAdapter(HomeActivity.activityContext, imagePaths);
        viewPager.setAdapter(pagerAdapter);
        // Must follow setAdapter, since the pager has no pages to select before it.
        viewPager.setCurrentItem(currentPosition);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both buttons only act once the "permission" preference is true.
                    if (HomeActivity.prefs.getBoolean("permission")) {
                        if (!App.isDownloading) {
                            String imageUrl = imagePaths.get(viewPager.getCurrentItem());
                            // A saved copy is shared directly without touching the network.
                            if (isDownloaded(imageUrl)) {
                                shareImage(getLocalFile(imageUrl));
                            } else {
                                // Set before execute so that onPostExecute, which runs later on
                                // the UI thread, sees it.
                                shareRequested = true;
                                new DownloadTask().execute(imageUrl);
                            }
                        } else {
                            HomeActivity.messenger.showToast(App.getLabel("download_running"));
                        }
                    } else {
                        HomeActivity.messenger.showToast(App.getLabel("give_reqired_permission"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (HomeActivity.prefs.getBoolean("permission")) {
                        if (!App.isDownloading) {
                            // Reset so that a share left pending from earlier does not turn this
                            // plain download into a share.
                            shareRequested = false;
                            String imageUrl = imagePaths.get(viewPager.getCurrentItem());
                            // Downloading an image that is already saved replaces it, because
                            // doInBackground deletes the old file first.
                            new DownloadTask().execute(imageUrl);
                        } else {
                            HomeActivity.messenger.showToast(App.getLabel("download_running"));
                        }
                    } else {
                        HomeActivity.messenger.showToast(App.getLabel("give_reqired_permission"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
        setHasOptionsMenu(false);
        return layout;
    }


    /**
     * Builds one page per URL. The page's root view is itself the key object, which is why
     * isViewFromObject compares identity.
     */
    public class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private final List<String> imageUrls;
        Context context;
        LayoutInflater inflater;
        private int cachedCount = 0;


        public ImagePagerAdapter(Context context, List<String> imageUrls) {
            this.imageUrls = imageUrls;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Parcelable saveState() {
            // Keeps no state, so nothing about the pages is restored.
            return null;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View imageLayout = inflater.inflate(R.layout.list_pager_item_image, container, false);
            SimpleDraweeView imageView = (SimpleDraweeView) imageLayout
                    .findViewById(R.id.imgvw);
            String imageUrl = imageUrls.get(position);
            try {
                Uri imageUri = Uri.parse(imageUrls.get(position));

                // The check goes by the last path segment only, so a URL ending in /img/42.jpg
                // counts as saved when Gallery/42.jpg exists.
                if (isDownloaded(imageUri.toString())) {
                    File file = getLocalFile(imageUri.toString());
                    Uri uri = Uri.fromFile(file);
                    imageView.setImageURI(uri);
                } else {
                    // Progressive rendering lets a progressive JPEG appear coarse first and
                    // sharpen as it loads. Passing the old controller lets Fresco reuse it.
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setProgressiveRenderingEnabled(true).build();
                    imageView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(imageView.getController()).build());
                }
                container.addView(imageLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Takes the URL string and reports progress as percent strings. The result is the saved file,
     * or null on any failure.
     */
    public class DownloadTask extends AsyncTask<String, String, File> {
        int readCount;
        String url = "";
        /**
         * Built when the task is constructed, so the fragment must still be attached then, or
         * getContext() has no context to give.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getContext());

        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so a quick second click is
            // refused. onPostExecute clears it.
            App.isDownloading = true;
            progressDialog.setTitle("");
            progressDialog.setMessage(App.getLabel("please_wait"));
            // A maximum of 100 matches the percentages that doInBackground publishes.
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }


        @Override
        protected File doInBackground(String... params) {
            url = params[0];
            try {
                // The folder is <external storage>/<app_name>/Gallery, the same one isDownloaded
                // and getLocalFile build.
                File SDCardRoot = new File(Environment.getExternalStorageDirectory().toString() + File.separator + getResources().getString(R.string.app_name) + "/Gallery");
                if (!SDCardRoot.exists()) {
                    if (!SDCardRoot.mkdirs()) {

                        HomeActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));
                        App.isDownloading = false;
                        return null;
                    }
                }
                // Everything after the last '/', including any query string, becomes the file
                // name.
                String[] segments = url.toString().split("/");
                File file = new File(SDCardRoot, segments[segments.length - 1]);
                if (file.exists()) {
                    file.delete();
                }
                URL url = new URL(params[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // getContentLength returns -1 when the server sends no length. Progress is then
                // never published and the bar stays at 0.
                int lenghtOfFile = conexion.getContentLength();
                long total = 0;
                File imgFile;
                byte[] data = new byte[1024];
                int count;
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(file);
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percent is computed in long before the cast, so large files do not
                    // overflow. For example, 512 of 2048 bytes gives 25.
                    if (lenghtOfFile > 0) publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);

                    if (total == lenghtOfFile) {
                        progressDialog.dismiss();
                    }
                }
                // The stream is flushed and closed before the file is returned, so the file is
                // complete when it is shared or reported.
                output.flush();
                output.close();
                input.close();
                imgFile = file;
                return imgFile;
            } catch (Exception e) {
                // A download that broke off leaves no partial file to be taken for a saved one.
                getLocalFile(url).delete();
                App.isDownloading = false;
                return null;
            }
        }

        protected void onProgressUpdate(String... progress) {
            // Turns the published percent string back into the bar position.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(File fileUri) {
            try {
                // Cleared first, so the buttons accept a new task even if the code below throws.
                App.isDownloading = false;
                if (fileUri != null) {
                    progressDialog.dismiss();
                    if (shareRequested) {
                        shareImage(fileUri);
                        shareRequested = false;
                    } else {
                        HomeActivity.messenger.showToast(App.getLabel("saved_to_gallery"));
                    }
                } else {
                    progressDialog.dismiss();
                    HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shares the file through ACTION_SEND with a FileProvider URI under the authority
     * "<package>.provider". The manifest must declare that provider with paths covering the
     * Gallery folder, or getUriForFile throws. The read-grant flag lets the chosen app open the
     * URI.
     */
    public void shareImage(File fileUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri photoURI = FileProvider.getUriForFile(HomeActivity.activityContext, HomeActivity.activityContext.getPackageName() + ".provider", fileUri);
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        startActivity(Intent.createChooser(shareIntent, App.getLabel("make_share")));
    }


    /**
     * Returns true only when the Gallery folder exists and holds a file named after the URL's last
     * segment. If the folder is missing, it tries to create it and returns false.
     */
    public boolean isDownloaded(String url) {
        String SDCardRoot = Environment.getExternalStorageDirectory().toString();
        File dir = new File(SDCardRoot, getResources().getString(R.string.app_name) + "/Gallery");
        if (!dir.exists()) {
            dir.mkdir();
        } else {
            String[] segments = url.toString().split("/");
            File imgFile = new File(dir, segments[segments.length - 1]);
            if (imgFile.exists()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the path whether or not the file exists, creating the folder if it is missing, so
     * callers must check existence themselves.
     */
    public File getLocalFile(String url) {
        String SDCardRoot = Environment.getExternalStorageDirectory().toString();
        File dir = new File(SDCardRoot, getResources().getString(R.string.app_name) + "/Gallery");
        if (!dir.exists()) {
            dir.mkdir();
        }
        String[] segments = url.toString().split("/");
        File imgFile = new File(dir, segments[segments.length - 1]);
        return imgFile;
    }

}
