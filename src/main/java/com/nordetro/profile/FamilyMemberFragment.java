/*
 * Shows a form for adding or editing one family member and posts it to the family-member endpoint.
 * onCreateView binds the views, decides edit mode from the arguments, builds the relationship list
 * from stored preferences and, in edit mode, fills the fields from memberData. Choosing a
 * relationship rebuilds the surname and marital-status spinners and switches which surname,
 * father-in-law and checkbox controls are shown. The chosen marital status then decides whether
 * the marriage checkbox can be used. The save button runs validateInput and, when it reports no
 * error, submitMember, which reads the visible controls into form pairs; a picked image is
 * cropped, downsampled and saved to one fixed file whose contents are sent as base64.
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
import android.util.Patterns;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.nordetro.Activity.HomeActivity;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick method serves the camera icon, the save button
 * and the birth-date field, telling them apart by view id.
 */
public class FamilyMemberFragment extends Fragment implements View.OnClickListener {

    /**
     * Read only once, when birthDatePicker is built, so the picker opens on the day the fragment
     * was created. It must stay declared above birthDatePicker because field initializers run in
     * declaration order.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Request codes checked in onActivityResult. Both the camera code and the gallery code lead
     * into the same crop step. They must differ from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
     * because all three are cases of one switch.
     */
    private final int cameraRequestCode = 107;
    private final int galleryRequestCode = 108;
    /**
     * Set by decodeAndSaveAvatar to the saved avatar file and cleared by the remove option.
     * submitMember sends its contents only while the file exists and profileImageStatus is not 0.
     */
    public File profileImageFile = null;
    /**
     * 0 means the user chose to remove the picture, which submitMember sends as avatar "remove".
     * Any other value sends the saved file if there is one, or leaves the avatar key out. It
     * starts at 1, and a finished crop sets it back to 1.
     */
    public int profileImageStatus = 1;
    /**
     * Index of the chosen blood group, updated by the spinner listener; 0 is the prompt entry.
     */
    public int bloodGroupPosition = 0;
    public EditText surnameInput, nameInput, fatherNameInput, fatherInLawInput, birthDateInput, studyInput, businessInput, businessAddressInput, mobileInput, addressInput, emailInput;
    public Spinner surnameSpinner, maritalStatusSpinner, relationshipSpinner, bloodGroupSpinner;
    public CheckBox committeeCheckBox, marriageCheckBox;
    public Button updateButton;
    public AvatarImageView avatarImage;
    public ImageView cameraImage;
    View rootView;
    /**
     * Decided once in onCreateView from the arguments. It picks the toolbar title, which ids are
     * sent and what happens after a successful save. onResume runs after onCreateView, so the
     * title always matches the mode.
     */
    boolean isEditMode = false;
    /**
     * Entry 0 is a prompt, not a group. submitMember sends "" when it is selected, and a stored
     * value is matched against these exact strings to restore the selection.
     */
    String bloodGroups[] = {"Select Blood Group", "O-", "O+", "A-", "A+", "B-", "B+", "AB-", "AB+"};
    /**
     * Filled from preferences, not from the network: "surname_data", "marital_data" and
     * "relation_data" are parsed again each time the lists are rebuilt.
     */
    JSONArray surnameData, maritalData, relationData;
    String[] surnameNames = new String[]{};
    HashMap<Integer, String> surnameById = new HashMap<Integer, String>();//hold surname by surname_id key
    HashMap<Integer, String> surnameIdByPosition = new HashMap<Integer, String>();//hold surname_id by position key
    ArrayAdapter<String> surnameAdapter;
    /**
     * Shown names follow the "language" preference: "en_name" when it equals en ignoring case,
     * else "gu_name". The two maps translate between a relation key and its shown name. The
     * reverse map needs unique names, because a repeated name keeps only the last key put for it.
     */
    String[] relationNames = new String[]{};
    HashMap<String, String> relationNamesByKey = new HashMap<String, String>();
    HashMap<String, String> relationKeysByName = new HashMap<String, String>();
    ArrayAdapter<String> relationAdapter;
    /**
     * Rebuilt by the relationship listener on every choice, so their contents depend on the
     * current relationship. For example, they lack the "unmarried" entry for relationships other
     * than bhai, bahen, putra and putri.
     */
    String[] maritalNames = new String[]{};
    HashMap<String, String> maritalNamesByKey = new HashMap<String, String>();
    HashMap<String, String> maritalKeysByName = new HashMap<String, String>();
    ArrayAdapter<String> maritalAdapter;
    /**
     * Built as a field initializer, so HomeActivity.activityContext must already hold a
     * HomeActivity when the fragment is instantiated; otherwise the cast fails while the fragment
     * is being constructed.
     */
    @SuppressLint("WrongConstant")
    DatePickerDialog birthDatePicker = new DatePickerDialog(((HomeActivity) HomeActivity.activityContext), new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Calendar.getInstance().set(year, month, day);
            // The date is written as day/month/year with no zero padding. The picker's month is
            // zero-based, so day 5 with month index 2 is shown as 5/3/ followed by the year.
            birthDateInput.setText("" + day + "/" + (month + 1) + "/" + year);
        }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    /**
     * Starts as an empty object, so the has(...) checks in the listeners simply fail in add mode.
     * In edit mode it is replaced by the parsed "user_data" argument.
     */
    JSONObject memberData = new JSONObject();
    /**
     * Both are recreated on each save; the callback runs when ServiceRequestTask delivers the
     * response body.
     */
    ServiceRequestTask submitTask;
    ResponseCallback<String> submitCallback;
    /**
     * Scratch lists refilled by the relationship listener. Each is cleared before the refill, so
     * entries from the previous relationship never carry over.
     */
    List<JSONObject> maritalStatusList = new ArrayList<JSONObject>();
    List<JSONObject> surnameList = new ArrayList<JSONObject>();

