/*
 * Lets a user edit their profile. onCreateView builds the form, fills the surname and marital
 * spinners from cached JSON in App.preferences, then prefills the form from the "user_data"
 * argument through populateFields. The update button runs validateForm and, when no error is
 * reported, submitProfile posts the fields to ApiConfig.profileSaveUrl and stores the returned
 * profile. A new picture goes from gallery pick to the crop screen to decodeAndSaveAvatar, which
 * sets avatarFile. submitProfile reads avatarFile and avatarState to send an image, a "remove"
 * marker or neither. Much shared state is static in HomeActivity, which must host this fragment.
 */
package com.nordetro.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.nordetro.R;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so one onClick switch serves the update button, the
 * birth-date field and the camera icon.
 */
public class ProfileEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept after inflation so onActivityResult can look up the avatar view again when the crop
     * screen returns.
     */
    View rootView;
    public EditText nameEdit;
    public EditText studyEdit;
    public EditText businessEdit;
    public EditText businessAddressEdit;
    public EditText mobileEdit;
    public EditText addressEdit;
    public EditText fatherNameEdit;
    public EditText birthDateEdit;
    public EditText emailEdit;
    public Spinner surnameSpinner;
    public Spinner maritalStatusSpinner;
    public Spinner bloodGroupSpinner;
    public AvatarImageView avatarView;
    public Button updateButton;
    public ImageView cameraButton;
    /**
     * Points at the saved, downsized avatar after a crop, and is null before that or after the
     * remove option. submitProfile sends it only when the file exists.
     */
    public File avatarFile = null;
    public CheckBox committeeCheckBox;
    public CheckBox marriageCheckBox;
    RadioButton maleRadio, femaleRadio;
    /**
     * surnameData stays null when the cached surname response has a false status.
     */
    JSONArray surnameData, maritalData;
    ResponseCallback<String> profileCallback;
    ServiceRequestTask updateTask;
    /**
     * Gallery request codes. onActivityResult sends both to the crop screen, and
     * showImageSourceDialog uses only GALLERY_2.
     */
    private final int GALLERY = 5, GALLERY_2 = 6;
    /**
     * Must stay declared above datePicker, whose initializer reads it to open on today's date.
     */
    Calendar calendar = Calendar.getInstance();
    ArrayAdapter<String> surnameAdapter, maritalAdapter;
    /**
     * The shown code assigns only 0 (remove option) and 1 (after a crop), and submitProfile only
     * tells 0 apart from any other value.
     */
    public int avatarState = 1; //0 for Remove 1 for Remain Same 3 for update state
    /**
     * Updated by the blood group spinner listener; submitProfile sends the selected item's text
     * instead.
     */
    public int bloodGroupIndex = 0;
    /**
     * Index 0 is the prompt entry. populateFields finds the saved value by exact text match and
     * submitProfile posts the chosen text as is, so these strings double as the stored values.
     */
    String bloodGroupNames[] = {"Select Blood Group", "O-", "O+", "A-", "A+", "B-", "B+", "AB-", "AB+"};
    String surnameNames[] = new String[0];
    /**
     * Maps the numeric surname id to the name in the current language; populateFields uses it to
     * turn a saved id into a spinner entry.
     */
    HashMap<Integer, String> surnameIdToName = new HashMap<>();
    /**
     * Maps a spinner position to its surname id as a string, which submitProfile posts. For
     * example, if the cached list's third entry has surname_id 12, position 2 maps to "12".
     */
    HashMap<Integer, String> positionToSurnameId = new HashMap<>();
    String maritalNames[] = new String[0];
    /**
     * Marital key to display name, used for preselection. maritalNameToKey goes back from the
     * chosen name to the key that is posted.
     */
    HashMap<String, String> maritalKeyToName = new HashMap<>();
    HashMap<String, String> maritalNameToKey = new HashMap<>();
    /**
     * Stays an empty object when no "user_data" argument arrives. populateFields then throws on
     * its first key and leaves the form blank.
     */
    JSONObject userData = new JSONObject();

    /**
     * Built with the field initializers, so HomeActivity.activityContext must already be a
     * HomeActivity when this fragment is instantiated.
     */
    @SuppressLint("WrongConstant")
    DatePickerDialog datePicker = new DatePickerDialog((HomeActivity) HomeActivity.activityContext, new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar newDate = Calendar.getInstance();
            newDate.set(year, monthOfYear, dayOfMonth);
            // monthOfYear is zero-based, so picking 5 March 2001 gives month 2 and the text
            // "5/3/2001" with no zero padding; submitProfile posts this text as birth_date.
            birthDateEdit.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
        }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
            .get(Calendar.DAY_OF_MONTH));

    @Override
    public void onResume() {
        // Runs on every resume, so the title and the back arrow are restored whenever the user
        // comes back to this screen.
        super.onResume();
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("profile_update"));
        try {
            // Swaps the drawer icon for an up arrow, and the toolbar's navigation click then pops
            // this fragment instead of opening the drawer. Any failure here, such as a missing
            // action bar, is only logged.
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        //get data from arguments
        Bundle intent = getArguments();
        // The argument is a JSON string; a parse failure is logged and leaves userData empty.
        if (intent != null && intent.containsKey("user_data")) {
            try {
                userData = new JSONObject(intent.getString("user_data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //find controls
        nameEdit = rootView.findViewById(R.id.etname);
        fatherNameEdit = rootView.findViewById(R.id.etfname);
        birthDateEdit = rootView.findViewById(R.id.etbday);
        studyEdit = rootView.findViewById(R.id.etstudy);
        businessEdit = rootView.findViewById(R.id.etbusiness);
        businessAddressEdit = rootView.findViewById(R.id.et_busi_address);
        mobileEdit = rootView.findViewById(R.id.etmobile);
        addressEdit = rootView.findViewById(R.id.etaddress);
        emailEdit = rootView.findViewById(R.id.et_email);
        surnameSpinner = rootView.findViewById(R.id.etsname);
        maritalStatusSpinner = rootView.findViewById(R.id.etmarital_status);
        bloodGroupSpinner = rootView.findViewById(R.id.etbloodgroup);
        maleRadio = rootView.findViewById(R.id.radioMale);
        femaleRadio = rootView.findViewById(R.id.radioFemale);
        updateButton = rootView.findViewById(R.id.btnupdate);
        avatarView = rootView.findViewById(R.id.iv_profile);
        cameraButton = rootView.findViewById(R.id.iv_camera);
        committeeCheckBox = rootView.findViewById(R.id.cb_committe);
        marriageCheckBox = rootView.findViewById(R.id.cb_marriage);
        //set control text to respective widget
        nameEdit.setHint(App.getLabel("your_name"));
        fatherNameEdit.setHint(App.getLabel("father_name"));
        birthDateEdit.setHint(App.getLabel("birth_date"));
        studyEdit.setHint(App.getLabel("study"));
        businessEdit.setHint(App.getLabel("business"));
        mobileEdit.setHint(App.getLabel("mobile_number"));
        addressEdit.setHint(App.getLabel("address"));
        emailEdit.setHint(App.getLabel("email"));
        businessAddressEdit.setHint(App.getLabel("business_address"));
        maleRadio.setText(App.getLabel("gen_male"));
        femaleRadio.setText(App.getLabel("gen_female"));
        updateButton.setText(App.getLabel("update"));
        committeeCheckBox.setText(App.getLabel("committe_member"));
        marriageCheckBox.setText(App.getLabel("the_subject_of_marriage"));
        //make birth date clickable but not focusable
        birthDateEdit.setClickable(true);
        // Not focusable, so a tap never brings up the keyboard; the click reaches onClick, which
        // opens datePicker.
        birthDateEdit.setFocusable(false);

        // While this field has focus, the parent is told not to intercept touches, so drags move
        // the text inside the field rather than the enclosing layout. An ACTION_SCROLL event hands
        // interception back and is consumed. Returning false otherwise lets the EditText handle
        // the event normally.
        addressEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (addressEdit.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });

        // Same touch handling as addressEdit, applied to the business address field.
        businessAddressEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (businessAddressEdit.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });

        //assign click listener
        cameraButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        birthDateEdit.setOnClickListener(this);

        //Set data to surname spinner
        try {
            // The cached response needs a true status for its result array to be used. With a
            // false status surnameData stays null and the length call below throws. The catch then
            // also skips the marital data, leaving both spinners on empty arrays.
            JSONObject surnameData1 = new JSONObject(App.preferences.getString("surname_data"));
            if (surnameData1.getBoolean(ApiConfig.statusKey)) {
                surnameData = surnameData1.getJSONArray(ApiConfig.resultKey);
            }
            surnameNames = new String[surnameData.length()];
            surnameIdToName = new HashMap<>();
            positionToSurnameId = new HashMap<>();
            for (int i = 0; i < surnameData.length(); i++) {
                JSONObject jSurname = surnameData.getJSONObject(i);
                // Language "en" (any case) picks the en_surname names and any other value picks
                // gu_surname. Both maps are filled in list order, so spinner positions match the
                // cached order.
                if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                    surnameIdToName.put(jSurname.getInt("surname_id"), jSurname.getString("en_surname"));
                    positionToSurnameId.put(i, jSurname.getString("surname_id"));
                    surnameNames[i] = jSurname.getString("en_surname");
                } else {
                    surnameIdToName.put(jSurname.getInt("surname_id"), jSurname.getString("gu_surname"));
                    positionToSurnameId.put(i, jSurname.getString("surname_id"));
                    surnameNames[i] = jSurname.getString("gu_surname");
                }
            }

            //Set data to marital status spinner
            maritalData = new JSONArray(App.preferences.getString("marital_data"));
            maritalNames = new String[maritalData.length()];
            maritalKeyToName = new HashMap<>();
            maritalNameToKey = new HashMap<>();
            for (int i = 0; i < maritalData.length(); i++) {
                JSONObject jMarital = maritalData.getJSONObject(i);
                // Names are keyed both ways. If two entries share a display name, maritalNameToKey
                // keeps only the last one's key.
                if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                    maritalKeyToName.put(jMarital.getString("key"), jMarital.getString("en_name"));
                    maritalNameToKey.put(jMarital.getString("en_name"), jMarital.getString("key"));
                    maritalNames[i] = jMarital.getString("en_name");
                } else {
                    maritalKeyToName.put(jMarital.getString("key"), jMarital.getString("gu_name"));
                    maritalNameToKey.put(jMarital.getString("gu_name"), jMarital.getString("key"));
                    maritalNames[i] = jMarital.getString("gu_name");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Position 0 is treated as the prompt: it is drawn gray in the drop-down and cannot be
        // picked there, and validateForm rejects it.
        surnameAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, surnameNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        };
        surnameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        surnameSpinner.setAdapter(surnameAdapter);
        surnameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String text = surnameSpinner.getSelectedItem().toString();
                String surnameId = surnameIdToName.get(surnameSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Creating adapter for spinner
        maritalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, maritalNames);
        // Drop down layout style
        maritalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        maritalStatusSpinner.setAdapter(maritalAdapter);
        maritalStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                String text = maritalStatusSpinner.getSelectedItem().toString();
                String maritalKey = maritalKeyToName.get(maritalStatusSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Creating adapter for spinner
        ArrayAdapter bloodGroupAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bloodGroupNames);
        // Drop down layout style
        bloodGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        bloodGroupSpinner.setAdapter(bloodGroupAdapter);
        // Starts on the prompt entry; populateFields may move it to the saved group.
        bloodGroupSpinner.setSelection(0);
        bloodGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                bloodGroupIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Must run last, because it looks up saved values through the maps and adapters built
        // above.
        populateFields(userData);
        return rootView;
    }

    public void submitProfile() {
        //Process:1 Define callback initialization
        profileCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObjectResponse = new JSONObject(response);
                    if (jObjectResponse.getBoolean(ApiConfig.statusKey)) {
                        JSONObject jResult = jObjectResponse.getJSONObject(ApiConfig.resultKey);
                        // Stores the returned profile under "userdata" for later reads. The drawer
                        // header name is rebuilt from name, father name and surname, separated by
                        // spaces.
                        HomeActivity.prefs.putString2("userdata", jResult.toString());
                        HomeActivity.fullNameView.setText(jResult.getString("your_name") + " " + jResult.getString("father_name") + " " + jResult.getString("surname"));
                        // A non-blank avatar URL is loaded with Picasso in state 2; otherwise the
                        // header shows the uppercase first letter of the name in state 1.
                        if (!jResult.getString("avatar").trim().equalsIgnoreCase("")) {
                            HomeActivity.avatarImage.setState(2);
                            Picasso.get()
                                    .load(jResult.getString("avatar"))
                                    .into(HomeActivity.avatarImage);
                        } else {
                            HomeActivity.avatarImage.setText("" + jResult.getString("your_name").toUpperCase().charAt(0));
                            HomeActivity.avatarImage.setTextStyle(1.0F);
                            HomeActivity.avatarImage.setState(1);
                        }
                        // Leaves the edit screen first, then shows the server message.
                        // A screen the user has already left (stopped or gone) is not popped.
                        if (isAdded() && !isStateSaved()) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        HomeActivity.messenger.showToast(jObjectResponse.getString(ApiConfig.messageKey));
                    } else {
                        HomeActivity.messenger.showToast(jObjectResponse.getString(ApiConfig.messageKey));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        //Process:2 Prepare post params to send on server
        ArrayList<NameValuePair> postParams = new ArrayList<>();
        // Text fields are sent trimmed and may be empty. validateForm only checked name, father
        // name, mobile, email and surname.
        postParams.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        postParams.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
        postParams.add(new BasicNameValuePair("your_name", nameEdit.getText().toString().trim()));
        postParams.add(new BasicNameValuePair("father_name", "" + fatherNameEdit.getText().toString().trim()));
        postParams.add(new BasicNameValuePair("mobileno", "" + mobileEdit.getText().toString().trim()));
        postParams.add(new BasicNameValuePair("birth_date", "" + birthDateEdit.getText().toString().trim()));
        postParams.add(new BasicNameValuePair("study", "" + studyEdit.getText().toString().trim()));
        postParams.add(new BasicNameValuePair("business", "" + businessEdit.getText().toString().trim()));
        postParams.add(new BasicNameValuePair("business_address", "" + businessAddressEdit.getText().toString().trim()));
        postParams.add(new BasicNameValuePair("address", "" + addressEdit.getText().toString().trim()));
        // The id is found by spinner position. A position with no entry would be sent as the text
        // "null" because of the string concatenation.
        postParams.add(new BasicNameValuePair("surname_id", "" + positionToSurnameId.get(surnameSpinner.getSelectedItemPosition())));
        // Goes from position to display name to key, for example position 1 to maritalNames[1] to
        // its key. The marital spinner has no prompt entry, so any position is used as chosen.
        postParams.add(new BasicNameValuePair("marital_status", maritalNameToKey.get(maritalNames[maritalStatusSpinner.getSelectedItemPosition()])));
        postParams.add(new BasicNameValuePair("email", "" + emailEdit.getText().toString().trim()));
        // Sends the displayed text, so an untouched spinner posts the prompt "Select Blood Group".
        postParams.add(new BasicNameValuePair("blood_group", "" + bloodGroupSpinner.getSelectedItem().toString()));
        // Both flags are always sent as "true" or "false". Gender falls back to "female" whenever
        // the male button is not checked.
        postParams.add(committeeCheckBox.isChecked() ? new BasicNameValuePair("temp_committee", "true") : new BasicNameValuePair("temp_committee", "false"));
        postParams.add(marriageCheckBox.isChecked() ? new BasicNameValuePair("is_marriage_subject", "true") : new BasicNameValuePair("is_marriage_subject", "false"));
        postParams.add(maleRadio.isChecked() ? new BasicNameValuePair("gender", "male") : new BasicNameValuePair("gender", "female"));

        try {
            // avatarState 0 sends "remove". Any other value sends the saved file as base64 only if
            // avatarFile exists, and otherwise adds no avatar parameter. A decode or encoding
            // failure is logged, and the request still goes out without the image.
            if (avatarState != 0) {
                if (avatarFile != null && avatarFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath(), options);
                    String encodedImage = AppUtils.bitmapToBase64(bitmap);
                    HomeActivity.messenger.logMessage(encodedImage);
                    postParams.add(new BasicNameValuePair("avatar", encodedImage));
                }
            } else {
                postParams.add(new BasicNameValuePair("avatar", "remove"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //Process:3 Send Request to server
        if (HomeActivity.connectivityChecker.isConnected()) {
            updateTask = new com.nordetro.Common.ServiceRequestTask(profileCallback, postParams, getActivity());
            updateTask.execute(ApiConfig.profileSaveUrl);

        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri contentURI;
        //set profile image in case of gallery
        if (requestCode == GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                contentURI = data.getData();
            } else {
                return;
            }
        } else if (requestCode == GALLERY_2) {
            if (resultCode == Activity.RESULT_OK) {
                contentURI = data.getData();
                HomeActivity.messenger.logMessage("" + contentURI);
            } else {
                return;
            }
        } else {
            // result of the crop screen
            if (requestCode == 203) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri resultUri = result.getUri();
                        HomeActivity.messenger.logMessage("Result of Crop:---- " + resultUri.getPath() + " \n  " + resultUri.toString());
                        String filePath = result.getUri().toString();
                        // Turning the string into a URI and then a File requires a file: URI.
                        // Anything else throws and is logged by the catch below, leaving the
                        // avatar unchanged.
                        File file = new File(new URI(filePath));
                        // Looked up again from rootView before use; decodeAndSaveAvatar also
                        // clears this view's drawable.
                        avatarView = rootView.findViewById(R.id.iv_profile);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap b1 = decodeAndSaveAvatar(file);
                        avatarView.setState(2);
                        avatarView.setImageBitmap(b1);
                        // Marks the avatar as kept rather than removed, so submitProfile will send
                        // avatarFile.
                        this.avatarState = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == 204) {
                    Exception error = result.getError();
                    HomeActivity.messenger.showToast(error.toString());
                }
                return;
            } else {
                return;
            }
        }

        // Starts the crop screen for the picked image with this fragment as the result target, so
        // the crop result comes back to this method.
        CropImage.activity(contentURI).start(getContext(), this);


    }

    /**
     * Decodes the cropped file with its longer side at no more than 1024 pixels, replaces
     * my_Profile.jpg in a Profile folder on external storage with it, and returns the decoded
     * bitmap.
     */
    private Bitmap decodeAndSaveAvatar(File file) {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions into o; no pixels are decoded and b1 stays
        // null.
        o.inJustDecodeBounds = true;
        Bitmap b1 = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            b1 = BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int scale = 1;
        if (o.outHeight > 1024 || o.outWidth > 1024) {
            // Picks the smallest power of two that brings the longer side to 1024 or less. A
            // 3000x2000 image gives 1024/3000 = 0.341, log base 0.5 of 1.55, ceil 2, scale 4,
            // decoded at 750x500. Exactly 2048 gives scale 2, and images up to 1024 keep scale 1.
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(1024 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try {
            FileInputStream fis = new FileInputStream(file);
            b1 = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the second decode fails, b1 is null and this line throws back to onActivityResult's
        // catch.
        HomeActivity.messenger.logMessage("Width :" + b1.getWidth() + " Height :" + b1.getHeight());

        //Process in to get where to store image to save
        File profileDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Profile");
        boolean success = true;
        // If the folder cannot be created, nothing is written and avatarFile keeps its previous
        // value.
        if (!profileDirectory.exists()) {
            success = profileDirectory.mkdirs();
        }
        if (success) {
            File destination = new File(profileDirectory, "my_Profile.jpg");
            if (destination.exists()) {
                // An existing copy is deleted and the view cleared before the new image is
                // written.
                destination.delete();
                avatarView.setImageDrawable(null);
            }
            //now save bitmap to above path
            FileOutputStream fo;
            try {
                fo = new FileOutputStream(destination);
                // PNG is lossless, so the quality argument 100 has no effect.
                b1.compress(Bitmap.CompressFormat.PNG, 100, fo);
                fo.flush();
                fo.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set even when the write failed; submitProfile checks exists() before reading the
            // file.
            this.avatarFile = new File(destination.getPath());
        } else {
            HomeActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));
        }
        return b1;
    }

    /**
     * Fills the form from a profile JSON in key order. The first missing or mistyped key throws,
     * and the catch leaves every later field unset.
     */
    public void populateFields(JSONObject userData) {
        try {
            if (!userData.getString("avatar").trim().equalsIgnoreCase("")) {
                // Same avatar rule as the drawer header in submitProfile: a URL shows the image in
                // state 2, and a blank value shows the name's first letter in state 1.
                avatarView.setState(2);
                Picasso.get()
                        .load(userData.getString("avatar"))
                        .into(avatarView);
            } else {
                avatarView.setText("" + userData.getString("your_name").toUpperCase().charAt(0));
                avatarView.setTextStyle(1.0F);
                avatarView.setState(1);
            }
            //Set general data
            nameEdit.setText(userData.getString("your_name"));
            fatherNameEdit.setText(userData.getString("father_name"));
            HomeActivity.messenger.logMessage(surnameIdToName.get(userData.getInt("surname_id")));
            HomeActivity.messenger.logMessage("" + surnameAdapter.getPosition(surnameIdToName.get(userData.getInt("surname_id"))));
            // Goes from id to name to adapter position. The position is found by display name, so
            // it depends on the name in the current language being in surnameNames.
            surnameSpinner.setSelection(surnameAdapter.getPosition(surnameIdToName.get(userData.getInt("surname_id"))));
            // Only a key present in the cached marital data moves the spinner; otherwise it stays
            // on its first entry.
            if (maritalKeyToName.containsKey(userData.getString("marital_status"))) {
                maritalStatusSpinner.setSelection(maritalAdapter.getPosition(maritalKeyToName.get(userData.getString("marital_status"))));
            }

            // Exact, case-sensitive text match against bloodGroupNames. For example, "AB+" gives
            // index 8 and an unknown value gives -1.
            int bloodIndex = Arrays.asList(bloodGroupNames).indexOf(userData.getString("blood_group"));
            bloodGroupSpinner.setSelection(bloodIndex);
            addressEdit.setText(AppUtils.orEmpty(userData.getString("address")));
            mobileEdit.setText(AppUtils.orEmpty(userData.getString("mobileno")));
            birthDateEdit.setText(AppUtils.orEmpty(userData.getString("birth_date")));
            studyEdit.setText(AppUtils.orEmpty(userData.getString("study")));
            emailEdit.setText(AppUtils.orEmpty(userData.getString("email")));
            businessEdit.setText(AppUtils.orEmpty(userData.getString("business")));
            businessAddressEdit.setText(AppUtils.orEmpty(userData.getString("business_address")));

            // Any gender other than "male" (ignoring case) checks the female button.
            RadioButton radioButton = userData.getString("gender").equalsIgnoreCase("male") ? maleRadio : femaleRadio;
            radioButton.setChecked(true);
            // An actual member sees a checked, disabled box. With no pending request (blank
            // temp_committee) the box is an enabled request option. Once a request value exists
            // the box is disabled: checked with the request label when true, and unchecked with
            // the member label when false.
            if (userData.getBoolean("is_committee")) {
                committeeCheckBox.setText(App.getLabel("committe_member"));
                committeeCheckBox.setChecked(true);
                committeeCheckBox.setEnabled(false);
            } else {
                if (userData.getString("temp_committee").trim().equalsIgnoreCase("")) {
                    committeeCheckBox.setText(App.getLabel("request_for_committee_member"));
                    committeeCheckBox.setChecked(false);
                    committeeCheckBox.setEnabled(true);
                } else {
                    if (userData.getBoolean("temp_committee")) {
                        committeeCheckBox.setText(App.getLabel("request_for_committee_member"));
                        committeeCheckBox.setChecked(true);
                    } else {
                        committeeCheckBox.setText(App.getLabel("committe_member"));
                        committeeCheckBox.setChecked(false);
                    }
                    committeeCheckBox.setEnabled(false);
                }
            }
            if (userData.getBoolean("is_marriage_subject")) {
                marriageCheckBox.setChecked(true);
            } else {
                marriageCheckBox.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any check fails, so the caller submits only on false. Every check runs, so
     * all field errors show at once, and a passing text field has its error cleared.
     */
    public boolean validateForm() {
        boolean error = false;
        if (nameEdit.getText().toString().trim().equalsIgnoreCase("")) {
            nameEdit.setError(App.getLabel("enter_your_name"));
            error = true;
        } else {
            nameEdit.setError(null);
        }

        if (fatherNameEdit.getText().toString().trim().equalsIgnoreCase("")) {
            fatherNameEdit.setError(App.getLabel("enter_your_father_name"));
            error = true;
        } else {
            fatherNameEdit.setError(null);
        }

        // The mobile number needs at least 10 characters after trimming, so "98765" fails; the
        // characters are not checked to be digits.
        if (mobileEdit.getText().toString().trim().equalsIgnoreCase("") || mobileEdit.getText().toString().trim().length() < 10) {
            mobileEdit.setError(App.getLabel("enter_moible_number"));
            error = true;
        } else {
            mobileEdit.setError(null);
        }

        // Email is optional and is checked only when non-empty.
        if (!emailEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (!isValidEmail(emailEdit.getText().toString().trim())) {
                emailEdit.setError(App.getLabel("enter_proper_email"));
                error = true;
            } else {
                emailEdit.setError(null);
            }
        }

        // Position 0 is the surname prompt and -1 means nothing is selected; both fail.
        if (surnameSpinner.getSelectedItemPosition() <= 0) {
            surnameSpinner.requestFocus();
            HomeActivity.messenger.showToast(App.getLabel("please_enter_surname"));
            error = true;
        }
        return error;
    }

    /**
     * Empty or null text is invalid; otherwise Android's Patterns.EMAIL_ADDRESS must match the
     * whole string.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void showImageSourceDialog() {
        // Choices are matched back by their label text, so the three labels must differ.
        final CharSequence[] items = {App.getLabel("choose_from_gallery"), App.getLabel("remove_profile_picture"), App.getLabel("cancel")};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.getLabel("select_option"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(App.getLabel("choose_from_gallery"))) {
                    dialog.dismiss();
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, GALLERY_2);
                } else if (items[item].equals(App.getLabel("remove_profile_picture"))) {
                    dialog.dismiss();
                    // Remove clears avatarFile, shows the default drawable and sets avatarState 0,
                    // so submitProfile will send "remove"; nothing reaches the server until update
                    // is pressed.
                    avatarFile = null;
                    avatarView.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
                    avatarView.setState(2);
                    avatarState = 0;
                } else if (items[item].equals(App.getLabel("cancel"))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard before every action, including opening the date picker.
        AppUtils.hideKeyboard(HomeActivity.activityContext, v);
        switch (v.getId()) {
            case R.id.btnupdate:
                boolean error = validateForm();
                if (!error) {
                    submitProfile();
                }
                break;
            case R.id.etbday:
                datePicker.show();
                break;
            case R.id.iv_camera:
                // The image dialog opens only once the "permission" preference is true. Otherwise
                // the host activity is asked to request permissions, and the user has to tap the
                // icon again.
                if (App.preferences.getBoolean("permission")) {
                    showImageSourceDialog();
                } else {
                    HomeActivity activity = (HomeActivity) HomeActivity.activityContext;
                    activity.requestAppPermissions();
                }
                break;
        }
    }

}
