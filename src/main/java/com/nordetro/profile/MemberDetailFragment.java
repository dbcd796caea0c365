/*
 * Shows one member's full profile, taken from the JSON string passed in the user_data argument, in
 * full-screen portrait with the action bar hidden. onCreateView parses the argument, fills
 * localized labels and values, and wires tap-to-call on the mobile number; onStop restores the
 * action bar and the window. On leaving, through onStop or the back button, the
 * by_userdeatil_family and by_usertype_list flags set by the opening screen are cleared. Each is
 * turned into not_load_family or not_load_type, which tell that screen to skip refetching, and
 * member_back is set to true.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberDetailFragment extends Fragment {
    /**
     * Holds the father-in-law row, shown only when father_in_law is non-empty.
     */
    LinearLayout fatherInLawLayout;
    AvatarImageView avatar;
    ImageView backButton;
    TextView nameView;
    TextView mobileView;
    TextView addressView;
    TextView birthDateView;
    TextView studyView;
    TextView emailView;
    TextView fatherNameView;
    TextView genderView;
    TextView bloodGroupView;
    TextView maritalView;
    TextView relationshipView;
    TextView businessNameView;
    TextView businessAddressView;
    TextView committeeView;
    TextView marriageView;

    TextView addressLabel;
    TextView birthDateLabel;
    TextView studyLabel;
    TextView emailLabel;
    TextView fatherNameLabel;
    TextView genderLabel;
    TextView bloodGroupLabel;
    TextView maritalLabel;
    TextView relationshipLabel;
    TextView businessNameLabel;
    TextView businessAddressLabel;
    TextView committeeLabel;
    TextView marriageLabel;

    /**
     * Runs on every stop. Each source flag is cleared as it is converted, so a back-button press
     * followed by this stop converts it only once. It also undoes the hidden action bar and
     * full-screen flag set in onCreateView.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(HomeActivity.prefs.getBoolean("by_userdeatil_family")){
            HomeActivity.prefs.putBoolean2("by_userdeatil_family",false);
            HomeActivity.prefs.putBoolean2("not_load_family",true);
        }
        if(HomeActivity.prefs.getBoolean("by_usertype_list")){
            HomeActivity.prefs.putBoolean2("by_usertype_list",false);
            HomeActivity.prefs.putBoolean2("not_load_type",true);
        }

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // member_back is set to true every time this screen stops.
        HomeActivity.prefs.putBoolean2("member_back", true);
    }

    /**
     * Stays an empty object when no argument or unparsable JSON arrives. The first getString below
     * then throws, and the views keep their layout defaults.
     */
    JSONObject userData = new JSONObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_detail, container, false);

        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("user_data")) {
                String data = b.getString("user_data");
                try {
                    userData = new JSONObject(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Forces portrait and, when an action bar exists, hides it and makes the window full
        // screen while this screen is shown. onStop reverses the bar and the window flag.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().hide();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        avatar = (AvatarImageView) view.findViewById(R.id.iv_profile);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        fatherInLawLayout = (LinearLayout) view.findViewById(R.id.ll_father_in_law);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        mobileView = (TextView) view.findViewById(R.id.tv_mobile);
        addressLabel = (TextView) view.findViewById(R.id.title_addre);
        addressView = (TextView) view.findViewById(R.id.tv_adddre);
        birthDateLabel = (TextView) view.findViewById(R.id.title_birthdate);
        birthDateView = (TextView) view.findViewById(R.id.tv_birthdate);
        studyLabel = (TextView) view.findViewById(R.id.title_study);
        studyView = (TextView) view.findViewById(R.id.tv_study);
        emailLabel = (TextView) view.findViewById(R.id.title_emailid);
        emailView = (TextView) view.findViewById(R.id.tv_emailid);
        genderLabel = (TextView) view.findViewById(R.id.title_gender);
        genderView = (TextView) view.findViewById(R.id.tv_gender);
        bloodGroupLabel = (TextView) view.findViewById(R.id.title_blood_group);
        bloodGroupView = (TextView) view.findViewById(R.id.tv_blood_group);
        maritalLabel = (TextView) view.findViewById(R.id.title_marital);
        maritalView = (TextView) view.findViewById(R.id.tv_marital);
        relationshipLabel = (TextView) view.findViewById(R.id.title_relationship);
        relationshipView = (TextView) view.findViewById(R.id.tv_relationship);
        fatherNameLabel = (TextView) view.findViewById(R.id.title_father_name);
        fatherNameView = (TextView) view.findViewById(R.id.tv_father_name);
        businessNameLabel = (TextView) view.findViewById(R.id.title_bname);
        businessNameView = (TextView) view.findViewById(R.id.tv_bname);
        businessAddressLabel = (TextView) view.findViewById(R.id.title_baddres);
        businessAddressView = (TextView) view.findViewById(R.id.tv_baddres);
        committeeLabel = (TextView) view.findViewById(R.id.title_commitee);
        committeeView = (TextView) view.findViewById(R.id.tv_commitee);
        marriageLabel = (TextView) view.findViewById(R.id.title_marriage);
        marriageView = (TextView) view.findViewById(R.id.tv_marriage);

        // Every label is localized through App.getLabel and given a ":- " suffix.
        addressLabel.setText(App.getLabel("address") + ":- ");
        birthDateLabel.setText(App.getLabel("birth_date") + ":- ");
        studyLabel.setText(App.getLabel("study") + ":- ");
        emailLabel.setText(App.getLabel("email") + ":- ");
        genderLabel.setText(App.getLabel("gender") + ":- ");
        bloodGroupLabel.setText(App.getLabel("blood_group") + ":- ");
        maritalLabel.setText(App.getLabel("marital_status") + ":- ");
        relationshipLabel.setText(App.getLabel("relationship") + ":- ");
        businessNameLabel.setText(App.getLabel("business_name") + ":- ");
        businessAddressLabel.setText(App.getLabel("business_address") + ":- ");
        committeeLabel.setText(App.getLabel("committee_member") + ":- ");
        marriageLabel.setText(App.getLabel("releted_of_marriage") + ":- ");
        fatherNameLabel.setText(App.getLabel("father_name") + ":- ");

        try {
            // A missing avatar (list rows of getUserbyType omit it), or an empty or blank one,
            // falls back to the initial; an empty your_name shows none.
            if (!userData.optString("avatar").trim().equalsIgnoreCase("")) {
                avatar.setState(2);
                Picasso.get().load(userData.getString("avatar")).into(avatar);
            } else {
                avatar.setText(AppUtils.initialOf(userData.getString("your_name")));
                avatar.setTextStyle(1);
                avatar.setState(1);
            }
            // The name joins first name, father name and surname with spaces. If any of these keys
            // is missing, the catch below skips everything after this line.
            nameView.setText(userData.getString("your_name") + " " + userData.getString("father_name") + " " + userData.getString("surname"));
            addressView.setText(AppUtils.orDash(userData.getString("address")));
            mobileView.setText(AppUtils.orDash(userData.getString("mobileno")));
            birthDateView.setText(AppUtils.orDash(userData.getString("birth_date")));
            studyView.setText(AppUtils.orDash(userData.getString("study")));
            emailView.setText(AppUtils.orDash(userData.getString("email")));
            // As in UserDetailFragment: the row is hidden when the key is absent (family members).
            if (userData.has("gender")) {
                // Only "male", in any case, shows the male label; any other value shows the female
                // label.
                genderView.setText(userData.getString("gender").equalsIgnoreCase("male") ? App.getLabel("gen_male") : App.getLabel("gen_female"));
                genderLabel.setVisibility(View.VISIBLE);
                genderView.setVisibility(View.VISIBLE);
            } else {
                genderLabel.setVisibility(View.GONE);
                genderView.setVisibility(View.GONE);
            }

            // The father-in-law value goes into fatherNameView, the row whose label carries the
            // father_name text.
            if (userData.getString("father_in_law").length() > 0) {
                fatherNameView.setText(AppUtils.orDash(userData.getString("father_in_law")));
                fatherInLawLayout.setVisibility(View.VISIBLE);
            } else {
                fatherInLawLayout.setVisibility(View.GONE);
            }

            bloodGroupView.setText(AppUtils.orDash(userData.getString("blood_group")));
            // The raw marital status and relationship values are used as label keys, so what
            // appears is their localized text.
            maritalView.setText(App.getLabel(userData.getString("marital_status")));
            relationshipView.setText(App.getLabel(userData.getString("relationship")));
            businessNameView.setText(AppUtils.orDash(userData.getString("business")));
            businessAddressView.setText(AppUtils.orDash(userData.getString("business_address")));
            // An empty string short-circuits to no before getBoolean runs. org.json getBoolean
            // accepts a boolean or the strings true and false in any case, so "true" shows yes and
            // "false" shows no. Any other value, such as 1, throws and jumps to the catch, leaving
            // the later rows and the call listener unset.
            if (!userData.getString("is_committee").equalsIgnoreCase("") && userData.getBoolean("is_committee")) {
                committeeView.setText(App.getLabel("yes"));
            } else {
                committeeView.setText(App.getLabel("no"));
            }

            // Same rule as the committee flag above.
            if (!userData.getString("is_marriage_subject").equalsIgnoreCase("") && userData.getBoolean("is_marriage_subject")) {
                marriageView.setText(App.getLabel("yes"));
            } else {
                marriageView.setText(App.getLabel("no"));
            }

            mobileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Reads the number at click time and dials only when it is non-empty.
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
        // Converts the flags the same way onStop does, then pops this fragment. member_back is set
        // both here and in onStop, so it ends up true either way.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(HomeActivity.prefs.getBoolean("by_userdeatil_family")){
                    HomeActivity.prefs.putBoolean2("by_userdeatil_family",false);
                    HomeActivity.prefs.putBoolean2("not_load_family",true);
                }
                if(HomeActivity.prefs.getBoolean("by_usertype_list")){
                    HomeActivity.prefs.putBoolean2("by_usertype_list",false);
                    HomeActivity.prefs.putBoolean2("not_load_type",true);
                }
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                getActivity().getSupportFragmentManager().popBackStack();
                HomeActivity.prefs.putBoolean2("member_back", true);
            }
        });
        return view;
    }


}
