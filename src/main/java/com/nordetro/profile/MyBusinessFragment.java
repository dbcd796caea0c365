/*
 * Lists the signed-in user's businesses and lets them add, edit, delete or share each one. When
 * the view is built, a cached server response is shown at once from the "data_mybusiness"
 * preference, and then `loadBusinesses` asks the server for a fresh list, caches it and parses it
 * into the shared `businesses` list that the adapter renders. Each row's share buttons record
 * `selectedPosition` and `sharePackage` first. They then reuse an image file already saved under
 * external storage, or fetch it with `DownloadTask`, and finally call `shareFile`, which reads
 * those two fields. `App.isDownloading` is the flag that allows only one download to run at a
 * time.
 */
package com.nordetro.profile;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.R;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.squareup.picasso.Picasso;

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

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shown in HomeActivity's `R.id.home_fragment` container; it leans on HomeActivity's
 * static prefs, messenger, toolbar and connectivity checker being set up before it runs.
 */
public class MyBusinessFragment extends androidx.fragment.app.Fragment {

    /**
     * Backing list handed by reference to the adapter; parsing clears and refills this same
     * instance and then notifies, so it must never be reassigned.
     */
    ArrayList<JSONObject> businesses = new ArrayList<JSONObject>();
    JSONObject json = new JSONObject();
    BusinessAdapter adapter;
    ListView listView;
    TextView emptyView;
    /**
     * Empty means the system chooser is shown; a package name restricts the send intent to that
     * app. It is read later by `shareFile`, possibly only after a download finishes.
     */
    String sharePackage = "";
    /**
     * Index into `businesses` whose name and short description become the share text; it is set at
     * click time, before any download starts.
     */
    int selectedPosition = 0;

    public MyBusinessFragment() {
        // Required empty public constructor
    }

