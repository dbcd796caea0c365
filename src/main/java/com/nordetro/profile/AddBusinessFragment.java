/*
 * Form for adding a new business or editing an existing one, chosen by the "type" argument, with a
 * banner image. Tapping the banner opens a gallery picker. The picked image goes through the
 * cropper, and the crop result is scaled down, saved to one fixed file on external storage and
 * shown. The saved path is also written to App.imagePath, which validateForm reads to decide
 * whether a banner is present. On a valid submit the fields, plus a new banner as Base64 JPEG when
 * one exists, are posted to the business endpoint, and a successful reply clears the form and pops
 * this screen off the back stack.
 */
package com.nordetro.profile;

import static android.app.Activity.RESULT_OK;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.AppUtils;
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

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBusinessFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {
    View rootView;
    public EditText nameInput, descriptionInput, phoneInput;
    public TextView bannerLabel;
    public ImageView bannerImage;
    public Button submitButton;
    /**
     * True unless the arguments say "edit". It decides the action sent, whether a banner is
     * required and whether business_id is posted.
     */
    boolean isAddMode = true;
    /**
     * Set only in edit mode, once a cropped banner has been loaded. In edit mode this flag alone
     * decides whether a banner is required and uploaded.
     */
    boolean bannerChanged = false;
    ResponseCallback<String> callback;
    ServiceRequestTask apiTask;
    /**
     * The business being edited, parsed from the "data" argument. It stays null in add mode and
     * supplies business_id on submit.
     */
    JSONObject businessData;
    private File selectedFile = null;
    /**
     * Points at the scaled banner saved by loadScaledBanner. submitBusiness decodes and encodes
     * this file, and a successful response resets it to null.
     */
    private File bannerFile = null;

    private final int requestCodeFirst = 1, requestCodeSecond = 2, requestCodeThird = 3, requestCodeFourth = 4;
    String tempText = "", tempValue = "";
    public boolean pendingFlag = false;
    public int resultCode = 0;
    int codeBase100 = 100, codeBase200 = 200, codeBase300 = 300, codeBase400 = 400;

    /**
     * Shrinks the cropped image so its longer side is at most 1024 pixels, writes it over the one
     * shared banner file and returns the bitmap for display. The size is read first, so the
     * full-size pixels are never decoded.
     */
    private Bitmap loadScaledBanner(File sourceFile) {
        /* 1. Decode the bitmap without loading the full bitmap */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in by this pass; decodeStream returns no pixels
        // in this mode.
        options.inJustDecodeBounds = true;
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            Bitmap bm = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int scaledWidth = 1024;
        int scaledHeight = 1024;
        /* 2. Determine if needed to scale */

        int scale = 1;
        // An image within 1024 pixels on both sides loads with scale 1; a larger one gets a
        // power-of-two sample size.
        if (options.outHeight > scaledHeight || options.outWidth > scaledWidth) {
            // The exponent is ceil(log2(longer side / 1024)). For a 3000 pixel side, 1024/3000 is
            // 0.341, and its log over log 0.5 is 1.55, rounded up to 2, so scale is 4 and the side
            // becomes about 750. A 2048 pixel side gives exponent 1 and scale 2.
            scale =
                    (int) Math.pow(2, (int) Math.ceil(Math.log(scaledWidth /
                            (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        /* 3. Load scaled image */
        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        // A fresh Options object is used, so inJustDecodeBounds from the first pass does not carry
        // over and real pixels are decoded.
        scaleOptions.inSampleSize = scale;
        Bitmap readyImage = null;
        try {
            FileInputStream fisDecoder = new FileInputStream(sourceFile);
            readyImage = BitmapFactory.decodeStream(fisDecoder, null, scaleOptions);
            fisDecoder.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

//         4. Save the scaled image
        /* SAVE THE SCALED IMAGE */
        File addBusinessFolder = new File(
                Environment.getExternalStorageDirectory() + java.io.File.separator + "Business");
        boolean success = true;
        // mkdirs is tried only when the folder is missing; a folder that already exists counts as
        // success.
        if (!addBusinessFolder.exists()) {
            success = addBusinessFolder.mkdirs();
        }
        if (success) {
            // Every pick overwrites the same file, so only one pending banner exists at a time.
            File finalFile = new File(addBusinessFolder, ("business_banner" + ".jpg"));
            if (finalFile.exists()) {
                finalFile.delete();
                bannerImage.setImageDrawable(null);
            }
            try {
                FileOutputStream fos = new FileOutputStream(finalFile);
                // The file is written as PNG despite its .jpg name, and the quality value has no
                // effect for PNG. submitBusiness later re-encodes it as JPEG.
                readyImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
//             5. Set the current File reference to scaled file
                fos.flush();
                fos.close();
                // bannerFile is set only once the write succeeds; after a failed write it keeps
                // its earlier value.
                bannerFile = new File(finalFile.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Folder creation failed
            HomeActivity.messenger.logMessage(App.getLabel("can_not_create_folder"));
        }

        // Publishes the saved path to App.imagePath, the value validateForm checks for a selected
        // banner.
        App.imagePath = bannerFile.getAbsolutePath().toString();
        return readyImage;
    }

    @Override
    public void onResume() {
        super.onResume();
        //update toolbar title when this fragment shows up
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("add_business"));
        try {
            // Hides the drawer icon so the toolbar navigation button acts as a back arrow; any
            // failure here is only logged.
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            //add back button and handle it
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back pops this fragment off the activity's back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_business, container, false);
        // A banner picked on an earlier form that was left unsent does not count for this one.
        App.imagePath = "";

        // getting passed informations
        Bundle bundle = getArguments();
        // if Add go with add Mode
        if (bundle != null && bundle.containsKey("type")) {
            try {
                // Any type other than "add" or "edit" leaves isAddMode at its default of true.
                if (bundle.getString("type").equalsIgnoreCase("add"))
                    isAddMode = true;
                else if (bundle.getString("type").equalsIgnoreCase("edit")) {
                    isAddMode = false;
                    // If "data" is missing or is not valid JSON, the exception is caught after
                    // isAddMode is already false and businessData stays null, so the fields below
                    // are not prefilled.
                    businessData = new JSONObject(bundle.getString("data"));
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }

        // define layout tools
        nameInput = rootView.findViewById(R.id.et_businame);
        descriptionInput = rootView.findViewById(R.id.et_busides);
        phoneInput = rootView.findViewById(R.id.et_businumber);
        bannerLabel = rootView.findViewById(R.id.tv_select_banner);
        bannerImage = rootView.findViewById(R.id.iv_banner);
        submitButton = rootView.findViewById(R.id.btn_business);

        // set hint and text of views
        nameInput.setHint(App.getLabel("enter_business_name"));
        descriptionInput.setHint(App.getLabel("enter_business_des"));
        phoneInput.setHint(App.getLabel("enter_business_phone"));
        bannerLabel.setText(App.getLabel("select_busi_banner"));
        submitButton.setText(App.getLabel("submit"));

        // if edit mode then change layout
        if (!isAddMode && businessData != null) {

            try {
                // The banner is loaded only when the stored URL is non-empty. A missing key stops
                // the filling at that point, and the later fields stay blank.
                if (businessData.has("image") && businessData.getString("image").length() > 0)
                    Picasso.get().load(businessData.getString("image")).into(bannerImage);
                submitButton.setText(App.getLabel("update"));
                nameInput.setText(businessData.getString("name"));
                descriptionInput.setText(businessData.getString("short_desc"));
                phoneInput.setText(businessData.getString("mobileno"));
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }


        // set click listeners
        submitButton.setOnClickListener(this);
        bannerImage.setOnClickListener(this);

        setHasOptionsMenu(false);
        return rootView;
    }


    public void showImagePicker() {
        // Choices are matched back by their label text, so these strings and the ones compared in
        // onClick must come from the same App.getLabel keys.
        final CharSequence[] options = {App.getLabel("choose_from_gallery"), App.getLabel("cancel")};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.getLabel("select_option"));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(App.getLabel("choose_from_gallery"))) {
                    dialog.dismiss();
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // onActivityResult sends request code 4 straight on to the cropper.
                    startActivityForResult(pickPhoto, requestCodeFourth);
                } else if (options[item].equals(App.getLabel("cancel"))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results come in two steps. A gallery pick under code 0, 1, 2, 4 or 10 starts the cropper
        // on the picked URI, and the cropper's own result then arrives under 203.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    // Only this case starts the cropper with the activity; the others pass the
                    // context. All of them name this fragment as the receiver of the crop result.
                    CropImage.activity(imageUri).start(getActivity(), AddBusinessFragment.this);
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    CropImage.activity(imageUri).start(getContext(), AddBusinessFragment.this);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    CropImage.activity(imageUri).start(getContext(), AddBusinessFragment.this);
                }
                break;
            case 203:
                // Read before resultCode is checked, because the error branch needs it as well.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    try {
                        String sourcePath = result.getUri().toString();
                        // The crop result URI is turned into a file. A URI that is not a file URI
                        // makes this step throw, and the generic error toast is shown.
                        File sourceFile = new File(new URI(sourcePath));
                        bannerImage = rootView.findViewById(R.id.iv_banner);
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        Bitmap bitmap = loadScaledBanner(sourceFile);
                        bannerImage.setImageBitmap(bitmap);
                        // Add mode always requires a banner, so only edit mode needs this flag to
                        // know that a new banner should be uploaded.
                        if (!isAddMode)
                            bannerChanged = true;
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        HomeActivity.messenger.showToast(App.getLabel("error_occurred_try_again"));
                    }

                } else if (resultCode == 204) {
                    Exception error = result.getError();
                    HomeActivity.messenger.showToast(error.toString());
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    CropImage.activity(imageUri).start(getContext(), AddBusinessFragment.this);
                }
                break;
            case 10:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    CropImage.activity(imageUri).start(getContext(), AddBusinessFragment.this);
                }
                break;
            default:
        }
    }

    /**
     * Returns true when something is wrong, so callers submit only on false. Each field's error is
     * set or cleared on every call, so a corrected field loses its old message.
     */
    public boolean validateForm() {
        boolean hasError = false;

        // validations
        if (nameInput.getText().toString().trim().equalsIgnoreCase("")) {
            nameInput.setError(App.getLabel("please_enter_business_name"));
            hasError = true;
        } else
            nameInput.setError(null);

        if (descriptionInput.getText().toString().trim().equalsIgnoreCase("")) {
            descriptionInput.setError(App.getLabel("please_enter_business_des"));
            hasError = true;
        } else
            descriptionInput.setError(null);

        // The trimmed number needs at least 10 characters: "9876543" has 7 and fails, while
        // "9876543210" passes.
        if (phoneInput.getText().toString().trim().equalsIgnoreCase("") || (phoneInput.getText().toString().trim().length() < 10)) {
            phoneInput.setError(App.getLabel("please_enter_business_phone"));
            hasError = true;
        } else
            phoneInput.setError(null);

        // Add mode always needs a banner. Edit mode needs one only once bannerChanged is set;
        // otherwise the existing banner is kept and App.imagePath may stay empty.
        if ((isAddMode && App.imagePath.trim().equalsIgnoreCase("")) || (bannerChanged && App.imagePath.trim().equalsIgnoreCase(""))) {
            HomeActivity.messenger.showToast(App.getLabel("please_select_banner"));
            hasError = true;
        }
        return hasError;
    }


    public void submitBusiness() {
        // if possible ready callback to handle response
        callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String string) {
                JSONObject resObj;
                try {
                    resObj = new JSONObject(string);
                    // On success the form, the banner file and App.imagePath are all reset before
                    // the screen is left. On failure the server message is shown and the input is
                    // kept.
                    if (resObj.getBoolean(ApiConfig.statusKey)) {
                        nameInput.setText("");
                        descriptionInput.setText("");
                        phoneInput.setText("");
                        bannerImage.setImageDrawable(getResources().getDrawable(R.drawable.dashhhed_border_image));
                        selectedFile = null;
                        bannerFile = null;
                        App.imagePath = "";
                        getActivity().getSupportFragmentManager().popBackStack();
                        HomeActivity.messenger.showToast(resObj.getString(ApiConfig.messageKey));
                    } else {
                        HomeActivity.messenger.showToast(resObj.getString(ApiConfig.messageKey));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The saved language is sent with every request, falling back to "en" when none is
            // saved.
            if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase(""))
                nameValuePairs.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
            else
                nameValuePairs.add(new BasicNameValuePair("lang", "en"));

            if (isAddMode) {
                nameValuePairs.add(new BasicNameValuePair("action", "add"));
                nameValuePairs.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
                nameValuePairs.add(new BasicNameValuePair("name", nameInput.getText().toString().trim()));
                nameValuePairs.add(new BasicNameValuePair("short_desc", descriptionInput.getText().toString().trim()));
                nameValuePairs.add(new BasicNameValuePair("mobileno", phoneInput.getText().toString().trim()));
                // The banner is sent only if its saved file still exists. It is decoded and
                // re-encoded as Base64 JPEG for the "image" field.
                if (bannerFile != null && bannerFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(bannerFile.getAbsolutePath(), options);
                    String imageFile = AppUtils.bitmapToBase64(bitmap);
                    HomeActivity.messenger.logMessage(imageFile);
                    nameValuePairs.add(new BasicNameValuePair("image", imageFile));
                }
            } else {
                // Edit mode also sends business_id from the parsed data. If businessData is null
                // or lacks that key, the exception lands in the catch below and no request is
                // sent.
                nameValuePairs.add(new BasicNameValuePair("action", "edit"));
                nameValuePairs.add(new BasicNameValuePair("user_id", HomeActivity.prefs.getString("user_id")));
                nameValuePairs.add(new BasicNameValuePair("business_id", businessData.getString("business_id")));
                nameValuePairs.add(new BasicNameValuePair("name", nameInput.getText().toString().trim()));
                nameValuePairs.add(new BasicNameValuePair("short_desc", descriptionInput.getText().toString().trim()));
                nameValuePairs.add(new BasicNameValuePair("mobileno", phoneInput.getText().toString().trim()));
                // Without a newly picked banner, the "image" field is left out.
                if (bannerChanged && bannerFile != null && bannerFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(bannerFile.getAbsolutePath(), options);
                    String imageFile = AppUtils.bitmapToBase64(bitmap);
                    HomeActivity.messenger.logMessage(imageFile);
                    nameValuePairs.add(new BasicNameValuePair("image", imageFile));
                }
            }
            // Without a connection no task is created; only a toast is shown, and the form keeps
            // its input.
            if (HomeActivity.connectivityChecker.isConnected()) {
                apiTask = new ServiceRequestTask(callback, nameValuePairs, getActivity());
                apiTask.execute(ApiConfig.businessUrl);
            } else {
                HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
            }
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {


            case R.id.btn_business:
                // The keyboard is hidden only after a submit starts; when validation fails, it
                // stays open.
                if (validateForm() == false) {
                    submitBusiness();
                    AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                }
                break;
            case R.id.iv_banner:
                // The "permission" preference gates the picker. When it is false, permissions are
                // requested and the picker is not opened in this branch.
                if (App.preferences.getBoolean("permission")) {
                    showImagePicker();
                    AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                } else {
                    HomeActivity home = (HomeActivity) HomeActivity.activityContext;
                    HomeActivity.requestAppPermissions();
                }
                break;
        }
    }
}
