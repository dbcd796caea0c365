/*
 * Builds a sign-up form whose hints, labels and surname list come from App's stored labels and
 * cached surname data, checks what the user typed, and posts it to the register endpoint.
 * onCreateView wires the views and fills both spinners. A tap on the camera icon leads through the
 * picker dialog, the gallery, the cropper and resizeAndSaveImage, which leaves a scaled copy on
 * external storage in profileFile. A tap on register runs validateForm and, only when it reports
 * no error, submitRegistration, which attaches that file as base64 when it exists. The server
 * reply decides whether login state is saved and HomeActivity opened.
 */
package com.nordetro.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.CircleImageView;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.nordetro.R;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    View rootView;
    public EditText nameInput, fatherNameInput, mobileInput, usernameInput, passwordInput, rePasswordInput, emailInput;
    /**
     * Result array of the cached surname JSON; it stays null when that JSON's status is false, and
     * the loop then throws into the catch, so the spinner keeps an empty list.
     */
    JSONArray surnameArray;
    public Button registerButton;
    public TextView loginLink, alreadyRegisteredText;
    public CircleImageView profileImage;
    /**
     * Set by resizeAndSaveImage to the saved scaled image and read by submitRegistration; it is
     * null until an image has been cropped.
     */
    private File profileFile = null;
    /**
     * Being final and initialised with constants, both request codes are constant variables, which
     * is what lets onActivityResult use them as case labels.
     */
    private final int cameraRequestCode = 1;
    private final int galleryRequestCode = 2;

    public Spinner surnameSpinner, bloodGroupSpinner;
    ResponseCallback<String> registerCallback;
    Calendar calendar = Calendar.getInstance();
    /**
     * Track the spinner positions as the user picks; position 0 in each list is a placeholder.
     */
    int selectedSurnameIndex = 0, selectedBloodGroupIndex = 0;
    /**
     * Entry 0 is the prompt; submitRegistration sends an empty blood group while it is selected
     * and sends any other entry as its text.
     */
    String[] bloodGroups = {"Select Blood Group", "O-", "O+", "A-", "A+", "B-", "B+", "AB-", "AB+"};
    String[] surnameNames = new String[0];
    /**
     * Maps spinner position to the surname_id of the same JSON entry, so the id sent at
     * registration lines up with the name shown at that position.
     */
    HashMap<Integer, String> surnameIds = new HashMap<>();
    RadioButton maleRadio, femaleRadio;
    public ImageView cameraIcon;

    /**
     * Empty or null input gives false before the pattern runs; validateForm calls this only when
     * the email field is non-empty, so email is optional.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_register, container, false);

        nameInput = rootView.findViewById(R.id.etname);

        fatherNameInput = rootView.findViewById(R.id.etfname);
        mobileInput = rootView.findViewById(R.id.etmobile);
        emailInput = rootView.findViewById(R.id.et_email);
        usernameInput = rootView.findViewById(R.id.etuser);
        passwordInput = rootView.findViewById(R.id.etpass);
        rePasswordInput = rootView.findViewById(R.id.et_re_pass);
        surnameSpinner = rootView.findViewById(R.id.etsname);
        bloodGroupSpinner = rootView.findViewById(R.id.etbloodgroup);
        loginLink = rootView.findViewById(R.id.tv_login);
        alreadyRegisteredText = rootView.findViewById(R.id.already_register);
        registerButton = rootView.findViewById(R.id.btnregister);
        profileImage = rootView.findViewById(R.id.iv_profile);
        maleRadio = rootView.findViewById(R.id.radioMale);
        femaleRadio = rootView.findViewById(R.id.radioFemale);
        cameraIcon = rootView.findViewById(R.id.iv_camera);

        // Every hint and label comes from App.getLabel, so the texts follow the language picked on
        // the splash screen.
        nameInput.setHint(App.getLabel("your_name"));

        fatherNameInput.setHint(App.getLabel("father_name"));
        mobileInput.setHint(App.getLabel("mobile_number"));
        emailInput.setHint(App.getLabel("email"));
        usernameInput.setHint(App.getLabel("username"));
        passwordInput.setHint(App.getLabel("password"));
        rePasswordInput.setHint(App.getLabel("retype_password"));

        maleRadio.setText(App.getLabel("gen_male"));
        femaleRadio.setText(App.getLabel("gen_female"));
        loginLink.setText(App.getLabel("login_here"));
        alreadyRegisteredText.setText(App.getLabel("already_registered"));
        registerButton.setText(App.getLabel("register"));


        loginLink.setMovementMethod(LinkMovementMethod.getInstance());
        loginLink.setText(Html.fromHtml("<u style='color:#727272'>" + loginLink.getText().toString() + "</u>"), TextView.BufferType.SPANNABLE);

        cameraIcon.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginLink.setOnClickListener(this);

        // Surname data is read from the cached preference rather than fetched here, so the list is
        // only as fresh as whatever last stored "surname_data".
        try {
            JSONObject jsonResult = new JSONObject(App.preferences.getString("surname_data"));
            if (jsonResult.getBoolean(ApiConfig.statusKey)) {
                surnameArray = jsonResult.getJSONArray(ApiConfig.resultKey);
            }

            surnameNames = new String[surnameArray.length()];
            surnameIds = new HashMap<>();

            for (int i = 0; i < surnameArray.length(); i++) {
                JSONObject chiledObject = surnameArray.getJSONObject(i);

                // The id is the same in both branches; only the display column changes, en_surname
                // for "en" and gu_surname for any other language value.
                if (App.preferences.getString("language").equalsIgnoreCase("en")) {
                    surnameIds.put(i, chiledObject.getString("surname_id"));
                    surnameNames[i] = chiledObject.getString("en_surname");
                } else {
                    surnameIds.put(i, chiledObject.getString("surname_id"));
                    surnameNames[i] = chiledObject.getString("gu_surname");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter greys out entry 0 in the drop-down and disables it, so the first entry acts
        // as a prompt the user cannot pick from the list; validateForm also rejects position 0.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, surnameNames) {
            public View getDropDownView(int i, View convertView, ViewGroup viewGroup) {
                View view = super.getDropDownView(i, convertView, viewGroup);
                TextView textView = (TextView) view;
                textView.setTextColor(i == 0 ? Color.GRAY : Color.BLACK);
                return view;
            }

            public boolean isEnabled(int i) {
                return i != 0;
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        surnameSpinner.setAdapter(spinnerArrayAdapter);
        surnameSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override

            public void onItemSelected(android.widget.AdapterView<?> parrent, View view, int position, long id) {

                selectedSurnameIndex = position;
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> bloodGroupArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bloodGroups);
        bloodGroupArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bloodGroupSpinner.setAdapter(bloodGroupArrayAdapter);
        // Starting at position 0 leaves the placeholder shown, which submitRegistration turns into
        // an empty blood group.
        bloodGroupSpinner.setSelection(0);
        bloodGroupSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override

            public void onItemSelected(android.widget.AdapterView<?> parrent, View view, int position, long id) {

                selectedBloodGroupIndex = position;
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> arg0) {
            }
        });

        return rootView;
    }

    /**
     * Only the gallery route is offered; the tapped choice is matched by comparing its text with
     * App.getLabel again, so both sides must use the same label keys.
     */
    public void showImagePickerDialog() {

        final CharSequence[] options = {App.getLabel("choose_from_gallery"), App.getLabel("cancel")};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.getLabel("select_option"));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(App.getLabel("choose_from_gallery"))) {
                    dialog.dismiss();
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult under galleryRequestCode.
                    startActivityForResult(pickPhoto, galleryRequestCode);

                } else if (options[item].equals(App.getLabel("cancel"))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case galleryRequestCode:

                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    // Passing this fragment to start makes the cropper report back to this
                    // onActivityResult rather than to the activity.
                    CropImage.activity(imageUri).start(getContext(), this);
                }
                break;
            case cameraRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    CropImage.activity(imageUri).start(getContext(), this);
                }
                break;
            // Handles the cropper's reply, read through CropImage.getActivityResult; an OK result
            // is scaled, saved and shown, and the cropper's error code shows the error text as a
            // toast.
            case 203: {

                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        //Get the Uri of the cropped image

                        String imageUrl = result.getUri().toString();
                        // The URI string is turned into a java.net.URI so a File can be built from
                        // it; a URI whose scheme is not file makes the File constructor throw,
                        // which the catch below logs.
                        File image = new File(new URI(imageUrl));
                        profileImage = (CircleImageView) rootView.findViewById(R.id.iv_profile);
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();


                        // resizeAndSaveImage also writes the scaled copy and sets profileFile,
                        // which is what later gets uploaded.
                        Bitmap bitmap = resizeAndSaveImage(image);
                        profileImage.setImageBitmap(bitmap);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // crop error result
                if (resultCode == 204) {
                    Exception error = result.getError();

                    StartActivity.messenger.showToast(error.toString());
                }

            }
            break;
        }
    }

    /**
     * Returns true when any check failed, so callers register only on false. Every field check
     * runs even after an earlier failure, so all errors show at once, and a passing field has its
     * old error cleared.
     */
    public boolean validateForm() {
        boolean is_error = false;

        if (nameInput.getText().toString().trim().equalsIgnoreCase("")) {

            nameInput.setError(App.getLabel("enter_your_name"));
            is_error = true;
        } else {
            nameInput.setError(null);
        }

        if (fatherNameInput.getText().toString().trim().equalsIgnoreCase("")) {

            fatherNameInput.setError(App.getLabel("enter_your_father_name"));
            is_error = true;
        } else {
            fatherNameInput.setError(null);
        }

        // Example: "98765" trims to length 5, below 10, so it gets the error; only the length is
        // checked, not that the text is all digits.
        if (mobileInput.getText().toString().trim().equalsIgnoreCase("") || mobileInput.getText().toString().trim().length() < 10) {

            mobileInput.setError(App.getLabel("enter_moible_number"));
            is_error = true;
        } else {
            mobileInput.setError(null);
        }

        if (usernameInput.getText().toString().trim().equalsIgnoreCase("")) {

            usernameInput.setError(App.getLabel("please_enter_username"));
            is_error = true;
        } else {
            usernameInput.setError(null);
        }

        if (!emailInput.getText().toString().trim().equalsIgnoreCase("")) {

            if (!isValidEmail(emailInput.getText().toString().trim())) {

                emailInput.setError(App.getLabel("enter_proper_email"));

                is_error = true;
            } else {
                emailInput.setError(null);
            }
        }

        // Lengths are measured on trimmed text; for example "1234567 " counts as 7 and fails the
        // 8-character minimum.
        if (passwordInput.getText().toString().trim().equalsIgnoreCase("")) {

            passwordInput.setError(App.getLabel("enter_password"));
            is_error = true;
        } else if (passwordInput.getText().toString().trim().length() < 8) {

            passwordInput.setError(App.getLabel("enter_above_8_char"));
            is_error = true;
        } else {
            passwordInput.setError(null);
        }

        if (rePasswordInput.getText().toString().trim().equalsIgnoreCase("")) {

            rePasswordInput.setError(App.getLabel("enter_password"));
            is_error = true;
        } else if (rePasswordInput.getText().toString().trim().length() < 8) {

            rePasswordInput.setError(App.getLabel("enter_above_8_char"));
            is_error = true;
        } else if (!rePasswordInput.getText().toString().equals(passwordInput.getText().toString())) {

            // The match test compares the untrimmed texts, so two passwords that differ only in
            // surrounding spaces fail here even though both passed the length checks.
            rePasswordInput.setError(App.getLabel("password_retype_pass_not_match"));
            is_error = true;
        } else {
            rePasswordInput.setError(null);
        }

        // Position 0 is the prompt entry, and an empty list gives a negative position, so both
        // count as no surname chosen; this case shows a toast instead of a field error.
        if (surnameSpinner.getSelectedItemPosition() <= 0) {
            surnameSpinner.requestFocus();
            StartActivity.messenger.showToast(App.getLabel("please_enter_surname"));
            is_error = true;
        }

        return is_error;
    }

    /**
     * Expects validateForm to have passed first; it builds the request from the current field
     * values and sends it only when connected.
     */
    public void submitRegistration() {

        // On a true status the reply's result object is stored as user data, login is flagged, and
        // the start activity is replaced by HomeActivity; on a false status the stored user fields
        // are blanked and login cleared; unparsable JSON gives a generic error toast.
        registerCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String result) {
                try {

                    JSONObject jsonResult = new JSONObject(result);
                    if (jsonResult.getBoolean(ApiConfig.statusKey)) {

                        // The start screen shown now, which is a new one if the phone was turned meanwhile.
                        StartActivity startScreen = (StartActivity) StartActivity.activityContext;
                        Toast.makeText(startScreen, "Data:- " + jsonResult.toString(), Toast.LENGTH_LONG).show();

                        JSONObject resultObject = jsonResult.getJSONObject(ApiConfig.resultKey);
                        StartActivity.prefs.putString2("user_id", resultObject.getString("user_id"));
                        StartActivity.prefs.putString2("userdata", resultObject.toString());
                        StartActivity.prefs.putBoolean2("login", true);
                        StartActivity.messenger.showToast(jsonResult.getString(ApiConfig.messageKey));
                        // Finishing the start screen after starting HomeActivity removes it from
                        // the back stack, so Back from home does not return to registration.
                        startScreen.startActivity(new Intent(startScreen, HomeActivity.class));
                        startScreen.finish();

                    } else {

                        StartActivity.prefs.putString2("user_id", "");
                        StartActivity.prefs.putString2("userdata", "");
                        StartActivity.prefs.putBoolean2("login", false);
                        StartActivity.messenger.showToast(jsonResult.getString(ApiConfig.messageKey));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    StartActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                }
            }
        };
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", usernameInput.getText().toString().trim()));
        // The password is sent untrimmed, while the other text fields are trimmed.
        params.add(new BasicNameValuePair("password", passwordInput.getText().toString()));
        params.add(new BasicNameValuePair("lang", StartActivity.prefs.getString("language")));
        params.add(new BasicNameValuePair("your_name", nameInput.getText().toString().trim()));
        params.add(new BasicNameValuePair("father_name", fatherNameInput.getText().toString().trim()));
        params.add(new BasicNameValuePair("mobileno", mobileInput.getText().toString().trim()));
        params.add(new BasicNameValuePair("email", emailInput.getText().toString().trim()));
        // Looks up the id by spinner position; string concatenation turns a missing key into the
        // text "null".
        params.add(new BasicNameValuePair("surname_id", "" + surnameIds.get(surnameSpinner.getSelectedItemPosition())));
        // Position 0 is the placeholder, so it is sent as an empty value.
        params.add(new BasicNameValuePair("blood_group", bloodGroupSpinner.getSelectedItemPosition() > 0 ? bloodGroupSpinner.getSelectedItem().toString() : ""));
        // Gender is female whenever the male button is not checked, including when neither button
        // is checked.
        if (maleRadio.isChecked())
            params.add(new BasicNameValuePair("gender", "male"));
        else
            params.add(new BasicNameValuePair("gender", "female"));
        try {
            // The avatar is attached only when a cropped image was saved and the file still
            // exists; it is decoded in full and sent as base64 text alongside the other fields.
            if (profileFile != null && profileFile.exists()) {

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();


                Bitmap bitmap = BitmapFactory.decodeFile(profileFile.getAbsolutePath(), bmOptions);

                String encodedImage = StartActivity.messenger.bitmapToBase64(bitmap);
                StartActivity.messenger.logMessage(encodedImage);
                params.add(new BasicNameValuePair("avatar", encodedImage));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a connection nothing is sent and the form keeps its values.
        if (StartActivity.connectivityChecker.isConnected()) {
            new ServiceRequestTask(registerCallback, params, getActivity()).execute(ApiConfig.registerUrl);
        } else {
            StartActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden on every tap before the click is dispatched by view id.
        StartActivity.messenger.hideKeyboard(StartActivity.activityContext, v);

        switch (v.getId()) {

            case R.id.iv_camera:
                // The picker opens only when the stored "permission" flag is true; otherwise the
                // start activity is asked to request permissions, and the user must tap again
                // afterward.
                if (App.preferences.getBoolean("permission")) {
                    showImagePickerDialog();
                } else {
                    StartActivity activity = (StartActivity) StartActivity.activityContext;
                    activity.requestAppPermissions();
                }
                break;

            case R.id.btnregister:
                // validateForm returns true on error, hence the negation.
                if (!validateForm()) {
                    submitRegistration();
                }

                break;
            case R.id.tv_login:

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Popping first removes this fragment's back-stack entry; LoginFragment is then
                // added on its own entry in the same container.
                fragmentManager.popBackStack();

                fragmentManager.beginTransaction()
                        .add(R.id.start_fragment, new LoginFragment())
                        .addToBackStack(null)
                        .commit();

                break;
        }
    }

    /**
     * Decodes the file at a power-of-two sample size so its larger side lands at or below about
     * 1024, saves that bitmap into a Profile folder on external storage, points profileFile at the
     * saved copy, and returns the bitmap for display.
     */
    private Bitmap resizeAndSaveImage(File f) {

        //decodes image and scales it to reduce memory consumption
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the header, filling outWidth and outHeight without allocating
        // pixels.
        o.inJustDecodeBounds = true;
        try {
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int IMAGE_MAX_SIZE = 1024;

        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            // The exponent works out to ceil(log2(larger side / 1024)). Example: 3000x2000 gives
            // 3000/1024 ≈ 2.93, log2 ≈ 1.55, ceil 2, scale 4, decoding at 750x500; a 1500-pixel
            // side gives exponent 1 and scale 2. Images at or below 1024 on both sides keep scale
            // 1.
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE /
                    (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        //decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize downsamples while decoding, so the full-size bitmap is never held in
        // memory.
        o2.inSampleSize = scale;

        Bitmap b = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is fixed, so each new crop replaces the same file.
        File f_s = new File(Environment.getExternalStorageDirectory() + File.separator + "Profile");
        boolean success = true;
        if (!f_s.exists()) {
            success = f_s.mkdirs();
        }

        if (success) {
            File f_dict = new File(f_s, "my_Profile.jpg");

            // An older copy is deleted and the view cleared before writing; the caller sets the
            // new bitmap afterward.
            if (f_dict.exists()) {
                f_dict.delete();
                profileImage.setImageDrawable(null);
            }
            try {
                FileOutputStream fout = new FileOutputStream(f_dict);
                // The quality value of 100 has no effect for PNG, which is lossless.
                b.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // profileFile is set once the write block finishes; submitRegistration checks exists()
            // before reading it.
            profileFile = new File(f_dict.getPath());
        } else {
            // When the folder cannot be created, profileFile keeps its earlier value and the
            // bitmap is still returned for display.
            StartActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));
        }

        return b;
    }
}
