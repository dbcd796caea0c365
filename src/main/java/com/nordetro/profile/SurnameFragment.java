/*
 * Lists surnames from a server response in a ListView and sends taps on to other fragments.
 * onCreateView builds the adapter over the static surnames list, replays any cached response
 * through showSurnames, then calls loadSurnames. The callback of loadSurnames caches the fresh
 * response and runs showSurnames again, so cached rows appear at once and the network result
 * replaces them. Tapping a row opens a user list for that surname, and the two buttons open
 * committee and marriage screens on the back stack.
 */
package com.nordetro.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.ApiRefreshTask;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.nordetro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurnameFragment extends Fragment implements View.OnClickListener {




    public SurnameFragment() {
        // Required empty public constructor
    }

    ListView listView;
    Button committeeButton, marriageButton;
    TextView emptyView;
    /**
     * Static, so every instance shares this adapter and list. onCreateView replaces the adapter
     * and clears the list, and showSurnames refills the same list in place, so the adapter must
     * exist before any showSurnames call.
     */
    public static SurnameAdapter surnameAdapter;
    public static ArrayList<JSONObject> surnames = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_surname, container, false);
        committeeButton = view.findViewById(R.id.btncommitte_member);
        marriageButton = view.findViewById(R.id.btnmarriage_subject);

        committeeButton.setText(App.getLabel("committee_member"));
        marriageButton.setText(App.getLabel("releted_of_marriage"));
        emptyView = view.findViewById(R.id.empty);
        emptyView.setText(App.getLabel("no_data_avialable"));
        listView = view.findViewById(R.id.listView);
        listView.setEmptyView(emptyView);
        // Clearing before the adapter is built drops rows left by an earlier view; the cached
        // replay below fills the list again.
        surnames.clear();
        surnameAdapter = new SurnameAdapter(getActivity(), R.layout.list_item_contact, surnames);
        listView.setAdapter(surnameAdapter);

        // show cached data first, then refresh from the server
        if (!HomeActivity.prefs.getString("surname_data").equalsIgnoreCase("")) {
            showSurnames(HomeActivity.prefs.getString("surname_data"));
        }
        // Called even after a cache hit. When offline it sends nothing and the cached rows stay.
        loadSurnames();
        committeeButton.setOnClickListener(this);
        marriageButton.setOnClickListener(this);

        return view;
    }


    /**
     * Binds each surname JSON object to a contact row. It reads the items list it was given, which
     * is the shared surnames list.
     */
    class SurnameAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        List<JSONObject> items;

        public SurnameAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row gets
            // fresh views and listeners.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_contact, null);
            RelativeLayout layout = convertView.findViewById(R.id.rl_contact_list);
            TextView tv_cap = convertView.findViewById(R.id.tv_cap);
            TextView tv_surname = convertView.findViewById(R.id.tv_surname);
            TextView totalMemberTxt = convertView.findViewById(R.id.tv_total_member);
            final JSONObject item = items.get(position);
            try {
                // A language of "en" in any case shows en_surname; every other value, including
                // empty, shows gu_surname. The capital is the first character after upper-casing,
                // so "patel" gives "P". An empty surname makes charAt throw, and the outer catch
                // logs it, leaving the row with layout defaults and no click handler.
                if (App.preferences.getString("language").equalsIgnoreCase("en")) {
                    tv_surname.setText(item.getString("en_surname"));
                    tv_cap.setText(item.getString("en_surname").toUpperCase().charAt(0) + "");
                } else {
                    tv_surname.setText(item.getString("gu_surname"));
                    tv_cap.setText(item.getString("gu_surname").toUpperCase().charAt(0) + "");
                }

                // For example, a member value of "12" shows 12, with the member_surname label on a
                // second line.
                totalMemberTxt.setText(item.getString("member") + "\n" + App.getLabel("member_surname"));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                        try {
                            // The whole surname object travels as JSON text under json_data. A
                            // zero count shows a toast instead of opening an empty list.
                            if (item.getInt("member") != 0) {


                                UserListFragment userListFragment = new UserListFragment();
                                Bundle b = new Bundle();
                                b.putString("json_data", item.toString());
                                userListFragment.setArguments(b);
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, userListFragment, "userlist")
                                        .addToBackStack("userlist").commit();
                            } else {
                                HomeActivity.messenger.showToast(App.getLabel("no_member_available"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;

        }
    }


    public void loadSurnames() {

        // The raw response is cached before it is parsed, whatever its status, so the next
        // onCreateView replays exactly what the server last returned.
        ResponseCallback responseCallback = new ResponseCallback<String>() {

            @Override
            public void onResponse(String data) {
                HomeActivity.prefs.putString2("surname_data", data);
                showSurnames(data);
            }
        };

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // An empty language preference falls back to "en".
        nameValuePairs.add(!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("") ?
                new BasicNameValuePair("lang", HomeActivity.prefs.getString("language"))
                : new BasicNameValuePair("lang", "en"));

        if (HomeActivity.connectivityChecker.isConnected()) {
            // With a cached response present ApiRefreshTask is used, otherwise ServiceRequestTask.
            // Both get the same callback and parameters.
            if (!HomeActivity.prefs.getString("surname_data").equalsIgnoreCase("")) {
                new ApiRefreshTask(responseCallback, nameValuePairs, HomeActivity.activityContext).execute(ApiConfig.surnameUrl);
            } else {
                new ServiceRequestTask(responseCallback, nameValuePairs, HomeActivity.activityContext).execute(ApiConfig.surnameUrl);
            }
        }

    }

    /**
     * Only a response whose status key is true replaces the list; a false status leaves the
     * current rows. Entries with surname_id "0" are dropped, so ids 0, 3 and 5 give two rows. A
     * failure partway through the loop is logged and leaves the list cleared or half refilled,
     * with no notifyDataSetChanged call.
     */
    public void showSurnames(String data) {
        try {
            JSONObject object = new JSONObject(data);
            if (object.getBoolean(ApiConfig.statusKey)) {
                JSONArray serverArray = object.getJSONArray(ApiConfig.resultKey);
                surnames.clear();
                for (int i = 0; i < serverArray.length(); i++) {
                    if (!serverArray.getJSONObject(i).getString("surname_id").equals("0")) {
                        surnames.add(serverArray.getJSONObject(i));
                    }
                }
                surnameAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each button replaces home_fragment with a new fragment and uses one string as both the tag
     * and the back-stack name. Any other id returns before the begun transaction is committed.
     */
    @Override
    public void onClick(final View v) {
        AppUtils.hideKeyboard(HomeActivity.activityContext, v);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        String fragmentTag = "";
        switch (v.getId()) {
            case R.id.btncommitte_member:
                fragment = new CommitteeMemberFragment();
                fragmentTag = "committee_member";
                break;

            case R.id.btnmarriage_subject:
                fragment = new MarriageSubjectFragment();
                fragmentTag = "marriage_releted";
                break;
            default:
                return;
        }
        transaction.replace(R.id.home_fragment, fragment, fragmentTag).addToBackStack(fragmentTag).commit();
    }
}
