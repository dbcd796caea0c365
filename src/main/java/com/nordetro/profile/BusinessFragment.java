/*
 * Shows a list of businesses below a header image slider, with per-row share, call and messaging
 * buttons. Slider and list data come from ApiRefreshTask calls and are cached in
 * HomeActivity.prefs under "data_slider" and "data_business", so each new view first shows the
 * cached reply and then refreshes. The share and messaging buttons put the business image in an
 * app folder on external storage. An existing copy is reused; otherwise ImageDownloadTask
 * downloads it and then calls shareFile. The click handlers set selectedIndex and shareTarget
 * before either path, because shareFile reads both, and App.isDownloading keeps a second download
 * from starting while one runs.
 */
package com.nordetro.profile;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import ir.apend.slider.model.Slide;
import ir.apend.slider.ui.Slider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFragment extends androidx.fragment.app.Fragment {
    ListView listView;
    BusinessAdapter adapter;
    /**
     * Backing list handed to every BusinessAdapter; showBusinesses refills this same instance, and
     * shareFile reads the selected row from it.
     */
    ArrayList<JSONObject> businesses = new ArrayList<>();
    Slider slider;
    TextView businessTitle, emptyView;
    JSONObject jsonCache = new JSONObject();
    /**
     * Empty means shareFile opens a system chooser; otherwise the intent is limited to this
     * package name. The row click handlers overwrite it before each share.
     */
    String shareTarget = "";
    /**
     * Position of the row last clicked for sharing, used by shareFile to pick the name and
     * description sent with the image.
     */
    int selectedIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_village, container, false);
        emptyView = v.findViewById(R.id.empty);
        emptyView.setText(App.getLabel("no_data_avialable"));
        listView = v.findViewById(R.id.listView);
        // The list is emptied on every view creation, so the check below always passes: the header
        // title stays hidden until showBusinesses receives a non-empty result.
        businesses.clear();
        // Inflated with the list as parent but not attached, so it gets list layout params; as a
        // header view it scrolls with the rows.
        ViewGroup headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.list_header, listView, false);
        businessTitle = headerView.findViewById(R.id.tv_title_bu);
        businessTitle.setText(App.getLabel("business"));
        slider = headerView.findViewById(R.id.slider);
        listView.addHeaderView(headerView);
        if (businesses.size() == 0) {
            listView.setAdapter(null);
            businessTitle.setVisibility(View.GONE);
        }
        // An empty stored string means nothing is cached yet; otherwise the last reply is shown at
        // once, before any network answer arrives.
        if (!HomeActivity.prefs.getString("data_slider").equalsIgnoreCase("")) {
            showSlider(HomeActivity.prefs.getString("data_slider"));
        }
        if (!HomeActivity.prefs.getString("data_business").equalsIgnoreCase("")) {
            showBusinesses(HomeActivity.prefs.getString("data_business"));
        }
        // The flag is cleared before fetching, so the slider is refetched only when an earlier
        // fetch was skipped offline or a cached reply failed to parse, while businesses are
        // fetched on every view creation.
        if (HomeActivity.prefs.getBoolean("load_slider")) {
            HomeActivity.prefs.putBoolean2("load_slider", false);
            loadSlider();
        }
        loadBusinesses();
        return v;
    }

    /**
     * Posts a single "lang" value, the stored language or "en" when none is stored; the reply is
     * cached and then drawn by showSlider.
     */
    public void loadSlider() {
        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is cached before parsing, so a reply that fails to parse is still
                // stored, and showSlider then sets the flag to fetch again next time.
                HomeActivity.prefs.putString2("data_slider", response);
                showSlider(response);
            }
        };
        ArrayList<NameValuePair> post = new ArrayList<>();
        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")) {
            post.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        } else {
            post.add(new BasicNameValuePair("lang", "en"));
        }
        if (HomeActivity.connectivityChecker.isConnected()) {
            new ApiRefreshTask(callback, post, getActivity()).execute(ApiConfig.sliderUrl);
        } else {
            // Offline, no request is sent; the flag makes the next onCreateView try again.
            HomeActivity.prefs.putBoolean2("load_slider", true);
        }
    }

    /**
     * Sends the file as a content URI from FileProvider, using the authority of package name plus
     * ".provider", together with text built from businesses[selectedIndex]. The read-grant flag
     * lets the receiving app open that URI.
     */
    public void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // A missing "name" or "short_desc" key skips the text only; the file is still
            // attached.
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Name:- " + businesses.get(selectedIndex).getString("name") + " \nDescription:- " + businesses.get(selectedIndex).getString("short_desc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(HomeActivity.activityContext, HomeActivity.activityContext.getPackageName() + ".provider", file));

        // With a target package set, ActivityNotFoundException means no app of that package can
        // take the intent, which gets its own toast; other failures show a generic error.
        if (!shareTarget.equals("")) {
            shareIntent.setPackage(shareTarget);
            try {
                startActivity(shareIntent);
            } catch (ActivityNotFoundException ex) {
                HomeActivity.messenger.showToast(App.getLabel("whatsapp_not_installed"));
            } catch (Exception e) {
                HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
            }
        } else {
            startActivity(Intent.createChooser(shareIntent, App.getLabel("make_share")));
        }

    }

    /**
     * Posts action "list" and a language, defaulting to "en". Offline it only shows a toast and
     * sets no retry flag, because every onCreateView calls this again.
     */
    public void loadBusinesses() {
        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // the screen was closed meanwhile (e.g. logout)
                // The fresh reply replaces the cache that onCreateView reads next time.
                HomeActivity.prefs.putString2("data_business", response);
                showBusinesses(response);
            }
        };
        ArrayList<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("action", "list"));
        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")) {
            post.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        } else {
            post.add(new BasicNameValuePair("lang", "en"));
        }
        if (HomeActivity.connectivityChecker.isConnected()) {
            new ApiRefreshTask(callback, post, getActivity()).execute(ApiConfig.businessUrl);
        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    /**
     * Turns each element of the result array into a Slide with its index. For example, ["a","b"]
     * gives Slide(0,"a",0) and Slide(1,"b",0).
     */
    public void showSlider(String response) {
        List<Slide> services = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getBoolean(ApiConfig.statusKey)) {
                services.clear();
                JSONArray array;
                array = obj.getJSONArray(ApiConfig.resultKey);
                for (int i = 0; i < array.length(); i++) {
                    services.add(new Slide(i, array.get(i).toString(), 0));
                }
            } else {
                // A false status shows the server message; the slide list stays empty but is still
                // passed to the slider below.
                HomeActivity.messenger.showToast(obj.getString(ApiConfig.messageKey));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be parsed marks the slider for refetch on the next view
            // creation.
            HomeActivity.prefs.putBoolean2("load_slider", true);
        }
        // Runs after both the success and the failure path, so the slider is always given a list,
        // possibly empty.
        slider.addSlides(services);
        slider.setClickable(false);
    }

    /**
     * Only a true status changes anything. Otherwise the list keeps its earlier rows. A new
     * adapter wraps the same businesses list each time.
     */
    public void showBusinesses(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getBoolean(ApiConfig.statusKey)) {
                JSONArray array;
                array = obj.getJSONArray(ApiConfig.resultKey);
                businesses.clear();
                for (int i = 0; i < array.length(); i++) {
                    businesses.add(array.getJSONObject(i));
                }
                adapter = new BusinessAdapter(getActivity(), R.layout.list_item_business, businesses);
                // An empty result removes the adapter and hides the header title, leaving only the
                // slider header.
                if (businesses.size() != 0) {
                    listView.setAdapter(adapter);
                    businessTitle.setVisibility(View.VISIBLE);
                } else {
                    listView.setAdapter(null);
                    businessTitle.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isFileDownloaded(String url) {
        String state = Environment.getExternalStorageDirectory().toString();
        File folder = new File(state, getResources().getString(R.string.app_name) + "/Business Data");
        if (!folder.exists()) {
            folder.mkdir();
        }

        String[] segments = url.toString().split("/");
        String fileName = segments[segments.length - 1];
        File imageFile = new File(folder, fileName);
        if (imageFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the same path as isFileDownloaded and ImageDownloadTask, so it names exactly the file
     * that the download writes.
     */
    public File getDownloadFile(String url) {
        String state = Environment.getExternalStorageDirectory().toString();
        File folder = new File(state, getResources().getString(R.string.app_name) + "/Business Data");
        if (!folder.exists()) {
            folder.mkdir();
        }

        String[] segments = url.toString().split("/");
        String fileName = segments[segments.length - 1];
        File imageFile = new File(folder, fileName);
        return imageFile;
    }

    /**
     * Builds a new row view on each getView call without reusing convertView. Each row's click
     * listeners capture that row's JSON object and position.
     */
    class BusinessAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        List<JSONObject> items;

        public BusinessAdapter(Context context, int resourceId,
                               List<JSONObject> items) {
            super(context, resourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            View view =
                    mInflater.inflate(R.layout.list_item_business, null);

            final AvatarImageView profileImg = view.findViewById(R.id.iv_profile_img);
            SimpleDraweeView bannerImg = view.findViewById(R.id.iv_banner);
            TextView title = view.findViewById(R.id.tv_business_name);
            TextView desc = view.findViewById(R.id.tv_tagline);
            TextView share = view.findViewById(R.id.tv_share);
            TextView call = view.findViewById(R.id.tv_call);
            TextView whatsapp = view.findViewById(R.id.tv_whatsapp);

            final JSONObject obj = items.get(position);
            try {
                title.setText(obj.getString("name"));
                desc.setText(AppUtils.orDash(obj.getString("short_desc")));
                share.setText(App.getLabel("make_share"));
                call.setText(App.getLabel("make_call"));
                whatsapp.setText(App.getLabel("make_whatsapp"));

                // Sharing needs the stored "permission" flag and no running download. It sets
                // selectedIndex and an empty shareTarget first, because shareFile reads them,
                // either right away or later from onPostExecute.
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                        if (HomeActivity.prefs.getBoolean("permission")) {
                            if (!App.isDownloading) {
                                try {
                                    selectedIndex = position;
                                    shareTarget = "";
                                    if (isFileDownloaded(obj.getString("image").toString())) {
                                        shareFile(getDownloadFile(obj.getString("image").toString()));
                                    } else {
                                        new ImageDownloadTask().execute(obj.getString("image").toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                HomeActivity.messenger.showToast(App.getLabel("download_running"));
                            }
                        } else {
                            HomeActivity.messenger.showToast(App.getLabel("give_reqired_permission"));
                        }
                    }
                });

                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            // An empty "mobileno" makes the button do nothing; a missing key
                            // throws and is only logged.
                            if (!obj.getString("mobileno").toString().equalsIgnoreCase("")) {
                                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                                HomeActivity.messenger.callPhone(obj.getString("mobileno"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Same flow as the share button, except shareTarget is a fixed package, so
                // shareFile sends straight to that app instead of opening a chooser.
                whatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                        if (HomeActivity.prefs.getBoolean("permission")) {
                            if (!App.isDownloading) {
                                try {
                                    selectedIndex = position;
                                    shareTarget = "com.whatsapp";
                                    if (isFileDownloaded(obj.getString("image").toString())) {
                                        shareFile(getDownloadFile(obj.getString("image").toString()));
                                    } else {
                                        new ImageDownloadTask().execute(obj.getString("image").toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                HomeActivity.messenger.showToast(App.getLabel("download_running"));
                            }
                        } else {
                            HomeActivity.messenger.showToast(App.getLabel("give_reqired_permission"));
                        }

                    }
                });

                // A non-empty "logo" is loaded as a circle-cropped image (state 2). Otherwise the
                // first letter of the upper-cased name is drawn (state 1). An empty name makes
                // charAt(0) throw, which the outer catch absorbs, and that row's banner is then
                // not set.
                if (obj.has("logo") && obj.getString("logo").length() > 0) {
                    profileImg.setState(2);
                    Picasso.get().load(obj.getString("logo")).transform(new CropCircleTransformation()).into(profileImg);
                } else {
                    profileImg.setText("" + obj.getString("name").toUpperCase().charAt(0));
                    profileImg.setTextStyle(1.0F);
                    profileImg.setState(1);
                }
                // The banner loads through Fresco with progressive rendering, and the view's old
                // controller is passed in so it can be reused.
                ImageRequest request =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(obj.getString("image")))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                bannerImg.setController(Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(bannerImg.getController())
                        .build());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Downloads one URL into the shared folder while a horizontal progress dialog shows. It
     * returns the file, or null on failure, to onPostExecute, which shares it. The dialog is
     * created when the task is constructed, using the fragment's context at that time.
     */
    public class ImageDownloadTask extends AsyncTask<String, String, File> {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        String url = "";
        int bytesRead;

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so a click that comes during
            // the download sees it and shows "download_running".
            App.isDownloading = true;
            progressDialog.setTitle("");
            progressDialog.setMessage(App.getLabel("please_wait"));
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
                // Unlike the two lookup methods, this uses mkdirs, which also creates the missing
                // parent folder.
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_name) + "/Business Data");
                boolean success = false;
                if (!folder.exists()) {
                    success = folder.mkdirs();
                } else {
                    success = true;
                }
                // When the folder cannot be made, the flag is cleared here and null makes
                // onPostExecute show the error toast.
                if (!success) {
                    HomeActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));
                    App.isDownloading = false;
                    return null;
                }
                String[] name = url.toString().split("/");
                String fileName = name[name.length - 1];
                File imageFile = new File(folder, fileName);
                // Any earlier file of the same name is removed before the new download writes it.
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                URL url = new URL(this.url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // download the file

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(imageFile);
                byte data[] = new byte[1024];
                long total = 0;
                while ((bytesRead = input.read(data)) != -1) {
                    total += bytesRead;
                    // Percent is computed in long arithmetic, e.g. 512 of 2048 bytes gives
                    // (512*100)/2048 = 25. When the server reports no length, getContentLength
                    // returns -1, and no progress is published.
                    if (fileLength > 0) publishProgress("" + (int) ((total * 100) / fileLength));
                    output.write(data, 0, bytesRead);
                    // The dialog is closed once the byte count reaches the reported length;
                    // onPostExecute closes it again in every case.
                    if (total == fileLength) {
                        progressDialog.dismiss();
                    }
                }
                output.flush();
                output.close();
                input.close();
                return imageFile;
            } catch (Exception error) {
                HomeActivity.messenger.logMessage(error.getMessage());
                // A download that broke off leaves no partial file to be shared later.
                getDownloadFile(url).delete();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Each update carries one percent value as a string, parsed back into the dialog's
            // 0–100 range.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Closes the dialog and clears the download flag on both paths. A file is shared using the
         * selectedIndex and shareTarget set by the click that started the task; null shows an
         * error toast.
         */
        @Override
        protected void onPostExecute(File imgFile) {
            try {
                progressDialog.dismiss();

                if (imgFile != null) {
                    App.isDownloading = false;
                    shareFile(imgFile);
                } else {
                    HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                    App.isDownloading = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
