/*
 * Shows the user's family members in a list: first from the reply cached in prefs under
 * "data_myfamily", then from a fresh "list" request to the family-member endpoint. Both the cached
 * and the fresh reply go through populateFamily, which refills familyList in place and notifies
 * the adapter, so onCreateView must have built the adapter before any reply arrives. Tapping a row
 * opens the member's detail screen. A long press opens edit or delete dialogs only when the stored
 * "userdata" has pid 0. A successful delete replaces the list with the reply's own result array
 * and stores that reply as the new cache.
 */
package com.nordetro.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFamilyFragment extends Fragment {
    /**
     * Shared backing list of the adapter; it is only cleared and refilled, never reassigned, so
     * the adapter built in onCreateView keeps seeing every update.
     */
    ArrayList<JSONObject> familyList = new ArrayList<>();
    FamilyAdapter adapter;
    ListView listView;
    TextView emptyView;
    /**
     * Parsed from prefs "userdata" in onCreateView; its "pid" gates the add menu and the
     * edit/delete dialog, and if parsing fails it stays an empty object whose getInt throws, which
     * closes both paths.
     */
    JSONObject userInfo = new JSONObject();

    @Override
    public void onResume() {
        // Each time the screen returns, the drawer icon becomes an up arrow whose click pops this
        // fragment off the back stack.
        super.onResume();
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("my_family"));

        // Any failure in the toolbar setup below is only printed; the title set above stays in
        // place.
        try {
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            // MyProfileFragment.onResume opens its family tab only when this flag is true, so
            // clearing it here makes that screen open on the profile tab unless the flag is set
            // true again.
            HomeActivity.prefs.putBoolean2("member_back", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MyFamilyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_family_list, container, false);
        emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setText(App.getLabel("add_family_member"));

        listView = (ListView) view.findViewById(R.id.listView);

        listView.setEmptyView(emptyView);
        // The fragment object can outlive its view, so old rows are dropped before the new adapter
        // is attached.
        familyList.clear();
        adapter = new FamilyAdapter(getActivity(), R.layout.list_item_family, familyList);
        listView.setAdapter(adapter);
        // An empty string means no cached reply; otherwise the cached list shows at once, before
        // the network reply.
        if (!HomeActivity.prefs.getString("data_myfamily").equalsIgnoreCase("")) {
            populateFamily(HomeActivity.prefs.getString("data_myfamily"));
        }

        // The empty view doubles as an "add member" button and opens the same form as the menu's
        // add action, with type "add".
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyMemberFragment fragment = new FamilyMemberFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "add");
                fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, fragment, "member_add_edit")
                        .addToBackStack("member_add_edit")
                        .commit();
            }
        });
        // A fetch runs on every view creation, so returning from the add, edit or detail screens
        // reloads the list.
        fetchFamily();
        try {
            userInfo = new JSONObject(HomeActivity.prefs.getString("userdata"));
            // Only a user with pid 0 gets the add action in the menu; any other value, or a
            // missing "pid", leaves the menu off.
            if (userInfo.getInt("pid") == 0) {
                setHasOptionsMenu(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds the "list" request for the stored user_id and language. When offline it only shows a
     * toast, so whatever list is on screen stays.
     */
    public void fetchFamily() {
        final ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String json) {
                // Only a reply with a true status is cached, so a failed one leaves the last good
                // list for the next time the view is built.
                try {
                    if (new JSONObject(json).getBoolean(ApiConfig.statusKey)) {
                        HomeActivity.prefs.putString2("data_myfamily", json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called for every reply: a true status redraws the list, a false one shows the
                // server message and leaves the rows as they were.
                populateFamily(json);

            }
        };
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("action", "list"));
        parameters.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
        // An empty "language" pref falls back to "en".
        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")) {
            parameters.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        } else {
            parameters.add(new BasicNameValuePair("lang", "en"));
        }
        if (HomeActivity.connectivityChecker.isConnected()) {

            // The task class depends only on whether a cached reply already exists; both send the
            // same parameters to the same URL and report to the same callback.
            if (!HomeActivity.prefs.getString("data_myfamily").equalsIgnoreCase("")) {

                new ApiRefreshTask(callback, parameters, getActivity()).execute(ApiConfig.familyMemberUrl);
            } else {
                new ServiceRequestTask(callback, parameters, getActivity()).execute(ApiConfig.familyMemberUrl);
            }
        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears any items already in the menu so only the business_add items appear.
        menu.clear();
        inflater.inflate(R.menu.business_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only action_add is handled here; other items go to the default handling.
        switch (item.getItemId()) {
            case R.id.action_add:
                FamilyMemberFragment fragment = new FamilyMemberFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "add");
                fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, fragment, "member_add_edit")
                        .addToBackStack("member_add_edit")
                        .commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: a reply with status true and three objects under the result key leaves familyList
     * with exactly those three, in that order, and redraws. Unparsable JSON or a missing key is
     * only printed.
     */
    public void populateFamily(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getBoolean(ApiConfig.statusKey)) {

                // The array is read before the list is cleared, so a reply without it throws and
                // leaves the old rows intact.
                JSONArray results = jsonObject.getJSONArray(ApiConfig.resultKey);

                familyList.clear();
                for (int i = 0; i < results.length(); i++) {
                    familyList.add(results.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
            } else {
                // A false status shows the server's message and keeps the current rows.
                HomeActivity.messenger.showToast(jsonObject.getString(ApiConfig.messageKey));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the same list object as familyList, so items.get(position) always reads the latest
     * refill.
     */
    class FamilyAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        List<JSONObject> items;

        public FamilyAdapter(Context context, int resourceId, List<JSONObject> items) {
            super(context, resourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());

            // A new row is inflated on every call and convertView is not used, so each row's
            // listeners below are bound to this position's member.
            View view = mInflater.inflate(R.layout.list_item_family, null);
            AvatarImageView profileImg = (AvatarImageView) view.findViewById(R.id.iv_profile_img);
            RelativeLayout rl_main = (RelativeLayout) view.findViewById(R.id.rl_main);
            TextView name = (TextView) view.findViewById(R.id.tv_name);
            TextView mobileno = (TextView) view.findViewById(R.id.tv_mobileno);
            TextView relationship = (TextView) view.findViewById(R.id.tv_relationship);
            final JSONObject member = items.get(position);


            try {

                // Any of the three name keys being absent throws, and the catch at the end skips
                // the rest of this row's setup, including its click handlers.
                name.setText(member.getString("your_name") + " " + member.getString("father_name") + " " + member.getString("surname"));
                mobileno.setText(AppUtils.orEmpty(member.getString("mobileno")));
                relationship.setText(AppUtils.orDash(member.getString("relationship").toUpperCase()));
                // A blank number hides the phone line instead of showing an empty row.
                if (mobileno.getText().toString().trim().equalsIgnoreCase("")) {
                    mobileno.setVisibility(View.GONE);
                }
                // The relationship text is filled but always hidden.
                relationship.setVisibility(View.GONE);
                mobileno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Dials only when the member has a non-empty number.
                            if (!member.getString("mobileno").toString().equalsIgnoreCase("")) {
                                AppUtils.hideKeyboard(HomeActivity.activityContext, view);

                                HomeActivity.messenger.callPhone(member.getString("mobileno"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A missing or blank "avatar" falls back to the first letter of "your_name". An
                // empty "your_name" shows no letter, and the row still gets its click
                // handlers.
                if (member.has("avatar") && !member.getString("avatar").trim().equalsIgnoreCase("")) {
                    // state 2: show the loaded image
                    profileImg.setState(2);
                    // Remote avatars are cropped to a circle before display.
                    Picasso.get().load(member.getString("avatar")).transform(new CropCircleTransformation()).into(profileImg);

                } else {


                    profileImg.setText(AppUtils.initialOf(member.getString("your_name")));
                    profileImg.setTextStyle(1f);
                    // state 1: show the initial letter
                    profileImg.setState(1);
                }

                // A tap passes the whole member object, as a JSON string, to the detail screen.
                rl_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, v);

                        MemberDetailFragment fragment = new MemberDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("user_data", member.toString());
                        fragment.setArguments(bundle);

                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, fragment, "member_detail")
                                .addToBackStack("member_detail")
                                .commit();
                    }
                });


                // The pid check is made when the row is long pressed, so it uses userInfo as
                // parsed in onCreateView.
                rl_main.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);

                        try {
                            final SweetAlertDialog pDialog;
                            // With pid 0 the first dialog's confirm button means edit and its
                            // cancel button means delete; any other pid gets a permission-denied
                            // dialog with only OK.
                            if (userInfo.getInt("pid") == 0) {
                                pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                                pDialog.setTitleText(App.getLabel("are_you_sure"))
                                        .setContentText(App.getLabel("want_to_edit_delete"))
                                        .setConfirmText(App.getLabel("edit_it"))
                                        .setCancelText(App.getLabel("delete_it"))
                                        .showCancelButton(true)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {

                                                // Edit reuses the add/edit form with type "edit" and
                                                // the member's JSON as its starting data.
                                                FamilyMemberFragment fragment = new FamilyMemberFragment();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("user_data", member.toString());
                                                bundle.putString("type", "edit");
                                                fragment.setArguments(bundle);

                                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, fragment, "member_add_edit")
                                                        .addToBackStack("member_add_edit")
                                                        .commit();
                                                sDialog.dismissWithAnimation();

                                            }

                                        })
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                                // Delete needs a second confirmation in a new
                                                // dialog; the first one is dismissed before it
                                                // appears.
                                                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                                        .setTitleText(App.getLabel("are_you_sure"))
                                                        .setConfirmText(App.getLabel("yes_delete_it"))
                                                        .showContentText(false)
                                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(final SweetAlertDialog deleteDialog) {
                                                                final ResponseCallback<String> callback = new ResponseCallback<String>() {
                                                                    @Override
                                                                    public void onResponse(String json) {
                                                                        try {
                                                                            JSONObject object = new JSONObject(json);
                                                                            // Stored only after the JSON parses, and only with a
                                                                            // true status, so a failed delete keeps the cached list.
                                                                            if (object.getBoolean(ApiConfig.statusKey))
                                                                            HomeActivity.prefs.putString2("data_myfamily", json);

                                                                            // On success the same confirmation dialog turns into
                                                                            // a success message; its OK closes it.
                                                                            if (object.getBoolean(ApiConfig.statusKey)) {
                                                                                deleteDialog.setTitleText(App.getLabel("deleted"))
                                                                                        .setContentText(App.getLabel("user_has_been_deleted"))
                                                                                        .setConfirmText(App.getLabel("ok"))
                                                                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                                            @Override
                                                                                            public void onClick(SweetAlertDialog sDialog) {
                                                                                                sDialog.dismissWithAnimation();
                                                                                                deleteDialog.dismissWithAnimation();
                                                                                            }
                                                                                        })
                                                                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                                                                                // The delete reply carries the remaining members, so
                                                                                // the list is refilled from it without a separate
                                                                                // list request.
                                                                                JSONArray results = object.getJSONArray(ApiConfig.resultKey);

                                                                                familyList.clear();
                                                                                for (int i = 0; i < results.length(); i++) {
                                                                                    familyList.add(results.getJSONObject(i));
                                                                                }
                                                                                adapter.notifyDataSetChanged();

                                                                            } else {
                                                                                // A false status shows the server message and closes
                                                                                // the confirmation.
                                                                                HomeActivity.messenger.showToast(object.getString(ApiConfig.messageKey));
                                                                                deleteDialog.dismissWithAnimation();
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                            // A reply that cannot be parsed only closes the
                                                                            // dialog; the list and cache stay as before.
                                                                            deleteDialog.dismissWithAnimation();

                                                                        }
                                                                    }
                                                                };
                                                                try {
                                                                    ArrayList<NameValuePair> parameters = new ArrayList<>();

                                                                    parameters.add(new BasicNameValuePair("action", "del"));
                                                                    // "user_id" is the member being removed, and "pid"
                                                                    // is the logged-in user's id from prefs.
                                                                    parameters.add(new BasicNameValuePair("user_id", member.getString("user_id")));
                                                                    parameters.add(new BasicNameValuePair("pid", HomeActivity.prefs.getString("user_id")));

                                                                    if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")) {
                                                                        parameters.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
                                                                    } else {
                                                                        parameters.add(new BasicNameValuePair("lang", "en"));
                                                                    }
                                                                    // Offline, only a toast is shown: no request is made
                                                                    // and the confirmation dialog stays open.
                                                                    if (HomeActivity.connectivityChecker.isConnected()) {
                                                                        new ServiceRequestTask(callback, parameters, getActivity()).execute(ApiConfig.familyMemberUrl);
                                                                    } else {
                                                                        HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
                                                                    }

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }

                                                            }
                                                        })
                                                        .show();
                                            }
                                        });
                            } else {
                                pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                                pDialog.setTitleText(App.getLabel("sorry"))
                                        .setContentText(App.getLabel("you_have_not_permission"))
                                        .setConfirmText(App.getLabel("ok"))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        });
                            }
                            // One dialog is shown in either branch; a JSONException from a missing
                            // pid skips it.
                            pDialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Returning true consumes the long press, so Android does not also
                        // deliver a click on release and run the row's detail handler.
                        return true;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