    /**
     * Null or empty text returns false before the pattern runs. Otherwise the whole text must
     * match Android's EMAIL_ADDRESS pattern, not just contain an address somewhere.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Reads the cropped image in two passes, first for its size only and then downsampled, and
     * returns the bitmap to onActivityResult for display. As a side effect it writes that bitmap
     * to a fixed file in a Profile folder on external storage and points profileImageFile at it,
     * replacing any earlier avatar saved there.
     */
    private Bitmap decodeAndSaveAvatar(File source) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode loads no pixels and only fills outWidth
        // and outHeight. A large photo is therefore measured without being held in memory.
        options.inJustDecodeBounds = true;
        try {
            FileInputStream boundsStream = new FileInputStream(source);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int maxSize = 1024;
        // A scale of 1 keeps full size, so an image within maxSize on both sides is decoded
        // unchanged.
        int scale = 1;
        // Downsample by a power of two so that the larger side fits into maxSize
        if (imageHeight > maxSize || imageWidth > maxSize) {
            // Finds the smallest power of two n with 2^n at least the larger side divided by
            // maxSize. A 3000-pixel side gives 1024/3000 ≈ 0.341; log of that over log 0.5 ≈ 1.55,
            // which rounds up to 2, so scale is 4 and the side decodes at 750. A side of exactly
            // 2048 gives n = 1, scale 2, and lands on 1024.
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(maxSize / (double) Math.max(imageHeight, imageWidth)) / Math.log(0.5)));
        }

        BitmapFactory.Options options1 = new BitmapFactory.Options();
        // inSampleSize makes the decoder keep one pixel out of every scale along each side, so the
        // bitmap holds about 1/scale² of the full pixel count.
        options1.inSampleSize = scale;
        Bitmap b = null;
        try {
            FileInputStream imageStream = new FileInputStream(source);
            b = BitmapFactory.decodeStream(imageStream, null, options1);
            imageStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        HomeActivity.messenger.logMessage("Width :" + b.getWidth() + " Height :" + b.getHeight());

        // The folder is created on first use. If mkdirs fails, the bitmap is still returned for
        // display, but profileImageFile keeps its previous value and the new image is not saved.
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Profile");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (success) {
            File filename = new File(folder, "my_Profile.jpg");
            // The previous avatar file is deleted and the view cleared first, so the new image
            // replaces the old one under the same name.
            if (filename.exists()) {
                filename.delete();
                avatarImage.setImageDrawable(null);
            }
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(filename);
                // The bytes written are PNG whatever the file extension. PNG is lossless, so the
                // quality argument of 100 has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // submitMember later decodes this file again to build the base64 avatar, so the
            // uploaded image is the downsampled one, not the original crop.
            profileImageFile = new File(filename.getPath());
        } else {
            HomeActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));
        }

        return b;
    }

    /**
     * Runs each time the fragment returns to the foreground. It sets the title again and replaces
     * the drawer icon with an up arrow whose click pops this fragment off the back stack. Failures
     * while changing the shared toolbar are only printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isEditMode) {
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("edit_family_member"));
        } else {
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("add_family_member"));
        }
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the "get_data_family" boolean preference to true every time the fragment stops, whether
     * or not a save happened. submitMember also sets this flag after a successful edit.
     */
    @Override
    public void onStop() {
        super.onStop();
        HomeActivity.prefs.putBoolean2("get_data_family", true);
    }

    /**
     * Order matters here. Views are bound and labelled first, then edit mode is decided from the
     * arguments, and the relation names are loaded before relationAdapter is built from them.
     * Listeners are attached before the stored member values are written into the views. Selecting
     * the stored relationship near the end is what makes the relationship listener build the
     * surname and marital adapters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_member_add_edit, container, false);

        surnameInput = (EditText) rootView.findViewById(R.id.et_surname);
        nameInput = (EditText) rootView.findViewById(R.id.etname);
        fatherNameInput = (EditText) rootView.findViewById(R.id.etfname);
        fatherInLawInput = (EditText) rootView.findViewById(R.id.et_fathername);
        birthDateInput = (EditText) rootView.findViewById(R.id.etbday);
        studyInput = (EditText) rootView.findViewById(R.id.etstudy);
        businessInput = (EditText) rootView.findViewById(R.id.etbusiness);
        businessAddressInput = (EditText) rootView.findViewById(R.id.et_busi_address);
        mobileInput = (EditText) rootView.findViewById(R.id.etmobile);
        addressInput = (EditText) rootView.findViewById(R.id.etaddress);
        emailInput = (EditText) rootView.findViewById(R.id.et_email);
        surnameSpinner = (Spinner) rootView.findViewById(R.id.etsname);

        maritalStatusSpinner = (Spinner) rootView.findViewById(R.id.etmarital_status);
        relationshipSpinner = (Spinner) rootView.findViewById(R.id.etrelationship);
        bloodGroupSpinner = (Spinner) rootView.findViewById(R.id.etbloodgroup);
        updateButton = (Button) rootView.findViewById(R.id.btnupdate);
        avatarImage = (AvatarImageView) rootView.findViewById(R.id.iv_profile);
        cameraImage = (ImageView) rootView.findViewById(R.id.iv_camera);
        committeeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_committe);
        marriageCheckBox = (CheckBox) rootView.findViewById(R.id.cb_marriage);

        surnameInput.setHint(App.getLabel("surname"));
        nameInput.setHint(App.getLabel("name"));
        fatherNameInput.setHint(App.getLabel("father_name"));
        fatherInLawInput.setHint(App.getLabel("father_name"));
        birthDateInput.setHint(App.getLabel("birth_date"));
        studyInput.setHint(App.getLabel("study"));
        businessInput.setHint(App.getLabel("business"));
        businessAddressInput.setHint(App.getLabel("business_address"));
        mobileInput.setHint(App.getLabel("mobile_number"));
        addressInput.setHint(App.getLabel("address"));
        emailInput.setHint(App.getLabel("email"));
        committeeCheckBox.setText(App.getLabel("committe_member"));
        marriageCheckBox.setText(App.getLabel("the_subject_of_marriage"));
        updateButton.setText(App.getLabel("save"));

        // Both fields start hidden. The relationship listener shows the free-text surname for a
        // few relationship keys and the father-in-law field only for patni and bhabhi.
        surnameInput.setVisibility(View.GONE);
        fatherInLawInput.setVisibility(View.GONE);

        // The field is not focusable, so a tap reaches onClick and opens birthDatePicker instead
        // of the keyboard. Its text can only come from the picker or from stored data.
        birthDateInput.setClickable(true);
        birthDateInput.setFocusable(false);
        Bundle bundle = this.getArguments();
        // Edit mode needs both keys; "type" alone means add. If "user_data" fails to parse,
        // memberData stays empty and isEditMode stays false, because the flag is set only after
        // parsing succeeds.
        if (null != bundle && bundle.containsKey("user_data") && bundle.containsKey("type")) {
            try {
                String userEditData = bundle.getString("user_data");
                memberData = new JSONObject(userEditData);
                isEditMode = true;
                HomeActivity.messenger.logMessage("User edit Response:------   " + memberData.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (null != bundle && bundle.containsKey("type")) {
            isEditMode = false;
        }

        // While this multi-line field has focus, its parent is told not to intercept touches, so a
        // drag scrolls the text instead of the surrounding scroll view. A mouse-wheel
        // ACTION_SCROLL hands interception back and consumes the event. Returning false in every
        // other case lets the EditText handle the touch as usual.
        addressInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Handle ScrollView touch events.
                if (addressInput.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                }
                return false;
            }
        });

        // The same scrolling arrangement as the address field, applied to the business address.
        businessAddressInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Handle ScrollView touch events.
                if (businessAddressInput.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                }
                return false;
            }
        });

        // The adapter is built directly from bloodGroups, so spinner positions equal array
        // indexes; the edit-mode restore and submitMember both rely on this.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bloodGroups);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bloodGroupSpinner.setAdapter(dataAdapter);
        bloodGroupSpinner.setSelection(0);
        bloodGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bloodGroupPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cameraImage.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        birthDateInput.setOnClickListener(this);

        // relation_data is a JSON array of objects with "key", "en_name" and "gu_name".
        // relationNames keeps the array order, which becomes the spinner order, so the first
        // object is always the greyed, disabled prompt. If the stored text does not parse,
        // relationNames stays the empty array from its declaration.
        try {
            relationData = new JSONArray(App.preferences.getString("relation_data"));
            relationNames = new String[relationData.length()];
            relationNamesByKey = new HashMap<String, String>();
            relationKeysByName = new HashMap<String, String>();
            for (int i = 0; i < relationData.length(); i++) {
                JSONObject relation = relationData.getJSONObject(i);
                if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                    relationNamesByKey.put(relation.getString("key"), relation.getString("en_name"));
                    relationKeysByName.put(relation.getString("en_name"), relation.getString("key"));
                    relationNames[i] = relation.getString("en_name");
                } else {
                    relationNamesByKey.put(relation.getString("key"), relation.getString("gu_name"));
                    relationKeysByName.put(relation.getString("gu_name"), relation.getString("key"));
                    relationNames[i] = relation.getString("gu_name");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        surnameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedSurname = surnameSpinner.getSelectedItem().toString();
                String selectedSurnameId = surnameById.get((surnameSpinner.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Spinner Relationship
        relationAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, relationNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        relationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationshipSpinner.setAdapter(relationAdapter);
        // Each relationship choice rebuilds the dependent controls: first the surname source and
        // checkbox visibility, then the hints, the marriage checkbox and the marital list. The
        // stored marital status is selected again at the end.
        relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the prompt, handled in the else branch by showing every surname
                // and every marital status.
                if (position > 0) {
                    // The shown name is translated back to its key through relationKeysByName.
                    // Every rule below tests keys, so the rules work the same in either language.
                    String relationKey = relationKeysByName.get(relationNames[relationshipSpinner.getSelectedItemPosition()]);
                    try {


                        // For these six keys the surname is typed, not picked: the spinner is
                        // hidden, the text field shown, and both checkboxes unchecked and hidden.
                        // submitMember then sends the typed surname with surname_id "0" and false
                        // for both flags. In edit mode the stored surname is put back into the
                        // field.
                        if (relationKey.equals("mama") || relationKey.equals("mami") || relationKey.equals("masa") || relationKey.equals("masi") || relationKey.equals("fai") || relationKey.equals("fuva")) {
                            surnameSpinner.setVisibility(View.GONE);
                            surnameInput.setText("");
                            surnameInput.setVisibility(View.VISIBLE);
                            committeeCheckBox.setChecked(false);
                            marriageCheckBox.setChecked(false);
                            committeeCheckBox.setVisibility(View.GONE);
                            marriageCheckBox.setVisibility(View.GONE);

                            if (memberData != null && memberData.has("surname")) {
                                surnameInput.setText(memberData.getString("surname"));
                            }


                        } else {
                            // For every other key the surname comes from the spinner, and the text
                            // field is emptied and hidden.
                            surnameSpinner.setVisibility(View.VISIBLE);
                            surnameInput.setText("");
                            surnameInput.setVisibility(View.GONE);
                            committeeCheckBox.setVisibility(View.VISIBLE);
                            marriageCheckBox.setVisibility(View.VISIBLE);

                            if (memberData != null && memberData.has("surname")) {
                                surnameInput.setText(memberData.getString("surname"));
                            }

                            // The spinner is limited to entries whose surname_id equals the
                            // logged-in user's surname_id from the "userdata" preference.
                            // surnameData is replaced only when the stored response's status flag
                            // is true; otherwise the array left by an earlier call is filtered.
                            JSONObject userdata = new JSONObject(HomeActivity.prefs.getString("userdata"));
                            JSONObject surnameObject = new JSONObject(App.preferences.getString("surname_data"));
                            if (surnameObject.getBoolean(ApiConfig.statusKey)) {
                                surnameData = surnameObject.getJSONArray(ApiConfig.resultKey);
                            }

                            surnameList.clear();
                            for (int i = 0; i < surnameData.length(); i++) {
                                JSONObject array = surnameData.getJSONObject(i);
                                if (array.getString("surname_id").equals(userdata.getString("surname_id")))
                                    surnameList.add(array);
                            }

                            // surnameNames, surnameById and surnameIdByPosition are rebuilt
                            // together, so spinner position i, key i of surnameIdByPosition and
                            // surnameNames[i] refer to the same object. submitMember and
                            // validateInput rely on this to turn a position into an id.
                            surnameNames = new String[surnameList.size()];
                            surnameById = new HashMap<Integer, String>();
                            surnameIdByPosition = new HashMap<Integer, String>();
                            for (int i = 0; i < surnameList.size(); i++) {
                                JSONObject surname = surnameList.get(i);

                                if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                                    surnameById.put(surname.getInt("surname_id"), surname.getString("en_surname"));
                                    surnameIdByPosition.put(i, surname.getString("surname_id"));
                                    surnameNames[i] = surname.getString("en_surname");
                                } else {
                                    surnameById.put(surname.getInt("surname_id"), surname.getString("gu_surname"));
                                    surnameIdByPosition.put(i, surname.getString("surname_id"));
                                    surnameNames[i] = surname.getString("gu_surname");
                                }

                            }

                            // Setting a new adapter moves the spinner back to its first entry, so
                            // an earlier surname choice is lost whenever the relationship changes.
                            surnameAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, surnameNames);
                            surnameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            surnameSpinner.setAdapter(surnameAdapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // This second decision is separate from the surname one. bhai, bahen,
                        // putra and putri get the plain father-name hint and a marriage checkbox
                        // taken from memberData, or unchecked and enabled when adding. They also
                        // get the full marital list, including unmarried.
                        if (relationKey.equals("bhai") || relationKey.equals("bahen") || relationKey.equals("putra") || relationKey.equals("putri")) {
                            fatherNameInput.setHint(App.getLabel("father_name"));
                            fatherInLawInput.setHint(App.getLabel("father_name"));

                            if (memberData != null && memberData.has("is_marriage_subject")) {
                                if (memberData.getBoolean("is_marriage_subject")) {
                                    marriageCheckBox.setChecked(true);
                                } else {
                                    marriageCheckBox.setChecked(false);
                                }
                            } else {
                                marriageCheckBox.setChecked(false);
                                marriageCheckBox.setEnabled(true);
                            }

                            // The marital objects are copied one by one into maritalStatusList, so
                            // the next loop builds names and maps the same way as the filtered
                            // branch below.
                            maritalData = new JSONArray(App.preferences.getString("marital_data"));
                            maritalStatusList.clear();
                            for (int i = 0; i < maritalData.length(); i++) {
                                JSONObject data = maritalData.getJSONObject(i);
                                maritalStatusList.add(data);
                            }
                            maritalNames = new String[maritalStatusList.size()];
                            maritalNamesByKey = new HashMap<String, String>();
                            maritalKeysByName = new HashMap<String, String>();
                            for (int i = 0; i < maritalStatusList.size(); i++) {
                                JSONObject marital = maritalStatusList.get(i);
                                if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                                    maritalNamesByKey.put(marital.getString("key"), marital.getString("en_name"));
                                    maritalKeysByName.put(marital.getString("en_name"), marital.getString("key"));
                                    maritalNames[i] = marital.getString("en_name");
                                } else {
                                    maritalNamesByKey.put(marital.getString("key"), marital.getString("gu_name"));
                                    maritalKeysByName.put(marital.getString("gu_name"), marital.getString("key"));
                                    maritalNames[i] = marital.getString("gu_name");
                                }
                            }

                            maritalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, maritalNames);
                            maritalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            maritalStatusSpinner.setAdapter(maritalAdapter);
                        } else {
                            // Any other key unchecks and disables the marriage checkbox and drops
                            // "unmarried" from the marital list. Of these, dadi, mata, patni,
                            // bhabhi, kaki, mami, masi and fai get the father-or-husband hint.
                            // patni and bhabhi also show the father-in-law field, refilled from
                            // memberData in edit mode.
                            if (relationKey.equals("dadi") || relationKey.equals("mata") || relationKey.equals("patni") || relationKey.equals("bhabhi") || relationKey.equals("kaki") || relationKey.equals("mami") || relationKey.equals("masi") || relationKey.equals("fai")) {
                                fatherNameInput.setHint(App.getLabel("father_husband_name"));
                                fatherInLawInput.setVisibility(View.GONE);
                                if (relationKey.equals("patni") || relationKey.equals("bhabhi")) {
                                    fatherInLawInput.setHint(App.getLabel("father_name"));
                                    fatherInLawInput.setVisibility(View.VISIBLE);

                                    if (memberData != null && memberData.has("father_in_law")) {
                                        fatherInLawInput.setText(memberData.getString("father_in_law").trim());
                                    }

                                }
                            } else {
                                fatherNameInput.setHint(App.getLabel("father_name"));
                                fatherInLawInput.setHint(App.getLabel("father_name"));
                                fatherInLawInput.setVisibility(View.GONE);
                            }

                            marriageCheckBox.setChecked(false);
                            marriageCheckBox.setEnabled(false);

                            maritalData = new JSONArray(App.preferences.getString("marital_data"));
                            maritalStatusList.clear();
                            for (int i = 0; i < maritalData.length(); i++) {
                                JSONObject data = maritalData.getJSONObject(i);
                                // The key is compared ignoring case, so an entry keyed "Unmarried"
                                // is dropped as well.
                                if (!data.getString("key").equalsIgnoreCase("unmarried")) {
                                    maritalStatusList.add(data);//To remove unmarried key from list
                                }
                            }

                            maritalNames = new String[maritalStatusList.size()];
                            maritalNamesByKey = new HashMap<String, String>();
                            maritalKeysByName = new HashMap<String, String>();
                            for (int i = 0; i < maritalStatusList.size(); i++) {
                                JSONObject marital = maritalStatusList.get(i);
                                if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                                    maritalNamesByKey.put(marital.getString("key"), marital.getString("en_name"));
                                    maritalKeysByName.put(marital.getString("en_name"), marital.getString("key"));
                                    maritalNames[i] = marital.getString("en_name");
                                } else {
                                    maritalNamesByKey.put(marital.getString("key"), marital.getString("gu_name"));
                                    maritalKeysByName.put(marital.getString("gu_name"), marital.getString("key"));
                                    maritalNames[i] = marital.getString("gu_name");
                                }
                            }

                            maritalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, maritalNames);
                            maritalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            maritalStatusSpinner.setAdapter(maritalAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    // With the prompt selected, the form goes back to its default layout: a
                    // surname spinner with every stored surname, unfiltered; father-in-law hidden;
                    // both checkboxes visible; and the full marital list.
                    try {
                        surnameSpinner.setVisibility(View.VISIBLE);
                        surnameInput.setText("");
                        surnameInput.setVisibility(View.GONE);
                        fatherInLawInput.setVisibility(View.GONE);
                        committeeCheckBox.setVisibility(View.VISIBLE);
                        marriageCheckBox.setVisibility(View.VISIBLE);

                        JSONObject surnameObject = new JSONObject(App.preferences.getString("surname_data"));
                        if (surnameObject.getBoolean(ApiConfig.statusKey)) {
                            surnameData = surnameObject.getJSONArray(ApiConfig.resultKey);
                        }

                        surnameList.clear();
                        for (int i = 0; i < surnameData.length(); i++) {
                            JSONObject array = surnameData.getJSONObject(i);
                            surnameList.add(array);
                        }

                        surnameNames = new String[surnameList.size()];
                        surnameById = new HashMap<Integer, String>();
                        surnameIdByPosition = new HashMap<Integer, String>();
                        for (int i = 0; i < surnameList.size(); i++) {
                            JSONObject surname = surnameList.get(i);

                            if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                                surnameById.put(surname.getInt("surname_id"), surname.getString("en_surname"));
                                surnameIdByPosition.put(i, surname.getString("surname_id"));
                                surnameNames[i] = surname.getString("en_surname");
                            } else {
                                surnameById.put(surname.getInt("surname_id"), surname.getString("gu_surname"));
                                surnameIdByPosition.put(i, surname.getString("surname_id"));
                                surnameNames[i] = surname.getString("gu_surname");
                            }

                        }

                        surnameAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, surnameNames);
                        surnameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        surnameSpinner.setAdapter(surnameAdapter);

                        maritalData = new JSONArray(App.preferences.getString("marital_data"));
                        maritalStatusList.clear();
                        for (int i = 0; i < maritalData.length(); i++) {
                            JSONObject data = maritalData.getJSONObject(i);
                            maritalStatusList.add(data);
                        }
                        maritalNames = new String[maritalStatusList.size()];
                        maritalNamesByKey = new HashMap<String, String>();
                        maritalKeysByName = new HashMap<String, String>();
                        for (int i = 0; i < maritalStatusList.size(); i++) {
                            JSONObject marital = maritalStatusList.get(i);
                            if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                                maritalNamesByKey.put(marital.getString("key"), marital.getString("en_name"));
                                maritalKeysByName.put(marital.getString("en_name"), marital.getString("key"));
                                maritalNames[i] = marital.getString("en_name");
                            } else {
                                maritalNamesByKey.put(marital.getString("key"), marital.getString("gu_name"));
                                maritalKeysByName.put(marital.getString("gu_name"), marital.getString("key"));
                                maritalNames[i] = marital.getString("gu_name");
                            }
                        }

                        maritalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, maritalNames);
                        maritalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        maritalStatusSpinner.setAdapter(maritalAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A new adapter starts at its first entry; in edit mode the member's stored
                // marital status is selected again.
                if (isEditMode && maritalNamesByKey.containsKey(memberData.optString("marital_status"))) {
                    maritalStatusSpinner.setSelection(maritalAdapter.getPosition(maritalNamesByKey.get(memberData.optString("marital_status"))));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs whenever the marital selection settles, which also happens after the relationship
        // listener installs a new adapter, so its decision on the marriage checkbox comes last.
        // The checkbox is usable only when the relationship is bhai, bahen, putra or putri and the
        // key is "unmarried". Every other combination unchecks and disables it; for example, putra
        // with a married status gives an unchecked, disabled box.
        maritalStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedMaritalStatus = maritalStatusSpinner.getSelectedItem().toString();
                // Both keys are found through the shown-name arrays, so the arrays and maps must
                // come from the same rebuild in the relationship listener.
                String selectedMaritalStatusKey = maritalKeysByName.get(maritalNames[maritalStatusSpinner.getSelectedItemPosition()]);
                String relationKey = relationKeysByName.get(relationNames[relationshipSpinner.getSelectedItemPosition()]);

                if ((relationKey.equals("bhai") || relationKey.equals("bahen") || relationKey.equals("putra") || relationKey.equals("putri")) && selectedMaritalStatusKey.equals("unmarried")) {
                    if (memberData != null && memberData.has("is_marriage_subject")) {
                        try {
                            if (memberData.getBoolean("is_marriage_subject")) {
                                marriageCheckBox.setChecked(true);
                            } else {
                                marriageCheckBox.setChecked(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        marriageCheckBox.setChecked(false);
                        marriageCheckBox.setEnabled(true);
                    }

                } else {
                    marriageCheckBox.setChecked(false);
                    marriageCheckBox.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Fills the form only in edit mode. Values are read with getString and getBoolean, so a
        // missing key throws at that point and the assignments after it are not made; the catch
        // below prints the exception.
        try {
            if (isEditMode) {
                // A non-blank avatar is treated as an image location and loaded by Picasso, with
                // state 2 set as in onActivityResult. A blank one shows the initial that
                // AppUtils.initialOf takes from the stored name, with state 1.
                if (!memberData.getString("avatar").trim().equalsIgnoreCase("")) {
                    avatarImage.setState(2);
                    Picasso.get().load(memberData.getString("avatar")).into(avatarImage);
                } else {
                    avatarImage.setText(AppUtils.initialOf(memberData.getString("your_name")));
                    avatarImage.setTextStyle(1.0f);
                    avatarImage.setState(1);
                }

                addressInput.setText(AppUtils.orEmpty(memberData.getString("address")));
                mobileInput.setText(AppUtils.orEmpty(memberData.getString("mobileno")));
                birthDateInput.setText(AppUtils.orEmpty(memberData.getString("birth_date")));
                studyInput.setText(AppUtils.orEmpty(memberData.getString("study")));
                emailInput.setText(AppUtils.orEmpty(memberData.getString("email")));
                businessInput.setText(AppUtils.orEmpty(memberData.getString("business")));
                businessAddressInput.setText(AppUtils.orEmpty(memberData.getString("business_address")));
                surnameInput.setText(memberData.getString("surname"));
                nameInput.setText(memberData.getString("your_name").trim());
                fatherNameInput.setText(memberData.getString("father_name").trim());
                fatherInLawInput.setText(memberData.getString("father_in_law").trim());

                // indexOf compares the stored text exactly, including case, with bloodGroups, so
                // "A+" gives 4 and "a+" gives -1.
                int bloodPos = Arrays.asList(bloodGroups).indexOf(memberData.getString("blood_group"));
                AppUtils.logWarning("" + bloodPos);
                // Any other value, e.g. "" for none chosen, selects the prompt entry.
                bloodPos = Math.max(bloodPos, 0);
                bloodGroupSpinner.setSelection(bloodPos);

                // A confirmed committee member is shown checked and locked; otherwise
                // temp_committee decides. A non-blank temp_committee is read as a boolean, and
                // org.json accepts the strings "true" and "false" for this. true shows the request
                // label checked and locked, and false shows the plain label unchecked and locked.
                // A blank value shows the request label unchecked and enabled, the only state in
                // which the user can change the box.
                if (memberData.getBoolean("is_committee")) {
                    committeeCheckBox.setText(App.getLabel("committe_member"));
                    committeeCheckBox.setChecked(true);
                    committeeCheckBox.setEnabled(false);
                } else {
                    if (!memberData.getString("temp_committee").trim().equalsIgnoreCase("")) {
                        if (memberData.getBoolean("temp_committee")) {
                            committeeCheckBox.setText(App.getLabel("request_for_committee_member"));
                            committeeCheckBox.setChecked(true);
                            committeeCheckBox.setEnabled(false);
                        } else {
                            committeeCheckBox.setText(App.getLabel("committe_member"));
                            committeeCheckBox.setChecked(false);
                            committeeCheckBox.setEnabled(false);
                        }
                    } else {
                        committeeCheckBox.setText(App.getLabel("request_for_committee_member"));
                        committeeCheckBox.setChecked(false);
                        committeeCheckBox.setEnabled(true);
                    }
                }

                // This sets the first state only. The marital listener, which runs once its
                // adapter settles, may then uncheck and disable the box for relationships or
                // statuses that do not allow it.
                if (memberData.getBoolean("is_marriage_subject")) {
                    marriageCheckBox.setChecked(true);
                } else {
                    marriageCheckBox.setChecked(false);
                }

                // Selecting the stored relationship makes the relationship listener rebuild the
                // surname and marital adapters afterwards. If the key is not in relation_data, the
                // prompt stays selected.
                if (relationNamesByKey.containsKey(memberData.getString("relationship"))) {
                    relationshipSpinner.setSelection(relationAdapter.getPosition(relationNamesByKey.get(memberData.getString("relationship"))));
                }

                if (maritalNamesByKey.containsKey(memberData.getString("marital_status"))) {
                    maritalStatusSpinner.setSelection(maritalAdapter.getPosition(maritalNamesByKey.get(memberData.getString("marital_status"))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Builds the form pairs from the visible controls, then posts them to
     * ApiConfig.familyMemberUrl through ServiceRequestTask when HomeActivity reports a connection.
     * Without a connection only a toast is shown and nothing is sent. The callback is created
     * first so it exists before the task that calls it.
     */
    public void submitMember() {
        submitCallback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject memberResponse = new JSONObject(response);
                    // A true status stores the returned JSON under "data_myfamily" and pops this
                    // fragment. A false one only shows the server's message and leaves the form as
                    // it is for another try.
                    if (memberResponse.getBoolean(ApiConfig.statusKey)) {
                        HomeActivity.prefs.putString2("data_myfamily", memberResponse.toString());
                        // In add mode the form is cleared before popping; in edit mode the
                        // "get_data_family" flag is set instead.
                        if (!isEditMode) {
                            surnameInput.setText("");
                            nameInput.setText("");
                            fatherNameInput.setText("");
                            fatherInLawInput.setText("");
                            birthDateInput.setText("");
                            studyInput.setText("");
                            businessInput.setText("");
                            businessAddressInput.setText("");
                            mobileInput.setText("");
                            addressInput.setText("");
                            emailInput.setText("");
                            avatarImage.setImageDrawable(null);
                            committeeCheckBox.setChecked(false);
                            marriageCheckBox.setChecked(false);
                        } else {
                            HomeActivity.prefs.putBoolean2("get_data_family", true);
                        }

                        getActivity().getSupportFragmentManager().popBackStack();
                        HomeActivity.messenger.showToast(memberResponse.getString(ApiConfig.messageKey));
                    } else {
                        HomeActivity.messenger.showToast(memberResponse.getString(ApiConfig.messageKey));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        try {
            nameValuePairs.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
            // In edit mode user_id is the edited member's id and pid is the logged-in user's id.
            // In add mode user_id is the logged-in user's id and no pid is sent.
            if (isEditMode) {
                nameValuePairs.add(new BasicNameValuePair("user_id", memberData.getString("user_id")));
                nameValuePairs.add(new BasicNameValuePair("pid", HomeActivity.prefs.getString("user_id")));
            } else {
                nameValuePairs.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
            }


            if (isEditMode) {
                nameValuePairs.add(new BasicNameValuePair("action", "edit"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("action", "add"));
            }

            nameValuePairs.add(new BasicNameValuePair("your_name", nameInput.getText().toString().trim()));
            nameValuePairs.add(new BasicNameValuePair("father_name", fatherNameInput.getText().toString().trim()));
            // The spinner's visibility, set by the relationship listener, decides the surname
            // fields. A picked surname sends its id with an empty surname text; a typed one sends
            // the text with id "0".
            if (surnameSpinner.getVisibility() == View.VISIBLE) {
                nameValuePairs.add(new BasicNameValuePair("surname_id", "" + surnameIdByPosition.get(surnameSpinner.getSelectedItemPosition())));
                nameValuePairs.add(new BasicNameValuePair("surname", ""));
            } else {
                nameValuePairs.add(new BasicNameValuePair("surname", "" + surnameInput.getText().toString().trim()));
                nameValuePairs.add(new BasicNameValuePair("surname_id", "0"));
            }
            // father_in_law is sent untrimmed. It is sent as "" whenever the field is hidden, even
            // if the field still holds text restored from memberData.
            if (fatherInLawInput.getVisibility() == View.VISIBLE) {
                nameValuePairs.add(new BasicNameValuePair("father_in_law", fatherInLawInput.getText().toString()));
            } else {
                nameValuePairs.add(new BasicNameValuePair("father_in_law", ""));
            }

            nameValuePairs.add(new BasicNameValuePair("birth_date", birthDateInput.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("study", studyInput.getText().toString().trim()));
            nameValuePairs.add(new BasicNameValuePair("business", businessInput.getText().toString().trim()));
            nameValuePairs.add(new BasicNameValuePair("business_address", businessAddressInput.getText().toString().trim()));
            nameValuePairs.add(new BasicNameValuePair("mobileno", mobileInput.getText().toString().trim()));
            nameValuePairs.add(new BasicNameValuePair("address", addressInput.getText().toString().trim()));
            // Position 0 is the prompt, so "" is sent, which the edit-mode restore maps back to
            // the prompt.
            nameValuePairs.add(new BasicNameValuePair("blood_group", bloodGroupSpinner.getSelectedItemPosition() > 0 ? bloodGroupSpinner.getSelectedItem().toString() : ""));
            // Shown names are turned into keys through the maps built with the current adapters,
            // so the server always receives keys, never shown names.
            String relationKey = relationKeysByName.get(relationNames[relationshipSpinner.getSelectedItemPosition()]);
            String maritalKey = maritalKeysByName.get(maritalNames[maritalStatusSpinner.getSelectedItemPosition()]);
            nameValuePairs.add(new BasicNameValuePair("marital_status", maritalKey));
            nameValuePairs.add(new BasicNameValuePair("relationship", relationKey));
            // A hidden checkbox always sends "false", whatever its checked state. A visible but
            // disabled one still sends its checked state, so a locked, checked committee box sends
            // "true".
            if (committeeCheckBox.getVisibility() == View.VISIBLE) {
                if (committeeCheckBox.isChecked()) {
                    nameValuePairs.add(new BasicNameValuePair("temp_committee", "true"));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("temp_committee", "false"));
                }
            } else {
                nameValuePairs.add(new BasicNameValuePair("temp_committee", "false"));
            }

            if (marriageCheckBox.getVisibility() == View.VISIBLE) {
                if (marriageCheckBox.isChecked()) {
                    nameValuePairs.add(new BasicNameValuePair("is_marriage_subject", "true"));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("is_marriage_subject", "false"));
                }
            } else {
                nameValuePairs.add(new BasicNameValuePair("is_marriage_subject", "false"));
            }


            nameValuePairs.add(new BasicNameValuePair("email", emailInput.getText().toString().trim()));

            // There are three avatar outcomes. Status 0 sends "remove". Otherwise an existing
            // saved file is decoded and sent as base64 built by
            // HomeActivity.messenger.bitmapToBase64. With no file, the avatar key is left out.
            if (profileImageStatus != 0) {
                if (profileImageFile != null && profileImageFile.exists()) {
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                    Bitmap bm = BitmapFactory.decodeFile(profileImageFile.getAbsolutePath(), btmapOptions);
                    String bitString = HomeActivity.messenger.bitmapToBase64(bm);
                    HomeActivity.messenger.logMessage(bitString);
                    nameValuePairs.add(new BasicNameValuePair("avatar", bitString));
                }
            } else {
                nameValuePairs.add(new BasicNameValuePair("avatar", "remove"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (HomeActivity.connectivityChecker.isConnected()) {
            submitTask = new ServiceRequestTask(submitCallback, nameValuePairs, getActivity());
            submitTask.execute(new String[]{ApiConfig.familyMemberUrl});
        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    /**
     * Camera and gallery results both pass their returned URI to the cropper. The cropper's own
     * result comes back to this fragment under CROP_IMAGE_ACTIVITY_REQUEST_CODE. A cancelled pick
     * does nothing.
     */
    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent imagereturnintent) {
        super.onActivityResult(requestcode, resultcode, imagereturnintent);


        switch (requestcode) {

            case cameraRequestCode:
                if (resultcode == Activity.RESULT_OK) {
                    Uri sourceUri = imagereturnintent.getData();
                    CropImage.activity(sourceUri).start(getContext(), this);

                }
                break;

            case galleryRequestCode:
                if (resultcode == Activity.RESULT_OK) {
                    Uri sourceUri = imagereturnintent.getData();
                    HomeActivity.messenger.logMessage("" + sourceUri);
                    CropImage.activity(sourceUri).start(getContext(), this);
                }

                break;

            // The crop result's URI text is turned into a File through java.net.URI, which accepts
            // only a file URI. The image is then shrunk and saved by decodeAndSaveAvatar before it
            // is shown.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(imagereturnintent);
                if (resultcode == Activity.RESULT_OK) {
                    try {
                        HomeActivity.messenger.logMessage("Result of Crop:---- " + result.getUri().getPath() + " \n  " + result.getUri().toString());
                        String uFileName = result.getUri().toString();
                        File sourceFile = new File(new URI(uFileName));
                        // avatarImage is read again from rootView before decodeAndSaveAvatar runs,
                        // because that method clears this view's drawable when it replaces the old
                        // file.
                        avatarImage = (AvatarImageView) rootView.findViewById(R.id.iv_profile);
                        Bitmap imageBitmap = decodeAndSaveAvatar(sourceFile);
                        if (!imageBitmap.toString().trim().equalsIgnoreCase("")) {
                            avatarImage.setState(2);
                            avatarImage.setImageBitmap(imageBitmap);
                        } else {
                            avatarImage.setText("" + nameInput.getText().toString().toUpperCase().charAt(0));
                            avatarImage.setTextStyle(1.0f);
                            avatarImage.setState(1);
                        }
                        // A new crop sets the status back to 1. This undoes an earlier remove
                        // choice, so submitMember uploads the new file instead of sending
                        // "remove".
                        profileImageStatus = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultcode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    HomeActivity.messenger.logMessage(error.toString());
                }
        }
    }

    /**
     * Returns true when anything is wrong, so onClick submits only when it gets false. Every check
     * runs even after a failure, so all field errors appear at once, and a field that passes has
     * its error cleared. Email and mobile are optional but are checked when filled; for example, a
     * trimmed mobile "98765" has 5 characters and fails the 10-character minimum.
     */
    public boolean validateInput() {
        boolean resultStatus = false;
        if (nameInput.getText().toString().trim().equalsIgnoreCase("")) {
            resultStatus = true;
            nameInput.setError(App.getLabel("enter_your_name"));
        } else {
            nameInput.setError(null);
        }

        if (fatherNameInput.getText().toString().trim().equalsIgnoreCase("")) {
            resultStatus = true;
            fatherNameInput.setError(App.getLabel("enter_your_father_husband_name"));
        } else {
            fatherNameInput.setError(null);
        }

        if (surnameInput.getVisibility() == View.VISIBLE) {
            if (surnameInput.getText().toString().trim().equalsIgnoreCase("")) {
                resultStatus = true;
                surnameInput.setError(App.getLabel("please_enter_surname"));
            } else {
                surnameInput.setError(null);
            }
        }

        if (!emailInput.getText().toString().trim().equalsIgnoreCase("")) {
            if (!isValidEmail(emailInput.getText().toString())) {
                resultStatus = true;
                emailInput.setError(App.getLabel("enter_proper_email"));
            } else {
                emailInput.setError(null);
            }
        }

        if (!mobileInput.getText().toString().trim().equalsIgnoreCase("")) {
            if ((mobileInput.getText().toString().trim().length() < 10)) {
                resultStatus = true;
                mobileInput.setError(App.getLabel("enter_moible_number"));
            } else {
                mobileInput.setError(null);
            }
        }

        //Check Member Select Or Not
        if (relationshipSpinner.getSelectedItemPosition() <= 0) {
            relationshipSpinner.requestFocus();
            HomeActivity.messenger.showToast(App.getLabel("select_a_family_member"));
            resultStatus = true;
        }

        // A visible surname spinner must sit on a position that maps to a surname_id other than
        // "0". An empty surname list gives position -1, which has no key and fails.
        if (surnameSpinner.getVisibility() == View.VISIBLE) {
            if (!surnameIdByPosition.containsKey(surnameSpinner.getSelectedItemPosition()) || Integer.parseInt(surnameIdByPosition.get(surnameSpinner.getSelectedItemPosition())) == 0) {
                surnameSpinner.requestFocus();
                HomeActivity.messenger.showToast(App.getLabel("please_enter_surname"));
                resultStatus = true;
            }
        }

        return resultStatus;
    }

    /**
     * Offers gallery, remove and cancel. The tapped item is identified by comparing its label text
     * with App.getLabel results, not by its index.
     */
    public void showImageOptions() {
        final CharSequence[] options = {App.getLabel("choose_from_gallery"), App.getLabel("remove_profile_picture"), App.getLabel("cancel")};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.getLabel("select_option"));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(App.getLabel("choose_from_gallery"))) {
                    dialog.dismiss();
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, galleryRequestCode);
                } else if (options[item].equals(App.getLabel("remove_profile_picture"))) {
                    // Remove clears profileImageFile, shows the bundled avatar drawable and sets
                    // profileImageStatus to 0, so the next save sends "remove". Cropping a new
                    // image later sets the status back to 1.
                    dialog.dismiss();
                    profileImageFile = null;
                    avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
                    avatarImage.setState(2);
                    profileImageStatus = 0;
                } else if (options[item].equals(App.getLabel("cancel"))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * The keyboard is hidden on every click before dispatch. Save runs validateInput and submits
     * only when it returns false.
     */
    @Override
    public void onClick(View view) {
        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
        switch (view.getId()) {
            case R.id.btnupdate:
                if (!validateInput()) {
                    submitMember();
                }
                break;
            case R.id.iv_camera:
                // The image options open only when the "permission" preference is true. Otherwise
                // permissions are requested, and the options are not shown until the camera icon
                // is tapped again.
                if (App.preferences.getBoolean("permission")) {
                    showImageOptions();
                } else {
                    HomeActivity homeactivity = (HomeActivity) HomeActivity.activityContext;
                    HomeActivity.requestAppPermissions();
                }
                break;
            case R.id.etbday:
                birthDatePicker.show();
                break;
        }
    }


}
