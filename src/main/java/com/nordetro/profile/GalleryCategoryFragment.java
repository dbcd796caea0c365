/*
 * Shows the gallery categories as a list of cards and opens a category's media screen when a card
 * is tapped. On view creation the list is filled from the response cached in prefs under
 * "data_gallery", and a network fetch runs only while the "load_gallery" flag is set. onCreateView
 * clears that flag before calling fetchCategories, and the offline branch and a JSON failure in
 * showCategories set it again, so a later view creation tries again. Each fetched response is
 * cached before it is parsed and shown.
 */
package com.nordetro.profile;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryCategoryFragment extends androidx.fragment.app.Fragment {

    ListView categoryList;
    CategoryAdapter categoryAdapter;
    /**
     * Shared with categoryAdapter, which was built on this same list, so showCategories refills it
     * in place and then notifies the adapter; assigning a new list here would leave the adapter
     * showing the old one.
     */
    ArrayList<JSONObject> categories = new ArrayList<>();
    TextView emptyText;

    JSONObject emptyObject = new JSONObject();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        emptyText = (TextView) view.findViewById(R.id.empty);
        emptyText.setText(App.getLabel("no_data_avialable"));
        categoryList = (ListView) view.findViewById(R.id.listView);
        // The empty text is shown while the adapter has zero rows, for example before any cached
        // or fetched data has been parsed.
        categoryList.setEmptyView(emptyText);
        // Rows from an earlier view of this same fragment instance are dropped, since the field
        // outlives the view.
        categories.clear();
        categoryAdapter = new CategoryAdapter(getActivity(),R.layout.list_item_gallery_category,categories);
        categoryList.setAdapter(categoryAdapter);
        // Cached data is drawn first, so the list can appear without waiting for the network.
        if (!HomeActivity.prefs.getString("data_gallery").equalsIgnoreCase("")) {
            showCategories(HomeActivity.prefs.getString("data_gallery"));
        }
        if (HomeActivity.prefs.getBoolean("load_gallery")) {
            // Clearing the flag before fetching stops a view recreated during the request from
            // starting another; it is only set back on failure.
            HomeActivity.prefs.putBoolean2("load_gallery", false);
            // get api data
            fetchCategories();

        }
        return view;
    }

    public void fetchCategories() {
        final ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        ResponseCallback responseCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String s) {
                // The raw text is cached before parsing, so the next onCreateView can show it
                // without fetching.
                HomeActivity.prefs.putString2("data_gallery", s);
                showCategories(s);
            }
        };

        // Sends the stored language as "lang", or "en" when none is stored.
        postParameters.add(HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")?new BasicNameValuePair("lang", "en"):new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        if (HomeActivity.connectivityChecker.isConnected()) {
            new ApiRefreshTask(responseCallback,postParameters,getActivity()).execute(ApiConfig.galleryUrl);
        } else {
            // With no connection nothing is sent, and the flag is set again so the next
            // onCreateView retries.
            HomeActivity.prefs.putBoolean2("load_gallery", true);
        }
    }

    /**
     * The boolean under ApiConfig.statusKey picks the branch: true replaces every row with the
     * objects of the array under ApiConfig.resultKey, so a three-element array leaves three rows;
     * false shows the text under ApiConfig.messageKey as a toast and leaves the rows alone.
     * Malformed text, a missing key or a non-object element throws JSONException, which sets
     * "load_gallery" again; rows added before the failing element stay in the list but the adapter
     * is not notified.
     */
    public void showCategories(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean(ApiConfig.statusKey)) {
                JSONArray categoryArray = jsonObject.getJSONArray(ApiConfig.resultKey);
                categories.clear();
                for (int i = 0; i < categoryArray.length(); i++) {
                    categories.add(categoryArray.getJSONObject(i));
                }
                categoryAdapter.notifyDataSetChanged();
            } else {
                HomeActivity.messenger.showToast(jsonObject.getString(ApiConfig.messageKey));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            HomeActivity.prefs.putBoolean2("load_gallery", true);
        }
    }

    /**
     * Builds one card per category; every call inflates a fresh row and ignores convertView.
     */
    class CategoryAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        List<JSONObject> items;

        public CategoryAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_item_gallery_category, null);
            android.widget.TextView nameCat = view.findViewById(R.id.tv_name_cat);
            SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.imgvw);
            CardView categoryCardView = (CardView) view.findViewById(R.id.card_view);
            final JSONObject category = items.get(position);
            try {
                nameCat.setText(category.getString("name"));
                // A non-empty "path" loads that image through Fresco at half opacity; otherwise
                // the image area gets the colour in "color", which Color.parseColor must accept,
                // such as "#FF8800". A missing key or an unparsable colour jumps to the catch, and
                // the row is returned without its click listener.
                if (!category.getString("path").equalsIgnoreCase("")) {
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(category.getString("path"))).setProgressiveRenderingEnabled(true).build();
                    img.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(img.getController()).build());
                    img.setAlpha(0.5f);
                } else {
                    img.setBackgroundColor(Color.parseColor(category.getString("color")));
                }
                categoryCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Bundle args = new Bundle();
                        // The whole category goes to GalleryDataFragment as JSON text, and that
                        // fragment reads its "image" and "video" arrays.
                        args.putString("gallery_data", category.toString());
                        GalleryDataFragment galaryFragment = new GalleryDataFragment();
                        galaryFragment.setArguments(args);
                        // Adding the transaction to the back stack lets Back return to this list.
                        ft.replace(R.id.home_fragment, galaryFragment, "gallery_data").addToBackStack("gallery_data").commit();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