    /**
     * Turns the drawer icon into an up arrow whose tap pops the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("my_business"));
        try {
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the fragment that was showing before this one.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_business_list, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.empty);
        // The empty view doubles as an "add business" button (see its click listener below).
        emptyView.setText(App.getLabel("add_business"));

        listView = (ListView) rootView.findViewById(R.id.listView);
        // The ListView swaps to this view whenever the adapter has no rows, such as after an empty
        // result array.
        listView.setEmptyView(emptyView);

        // The fragment instance, and so this list, outlives its view when it sits on the back
        // stack, so old rows are dropped before a new adapter is attached.
        businesses.clear();
        adapter = new BusinessAdapter(this.getActivity(), R.layout.list_item_my_business, businesses);
        listView.setAdapter(adapter);

        // An empty string means nothing is cached yet. This must run after the adapter exists,
        // because `parseBusinesses` calls `notifyDataSetChanged` on it.
        if (!HomeActivity.prefs.getString("data_mybusiness").equalsIgnoreCase(""))
            parseBusinesses(HomeActivity.prefs.getString("data_mybusiness"));

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                // "add" tells AddBusinessFragment to start blank; the edit button passes "edit"
                // together with the row's JSON.
                bundle.putString("type", "add");
                AddBusinessFragment fragment = new AddBusinessFragment();
                fragment.setArguments(bundle);
                // Replacing inside the shared container and adding to the back stack lets the up
                // button or back key return here.
                ft.replace(R.id.home_fragment, fragment, "add_business")
                        .addToBackStack("add_business")
                        .commit();
            }
        });

        // The network refresh runs after the cached copy is shown, so the list may be redrawn a
        // second time when the reply arrives.
        loadBusinesses();

        // Without this the fragment's `onCreateOptionsMenu` is never called and the add action
        // does not appear.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Builds an action=list request for the stored user id and language. When offline it only
     * shows a toast, so whatever list is on screen stays.
     */
    public void loadBusinesses() {
        ResponseCallback adapterCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // The raw reply is cached before its status flag is checked, so the next
                // `onCreateView` replays exactly what the server last sent.
                HomeActivity.prefs.putString2("data_mybusiness", response);
                parseBusinesses(response);
            }
        };

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "list"));
        nameValuePairs.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
        // A blank language preference falls back to "en".
        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase(""))
            nameValuePairs.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        else
            nameValuePairs.add(new BasicNameValuePair("lang", "en"));


        if (HomeActivity.connectivityChecker.isConnected()) {
            // Which task class is used depends only on whether a cached reply already exists.
            if (!HomeActivity.prefs.getString("data_mybusiness").equalsIgnoreCase(""))
                new ApiRefreshTask(adapterCallback, nameValuePairs, this.getActivity()).execute(ApiConfig.businessUrl);
            else
                new ServiceRequestTask(adapterCallback, nameValuePairs, this.getActivity()).execute(ApiConfig.businessUrl);

        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops menu items left by other fragments before this screen's add action
        // is inflated.
        menu.clear();
        inflater.inflate(R.menu.business_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items

        if (item.getItemId() == R.id.action_add) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("type", "add");
            AddBusinessFragment fragment = new AddBusinessFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.home_fragment, fragment, "add_business").addToBackStack("add_business").commit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends action=del with the business id. The reply's result array is treated as the complete
     * new list and replaces `businesses`; the cached "data_mybusiness" copy is not rewritten here.
     */
    public void deleteBusiness(String bussinessId) {
        ResponseCallback adapterCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    // A reply without the status key throws JSONException, which is only printed,
                    // leaving the list as it was.
                    if (jObject.getBoolean(ApiConfig.statusKey)) {
                        JSONArray dataArray = jObject.getJSONArray(ApiConfig.resultKey);

                        // Cleared only after the status check passes, so a failed delete keeps the
                        // old rows visible.
                        businesses.clear();
                        for (int j = 0; j < dataArray.length(); j++) {
                            JSONObject eventsObject = dataArray.getJSONObject(j);
                            businesses.add((eventsObject));
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        HomeActivity.messenger.showToast(jObject.getString(ApiConfig.messageKey));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "del"));
        nameValuePairs.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
        nameValuePairs.add(new BasicNameValuePair("business_id", bussinessId));
        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase(""))
            nameValuePairs.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        else
            nameValuePairs.add(new BasicNameValuePair("lang", "en"));

        if (HomeActivity.connectivityChecker.isConnected()) {
            new ServiceRequestTask(adapterCallback, nameValuePairs, this.getActivity()).execute(ApiConfig.businessUrl);
        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    /**
     * Expects an object holding a boolean under `ApiConfig.statusKey` and an array under
     * `ApiConfig.resultKey`. For example, status true with a two-element array leaves exactly
     * those two objects in order; status false shows the message and keeps the old list; malformed
     * JSON is printed and also keeps it.
     */
    public void parseBusinesses(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            if (jObject.getBoolean(ApiConfig.statusKey)) {
                JSONArray dataArray = jObject.getJSONArray(ApiConfig.resultKey);

                businesses.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject eventsObject = dataArray.getJSONObject(i);
                    businesses.add((eventsObject));
                }

                // An empty result array still clears the list, which brings up the empty view.
                adapter.notifyDataSetChanged();

            } else {
                HomeActivity.messenger.showToast(jObject.getString(ApiConfig.messageKey));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter whose `items` is the same list object as the fragment's `businesses`, so refills
     * made by the fragment are what it draws.
     */
    class BusinessAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        List<JSONObject> items;

        public BusinessAdapter(Context context, int resourceId, List<JSONObject> list) {
            super(context, resourceId, list);
            this.context = context;
            this.items = list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and `convertView` is ignored, so no listeners,
            // visibility or images carry over from a reused row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_my_business, null);

            final AvatarImageView avtarImageview = (AvatarImageView) convertView.findViewById(R.id.iv_profile_img);
            final SimpleDraweeView banner = (SimpleDraweeView) convertView.findViewById(R.id.iv_banner);
            final TextView tvBusinessName = (TextView) convertView.findViewById(R.id.tv_business_name);
            final TextView tvCatName = (TextView) convertView.findViewById(R.id.tv_tagline);
            final TextView status = (TextView) convertView.findViewById(R.id.tv_status);
            final TextView share = (TextView) convertView.findViewById(R.id.tv_share);
            final TextView edit = (TextView) convertView.findViewById(R.id.tv_edit);
            final TextView delete = (TextView) convertView.findViewById(R.id.tv_delete);
            final TextView whatsapp = (TextView) convertView.findViewById(R.id.tv_whatsapp);

            // Captured as final so every listener in this row acts on the object bound at this
            // position.
            final JSONObject business_obj = items.get(position);

            // One try block covers all binding. A missing "name" or "image" key, or an empty name
            // (where charAt(0) throws), stops the rest of the row setup and leaves the row only
            // partly filled.
            try {
                tvBusinessName.setText(business_obj.getString("name"));
                // `optString` yields an empty string rather than throwing when "short_desc" is
                // absent.
                tvCatName.setText(AppUtils.orDash(business_obj.optString("short_desc")));

                share.setText(App.getLabel("make_share"));
                edit.setText(App.getLabel("make_edit"));
                delete.setText(App.getLabel("delete"));
                whatsapp.setText(App.getLabel("make_whatsapp"));

                Drawable dr = null;
                // Status is matched case-insensitively. Approved rows hide delete; pending and
                // rejected rows show it. Any other value leaves the badge and delete button as the
                // layout defines them.
                if (business_obj.optString("status").equalsIgnoreCase("pending")) {
                    delete.setVisibility(View.VISIBLE);
                    status.setText(App.getLabel("status_pending"));
                    dr = getResources().getDrawable(R.drawable.tv_pending_bg);
                    status.setBackground(dr);
                } else if (business_obj.optString("status").equalsIgnoreCase("approved")) {
                    delete.setVisibility(View.GONE);
                    status.setText(App.getLabel("status_approved"));
                    dr = getResources().getDrawable(R.drawable.tv_accept_bg);
                    status.setBackground(dr);
                } else if (business_obj.optString("status").equalsIgnoreCase("rejected")) {
                    delete.setVisibility(View.VISIBLE);
                    status.setText(App.getLabel("status_reject"));
                    dr = getResources().getDrawable(R.drawable.tv_reject_bg);
                    status.setBackground(dr);
                }

                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                        // Requires the stored permission flag first, then refuses to start while
                        // another download is marked as running.
                        if (HomeActivity.prefs.getBoolean("permission")) {
                            if (!App.isDownloading) {
                                try {
                                    // These must be set before `shareFile` runs, including the
                                    // deferred call made from `onPostExecute` after a download.
                                    selectedPosition = position;
                                    sharePackage = "";
                                    // A file already saved under the same last URL segment is
                                    // shared directly without downloading it again.
                                    if (isFileDownloaded(business_obj.getString("image"))) {
                                        shareFile(getDownloadedFile(business_obj.getString("image")));
                                    } else
                                        new DownloadTask().execute(business_obj.getString("image"));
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

                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "edit");
                        // The whole business object travels as a JSON string under "data" so the
                        // edit screen can prefill its fields.
                        bundle.putString("data", business_obj.toString());
                        AddBusinessFragment fragment = new AddBusinessFragment();
                        fragment.setArguments(bundle);
                        ft.replace(R.id.home_fragment, fragment, "add_business").addToBackStack("add_business").commit();
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                            // The id is read when the button is tapped, and the list is rebuilt
                            // from the server's reply.
                            deleteBusiness(business_obj.getString("business_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                whatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                        if (HomeActivity.prefs.getBoolean("permission")) {
                            if (!App.isDownloading) {
                                try {
                                    selectedPosition = position;
                                    // Same flow as the share button, except the fixed package
                                    // makes `shareFile` skip the chooser and target that app
                                    // directly.
                                    sharePackage = "com.whatsapp";
                                    if (isFileDownloaded(business_obj.getString("image"))) {
                                        shareFile(getDownloadedFile(business_obj.getString("image")));
                                    } else
                                        new DownloadTask().execute(business_obj.getString("image"));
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

                // A non-empty "logo" is loaded circle-cropped with Picasso; otherwise the avatar
                // shows the name's first letter in upper case, in bold.
                if (business_obj.has("logo") && business_obj.getString("logo").length() > 0) {
                    avtarImageview.setState(2);
                    Picasso.get().load(business_obj.getString("logo")).transform(new CropCircleTransformation()).into(avtarImageview);
                } else {
                    avtarImageview.setText(business_obj.getString("name").toUpperCase().charAt(0) + "");
                    avtarImageview.setTextStyle(Typeface.BOLD);
                    avtarImageview.setState(1);
                }


                // The banner always comes from "image", the same URL the share buttons save.
                // Passing the old controller lets Fresco reuse it for the new request.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(business_obj.getString("image"))).setProgressiveRenderingEnabled(true).build();
                banner.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(banner.getController())
                        .build());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }


    /**
     * Background Async Task to download file
     */
    public class DownloadTask extends AsyncTask<String, String, File> {
        /**
         * Size of the most recent chunk read, between -1 and 1024.
         */
        int count;
        String url = "";
        final ProgressDialog progressDialog = new ProgressDialog(getContext());

        @Override
        protected File doInBackground(String... arguments) {
            // Kept in a field so the catch block can find and delete the file belonging to this
            // URL.
            url = arguments[0];
            try {
                // Same folder that `isFileDownloaded` and `getDownloadedFile` compute, so a
                // finished download is found and reused on the next share.
                File direct = new File(Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_name) + "/Business Data");

                Boolean dirCreated = true;
                if (!direct.exists()) {
                    dirCreated = direct.mkdirs();
                }

                String FileName = "";
                File file = null;
                if (dirCreated) {
                    FileName = "";
                    String[] segments = url.toString().split("/");
                    // The file name is the last "/" segment with any query kept: "x/y/banner.jpg"
                    // gives "banner.jpg", and "x/b.jpg?v=2" gives "b.jpg?v=2". Two URLs ending in
                    // the same segment share one file.
                    FileName = segments[segments.length - 1];

                    file = new File(direct, FileName);

                    // A leftover copy is removed so the new bytes do not mix with old content.
                    if (file.exists()) {
                        file.delete();
                    }

                    // The connection is used only to learn the length; the bytes are read through
                    // a separate `openStream` call.
                    URL imgUrl = new URL(url);
                    URLConnection connection = imgUrl.openConnection();
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength = connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(imgUrl.openStream(), 8192);
                    // Output stream

                    OutputStream output = new FileOutputStream(file);
                    byte data[] = new byte[1024];

                    long total = 0;

                    // With a length of 16384 and 4096 bytes read so far, the published value is
                    // "25". An unknown length (-1 or 0) publishes nothing.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        if (fileLength > 0) publishProgress("" + (int) ((total * 100) / fileLength));

                        // writing data to file
                        output.write(data, 0, count);

                        // Closes the dialog once the byte count matches the length. With an
                        // unknown length it stays open until `onDownloadComplete` dismisses it.
                        if (progressDialog != null && total == fileLength) {
                            progressDialog.dismiss();
                        }
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                } else {
                    // If the folder can't be created, the flag is cleared here and a null file
                    // goes to `onDownloadComplete`, which shows the error toast.
                    HomeActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));
                    App.isDownloading = false;
                }

                return file;
            } catch (Exception e) {
                // On any failure the method returns null, so `onDownloadComplete` shows the retry
                // toast and clears the download flag.
                HomeActivity.messenger.logMessage(e.getMessage());
                // A download that broke off leaves no partial file to be shared later.
                getDownloadedFile(url).delete();
            }

            return null;
        }

        /**
         * Updating progress bar
         */
        protected void updateProgress(String... progress) {
            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(File file) {
            // Runs on the UI thread, so dismissing the dialog and starting the share activity are
            // allowed here.
            onDownloadComplete(file);
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so further share taps are
            // refused until `onDownloadComplete` clears it.
            App.isDownloading = true;
            progressDialog.setTitle("");
            progressDialog.setMessage(App.getLabel("please_wait"));
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            // The dialog can't be cancelled, so the user waits for the download to end one way or
            // the other.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress arrives as a percentage string, which `updateProgress` parses back into an
            // int.
            updateProgress(progress);
        }

        /**
         * Clears the download flag on both outcomes, then either shares the file or reports the
         * failure; any exception is only printed.
         */
        protected void onDownloadComplete(File file) {
            // dismiss the dialog after the file was downloaded
            try {
                progressDialog.dismiss();
                if (file != null) {
                    App.isDownloading = false;
                    shareFile(file);
                } else {
                    HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                    App.isDownloading = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an ACTION_SEND with any MIME type, a read grant and a content URI, then either
     * targets `sharePackage` or shows a chooser.
     */
    public void shareFile(File fileToShare) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // With name "North Cafe" and short_desc "Fresh bread daily" the text becomes "North
            // Cafe:- Fresh bread daily". A missing key skips the text, but the file is still
            // attached.
            shareIntent.putExtra(Intent.EXTRA_TEXT, businesses.get(selectedPosition).getString("name") + ":- " + businesses.get(selectedPosition).getString("short_desc"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The authority is the app package plus ".provider". `FileProvider` rejects files outside
        // the paths its provider is configured for.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(HomeActivity.activityContext, HomeActivity.activityContext.getPackageName() + ".provider", fileToShare));
        // Only the targeted send catches a missing app; the chooser path has no try block.
        if (!sharePackage.equals("")) {
            shareIntent.setPackage(sharePackage);
            try {
                startActivity(shareIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                HomeActivity.messenger.showToast("Whatsapp haven't been installed.");
            } catch (Exception e) {
                HomeActivity.messenger.showToast("Error occurred, Try again!");
            }
        } else {
            startActivity(Intent.createChooser(shareIntent, App.getLabel("make_share")));
        }
    }

    /**
     * Looks for the file named by the last URL segment under "/Business Data", creating that
     * folder if it is absent.
     */
    public boolean isFileDownloaded(String url) {
        // Uses single-level `mkdir`, so nothing is created when the parent folder is absent. In
        // that case the lookup simply reports false, and `DownloadTask` later creates the path
        // with `mkdirs`.
        String dirNorg = Environment.getExternalStorageDirectory().toString();

        File direct = new File(dirNorg, getResources().getString(R.string.app_name) + "/Business Data");
        if (!direct.exists()) {
            direct.mkdir();
        }

        String FileName = "";
        String[] segments = url.toString().split("/");
        FileName = segments[segments.length - 1];

        File file = new File(direct, FileName);
        // Only existence is checked, not completeness; `DownloadTask` deletes the file when a
        // download fails.
        if (file.exists())
            return true;

        return false;
    }

    /**
     * Returns the expected path for a URL without checking that the file exists. It is used both
     * to share a saved image and to delete a failed download.
     */
    public File getDownloadedFile(String url) {
        String dirNorg = Environment.getExternalStorageDirectory().toString();

        File direct = new File(dirNorg, getResources().getString(R.string.app_name) + "/Business Data");
        if (!direct.exists()) {
            direct.mkdir();
        }

        String FileName = "";
        String[] segments = url.toString().split("/");
        FileName = segments[segments.length - 1];

        File file = new File(direct, FileName);

        return file;
    }
}
