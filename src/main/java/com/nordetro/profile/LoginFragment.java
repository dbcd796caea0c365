/*
 * Shows the login form on the start screen. It checks that both fields are filled, then posts the
 * username, password and language to ApiConfig.loginUrl through ServiceRequestTask. The JSON reply
 * is read through ApiConfig's status, result and message keys. On success, the user id, the user
 * data and a login flag are stored in StartActivity.prefs and HomeActivity replaces the start
 * screen; on failure, those values are cleared. The register link swaps in RegisterFragment. The
 * forgot-password link opens ForgotPasswordDialog, which checks an email address and posts it to
 * ApiConfig.forgotUrl. Both requests share the loginCallback and loginTask fields, so each new
 * request overwrites them. No request is sent unless connectivityChecker reports a connection.
 */
package com.nordetro.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    Button loginButton;
    /**
     * Shared by the login button and the forgot-password dialog; whichever request was started
     * last owns it.
     */
    ResponseCallback<String> loginCallback;
    ServiceRequestTask loginTask;
    TextView registerText, forgotPasswordText, notMemberText;
    EditText usernameInput, passwordInput;


    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_login, container, false);

        loginButton = (Button) layout.findViewById(R.id.btnlogin);
        registerText = (TextView) layout.findViewById(R.id.tv_register);
        forgotPasswordText = (TextView) layout.findViewById(R.id.tv_forgotpass);
        notMemberText = (TextView) layout.findViewById(R.id.tv_not_member);
        usernameInput = (EditText) layout.findViewById(R.id.etuser);
        passwordInput = (EditText) layout.findViewById(R.id.etpass);

        // Loads the logo with rounded corners of radius 10 and margin 0.
        Picasso.get().load(R.drawable.pd_logo).transform(new RoundedCornersTransformation(10, 0)).into((ImageView) layout.findViewById(R.id.iv_logo));

        // The texts come from App.getLabel, so they follow the language labels the app has loaded.
        loginButton.setText(App.getLabel("login"));
        notMemberText.setText(App.getLabel("not_a_member"));
        registerText.setText(App.getLabel("register_now"));
        forgotPasswordText.setText(App.getLabel("forgot_password"));
        usernameInput.setHint(App.getLabel("username"));
        passwordInput.setHint(App.getLabel("password"));
        // The underline markup wraps the label set just above it, so these lines must run after
        // the setText calls, or the untranslated layout text would be underlined instead.
        registerText.setMovementMethod(LinkMovementMethod.getInstance());
        registerText.setText(Html.fromHtml("<u style='color:#727272'>" + registerText.getText().toString() + "</u>"), TextView.BufferType.SPANNABLE);
        forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPasswordText.setText(Html.fromHtml("<u style='color:#727272'>" + forgotPasswordText.getText().toString() + "</u>"), TextView.BufferType.SPANNABLE);
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(StartActivity.activityContext, v);
                // Pops the current back-stack entry, then adds RegisterFragment into
                // start_fragment in its own entry, so pressing Back on the register form returns
                // to whatever lay below.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();
                fragmentManager.beginTransaction()
                        .add(R.id.start_fragment, new RegisterFragment()).addToBackStack(null).commit();
            }
        });
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(StartActivity.activityContext, v);
                ForgotPasswordDialog dialog = new ForgotPasswordDialog(getActivity());
                // A colour of 0 is fully transparent, so only the dialog layout's own background
                // shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                // Back and outside taps do nothing; only the cancel button or a successful request
                // closes it.
                dialog.setCancelable(false);
                dialog.show();

            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            String text = "";

            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(StartActivity.activityContext, v);
                // Both fields must be non-empty after trimming before any request is built.
                if (!usernameInput.getText().toString().trim().equalsIgnoreCase("")
                        && !passwordInput.getText().toString().trim().equalsIgnoreCase("")) {
                    loginCallback = new ResponseCallback<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing status, result or message key throws JSONException,
                                // which is caught below and shown as the generic error toast.
                                if (jsonObject.getBoolean(ApiConfig.statusKey)) {
                                    JSONObject res = jsonObject.getJSONObject(ApiConfig.resultKey);
                                    // Stores the user id, the whole result object as text and a
                                    // login flag that the rest of the app reads.
                                    StartActivity.prefs.putString2("user_id", res.getString("user_id"));
                                    StartActivity.prefs.putString2("userdata", res.toString());
                                    StartActivity.prefs.putBoolean2("login", true);
                                    StartActivity.messenger.showToast(jsonObject.getString(ApiConfig.messageKey));
                                    // The start screen shown now, which is a new one if the phone was turned meanwhile.
                                    StartActivity startScreen = (StartActivity) StartActivity.activityContext;
                                    startScreen.startActivity(new Intent(startScreen, HomeActivity.class));
                                    startScreen.finish();

                                } else {
                                    // A refused login clears any earlier stored user, so a stale
                                    // login cannot carry over.
                                    StartActivity.prefs.putString2("user_id", "");
                                    StartActivity.prefs.putString2("userdata", "");
                                    StartActivity.prefs.putBoolean2("login", false);
                                    StartActivity.messenger.showToast(jsonObject.getString(ApiConfig.messageKey));
                                }
                            } catch (JSONException JsonException) {
                                JsonException.printStackTrace();
                                StartActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                            }
                        }
                    };
                    ArrayList<NameValuePair> parameters = new ArrayList<>();
                    parameters.add(new BasicNameValuePair("username", usernameInput.getText().toString().trim()));
                    // The username is trimmed but the password is sent exactly as typed, so spaces
                    // in it are kept.
                    parameters.add(new BasicNameValuePair("password", passwordInput.getText().toString()));
                    parameters.add(new BasicNameValuePair("lang", StartActivity.prefs.getString("language")));
                    if (StartActivity.connectivityChecker.isConnected()) {
                        loginTask = new ServiceRequestTask(loginCallback, parameters, getActivity());
                        loginTask.execute(ApiConfig.loginUrl);
                    } else {
                        StartActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
                    }
                } else {
                    // Picks the most specific message: both fields empty, then username empty, and
                    // otherwise the password must be the empty one.
                    if (TextUtils.isEmpty(usernameInput.getText().toString().trim()) && TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                        StartActivity.messenger.showToast(App.getLabel("enter_username_password"));
                    } else if (TextUtils.isEmpty(usernameInput.getText().toString().trim())) {
                        StartActivity.messenger.showToast(App.getLabel("enter_username"));
                    } else {
                        StartActivity.messenger.showToast(App.getLabel("enter_password"));
                    }
                }
            }
        });
        return layout;
    }

    /**
     * The dialog's clicks run through this class's onClick; it starts requests on the outer
     * fragment's shared fields.
     */
    public class ForgotPasswordDialog extends Dialog implements
            View.OnClickListener {

        public TextView okButton;
        public TextView cancelButton;
        public TextView titleText;
        public EditText emailInput;
        public Context context;

        public ForgotPasswordDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because window features cannot be requested after
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.fragment_forgot_password);
            okButton = (TextView) findViewById(R.id.ok);
            cancelButton = (TextView) findViewById(R.id.cancel);
            titleText = (TextView) findViewById(R.id.tv_forgot_title);
            emailInput = (EditText) findViewById(R.id.et_forgot_email);

            okButton.setText(App.getLabel("ok"));
            cancelButton.setText(App.getLabel("cancel"));
            titleText.setText(App.getLabel("forgot_password"));
            emailInput.setHint(App.getLabel("email"));

            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(StartActivity.activityContext, v);
            switch (v.getId()) {
                case R.id.ok:
                    String email = emailInput.getText().toString();
                    // The untrimmed text is validated and sent, so an address with leading or
                    // trailing spaces fails isValidEmail.
                    if (email.trim().equalsIgnoreCase("") || !isValidEmail(email)) {
                        emailInput.setError(App.getLabel("enter_proper_email"));
                    } else {
                        emailInput.setError(null);
                        // Overwrites the login callback, since the two requests share this field.
                        loginCallback = new ResponseCallback<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.getBoolean(ApiConfig.statusKey)) {
                                        StartActivity.messenger.showToast(jsonObject.getString(ApiConfig.messageKey));
                                        // The dialog closes only on success, so the user can
                                        // correct the address and retry after a refusal.
                                        ForgotPasswordDialog.this.dismiss();
                                    } else {
                                        StartActivity.messenger.showToast(jsonObject.getString(ApiConfig.messageKey));
                                    }
                                } catch (JSONException JsonException) {
                                    JsonException.printStackTrace();
                                    StartActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                                }
                            }
                        };
                        ArrayList<NameValuePair> parameters = new ArrayList<>();
                        parameters.add(new BasicNameValuePair("email", email));
                        parameters.add(new BasicNameValuePair("lang", StartActivity.prefs.getString("language")));
                        if (StartActivity.connectivityChecker.isConnected()) {
                            // Passes the outer fragment's activity, because the dialog has no
                            // activity of its own.
                            loginTask = new ServiceRequestTask(loginCallback, parameters, getActivity());
                            loginTask.execute(ApiConfig.forgotUrl);
                        } else {
                            StartActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
                        }
                    }
                    break;
                case R.id.cancel:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }


}
