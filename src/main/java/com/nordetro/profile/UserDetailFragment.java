/*
 * Shows one person's profile and family list from a user_data JSON argument, whose nested parent
 * object fills the profile fields. onCreateView parses the arguments, forces portrait full-screen
 * with the action bar hidden, and labels the views. It then may replay a cached family response
 * and always requests the family list, whose callback caches the result and shows it. Two tabs
 * swap the profile and family layouts, and onResume picks which one shows from a preference flag.
 * onStop restores the action bar and window, and shared preference flags pass state between this
 * screen, the user list and member detail screens.
 */
package com.nordetro.profile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailFragment extends Fragment {
    LinearLayout familyLayout, profileLayout;
    TextView emptyView, nameView, profileTab, familyTab, addressTitle, address, mobileTitle, mobile,
            birthDateTitle, birthDate, studyTitle, study, emailTitle, email, genderTitle, gender,
            bloodGroupTitle, bloodGroup, maritalTitle, marital, businessNameTitle, businessName,
            businessAddressTitle, businessAddress, committeeTitle, committee, marriageTitle, marriage;

    AvatarImageView avatar;
    ListView familyList;
    ImageView backButton;

    /**
     * Starts empty, so a missing or unparsable user_data argument leaves parentData with no keys.
     * The later getString calls then throw, which skips the profile fields and leaves user_id out
     * of the family request.
     */
    JSONObject userData = new JSONObject();
    JSONObject parentData = new JSONObject();

    ArrayList<JSONObject> familyData = new ArrayList<>();
    FamilyAdapter familyAdapter;

    public UserDetailFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_detail, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("user_data")) {
                try {

                    userData = new JSONObject(bundle.getString("user_data"));
                    // The profile fields all come from this nested parent object, not from
                    // userData itself.
                    parentData = userData.getJSONObject("parent");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Paired with onStop, which shows the action bar again and clears FLAG_FULLSCREEN. The
        // full-screen flag is added only when the activity has a support action bar.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().hide();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        avatar = view.findViewById(R.id.iv_profile);
        backButton = view.findViewById(R.id.iv_back);
        familyList = view.findViewById(R.id.listView);
        familyLayout = view.findViewById(R.id.ll_fmember);
        profileLayout = view.findViewById(R.id.ll_profile);

        emptyView = view.findViewById(R.id.empty);
        nameView = view.findViewById(R.id.tv_name);

        profileTab = view.findViewById(R.id.tv_profile);
        familyTab = view.findViewById(R.id.tv_family_member);

        addressTitle = view.findViewById(R.id.title_addre);
        address = view.findViewById(R.id.tv_adddre);
        mobileTitle = view.findViewById(R.id.title_mobile);
        mobile = view.findViewById(R.id.tv_mobile);
        birthDateTitle = view.findViewById(R.id.title_birthdate);
        birthDate = view.findViewById(R.id.tv_birthdate);
        studyTitle = view.findViewById(R.id.title_study);
        study = view.findViewById(R.id.tv_study);
        emailTitle = view.findViewById(R.id.title_emailid);
        email = view.findViewById(R.id.tv_emailid);
        genderTitle = view.findViewById(R.id.title_gender);
        gender = view.findViewById(R.id.tv_gender);
        bloodGroupTitle = view.findViewById(R.id.title_blood_group);
        bloodGroup = view.findViewById(R.id.tv_blood_group);
        maritalTitle = view.findViewById(R.id.title_marital);
        marital = view.findViewById(R.id.tv_marital);
        businessNameTitle = view.findViewById(R.id.title_bname);
        businessName = view.findViewById(R.id.tv_bname);
        businessAddressTitle = view.findViewById(R.id.title_baddres);
        businessAddress = view.findViewById(R.id.tv_baddres);
        committeeTitle = view.findViewById(R.id.title_commitee);
        committee = view.findViewById(R.id.tv_commitee);
        marriageTitle = view.findViewById(R.id.title_marriage);
        marriage = view.findViewById(R.id.tv_marriage);


        emptyView.setText(App.getLabel("no_data_avialable"));
        profileTab.setText(App.getLabel("profile"));
        familyTab.setText(App.getLabel("family_member"));
        // Each title is its label followed by ":- ", so an address label of "Address" becomes
        // "Address:- ".
        addressTitle.setText(App.getLabel("address") + ":- ");
        mobileTitle.setText(App.getLabel("mobile_number") + ":- ");
        birthDateTitle.setText(App.getLabel("birth_date") + ":- ");
        studyTitle.setText(App.getLabel("study") + ":- ");
        emailTitle.setText(App.getLabel("email") + ":- ");
        genderTitle.setText(App.getLabel("gender") + ":- ");
        bloodGroupTitle.setText(App.getLabel("blood_group") + ":- ");
        maritalTitle.setText(App.getLabel("marital_status") + ":- ");
        businessNameTitle.setText(App.getLabel("business_name") + ":- ");
        businessAddressTitle.setText(App.getLabel("business_address") + ":- ");
        committeeTitle.setText(App.getLabel("committee_member") + ":- ");
        marriageTitle.setText(App.getLabel("releted_of_marriage") + ":- ");


        familyList.setEmptyView(emptyView);

        // Clearing before binding keeps a recreated view from showing rows from its earlier view.
        familyData.clear();
        familyAdapter = new FamilyAdapter(getActivity(), R.layout.list_item_family, familyData);
        familyList.setAdapter(familyAdapter);

        // A one-shot flag: it is reset here, and only when it was set is the cached family
        // response shown before the network result arrives.
        if (HomeActivity.prefs.getBoolean("not_load_family")) {
            HomeActivity.prefs.putBoolean2("not_load_family", false);
            if (!HomeActivity.prefs.getString("data_myfamily_userdetail").equalsIgnoreCase("")) {
                showFamily(HomeActivity.prefs.getString("data_myfamily_userdetail"));
            }
        }
        // Called on every view creation, so the family list is refreshed whenever the device is
        // online.
        loadFamily();


        try {
            // trim means a whitespace-only URL counts as no avatar. A URL loads the image with
            // state 2; otherwise the first letter of your_name is shown with state 1. An empty
            // your_name shows no letter.
            if (!parentData.getString("avatar").trim().equalsIgnoreCase("")) {
                avatar.setState(2);
                Picasso.get().load(parentData.getString("avatar"))
                        .into(avatar);
            } else {
                avatar.setText(AppUtils.initialOf(parentData.getString("your_name")));
                avatar.setTextStyle(1.0f);
                avatar.setState(1);
            }
            // The full name is your_name, father_name and surname joined by single spaces. Any
            // missing key throws and skips every field below it, including the mobile click
            // handler.
            nameView.setText(parentData.getString("your_name") + " " + parentData.getString("father_name") + " " + parentData.getString("surname"));
            address.setText(AppUtils.orDash(parentData.getString("address")));
            mobile.setText(AppUtils.orDash(parentData.getString("mobileno")));
            birthDate.setText(AppUtils.orDash(parentData.getString("birth_date")));
            study.setText(AppUtils.orDash(parentData.getString("study")));
            email.setText(AppUtils.orDash(parentData.getString("email")));

            if (parentData.has("gender")) {

                // Any gender value other than "male", compared case-insensitively, shows the
                // female label. Without the key, both the title and the value are hidden.
                gender.setText(parentData.getString("gender").equalsIgnoreCase("male") ? App.getLabel("gen_male") : App.getLabel("gen_female"));
                genderTitle.setVisibility(View.VISIBLE);
                gender.setVisibility(View.VISIBLE);
            } else {
                genderTitle.setVisibility(View.GONE);
                gender.setVisibility(View.GONE);
            }

            bloodGroup.setText(AppUtils.orDash(parentData.getString("blood_group")));
            // The stored marital_status value is passed in as the label key rather than shown
            // directly.
            marital.setText(App.getLabel(parentData.getString("marital_status")));
            businessName.setText(AppUtils.orDash(parentData.getString("business")));
            businessAddress.setText(AppUtils.orDash(parentData.getString("business_address")));
            // An empty string reads as no. Otherwise getBoolean needs a boolean or the text true
            // or false, so "true" gives yes. Any other text throws and ends this block before the
            // marriage field and the mobile handler are set.
            committee.setText((parentData.getString("is_committee").equalsIgnoreCase("")
                    ? App.getLabel("no") : parentData.getBoolean("is_committee")
                    ? App.getLabel("yes") : App.getLabel("no")));
            marriage.setText((parentData.getString("is_marriage_subject").equalsIgnoreCase("")
                    ? App.getLabel("no") : parentData.getBoolean("is_marriage_subject")
                    ? App.getLabel("yes") : App.getLabel("no")));


            // A tap dials only when mobileno is not empty.
            mobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!parentData.getString("mobileno").toString().equalsIgnoreCase("")) {
                            AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                            HomeActivity.messenger.callPhone(parentData.getString("mobileno"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

        }


        // If this detail was reached from the user list, the by_user_list flag is swapped for
        // not_load before popping. onStop does the same swap, so whichever runs first uses up the
        // flag.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                if (HomeActivity.prefs.getBoolean("by_user_list")) {
                    HomeActivity.prefs.putBoolean2("by_user_list", false);
                    HomeActivity.prefs.putBoolean2("not_load", true);
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The tabs toggle the two layouts: the selected tab gets colorPrimary and the other gets
        // colorAccent, the same scheme onResume applies.
        profileTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                profileLayout.setVisibility(View.VISIBLE);
                familyLayout.setVisibility(View.GONE);

                profileTab.setTextColor(getResources().getColor(R.color.colorPrimary));
                familyTab.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        familyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                familyLayout.setVisibility(View.VISIBLE);
                profileLayout.setVisibility(View.GONE);

                familyTab.setTextColor(getResources().getColor(R.color.colorPrimary));
                profileTab.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });
        return view;
    }

    /**
     * Binds each family member JSON object to a row. One catch covers the whole row, so a missing
     * key stops that row's setup at that point.
     */
    class FamilyAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        List<JSONObject> items;

        public FamilyAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call, so hiding the mobile or relationship view
            // below never carries over to another row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_family, null);
            final AvatarImageView profileImg = convertView.findViewById(R.id.iv_profile_img);
            RelativeLayout layout = convertView.findViewById(R.id.rl_main);
            TextView name = convertView.findViewById(R.id.tv_name);
            TextView mobile = convertView.findViewById(R.id.tv_mobileno);
            TextView relationship = convertView.findViewById(R.id.tv_relationship);
            final JSONObject item = items.get(position);
            try {
                name.setText(item.getString("your_name") + " " + item.getString("father_name") + " " + item.getString("surname"));
                mobile.setText(AppUtils.orEmpty(item.getString("mobileno")));
                try {
                    // Kept in its own try, so a missing relationship only leaves that text empty
                    // and does not stop the avatar and click setup.
                    relationship.setText(AppUtils.orEmpty(App.getLabel(item.getString("relationship")).toUpperCase()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Text that is blank after trimming hides the view; a mobileno made only of spaces
                // is hidden, for example.
                if (mobile.getText().toString().trim().equalsIgnoreCase("")) {
                    mobile.setVisibility(View.GONE);
                }
                if (relationship.getText().toString().trim().equalsIgnoreCase("")) {
                    relationship.setVisibility(View.GONE);
                }

                mobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!item.getString("mobileno").toString().equalsIgnoreCase("")) {
                                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                                HomeActivity.messenger.callPhone(item.getString("mobileno"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                // Family avatars are cropped to a circle. A missing or blank avatar shows the
                // initial letter in state 1 instead.
                if (item.has("avatar")) {
                    if (!item.getString("avatar").trim().equalsIgnoreCase("")) {
                        profileImg.setState(2);
                        Picasso.get().load(item.getString("avatar"))
                                .transform(new CropCircleTransformation())
                                .into(profileImg);
                    } else {
                        profileImg.setText(AppUtils.initialOf(item.getString("your_name")));
                        profileImg.setTextStyle(1.0f);
                        profileImg.setState(1);
                    }
                } else {
                    profileImg.setText(AppUtils.initialOf(item.getString("your_name")));
                    profileImg.setTextStyle(1.0f);
                    profileImg.setState(1);
                }

                // Sets by_userdeatil_family before opening the member detail, passing this
                // member's JSON under user_data, the same key this fragment reads from its own
                // arguments.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                        HomeActivity.prefs.putBoolean2("by_userdeatil_family", true);
                        MemberDetailFragment memberDetailFragment = new MemberDetailFragment();
                        Bundle b = new Bundle();
                        b.putString("user_data", item.toString());
                        memberDetailFragment.setArguments(b);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, memberDetailFragment, "member_detail")
                                .addToBackStack("member_detail").commit();

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;

        }
    }


    /**
     * Sends action=list, the parent's user_id and the language, with an empty language falling
     * back to "en". If user_id is missing, the request is sent without it. Offline, a toast is
     * shown and any cached rows stay.
     */
    public void loadFamily() {

        ResponseCallback responseCallback = new ResponseCallback<String>() {

            @Override
            public void onResponse(String data) {
                // Cached before parsing, so the next replay triggered by not_load_family shows
                // this exact response.
                HomeActivity.prefs.putString2("data_myfamily_userdetail", data);
                showFamily(data);
            }
        };

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "list"));

        try {
            nameValuePairs.add(new BasicNameValuePair("user_id", parentData.getString("user_id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        nameValuePairs.add(!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("") ?
                new BasicNameValuePair("lang", HomeActivity.prefs.getString("language"))
                : new BasicNameValuePair("lang", "en"));

        if (HomeActivity.connectivityChecker.isConnected()) {
            new ApiRefreshTask(responseCallback, nameValuePairs, getActivity()).execute(ApiConfig.familyMemberUrl);
        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }

    }

    /**
     * A true status replaces all rows in server order. A false status shows the server's message
     * as a toast and keeps the current rows. Only JSONException is caught here.
     */
    public void showFamily(String data) {
        try {
            JSONObject object = new JSONObject(data);
            if (object.getBoolean(ApiConfig.statusKey)) {
                JSONArray serverArray = object.getJSONArray(ApiConfig.resultKey);
                familyData.clear();
                for (int i = 0; i < serverArray.length(); i++) {
                    familyData.add(serverArray.getJSONObject(i));
                }
                familyAdapter.notifyDataSetChanged();
            } else {
                HomeActivity.messenger.showToast(object.getString(ApiConfig.messageKey));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreateView, so every resume without member_back resets to the profile tab. The
     * flag is cleared so that only the next resume honours it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // returning from a member detail reopens the family tab
        if (HomeActivity.prefs.getBoolean("member_back")) {
            HomeActivity.prefs.putBoolean2("member_back", false);
            familyLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.GONE);

            familyTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            profileTab.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            profileLayout.setVisibility(View.VISIBLE);
            familyLayout.setVisibility(View.GONE);

            profileTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            familyTab.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Undoes the action-bar hiding and the full-screen flag set in onCreateView, but keeps
     * portrait orientation. The by_user_list swap repeats the back button's, so leaving by any
     * route sets not_load.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (HomeActivity.prefs.getBoolean("by_user_list")) {
            HomeActivity.prefs.putBoolean2("by_user_list", false);
            HomeActivity.prefs.putBoolean2("not_load", true);
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


}
