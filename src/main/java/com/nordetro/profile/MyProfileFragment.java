/*
 * Shows the logged-in user's profile, read once from the "userdata" JSON in prefs, with a profile
 * tab and a family tab that are switched by toggling the visibility of two layouts and swapping
 * tab colours. onCreateView forces portrait, hides the action bar and goes fullscreen. onStop
 * shows the bar again and clears fullscreen. onResume picks the starting tab from the
 * "member_back" flag and resets it. The edit button hands the raw stored "userdata" to the profile
 * edit screen.
 */
package com.nordetro.profile;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileFragment extends Fragment {
    /**
     * Stays an empty object when "userdata" fails to parse; the first getString below then throws,
     * so no field is filled and the phone link is not set.
     */
    JSONObject userData = new JSONObject();
    TextView nameView;
    AvatarImageView avatar;
    TextView mobileView, familyTab, profileTab;
    TextView addressView;
    TextView birthdateView;
    TextView editProfileButton, emptyView;
    TextView studyView;
    TextView emailView;
    TextView genderView;
    TextView bloodGroupView;
    TextView maritalView;
    TextView businessNameView;
    TextView businessAddressView;
    TextView committeeView;
    TextView marriageView;
    ImageView backButton;
    LinearLayout familyLayout, profileLayout;
    ListView familyListView;
    TextView addressTitle;
    TextView mobileTitle;
    TextView birthdateTitle;
    TextView studyTitle;
    TextView emailTitle;
    TextView genderTitle;
    TextView bloodGroupTitle;
    TextView maritalTitle;
    TextView businessNameTitle;
    TextView businessAddressTitle;
    TextView committeeTitle;
    TextView marriageTitle;
    ArrayList<JSONObject> familyMembers = new ArrayList<>();


    @Override
    public void onResume() {
        super.onResume();
        TextView textView;
        // The flag is read and cleared at once. Example: true shows the family tab once, and the
        // next resume falls back to the profile tab.
        if (HomeActivity.prefs.getBoolean("member_back")) {
            HomeActivity.prefs.putBoolean2("member_back", false);

            familyLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.GONE);
            familyTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            // Holds the tab that is not selected, which gets the accent colour below while the
            // selected tab gets the primary colour.
            textView = profileTab;
        } else {

            profileLayout.setVisibility(View.VISIBLE);
            familyLayout.setVisibility(View.GONE);
            profileTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            textView = familyTab;
        }
        textView.setTextColor(getResources().getColor(R.color.colorAccent));


    }

    /**
     * Undoes the fullscreen and hidden action bar from onCreateView; portrait is requested again
     * rather than released.
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        try {
            userData = new JSONObject(HomeActivity.prefs.getString("userdata"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Portrait is requested every time the view is built, before the window flags change.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Fullscreen is added only when getSupportActionBar() is non-null. The matching clear uses the same check.
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().hide();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        avatar = (AvatarImageView) view.findViewById(R.id.iv_profile);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        familyListView = (ListView) view.findViewById(R.id.listView);
        familyLayout = (LinearLayout) view.findViewById(R.id.ll_fmember);
        profileLayout = (LinearLayout) view.findViewById(R.id.ll_profile);
        editProfileButton = (TextView) view.findViewById(R.id.iv_edit_profile);
        emptyView = (TextView) view.findViewById(R.id.empty);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        profileTab = (TextView) view.findViewById(R.id.tv_profile);
        familyTab = (TextView) view.findViewById(R.id.tv_family_member);

        addressTitle = (TextView) view.findViewById(R.id.title_addre);
        addressView = (TextView) view.findViewById(R.id.tv_adddre);
        mobileTitle = (TextView) view.findViewById(R.id.title_mobile);
        mobileView = (TextView) view.findViewById(R.id.tv_mobile);
        birthdateTitle = (TextView) view.findViewById(R.id.title_birthdate);
        birthdateView = (TextView) view.findViewById(R.id.tv_birthdate);
        studyTitle = (TextView) view.findViewById(R.id.title_study);
        studyView = (TextView) view.findViewById(R.id.tv_study);
        emailTitle = (TextView) view.findViewById(R.id.title_emailid);
        emailView = (TextView) view.findViewById(R.id.tv_emailid);

        genderTitle = (TextView) view.findViewById(R.id.title_gender);
        genderView = (TextView) view.findViewById(R.id.tv_gender);
        bloodGroupTitle = (TextView) view.findViewById(R.id.title_blood_group);
        bloodGroupView = (TextView) view.findViewById(R.id.tv_blood_group);
        maritalTitle = (TextView) view.findViewById(R.id.title_marital);
        maritalView = (TextView) view.findViewById(R.id.tv_marital);
        businessNameTitle = (TextView) view.findViewById(R.id.title_bname);
        businessNameView = (TextView) view.findViewById(R.id.tv_bname);
        businessAddressTitle = (TextView) view.findViewById(R.id.title_baddres);
        businessAddressView = (TextView) view.findViewById(R.id.tv_baddres);
        committeeTitle = (TextView) view.findViewById(R.id.title_commitee);
        committeeView = (TextView) view.findViewById(R.id.tv_commitee);
        marriageTitle = (TextView) view.findViewById(R.id.title_marriage);
        marriageView = (TextView) view.findViewById(R.id.tv_marriage);


        editProfileButton.setText(App.getLabel("profile_edit"));
        emptyView.setText(App.getLabel("no_data_avialable"));
        profileTab.setText(App.getLabel("profile"));
        familyTab.setText(App.getLabel("family_member"));
        // Each field title gets the suffix ":- " after its translated label.
        addressTitle.setText(App.getLabel("address") + ":- ");
        mobileTitle.setText(App.getLabel("mobile_number") + ":- ");
        birthdateTitle.setText(App.getLabel("birth_date") + ":- ");
        studyTitle.setText(App.getLabel("study") + ":- ");
        emailTitle.setText(App.getLabel("email") + ":- ");
        genderTitle.setText(App.getLabel("gender") + ":- ");
        bloodGroupTitle.setText(App.getLabel("blood_group") + ":- ");
        maritalTitle.setText(App.getLabel("marital_status") + ":- ");
        businessNameTitle.setText(App.getLabel("business_name") + ":- ");
        businessAddressTitle.setText(App.getLabel("business_address") + ":- ");
        committeeTitle.setText(App.getLabel("committee_member") + ":- ");
        marriageTitle.setText(App.getLabel("releted_of_marriage") + ":- ");
        familyListView.setEmptyView(emptyView);
        if (!HomeActivity.prefs.getString("data_myfamily").equalsIgnoreCase("")) {
        }

        try {
            // A missing "avatar" key throws here and skips every field below; a blank value shows
            // an initial letter instead.
            if (!userData.getString("avatar").trim().equalsIgnoreCase("")) {
                // state 2: show the loaded image
                avatar.setState(2);
                // Unlike the family rows, the profile avatar is loaded without a circle crop.
                Picasso.get().load(userData.getString("avatar")).into(avatar);

            } else
            {
                // The initial is the first character of "your_name", upper-cased; an empty name
                // throws, and the catch below skips the remaining fields.
                avatar.setText(userData.getString("your_name").toUpperCase().charAt(0) + "");
                avatar.setTextStyle(1f);
                // state 1: show the initial letter
                avatar.setState(1);
            }
            nameView.setText(userData.getString("your_name") + " " + userData.getString("father_name") + " " + userData.getString("surname"));
            addressView.setText(AppUtils.orDash(userData.getString("address")));
            mobileView.setText(AppUtils.orDash(userData.getString("mobileno")));
            birthdateView.setText(AppUtils.orDash(userData.getString("birth_date")));
            studyView.setText(AppUtils.orDash(userData.getString("study")));
            emailView.setText(AppUtils.orDash(userData.getString("email")));
            // Any gender value other than "male" in any letter case, including an empty one, shows
            // the female label.
            genderView.setText(userData.getString("gender").equalsIgnoreCase("male") ? App.getLabel("gen_male") : App.getLabel("gen_female"));
            bloodGroupView.setText(AppUtils.orDash(userData.getString("blood_group")));
            // The stored marital status is itself used as the label key, so the screen shows
            // whatever text App.getLabel returns for it.
            maritalView.setText(App.getLabel(userData.getString("marital_status")));

            businessNameView.setText(AppUtils.orDash(userData.getString("business")));
            businessAddressView.setText(AppUtils.orDash(userData.getString("business_address")));
            // An empty string shows "no" without calling getBoolean. org.json's getBoolean accepts
            // only a boolean or the strings "true" or "false" in any case. Example: "1" throws,
            // and the marriage field and phone link after it stay unset.
            committeeView.setText(!userData.getString("is_committee").equalsIgnoreCase("") && userData.getBoolean("is_committee") ? App.getLabel("yes") : App.getLabel("no"));
            marriageView.setText(!userData.getString("is_marriage_subject").equalsIgnoreCase("") && userData.getBoolean("is_marriage_subject") ? App.getLabel("yes") : App.getLabel("no"));
            // Dials only when the stored number is non-empty; the check reads userData at tap
            // time.
            mobileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!userData.getString("mobileno").toString().equalsIgnoreCase("")) {
                            AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                            HomeActivity.messenger.callPhone(userData.getString("mobileno"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);

                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, view);

                ProfileEditFragment fragment = new ProfileEditFragment();
                Bundle bundle = new Bundle();
                // The edit screen gets the stored "userdata" string from prefs, not the userData
                // object parsed above.
                bundle.putString("user_data", HomeActivity.prefs.getString("userdata"));

                fragment.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, fragment, "profile_edit")
                        .addToBackStack("profile_edit")
                        .commit();
            }
        });
        // Tab taps repeat the visibility and colour swap that onResume makes, without touching the
        // "member_back" flag.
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
}
