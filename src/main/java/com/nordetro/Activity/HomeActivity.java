/*
 * Hosts the signed-in screen: a drawer whose menu swaps profile fragments into R.id.home_fragment
 * over a HomeTabFragment root, and a header filled from the "userdata" JSON kept in
 * PreferencesStore. onCreate builds the shared helpers in static fields, then starts network work
 * through ApiRefreshTask: the profile refresh, the marital and relationship lists when their retry
 * flags are set, and registration of the Firebase token. Preferences carry state between these
 * calls and across launches. Examples are "user_id", "device_token" and the load flags that an
 * offline or unparsable fetch sets for the next onCreate. onResume sends a stored token again and
 * compares versionName with "store_version" to decide on a forced update dialog.
 */
package com.nordetro.Activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.ConnectivityChecker;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.PreferencesStore;
import com.nordetro.R;
import com.nordetro.profile.ChangePasswordFragment;
import com.nordetro.profile.ContactUsFragment;
import com.nordetro.profile.FeedbackFragment;
import com.nordetro.profile.HomeTabFragment;
import com.nordetro.profile.MyBusinessFragment;
import com.nordetro.profile.MyFamilyFragment;
import com.nordetro.profile.MyProfileFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * These static fields hold the objects of the instance that last ran onCreate. The static
     * requestAppPermissions and the response callbacks read them, so they are only usable after
     * onCreate has assigned them.
     */
    public static Context activityContext;
    public static Toolbar toolbar;
    public static PreferencesStore prefs;
    public static ConnectivityChecker connectivityChecker;
    public static AppUtils messenger;
    /**
     * Parsed copy of the stored "userdata" JSON, set in onCreate only when that string is
     * non-blank and parses; loadUserProfile updates the preference, not this field.
     */
    public static JSONObject userData;

    public static TextView usernameView;
    public static TextView fullNameView;

    public static ActionBarDrawerToggle actionBarDrawerToggle;

    public static DrawerLayout drawerLayout;

    public static AvatarImageView avatarImage;


    /**
     * Collects the permissions not yet granted and asks for just those under request code 1, which
     * onRequestPermissionsResult handles. With none missing no prompt appears and the "permission"
     * flag is set to true at once. It casts activityContext, so it must run after onCreate has set
     * that field.
     */
    public static void requestAppPermissions()
    {
        final String[] requiredPermissions =
        {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        };

        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activityContext, permission) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(permission);
        }


        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions((HomeActivity) activityContext, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1);

        } else {
            App.preferences.putBoolean2("permission", true);
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Assigned first because the helper constructors below and requestAppPermissions all read
        // this static context.
        this.activityContext = this;

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(this.toolbar);

        this.prefs = new PreferencesStore(this.activityContext);

        this.messenger = new AppUtils(this.activityContext);

        this.connectivityChecker = new ConnectivityChecker(this.activityContext);

        getSupportActionBar().setElevation(0);

        if (savedInstanceState == null) // after recreate() the restored back stack already holds it
        getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, new HomeTabFragment(), "home_tab").addToBackStack(null).commit();

        drawerLayout = ( DrawerLayout ) findViewById(R.id.drawer_layout);

        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // LOCK_MODE_LOCKED_CLOSED keeps swipe gestures from opening the drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Called after the listener is added so the toolbar's drawer indicator matches the
        // drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        Menu navMenu = navigationView.getMenu();

        MenuItem nav_home = navMenu.findItem(R.id.nav_home);
        MenuItem nav_business_list = navMenu.findItem(R.id.nav_business_list);
        MenuItem nav_family = navMenu.findItem(R.id.nav_family);
        MenuItem nav_change_password = navMenu.findItem(R.id.nav_change_password);
        MenuItem nav_feedback = navMenu.findItem(R.id.nav_feedback);
        MenuItem nav_contact_us = navMenu.findItem(R.id.nav_contact_us);
        MenuItem nav_logout = navMenu.findItem(R.id.nav_logout);

        // Menu titles are replaced with App.getLabel values rather than kept from the menu
        // resource.
        nav_home.setTitle(App.getLabel("profile"));
        nav_business_list.setTitle(App.getLabel("my_business"));
        nav_family.setTitle(App.getLabel("my_family"));
        nav_change_password.setTitle(App.getLabel("change_password"));
        nav_feedback.setTitle(App.getLabel("feedback"));
        nav_contact_us.setTitle(App.getLabel("contact_us"));
        nav_logout.setTitle(App.getLabel("logout"));


        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // Notification channels exist only from Android 8.0 (API 26); creating a channel again
        // with the same ID on a later onCreate updates only its name and description, not its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = getString(R.string.default_notification_channel_id);

            String channelName = getString(R.string.default_notification_channel_name);

            String channelDescription = getString(R.string.notifications_admin_channel_description);

            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(channelDescription);

            channel.enableLights(true);

            channel.enableVibration(true);

            channel.setShowBadge(true);

           getSystemService(NotificationManager.class).createNotificationChannel(channel);

        }

        // The token arrives asynchronously after onCreate returns; on failure it is only logged
        // and nothing is registered.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("newToken", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();
                // Stored before registerDeviceToken runs because that method reads "device_token"
                // back from prefs instead of taking the token as an argument.
                prefs.putString2("device_token", token);

                if(!token.equalsIgnoreCase("device_token")){
                    registerDeviceToken();
                }


                // Log the token
                String msg = getString(R.string.msg_token_fmt, token);
                Log.d("newToken", msg);


                registerDeviceToken();
            }
        });

        this.avatarImage = (AvatarImageView)headerView.findViewById(R.id.iv_profile_img);
        this.usernameView = (TextView) headerView.findViewById(R.id.tv_username);
        this.fullNameView = (TextView) headerView.findViewById(R.id.tv_fullname);

        // The header texts, avatar and avatar click are set up only when a non-blank "userdata"
        // string is stored; a JSONException part way through leaves every later view in this block
        // as the layout defined it.
        if(!this.prefs.getString("userdata").trim().equalsIgnoreCase(""))
        {
            try {
                this.userData = new JSONObject(this.prefs.getString("userdata"));

                this.usernameView.setText(this.userData.getString("username"));
                // Joins the three name fields with single spaces and a trailing space, so "A", "B"
                // and "C" give "A B C ".
                this.fullNameView.setText(this.userData.getString("your_name") + " " + this.userData.getString("father_name") + " " + this.userData.getString("surname") + " ");

                // A non-blank avatar URL is loaded by Picasso into the header image; a blank one
                // makes the view show a text initial instead.
                if(!this.userData.getString("avatar").trim().equalsIgnoreCase(""))
                {
                    this.avatarImage.setState(2);
                    Picasso.get().load(this.userData.getString("avatar")).into(this.avatarImage);
                }
                else
                {
                    // Uses the first letter of your_name, upper-cased. An empty name sets none: it would throw
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // cover.
                    this.avatarImage.setText(AppUtils.initialOf(this.userData.getString("your_name")));
                    this.avatarImage.setTextStyle(1.0f);
                    this.avatarImage.setState(1);
                }

               // Opens the profile detail under the same tag and back stack name that the nav_home
               // item uses, closing the drawer first if it is open.
               avatarImage.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {

                       if (drawerLayout.isDrawerOpen(Gravity.START)) {
                           drawerLayout.closeDrawer(Gravity.START);
                       }

                       Fragment fragment = new MyProfileFragment();
                       FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                       fragmentTransaction.replace(R.id.home_fragment, fragment, "my_profile_detail").addToBackStack("my_profile_detail").commit();

                   }
               });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Each flag is cleared before its fetch starts, because the fetch sets it back to true
        // when offline or when the response fails to parse, and the next onCreate then retries.
        if(this.prefs.getBoolean("load_marital"))
        {
            this.prefs.putBoolean2("load_marital",false);
            loadMaritalData();
        }

        if(this.prefs.getBoolean("load_relationship"))
        {
            this.prefs.putBoolean2("load_relationship",false);
            loadRelationshipData();
        }

        // Runs on every onCreate; the "userdata" it stores fills the header only on a later
        // onCreate, since the views above were already set from the previous value.
        loadUserProfile();

        requestAppPermissions();



    }

    /**
     * Handles request code 1 from requestAppPermissions. Only grantResults[0], the first
     * permission asked in this round, decides the outcome. A grant recreates the activity. A
     * denial asks again for whatever is still missing, while the first one denied may still be prompted for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // recreate() only schedules the restart, so the preference write below still
                    // runs in this call.
                    recreate();
                    App.preferences.putBoolean2("permission", true);
                } else {

                    // After "don't ask again" (or for a permission never granted on this Android) the denial
                    // comes back at once, without a prompt; asking again then would loop without end.
                    if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                    requestAppPermissions();
                    App.preferences.putBoolean2("permission", false);

                }
                return;
            }
        }
    }

    /**
     * Posts user_id and lang to the user-by-id endpoint. A true status stores the returned user
     * object as "userdata" with its user_id and marks the session logged in. A false status with
     * "logout" true clears the session keys, empties the back stack and moves to StartActivity;
     * the server's message is then shown as a toast. If the "logout" key is absent, getBoolean
     * throws, the catch logs it and no toast appears.
     */
    public void loadUserProfile()
    {
        String cUrl = ApiConfig.getUserByIdUrl;
        ResponseCallback onSuccess = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jSONObject = new JSONObject(response);

                   if(jSONObject.getBoolean(ApiConfig.statusKey)){

                       JSONObject userdata = jSONObject.getJSONObject(ApiConfig.resultKey);
                       prefs.putString2("user_id",userdata.getString("user_id"));
                       prefs.putString2("userdata",userdata.toString());
                       prefs.putBoolean2("login",true);

                   }else{

                       if(jSONObject.getBoolean("logout"))
                       {
                           prefs.putString2("user_id","");
                           prefs.putString2("userdata","");
                           prefs.putBoolean2("login",false);
                           prefs.putBoolean2("select_language",false);
                           prefs.putString2("language","en");
                           prefs.putString2("data_mybusiness","");

                           drawerLayout.closeDrawer(Gravity.START);

                           // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so with a null
                           // name every back stack entry is popped.
                           getSupportFragmentManager().popBackStack(null,1);

                           startActivity(new Intent(HomeActivity.this,StartActivity.class));

                           finish();
                       }

                       messenger.showToast(jSONObject.getString(ApiConfig.messageKey));
                   }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        ArrayList<NameValuePair> cParams = new ArrayList<NameValuePair>();

        cParams.add(new BasicNameValuePair("user_id", prefs.getString("user_id")));

        // An empty stored language falls back to "en" for the request.
        if(!prefs.getString("language").toString().equalsIgnoreCase("")) {
            cParams.add(new BasicNameValuePair("lang", prefs.getString("language")));

        }else{
            cParams.add(new BasicNameValuePair("lang", "en"));
        }

        if (connectivityChecker.isConnected()) {
            ApiRefreshTask getUserByIdTask = new ApiRefreshTask(onSuccess, cParams, this.getApplicationContext());
            getUserByIdTask.execute(cUrl);
        } else {

            this.prefs.putBoolean2("load_relationship", true);
        }


    }

    /**
     * Every menu item except logout closes the drawer and creates its fragment, using one string
     * as both fragment tag and back stack name, so tapping the same item twice pushes two entries.
     * Logout clears the same session keys as the server-forced logout in loadUserProfile and hands
     * over to StartActivity. Returning true shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        Fragment fragment = null;
        String tag = null;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (id == R.id.nav_home) {
            drawerLayout.closeDrawer(Gravity.START);
            fragment = new MyProfileFragment();
            tag = "my_profile_detail";
        } else if (id == R.id.nav_business_list) {
            drawerLayout.closeDrawer(Gravity.START);
            fragment = new MyBusinessFragment();
            tag = "my_business_list";
        } else if (id == R.id.nav_family) {
            drawerLayout.closeDrawer(Gravity.START);
            fragment = new MyFamilyFragment();
            tag = "my_family";
        } else if (id == R.id.nav_change_password) {
            drawerLayout.closeDrawer(Gravity.START);
            fragment = new ChangePasswordFragment();
            tag = "change_password";
        } else if (id == R.id.nav_feedback) {
            drawerLayout.closeDrawer(Gravity.START);
            fragment = new FeedbackFragment();
            tag = "about_us";
        } else if (id == R.id.nav_contact_us) {
            drawerLayout.closeDrawer(Gravity.START);
            fragment = new ContactUsFragment();
            tag = "contact_us";
        } else if (id == R.id.nav_logout) {
            prefs.putString2("user_id","");
            prefs.putString2("userdata","");
            prefs.putBoolean2("login",false);
            prefs.putBoolean2("select_language",false);
            prefs.putString2("language","en");
            prefs.putString2("data_mybusiness","");
            drawerLayout.closeDrawer(Gravity.START);
            getSupportFragmentManager().popBackStack(null,1);
            startActivity(new Intent(this,StartActivity.class));
            finish();
        }

        // fragment stays null for logout and for any id not matched above, so no transaction is
        // committed for them.
        if(fragment != null) {
            fragmentTransaction.replace(R.id.home_fragment, fragment, tag).addToBackStack(tag).commit();
        }

        return true;
    }

    /**
     * Sends the toolbar's up button through the same back handling as the system back key.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();

        return true;
    }


    /**
     * True for 2000 ms after the first back press at the root; a second press inside that window
     * finishes the activity.
     */
    boolean exitPressed = false;

    /**
     * An open drawer takes the back press first; while App.isDownloading is set, back only shows a
     * toast and nothing is popped.
     */
    @Override
    public void onBackPressed() {
        if(drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        }else if(App.isDownloading){
            messenger.showToast(App.getLabel("download_running"));
        }else{

            if(prefs.getBoolean("by_user_list"))
            {
                prefs.putBoolean2("by_user_list",false);
                prefs.putBoolean2("not_load",true);
            }

            // The root HomeTabFragment was added with addToBackStack, so a count of 1 means only
            // it remains and popping stops there instead of emptying the container. For example,
            // root plus MyFamilyFragment gives 2, and one press returns to the root.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
            } else if (exitPressed) {
                finish();
            } else {
                exitPressed = true;

                messenger.showToast(App.getLabel("click_back_to_exit"));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPressed = false;
                    }
                }, 2000);

            }
        }

    }

    /**
     * Sends the stored user_id and device_token to the device-token endpoint; the response is
     * parsed but none of its values are used. When offline it shows a toast instead, which can
     * appear on every call, including each onResume.
     */
    private void registerDeviceToken() {

        ResponseCallback onSuccess = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mResponse = new JSONObject(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", prefs.getString("user_id") + ""));
        params.add(new BasicNameValuePair("device_token", prefs.getString("device_token") + ""));

        if (connectivityChecker.isConnected()) {
            ApiRefreshTask getAppConfigTask = new ApiRefreshTask(onSuccess, params, this);
            getAppConfigTask.execute(ApiConfig.updateDeviceTokenUrl);
        } else {
            messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty "device_token" means no token has been saved yet, so nothing is sent.
        if (!prefs.getString("device_token").equalsIgnoreCase("")) {

            registerDeviceToken();
        }

        try {
           String storeVersion =  App.preferences.getString("store_version");
           PackageManager manager = this.getPackageManager();

            String packageName = this.getPackageName();

           String version = manager.getPackageInfo(packageName, 0).versionName;


           // An empty or missing "store_version" skips the check, and so does a store version
           // string equal to the installed one.
           if (storeVersion != null && !storeVersion.equalsIgnoreCase("")) {


               if (!version.equalsIgnoreCase(storeVersion)) {

                   Boolean isNewer = false;

                   // Example: installed "1.2" and store "1.10" split into [1,2] and [1,10]; index
                   // 0 matches, and at index 1 10 > 2, so isNewer becomes true. loopSize takes the
                   // longer array; an index missing from the shorter one, or a part that is not a
                   // number, throws inside the try and that index is skipped.
                   String[] mVersion = version.split("\\.");
                   String[] newVersion = storeVersion.split("\\.");

                   int loopSize = mVersion.length;

                   if (newVersion.length > loopSize) {
                       loopSize = newVersion.length;
                   }


                   // The first differing version part decides whether the store build is newer
                   for (int i = 0; i < loopSize; i++) {
                       try {
                           int newPart = Integer.parseInt(newVersion[i]);
                           int currentPart = Integer.parseInt(mVersion[i]);
                           if (newPart != currentPart) {
                               isNewer = newPart > currentPart;
                               break;
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                       }

                   }

                   if (isNewer) {
                       showUpdateDialog();
                   }
               }
           }
        }catch (Exception e )
        {
            e.printStackTrace();
        }

    }

    public void showUpdateDialog()
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));

        dialog.setTitle(getString(R.string.youAreNotUpdatedTitle));

        // The message places the stored store version between two resource strings.
        dialog.setMessage(getString(R.string.youAreNotUpdatedMessage) + " " + App.preferences.getString("store_version") + getString(R.string.youAreNotUpdatedMessage1));

        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                dialog.cancel();
            }
        });

        dialog.show();

    }

    /**
     * Fetches the marital list in the stored language, defaulting to "en", and caches the result
     * array as a JSON string under "marital_data". A parse error, or being offline, sets
     * "load_marital" back to true so that the next HomeActivity.onCreate tries again.
     */
    public void loadMaritalData()
    {
        String maritalUrl = ApiConfig.getMaritalUrl;

        ResponseCallback onSuccess = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {

                try{
                    JSONObject jSONObject = new JSONObject(response);

                    prefs.putString2("marital_data",jSONObject.getJSONArray(ApiConfig.resultKey).toString());

                } catch (Exception e) {
                    e.printStackTrace();

                    prefs.putBoolean2("load_marital", true);
                }

            }
        };

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if(!prefs.getString("language").toString().equalsIgnoreCase("")) {
            params.add(new BasicNameValuePair("lang", prefs.getString("language")));

        }else{
            params.add(new BasicNameValuePair("lang", "en"));
        }

        if (connectivityChecker.isConnected()) {
            ApiRefreshTask getCategoriesTask = new ApiRefreshTask(onSuccess, params, this.getApplicationContext());
            getCategoriesTask.execute(maritalUrl);
        } else {

            this.prefs.putBoolean2("load_marital",true);
        }


    }

    /**
     * Follows the same pattern as loadMaritalData for the relationship list, caching
     * "relation_data" and using "load_relationship" as its retry flag.
     */
    public void loadRelationshipData()
    {
        String relationshipUrl = ApiConfig.getRelationshipUrl;

        ResponseCallback onSuccess = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {

                try{
                    JSONObject jSONObject = new JSONObject(response);

                    prefs.putString2("relation_data",jSONObject.getJSONArray(ApiConfig.resultKey).toString());

                } catch (Exception e) {
                    e.printStackTrace();
                    prefs.putBoolean2("load_relationship", true);
                }

            }
        };

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        if(!prefs.getString("language").toString().equalsIgnoreCase("")) {
            params.add(new BasicNameValuePair("lang", prefs.getString("language")));

        }else{
            params.add(new BasicNameValuePair("lang", "en"));
        }


        if (connectivityChecker.isConnected()) {
            ApiRefreshTask getCategoriesTask = new ApiRefreshTask(onSuccess, params,this.getApplicationContext());
            getCategoriesTask.execute(relationshipUrl);
        } else {

            this.prefs.putBoolean2("load_relationship",true);
        }


    }


}
