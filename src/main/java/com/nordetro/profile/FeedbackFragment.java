/*
 * Collects feedback (name, mobile number, description and an optional email), validates it on the
 * device and posts it to the feedback endpoint. The submit button hides the keyboard and calls
 * submitFeedback, which sends only when validateForm reports no errors. The response callback
 * shows the server's message and, on success, clears the form. Resuming swaps the toolbar's drawer
 * icon for an up arrow that pops the back stack.
 */
package com.nordetro.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.nordetro.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {

    public TextView descriptionView;
    public TextView emailView;
    public TextView mobileView;
    public TextView nameView;
    public EditText descriptionInput;
    public EditText emailInput;
    public EditText mobileInput;
    public EditText nameInput;
    public Button submitButton;

    /**
     * Replaced on each valid submit; only the latest callback and task are kept.
     */
    ResponseCallback<String> submitCallback;
    ServiceRequestTask submitTask;

    /**
     * Null or empty input is rejected before the platform email pattern is applied.
     */
    public static boolean isValidEmail(CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence) && Patterns.EMAIL_ADDRESS.matcher(charSequence).matches();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("feedback"));
        try {
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedbackFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_feedback, viewGroup, false);
        this.nameView = inflate.findViewById(R.id.tv_name);
        this.emailView = inflate.findViewById(R.id.tv_email);
        this.mobileView = inflate.findViewById(R.id.tv_mobile);
        this.descriptionView = inflate.findViewById(R.id.tv_description);
        this.nameInput = inflate.findViewById(R.id.et_name);
        this.emailInput = inflate.findViewById(R.id.et_email);
        this.mobileInput = inflate.findViewById(R.id.et_mobile);
        this.descriptionInput = inflate.findViewById(R.id.et_description);
        this.submitButton = inflate.findViewById(R.id.btnfeedback);
        this.nameView.setText(App.getLabel("name"));
        this.emailView.setText(App.getLabel("email"));
        this.mobileView.setText(App.getLabel("mobile_number"));
        this.descriptionView.setText(App.getLabel("description"));
        this.submitButton.setText(App.getLabel("submit"));
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                FeedbackFragment.this.submitFeedback();
            }
        });
        return inflate;
    }

    // Returns true when any field is invalid.
    public boolean validateForm() {
        // Every field is checked even after one fails, so all errors show at once. The name check
        // sets i to 1 or 0, and the later checks only ever set it to 1.
        int i;
        if (this.nameInput.getText().toString().trim().equalsIgnoreCase("")) {
            this.nameInput.setError(App.getLabel("enter_your_name"));
            i = 1;
        } else {
            this.nameInput.setError(null);
            i = 0;
        }
        // A mobile number must be at least 10 characters after trimming, so "98765" fails; no
        // check is made that the characters are digits.
        if (this.mobileInput.getText().toString().trim().equalsIgnoreCase("") || this.mobileInput.getText().toString().trim().length() < 10) {
            this.mobileInput.setError(App.getLabel("enter_moible_number"));
            i = 1;
        } else {
            this.mobileInput.setError(null);
        }
        if (this.descriptionInput.getText().toString().trim().equalsIgnoreCase("")) {
            this.descriptionInput.setError(App.getLabel("enter_description"));
            i = 1;
        } else {
            this.descriptionInput.setError(null);
        }
        // Email is optional: an empty field skips the check, while a non-empty one must match the
        // email pattern.
        if (!this.emailInput.getText().toString().trim().equalsIgnoreCase("")) {
            if (!isValidEmail(this.emailInput.getText().toString().trim())) {
                this.emailInput.setError(App.getLabel("enter_proper_email"));
                i = 1;
            } else {
                this.emailInput.setError(null);
            }
        }
        this.setHasOptionsMenu(false);
        return i != 0;
    }

    public void submitFeedback() {
        // Proceeds only when validation found nothing, since validateForm returns true on any
        // error.
        if (!this.validateForm()) {
            this.submitCallback = new ResponseCallback<String>() {
                @Override
                public void onResponse(String str) {
                    try {
                        JSONObject jSONObject = new JSONObject(str);
                        // On success the server's message is shown and all four inputs are
                        // cleared. On failure only the message is shown, so the typed values stay
                        // for correcting and resending.
                        if (jSONObject.getBoolean(ApiConfig.statusKey)) {
                            HomeActivity.messenger.showToast(jSONObject.getString(ApiConfig.messageKey));
                            FeedbackFragment.this.nameInput.setText("");
                            FeedbackFragment.this.emailInput.setText("");
                            FeedbackFragment.this.mobileInput.setText("");
                            FeedbackFragment.this.descriptionInput.setText("");
                        } else {
                            HomeActivity.messenger.showToast(jSONObject.getString(ApiConfig.messageKey));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                    }
                }
            };
            ArrayList<NameValuePair> params = new ArrayList<>();
            // Sends the stored user id with the trimmed fields. Email is added only when filled,
            // and lang is sent exactly as stored.
            params.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
            params.add(new BasicNameValuePair("name", this.nameInput.getText().toString().trim()));
            params.add(new BasicNameValuePair("mobileno", this.mobileInput.getText().toString().trim()));
            params.add(new BasicNameValuePair("msg", this.descriptionInput.getText().toString().trim()));
            if (!this.emailInput.getText().toString().trim().equalsIgnoreCase("")) {
                params.add(new BasicNameValuePair("email", this.emailInput.getText().toString().trim()));
            }
            params.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
            // Without a connection nothing is sent, a toast is shown and the inputs are kept.
            if (HomeActivity.connectivityChecker.isConnected()) {
                this.submitTask = new ServiceRequestTask(this.submitCallback, params, this.getActivity());
                this.submitTask.execute(new String[]{ApiConfig.feedbackUrl});
                return;
            }
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }
}
