/*
 * Lets the user pick English or Gujarati, making sure the word list for that language is loaded
 * into App before moving on. Cached words are loaded once when the view is created; a button tap
 * either reuses them or fetches words for the chosen language through ApiRefreshTask. Only after
 * App.saveWords accepts the words are the select_language and language preferences written and
 * navigateToNextScreen called. That method opens HomeActivity for a logged-in user or shows
 * LoginFragment otherwise.
 */
package com.nordetro.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.Activity.StartActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SplashFragment extends Fragment{
    Button englishButton, gujaratiButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        englishButton = rootView.findViewById(R.id.btn_english);
        gujaratiButton = rootView.findViewById(R.id.btn_gujarati);

        // Loading the cached words at creation lets App.getLabel return texts even before a
        // language button is tapped.
        if(!StartActivity.prefs.getString("words").isEmpty()){
            App.saveWords(StartActivity.prefs.getString("words"));
        }

        // The logo is drawn with corner radius 10 and margin 0 through Picasso's rounded-corners
        // transformation.
        Picasso.get()
                .load(R.drawable.pd_logo)
                .transform(new RoundedCornersTransformation(10, 0))
                .into((ImageView) rootView.findViewById(R.id.iv_logo));


        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cached words are reused only when they are already in the chosen language.
                if(!StartActivity.prefs.getString("words").isEmpty() && StartActivity.prefs.getString("language").equals("en")){
                    // The preferences are written before navigating because navigateToNextScreen
                    // and the next screens read them.
                    StartActivity.prefs.putBoolean2("select_language", true);
                    StartActivity.prefs.putString2("language", "en");
                    navigateToNextScreen();
                }else {

                    ResponseCallback<String> wordCallback = new ResponseCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            // When saveWords reports false, the stored language is left untouched
                            // and the user is asked to retry.
                            if (App.saveWords(result)) {
                                StartActivity.prefs.putBoolean2("select_language", true);
                                StartActivity.prefs.putString2("language", "en");
                                navigateToNextScreen();
                            } else {
                                StartActivity.messenger.showToast(App.getLabel("retry"));
                            }
                        }
                    };

                    ArrayList<NameValuePair> wordParams = new ArrayList<>();
                    wordParams.add(new BasicNameValuePair("lang", "en"));

                    if (StartActivity.connectivityChecker.isConnected()) {
                        // The reply comes back through wordCallback; no navigation happens until
                        // then.
                        new ApiRefreshTask(wordCallback, wordParams, getActivity()).execute(ApiConfig.wordUrl);
                    } else {
                        // This offline message is a fixed text, not App.getLabel output, so it
                        // shows even with no words loaded.
                        StartActivity.messenger.showToast("Retry");
                    }
                }
            }
        });

        gujaratiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as the English button, with "gu" as the language and a fixed offline
                // message written in Gujarati script.
                if(!StartActivity.prefs.getString("words").isEmpty() && StartActivity.prefs.getString("language").equals("gu")){
                    StartActivity.prefs.putBoolean2("select_language", true);
                    StartActivity.prefs.putString2("language", "gu");
                    navigateToNextScreen();
                }else {

                    ResponseCallback<String> wordCallback = new ResponseCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            if (App.saveWords(result)) {
                                StartActivity.prefs.putBoolean2("select_language", true);
                                StartActivity.prefs.putString2("language", "gu");
                                navigateToNextScreen();
                            } else {
                                StartActivity.messenger.showToast(App.getLabel("retry"));
                            }
                        }
                    };

                    ArrayList<NameValuePair> wordParams = new ArrayList<>();
                    wordParams.add(new BasicNameValuePair("lang", "gu"));

                    if (StartActivity.connectivityChecker.isConnected()) {
                        new ApiRefreshTask(wordCallback, wordParams, getActivity()).execute(ApiConfig.wordUrl);
                    } else {
                        StartActivity.messenger.showToast("ફરી પ્રયાસ કરો");
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Any exception, such as getActivity() returning null after the fragment has been detached, is
     * caught and only logged, so navigation then does not happen.
     */
    public void navigateToNextScreen(){

        try{
            // Lookup lists follow the chosen language, so the home screens fetch them again.
            StartActivity.prefs.putBoolean2("load_slider", true);
            StartActivity.prefs.putBoolean2("load_gallery", true);
            StartActivity.prefs.putBoolean2("load_marital", true);
            StartActivity.prefs.putBoolean2("load_relationship", true);
             // A stored login goes straight to HomeActivity and finishes the start activity, so
             // Back does not return here.
             if (StartActivity.prefs.getBoolean("login")) {
                 startActivity(new Intent(getActivity(), HomeActivity.class));
                 getActivity().finish();
            }else{

                FragmentManager fragmentTransaction = getActivity().getSupportFragmentManager();

                // The splash entry is popped from the back stack and LoginFragment is added on a
                // new entry.
                fragmentTransaction.popBackStack();

                fragmentTransaction.beginTransaction()
                        .add(R.id.start_fragment, new LoginFragment())
                        .addToBackStack(null)
                        .commit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
