/*
 * Shows a searchable, letter-indexed list of members fetched from the user-by-type endpoint with
 * type 2, and opens a detail screen when a row is tapped. loadMembers posts the request, and
 * parseResponse fills allMembers and filteredMembers from the result array. The adapter is built
 * over the filteredMembers list itself, so the view changes by clearing or refilling that list and
 * then notifying the adapter. Typing in the search box runs filter, which rebuilds filteredMembers
 * from allMembers. Preference flags shared with HomeActivity and MemberDetailFragment decide
 * whether a recreated view fetches again or keeps the rows already held in the fragment's fields.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.Common.ApiConfig;
import com.nordetro.Common.AppUtils;
import com.nordetro.Common.AvatarImageView;
import com.nordetro.Common.IndexFastScrollRecyclerView;
import com.nordetro.Common.IndexItem;
import com.nordetro.Common.ResponseCallback;
import com.nordetro.Common.ServiceRequestTask;
import com.nordetro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarriageSubjectFragment extends Fragment {
    IndexFastScrollRecyclerView scrollerRecycler;
    MarriageAdapter adapter;
    /**
     * Rows currently shown. The adapter is given this same list object in onCreateView, so changes
     * made here in place are what the adapter draws after a notify.
     */
    ArrayList<JSONObject> filteredMembers =new ArrayList<>();
    /**
     * Full result of the last successful response and the source that filter searches; it is never
     * handed to the adapter directly.
     */
    ArrayList<JSONObject> allMembers =new ArrayList<>();
    EditText searchView;
    TextView emptyView;
    /**
     * Rebuilt by buildSectionIndex with one IndexItem per distinct first character of your_name.
     */
    private List<IndexItem> mItems = new ArrayList<>();


    /**
     * Rebuilds filteredMembers in place from allMembers. The search term is read from the search
     * box and lower-cased. A member matches when the term is a substring of its name, father name,
     * surname, business or mobile number, so an empty box matches every member. Example: typing
     * "pat" keeps a member whose surname is "Patel". A member lacking any of the five keys makes
     * getString throw, and it is dropped from the result.
     */
    private void filter(String text) {
        if (text != null) {
            String search = searchView.getText().toString().toLowerCase();
            filteredMembers.clear();

            for (int i = 0; i < allMembers.size(); i++) {
                try {
                    JSONObject jsObj = allMembers.get(i);
                    String varName = jsObj.getString("your_name");
                    String varFatherName = jsObj.getString("father_name");
                    String varSurName = jsObj.getString("surname");
                    String varBusiness = jsObj.getString("business");
                    String varMob = jsObj.getString("mobileno");

                    if (varName.toString().toLowerCase().indexOf(search) != -1 || varFatherName.toString().toLowerCase().indexOf(search) != -1 ||
                            varSurName.toString().toLowerCase().indexOf(search) != -1 ||
                            varBusiness.toString().toLowerCase().indexOf(search) != -1 || varMob.toString().toLowerCase().indexOf(search) != -1) {
                        filteredMembers.add(allMembers.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Null text restores the full list unfiltered.
            filteredMembers.clear();
            filteredMembers.addAll(allMembers);
        }
        // The adapter already holds this list, so this call mainly triggers the redraw.
        adapter.setItems(filteredMembers);
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Swaps the drawer icon for an up arrow that pops this fragment off the back stack,
            // and sets the title. Any failure, such as a missing action bar, is only logged.
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            HomeActivity.toolbar.setNavigationOnClickListener(v -> {
                getActivity().getSupportFragmentManager().popBackStack();
            });
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("releted_of_marriage"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marriage_related, container, false);
        ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setElevation(0f);
        searchView=(EditText) view.findViewById(R.id.simpleSearchView);
        // Each keystroke refilters the list against the full member set.
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s){}

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }
        });
        emptyView=(TextView)view.findViewById(R.id.empty);
        emptyView.setText(App.getLabel("no_data_avialable"));
        searchView.setHint(App.getLabel("tap_to_serach"));
        scrollerRecycler = (IndexFastScrollRecyclerView) view.findViewById(R.id.fast_scroller_recycler);
        scrollerRecycler.setLayoutManager(new LinearLayoutManager((HomeActivity) HomeActivity.activityContext));
        // Skip reloading when a back-navigation flag is set
        try {
            // A set flag is consumed (reset to false) and the fetch is skipped, so the rows still
            // held in allMembers and filteredMembers are shown again. MemberDetailFragment sets
            // not_load_type when it closes after being opened from a row of this list.
            if (HomeActivity.prefs.getBoolean("not_load")) {
                HomeActivity.prefs.putBoolean2("not_load", false);
            } else if (HomeActivity.prefs.getBoolean("not_load_type")) {
                HomeActivity.prefs.putBoolean2("not_load_type", false);
            } else {
                loadMembers();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        scrollerRecycler.setEmptyView(emptyView);
        // Created after the load decision, over the filteredMembers list itself rather than a
        // copy.
        adapter = new MarriageAdapter(filteredMembers);
        scrollerRecycler.setAdapter(adapter);
        scrollerRecycler.setItemAnimator(new DefaultItemAnimator());

        // Styling for the fast-scroll index bar and the letter preview shown while dragging it.
        scrollerRecycler.setIndexTextSize(12);
        scrollerRecycler.setIndexBarCornerRadius(0);
        scrollerRecycler.setIndexBarTransparentValue((float) 0);
        scrollerRecycler.setIndexbarMargin(0);
        scrollerRecycler.setIndexbarWidth(30);
        scrollerRecycler.setPreviewPadding(0);
        scrollerRecycler.setIndexBarCornerRadius(9);
        //Set indexbar text color
        scrollerRecycler.setIndexbarHighLateTextColor("#0c8df1");
        scrollerRecycler.setIndexBarTextColor("#0c8df1");
        scrollerRecycler.setPreviewTextSize(60);
        scrollerRecycler.setPreviewColor("#33334c");
        scrollerRecycler.setPreviewTextColor("#FFFFFF");
        scrollerRecycler.setPreviewTransparentValue(0.6f);
        scrollerRecycler.setIndexBarVisibility(true);

        scrollerRecycler.setIndexbarHighLateTextColor("#33334c");
        scrollerRecycler.setIndexBarHighLateTextVisibility(true);
        setHasOptionsMenu(false);
        return view;

    }

    /**
     * Walks filteredMembers and records, for each distinct first character of your_name, the
     * position of its first member. The character is compared as is, so "Asha", "anil" and "Bina"
     * give (0,"A"), (1,"a") and (2,"B"). Blank names are skipped. A member with no your_name key
     * throws and ends the whole pass, skipping the notify as well. The notify at the end is how
     * freshly parsed rows reach the screen.
     */
    protected void buildSectionIndex() {
        try {
            mItems = new ArrayList<>();
            List<String> alphabeticalNameList = new ArrayList<>();
            for (int i = 0; i < filteredMembers.size(); i++) {
                JSONObject jObj = filteredMembers.get(i);
                String name = jObj.getString("your_name");
                if (name != null && !name.trim().isEmpty()) {
                    //first char of name
                    String alphabet = name.substring(0, 1);

                    if (!alphabeticalNameList.contains(alphabet)) {
                        alphabeticalNameList.add(alphabet);
                        mItems.add(new IndexItem(i, alphabet, false));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds member JSON objects to list rows and supplies the sections for the fast-scroll index
     * bar. It draws whatever list reference it was last given, so changes to that list appear only
     * after a notify call.
     */
    public class MarriageAdapter extends RecyclerView.Adapter implements SectionIndexer {
        private List<JSONObject> items;
        private ArrayList<Integer> mSectionPositions;

        public MarriageAdapter(List<JSONObject> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return createMemberViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMember((ListItemViewHolder) holder, position);
        }

        /**
         * Fills one row from the member at position. Both visibilities are first reset to VISIBLE
         * because holders are reused across rows, then hidden again when their text is blank. A
         * missing key throws, and the catch skips the rest of the binding for that row.
         */
        public void bindMember(ListItemViewHolder holder, int position) {
            final JSONObject member = items.get(position);
            try {
                holder.nameView.setText(member.getString("your_name")+" "+member.getString("father_name")+" "+member.getString("surname"));
                holder.professionView.setText(AppUtils.orEmpty(member.getString("business")));
                holder.mobileView.setText(AppUtils.orEmpty(member.getString("mobileno")));
                holder.professionView.setVisibility(View.VISIBLE);
                holder.mobileView.setVisibility(View.VISIBLE);
                if(holder.professionView.getText().toString().trim().equalsIgnoreCase("")){
                    holder.professionView.setVisibility(View.GONE);
                }

                if(holder.mobileView.getText().toString().trim().equalsIgnoreCase("")){
                    holder.mobileView.setVisibility(View.GONE);
                }

                holder.mobileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // Reads the number at click time from the member bound here and dials
                            // only when it is non-empty.
                            if (!member.getString("mobileno").toString().equalsIgnoreCase("")) {
                                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                                HomeActivity.messenger.callPhone(member.getString("mobileno"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks that the detail screen was reached from this list.
                        // MemberDetailFragment turns this into not_load_type when it closes, so
                        // the list is not refetched on return.
                        HomeActivity.prefs.putBoolean2("by_usertype_list",true);
                        AppUtils.hideKeyboard(HomeActivity.activityContext, v);
                        MemberDetailFragment memberDetailFragment = new MemberDetailFragment();
                        Bundle bundle = new Bundle();
                        // The whole member object travels as a JSON string under user_data, which
                        // MemberDetailFragment parses back.
                        bundle.putString("user_data", member.toString());
                        memberDetailFragment.setArguments(bundle);
                        // Adding the replacement to the back stack lets back navigation or
                        // popBackStack bring this list back.
                        MarriageSubjectFragment.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, memberDetailFragment, "member_detail").addToBackStack("member_detail").commit();

                    }
                });

                // The presence of the avatar key alone picks the image path, even when its value
                // is empty. Otherwise the row shows the initial of your_name.
                if(member.has("avatar")) {
                    holder.avatarView.setState(2);
                    Picasso.get().load(member.getString("avatar")).into(holder.avatarView);
                }else {
                    holder.avatarView.setText(AppUtils.initialOf(member.getString("your_name")));
                    holder.avatarView.setTextStyle(1);
                    holder.avatarView.setState(1);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Swaps the list reference and redraws everything; filter passes the same list the adapter
         * already holds.
         */
        public void setItems(List<JSONObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public ListItemViewHolder createMemberViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_item_marriage_related, parent, false);

            return new ListItemViewHolder(view);
        }

        class ListItemViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView professionView;
            TextView mobileView;
            AvatarImageView avatarView;
            RelativeLayout mainLayout;

            ListItemViewHolder(View view) {
                super(view);

                nameView = (TextView) view.findViewById(R.id.tv_name);
                professionView = (TextView) view.findViewById(R.id.tv_profession);
                avatarView = (AvatarImageView) view.findViewById(R.id.iv_profile_img);
                mobileView = (TextView) view.findViewById(R.id.tv_mobileno);
                mainLayout = (RelativeLayout) view.findViewById(R.id.rl_main);
            }

        }
        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }
        @Override
        public int getPositionForSection(int section) {
            // Precondition: getSections must have run first, because it fills mSectionPositions;
            // section is an index into that list.
            return mSectionPositions.get(section);
        }

        @Override
        public Object[] getSections() {
            List<String> sections = new ArrayList<>(26);
            mSectionPositions = new ArrayList<>(26);

            for (int i = 0, size = items.size(); i < size; i++) {
                try {
                    if (items.get(i).getString("your_name").isEmpty()) continue;
                    String section = String.valueOf(items.get(i).getString("your_name").charAt(0)).toUpperCase();
                    if (!sections.contains(section)) {
                        sections.add(section);
                        mSectionPositions.add(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return sections.toArray(new String[0]);
        }
    }

    /**
     * Clears both lists, then requests members of type 2 in the saved language, defaulting to en
     * when none is saved. The lists are cleared before the connectivity check, so when offline
     * only a toast is shown and the fragment holds no members.
     */
    public void loadMembers() {
        filteredMembers.clear();
        allMembers.clear();
        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // The raw response is stored under marriage_result before it is parsed.
                HomeActivity.prefs.putString2("marriage_result",response);
                parseResponse(response);
            }
        };
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("type", "2"));

        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")) {
            params.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        } else {
            params.add(new BasicNameValuePair("lang", "en"));
        }

        if (HomeActivity.connectivityChecker.isConnected()) {
            new ServiceRequestTask(callback, params, getActivity()).execute(ApiConfig.getUserByTypeUrl);
        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }

    }

    /**
     * On a true status, replaces both lists with the objects of the result array and rebuilds the
     * index, which also redraws the list. On a false status the server's message is shown as a
     * toast and the lists are left as they were. A malformed response is only logged.
     */
    public void parseResponse(String response) {
        try {
            JSONObject jsonObject1 = new JSONObject(response);

            if (jsonObject1.getBoolean(ApiConfig.statusKey)) {
                // parsing json object response
                JSONArray jsonArray = jsonObject1.getJSONArray(ApiConfig.resultKey);
                filteredMembers.clear();
                allMembers.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    filteredMembers.add(jsonArray.getJSONObject(i));
                    allMembers.add(jsonArray.getJSONObject(i));
                }
                buildSectionIndex();
            } else {
                HomeActivity.messenger.showToast(jsonObject1.getString(ApiConfig.messageKey));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
