/*
 * Shows the members of one surname group in a searchable list with a letter index bar, and opens a
 * member's detail screen on tap. The group arrives as JSON in the "json_data" argument, and its
 * "surname_id" drives loadUsers, which fills allUsers and filteredUsers from the server response.
 * Every keystroke in the search box rebuilds filteredUsers from allUsers, and the adapter always
 * shows filteredUsers. Because the adapter holds that same list object, refilling it in place and
 * notifying the adapter is enough to update the screen. onResume sets the toolbar title from the
 * group's names and wires the back arrow to pop the back stack.
 */
package com.nordetro.profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.R;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.IndexFastScrollRecyclerView;
import com.nordetro.Common.IndexItem;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends Fragment {
    /**
     * Its typed text is what filterUsers matches against, on every change.
     */
    EditText searchView;
    TextView emptyView;
    IndexFastScrollRecyclerView recyclerView;
    /**
     * The rows currently shown; the adapter holds this exact instance, so it is only ever cleared
     * and refilled, never replaced.
     */
    ArrayList<JSONObject> filteredUsers = new ArrayList<>();
    /**
     * The full server result for the surname, kept unchanged so each new search starts from every
     * member.
     */
    ArrayList<JSONObject> allUsers = new ArrayList<>();
    /**
     * Starts as an empty object, so the has() checks below simply fail when there are no arguments
     * or their JSON is malformed.
     */
    JSONObject surnameData = new JSONObject();
    UserAdapter adapter;
    /**
     * One entry per distinct first character of the shown names, with the row where that character
     * first appears.
     */
    private List<IndexItem> sections = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater Inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = Inflater.inflate(R.layout.fragment_user_list, container, false);

        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setElevation(0.0F);
        // A parse failure is only logged, leaving surnameData empty, so no list is loaded and
        // onResume sets no title.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("json_data")) {
                try {
                    surnameData = new JSONObject(bundle.getString("json_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        searchView = rootView.findViewById(R.id.simpleSearchView);

        // Each edit re-runs the filter immediately, so typing "ra" filters twice, once for "r" and
        // once for "ra".
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                filterUsers(s.toString());
            }
        });

        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setText(App.getLabel("no_data_avialable"));
        searchView.setHint(App.getLabel("tap_to_serach"));
        recyclerView = rootView.findViewById(R.id.fast_scroller_recycler);
        // The custom recycler view is given the empty label to show when there are no rows.
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(((HomeActivity) HomeActivity.activityContext)));

        // With the "not_load" flag set, the flag is cleared and no request is made, so the lists
        // this instance already holds are shown again; otherwise the members are fetched.
        if (surnameData.has("surname_id")) {
            try {
                if (HomeActivity.prefs.getBoolean("not_load")) {
                    HomeActivity.prefs.putBoolean2("not_load", false);
                } else {
                    loadUsers(surnameData.getString("surname_id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // loadUsers runs before this line, so its response handler, which notifies the adapter,
        // needs the adapter to exist by the time it runs.
        adapter = new UserAdapter(filteredUsers);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //Configurable Parameter
        recyclerView.setIndexTextSize(12);
        recyclerView.setIndexBarCornerRadius(0);
        recyclerView.setIndexBarTransparentValue((float) 0);
        recyclerView.setIndexbarMargin((float) 0);
        recyclerView.setIndexbarWidth(30);
        recyclerView.setPreviewPadding(0);
        recyclerView.setIndexBarCornerRadius(9);
        recyclerView.setIndexbarHighLateTextColor("#0c8df1");
        recyclerView.setIndexBarTextColor("#0c8df1");
        recyclerView.setPreviewTextSize(60);
        recyclerView.setPreviewColor("#33334c");
        recyclerView.setPreviewTextColor("#FFFFFF");
        recyclerView.setPreviewTransparentValue(0.6f);
        recyclerView.setIndexBarVisibility(true);
        recyclerView.setIndexbarHighLateTextColor("#33334c");
        recyclerView.setIndexBarHighLateTextVisibility(true);

        setHasOptionsMenu(false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // English uses "en_surname", any other language "gu_surname"; a missing key throws and
            // the shared catch then skips the toolbar setup below as well.
            if (surnameData != null && surnameData.has("en_surname")) {
                if (HomeActivity.prefs.getString("language").equalsIgnoreCase("en")) {
                    ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(surnameData.getString("en_surname"));
                } else {
                    ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(surnameData.getString("gu_surname"));
                }
            }
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The back arrow pops this fragment off the back stack rather than opening the drawer.
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserListFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The search text is lowercased and matched as a substring against name, father's name,
     * surname, business and mobile number; the else-if chain stops at the first hit, so a member
     * is added at most once.
     */
    private void filterUsers(String query) {

        if(query != null){
            // The text is read from the box, not from the query argument, which only decides which
            // branch runs.
            String search = searchView.getText().toString().toLowerCase();

            filteredUsers.clear();

            // A member missing any of the five keys throws before any comparison, so that member
            // is left out of the results.
            for(int i = 0 ; i< allUsers.size(); i++){
                try {
                    JSONObject user = allUsers.get(i);
                    String value = user.getString("your_name");
                    String fatherName = user.getString("father_name");
                    String surname = user.getString("surname");
                    String profession = user.getString("business");
                    String mobile = user.getString("mobileno");

                    // For example, "pat" matches "Patel" and "Pathak", and an empty search matches
                    // every member, because indexOf("") returns 0.
                    if (value.toString().toLowerCase().indexOf(search.toString()) != -1) {
                        filteredUsers.add(allUsers.get(i));
                    }
                    else if (fatherName.toString().toLowerCase().indexOf(search.toString()) != -1) {
                        filteredUsers.add(allUsers.get(i));
                    }
                    else if (surname.toString().toLowerCase().indexOf(search.toString()) != -1) {
                        filteredUsers.add(allUsers.get(i));
                    }
                    else if (profession.toString().toLowerCase().indexOf(search.toString()) != -1) {
                        filteredUsers.add(allUsers.get(i));
                    }
                    else if (mobile.toString().toLowerCase().indexOf(search.toString()) != -1) {
                        filteredUsers.add(allUsers.get(i));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            // Reached only for a null query, which restores the full list.
            filteredUsers.clear();
            filteredUsers.addAll(allUsers);
        }
        // Hands over the same list instance, so this mainly triggers a redraw.
        adapter.setUsers(filteredUsers);
    }

    /**
     * Walks filteredUsers in order and records the first row for each new first character of
     * "your_name", skipping blank names, then notifies the adapter. One exception aborts the whole
     * walk, leaving the sections built up to that point.
     */
    protected void buildSections() {
        try {
            String currentLetter;
            sections = new ArrayList<>();
            List<String> letters = new ArrayList<>();

            for (int i = 0; i < filteredUsers.size(); i++) {
                JSONObject model = filteredUsers.get(i);
                String letter = model.getString("your_name");
                if(letter != null) {
                    if(!letter.trim().isEmpty()){
                        // Case is kept here, so "amit" and "Anil" yield the separate letters "a"
                        // and "A".
                        currentLetter = letter.substring(0, 1);
                        if( !letters.contains( currentLetter ) ) {
                            letters.add( currentLetter );
                            sections.add( new IndexItem( i,currentLetter, false ) );
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds member JSON objects to rows and answers the index bar's section queries, keeping a
     * reference to the list it is given rather than a copy.
     */
    public class UserAdapter extends RecyclerView.Adapter implements SectionIndexer {
        private List<JSONObject> users;
        private ArrayList<Integer> sectionPositions;

        public UserAdapter(List<JSONObject> users) {
            this.users = users;
        }

        public UserViewHolder createUserViewHolder(ViewGroup parent,int viewType) {
           View v = LayoutInflater.from(parent.getContext())
                   .inflate(R.layout.list_item_userlist, parent, false);

           return new UserViewHolder(v);
        }

        public void bindUser(final UserViewHolder holder, int position) {

            // A missing key throws inside the try. The catch then leaves
            // the rest of this row's setup, including the click listener, undone.
            final JSONObject user = users.get(position);
            try {
                holder.nameView.setText(user.getString("your_name") + " " + user.getString("father_name") + " " + user.getString("surname"));
                holder.professionView.setText(AppUtils.orEmpty(user.getString("business")));
                holder.mobileView.setText(AppUtils.orEmpty((user.getString("mobileno"))));
                // Rows are recycled, so both views are made visible again before an empty value
                // hides them for this member.
                holder.professionView.setVisibility(View.VISIBLE);
                holder.mobileView.setVisibility(View.VISIBLE);
                if(holder.professionView.getText().toString().trim().equalsIgnoreCase(""))
                {
                    holder.professionView.setVisibility(View.GONE);
                }

                if(holder.mobileView.getText().toString().trim().equalsIgnoreCase(""))
                {
                    holder.mobileView.setVisibility(View.GONE);
                }

                // A non-empty "avatar" URL is loaded into the avatar view in state 2; otherwise
                // the view shows the name's initial in state 1.
                if(user.has("avatar") && user.getString("avatar").length()>0){
                    holder.avatarView.setState(2);
                    Picasso.get().load(user.getString("avatar")).into(holder.avatarView);
                }
                else{
                    holder.avatarView.setText(AppUtils.initialOf(user.getString("your_name")));
                    holder.avatarView.setTextStyle(1.0F);
                    holder.avatarView.setState(1);
                }
                // A tap sets the "by_user_list" flag, then replaces the home container with the
                // detail screen holding this member's JSON, and adds it to the back stack so Back
                // returns here.
                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(HomeActivity.activityContext,view);
                        HomeActivity.prefs.putBoolean2("by_user_list", true);
                        UserDetailFragment detailFragment = new UserDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("user_data", user.toString());
                        detailFragment.setArguments(bundle);
                        UserListFragment.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, detailFragment, "user_detail").addToBackStack("user_detail").commit();
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Get the total number of items in the data set held by the adapter
        @Override
        public int getItemCount() {
            // Returns 0 when the adapter was created with no list.
            if (users == null) {
                return 0;
            }
            return users.size();
        }

        /**
         * Both callers pass filteredUsers, so the reference usually stays the same and only the
         * notify takes effect.
         */
        public void setUsers(List<JSONObject> users){
            this.users = users;
            notifyDataSetChanged();
        }

        class UserViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rootLayout;
            TextView nameView, professionView, familyMemberView, mobileView;
            AvatarImageView avatarView;
            UserViewHolder(View v) {
                super(v);
                rootLayout = (RelativeLayout) v.findViewById(R.id.rl_main);
                nameView = (TextView) v.findViewById(R.id.tv_name);
                professionView = (TextView) v.findViewById(R.id.tv_profession);
                mobileView = (TextView) v.findViewById(R.id.tv_mobileno);
                familyMemberView = (TextView) v.findViewById(R.id.tv_family_member);
                avatarView = (AvatarImageView) v.findViewById(R.id.iv_profile_img);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createUserViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindUser((UserViewHolder)holder,position);
        }

        @Override
        public Object[] getSections() {
            List<String> sections = new ArrayList<>(26);
            sectionPositions = new ArrayList<>(26);
            for (int i = 0, size = users.size(); i < size; i++) {
                try {
                    if (users.get(i).getString("your_name").isEmpty()) continue;
                    String section = String.valueOf(users.get(i).getString("your_name").charAt(0)).toUpperCase();
                    if (!sections.contains(section)) {
                        sections.add(section);
                        sectionPositions.add(i);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return sections.toArray(new String[0]);
        }

        /**
         * Reads sectionPositions as filled by the last getSections call, so that call must come
         * first, and the index must be below its section count.
         */
        @Override
        public int getPositionForSection(int i) {
            return sectionPositions.get(i);
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }
    }

    /**
     * Clears both lists, then asks the server for this surname's members; the response refills
     * both lists and rebuilds the sections.
     */
    public void loadUsers(String surnameId) {
        filteredUsers.clear();
        allUsers.clear();
        ResponseCallback callback = new ResponseCallback<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    // A false status shows the server's message and leaves both lists empty.
                    if (data.getBoolean(ApiConfig.statusKey)) {
                        JSONArray result = data.getJSONArray(ApiConfig.resultKey);
                        filteredUsers.clear();
                        allUsers.clear();
                        // Both lists get the same JSONObject instances from the response array.
                        for (int count = 0; count < result.length(); count++) {
                            filteredUsers.add(result.getJSONObject(count));
                            allUsers.add(result.getJSONObject(count));
                        }
                        buildSections();
                    } else {
                        HomeActivity.messenger.showToast(data.getString(ApiConfig.messageKey));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("surname_id", surnameId));
        // A stored language is sent as is; when none is stored, "en" is sent.
        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")) {
            params.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        }
        else {
            params.add(new BasicNameValuePair("lang", "en"));
        }
        // When offline, no request is sent and the lists stay empty after the clears above.
        if (HomeActivity.connectivityChecker.isConnected()) {
            new ServiceRequestTask(callback, params, this.getActivity()).execute(ApiConfig.getUserBySurnameIdUrl);
        }
        else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }
}
