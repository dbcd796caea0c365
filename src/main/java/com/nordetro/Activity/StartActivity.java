/*
 * Runs the launch flow. It builds the shared helpers in static fields, shows SplashFragment as the
 * first back stack entry, asks for missing permissions, and refreshes the word labels and surname
 * data from the server in the stored language. Cached words are applied before the fetch, so
 * labels exist before any network reply, or without one.
 */
package com.nordetro.Activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.ConnectivityChecker;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.PreferencesStore;
import com.nordetro.R;
import com.nordetro.profile.SplashFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    /**
     * These static fields hold the helpers of the instance that last ran onCreate;
     * requestAppPermissions and the fetch methods read them.
     */
    public static Context activityContext;
    public static PreferencesStore prefs;
    public static ConnectivityChecker connectivityChecker;
    public static AppUtils messenger;

    /**
     * Follows the same scheme as HomeActivity.requestAppPermissions without CALL_PHONE: only
     * missing permissions are requested under code 1, and when none are missing the "permission"
     * flag is set to true without a prompt.
     */
    public static void requestAppPermissions() {
        final String[] requiredPermissions =
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                };

        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activityContext, permission) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(permission);
        }


        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions((StartActivity) activityContext, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1);

        } else {
            App.preferences.putBoolean2("permission", true);
        }
    }

    /**
     * Passes the raw response straight to App.saveWords. When offline no request is made and no
     * retry flag is recorded, so only the cached words applied in onCreate are in use.
     */
    public void loadWords()
    {
        String cUrl = ApiConfig.wordUrl;
        ResponseCallback onSuccess = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {

                                App.saveWords(response);

            }
        };

        ArrayList<NameValuePair> cParams = new ArrayList<NameValuePair>();
        if(!prefs.getString("language").toString().equalsIgnoreCase("")) {
            cParams.add(new BasicNameValuePair("lang", prefs.getString("language")));

        }else{
            cParams.add(new BasicNameValuePair("lang", "en"));
        }

        if (connectivityChecker.isConnected()) {
            ApiRefreshTask getWordsTask = new ApiRefreshTask(onSuccess, cParams, this.getApplicationContext());
            getWordsTask.execute(cUrl);
        }


    }

    /**
     * The response is parsed only to check that it is JSON; the raw string, not the parsed object,
     * is stored as "surname_data", and a parse failure keeps the previous value.
     */
    public void loadSurnameData()
    {
        String surnameurl = ApiConfig.surnameUrl;
        ResponseCallback onSuccess = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {

                try{
                    JSONObject jSONObject = new JSONObject(response);


                    prefs.putString2("surname_data",response);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        ArrayList<NameValuePair> cParams = new ArrayList<NameValuePair>();
        if(!prefs.getString("language").toString().equalsIgnoreCase("")) {
            cParams.add(new BasicNameValuePair("lang", prefs.getString("language")));

        }else{
            cParams.add(new BasicNameValuePair("lang", "en"));
        }





        if (connectivityChecker.isConnected()) {
            ApiRefreshTask getSecondStepfragmentDataTask = new ApiRefreshTask(onSuccess, cParams, this.getApplicationContext());
            getSecondStepfragmentDataTask.execute(surnameurl);
        }


    }

    boolean exitPressed = false;

    @Override
    public void onBackPressed()
    {
        // SplashFragment was added with addToBackStack, so a count of 1 means only it is left and
        // the double-press exit applies: a second press within 2000 ms finishes the activity.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1){
            getSupportFragmentManager().popBackStack();
        }else if(exitPressed){
            finish();
        }else {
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

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        this.activityContext = this;

        this.prefs = new PreferencesStore(this.activityContext);

        this.messenger = new AppUtils(this.activityContext);

        this.connectivityChecker = new ConnectivityChecker(this.activityContext);

        if (savedInstanceState == null) // after recreate() the restored back stack already holds it
        getSupportFragmentManager().beginTransaction().add(R.id.start_fragment, new SplashFragment()).addToBackStack("splash").commit();

        // The fetches below start right away and do not wait for the permission answer.
        requestAppPermissions();

        // The cached words are applied first, so labels such as "click_back_to_exit" can resolve
        // before loadWords gets a reply.
        if(!this.prefs.getString("words").isEmpty())
        {
            App.saveWords(this.prefs.getString("words"));

            messenger.logMessage("words data not emapty  " + this.prefs.getString("words").toString());
        }

        loadWords();
        loadSurnameData();



    }

    /**
     * A grant of the first permission asked recreates the activity; a denial asks again for the
     * permissions still missing, but only while the first one denied may still be prompted for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The restart that recreate() schedules happens after this call returns, so
                    // the "permission" write below still takes effect.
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


}
