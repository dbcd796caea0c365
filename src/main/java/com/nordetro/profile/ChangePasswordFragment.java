/*
 * Change-password form with three fields, a button and a request to the change-password endpoint.
 * The button's listener hides the keyboard and runs validateForm. Only when no error is reported
 * does it build the request with the user id, the old and new passwords and the language, and it
 * sends the request only if the device is connected. A successful reply clears all three fields; a
 * failure reply shows the server message and keeps the input.
 */
package com.nordetro.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

public class ChangePasswordFragment extends Fragment {
    /**
     * Old, new and retyped password fields; validateForm reads all three, and the success callback
     * clears them.
     */
    public EditText oldPassInput, newPassInput, retypeInput;
    public Button changeButton;

    @Override
    public void onResume() {
        super.onResume();
        //update toolbar title when this fragment shows up
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("change_password"));
        try {
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            //add back button and handle it
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        oldPassInput = view.findViewById(R.id.etoldpass);
        newPassInput = view.findViewById(R.id.etpass);
        retypeInput = view.findViewById(R.id.et_re_pass);
        changeButton = view.findViewById(R.id.btnchange);

        changeButton.setText(App.getLabel("change"));
        oldPassInput.setHint(App.getLabel("old_password"));
        newPassInput.setHint(App.getLabel("new_password"));
        retypeInput.setHint(App.getLabel("retype_password"));

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden on every tap, before validation runs.
                AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                if (validateForm() == false) {
                    // if possible ready callback to handle response
                    ResponseCallback<String> callback = new ResponseCallback<String>() {
                        @Override
                        public void onResponse(String res_str) {
                            JSONObject resObj;
                            try {
                                resObj = new JSONObject(res_str);
                                // The status flag picks between clearing the form and only showing
                                // the message; the message key is read in both cases.
                                if (resObj.getBoolean(ApiConfig.statusKey)) {
                                    HomeActivity.messenger.showToast(resObj.getString(ApiConfig.messageKey));
                                    oldPassInput.setText("");
                                    newPassInput.setText("");
                                    retypeInput.setText("");
                                    // Hints are set again after the text is cleared, so the empty
                                    // fields show their labels.
                                    oldPassInput.setHint(App.getLabel("old_password"));
                                    newPassInput.setHint(App.getLabel("new_password"));
                                    retypeInput.setHint(App.getLabel("retype_password"));
                                } else {
                                    HomeActivity.messenger.showToast(resObj.getString(ApiConfig.messageKey));
                                }
                            } catch (JSONException e) {
                                // A reply that is not JSON, or lacks either key, gives the generic
                                // error toast.
                                e.printStackTrace();
                                HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                            }
                        }
                    };
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
                    // Passwords are sent as typed, without trimming, while validation measures
                    // their trimmed length.
                    nameValuePairs.add(new BasicNameValuePair("old_pass", oldPassInput.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("new_pass", newPassInput.getText().toString()));
                    // Falls back to "en" when no language is saved.
                    if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase(""))
                        nameValuePairs.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
                    else
                        nameValuePairs.add(new BasicNameValuePair("lang", "en"));
                    // No task is created while offline; only a toast is shown, and the input
                    // stays.
                    if (HomeActivity.connectivityChecker.isConnected()) {
                        ServiceRequestTask apiTask = new ServiceRequestTask(callback, nameValuePairs, getActivity());
                        apiTask.execute(ApiConfig.changePasswordUrl);
                    } else {
                        HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
                    }
                }
            }
        });
        return view;
    }


    /**
     * Returns true if any field has an error. Every field is checked on each call, so all messages
     * appear at once, and a field that now passes has its message cleared.
     */
    public boolean validateForm() {
        boolean hasError = false;

        // validations
        if (oldPassInput.getText().toString().trim().equalsIgnoreCase("")) {
            oldPassInput.setError(App.getLabel("please_enter_old_password"));
            hasError = true;
        } else
            oldPassInput.setError(null);

        if (newPassInput.getText().toString().trim().equalsIgnoreCase("")) {
            newPassInput.setError(App.getLabel("enter_password"));
            hasError = true;
        } else if (newPassInput.getText().toString().trim().length() < 8) {
            newPassInput.setError(App.getLabel("enter_above_8_char"));
            hasError = true;
        } else
            newPassInput.setError(null);

        if (retypeInput.getText().toString().trim().equalsIgnoreCase("")) {
            retypeInput.setError(App.getLabel("enter_password"));
            hasError = true;
        } else if (retypeInput.getText().toString().trim().length() < 8) {
            retypeInput.setError(App.getLabel("enter_above_8_char"));
            hasError = true;
        } else {
            // The match is checked only after the retype passes its own empty and length checks.
            // Values are compared as typed, as they are sent, so "abcdefgh " differs from "abcdefgh".
            if (retypeInput.getText().toString().equals(newPassInput.getText().toString())) {
                retypeInput.setError(null);
            } else {
                retypeInput.setError(App.getLabel("password_retype_pass_not_match"));
                hasError = true;
            }
        }
        return hasError;
    }
}
