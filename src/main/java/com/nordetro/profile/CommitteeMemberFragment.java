/*
 * Fetches a list of committee members from the server, caches the raw reply in preferences, and
 * shows the members in a searchable list with a fast-scroll letter index. loadMembers sends the
 * request, and handleMembersResponse copies each returned JSONObject into two lists: allItems,
 * which keeps the full result, and displayedItems, which is the list the adapter binds. The search
 * field re-filters displayedItems from allItems on every keystroke. Tapping a row opens a detail
 * fragment on the back stack. Tapping a mobile number places a call.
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

public class CommitteeMemberFragment extends Fragment {
    MemberAdapter adapter;
    IndexFastScrollRecyclerView recyclerView;
    EditText searchEditText;
    TextView emptyView;
    /**
     * Rows the list shows. The adapter holds this same list object, so clearing or filling it here
     * changes what the adapter binds after its next notify.
     */
    ArrayList<JSONObject> displayedItems = new ArrayList<>();
    /**
     * Full server result kept for filtering. It holds the same JSONObject instances as
     * displayedItems, so a filter only changes which references are shown.
     */
    ArrayList<JSONObject> allItems = new ArrayList<>();

    /**
     * Rebuilt by buildSectionIndex with one entry per distinct first character, paired with the
     * position where that character first appears.
     */
    private List<IndexItem> sections = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View inflate = layoutInflater.inflate(R.layout.fragment_marriage_related, viewGroup, false);
        searchEditText = inflate.findViewById(R.id.simpleSearchView);
        // Only onTextChanged acts; each change rebuilds displayedItems from allItems.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                CommitteeMemberFragment.this.filterMembers(cs.toString());
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        emptyView = inflate.findViewById(R.id.empty);
        emptyView.setText(App.getLabel("no_data_avialable"));
        searchEditText.setHint(App.getLabel("tap_to_serach"));
        recyclerView = inflate.findViewById(R.id.fast_scroller_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(HomeActivity.activityContext));
        // The two preference flags are one-shot skips. If either is set, it is reset to false and
        // the view is built without a new request, leaving the lists as they are; otherwise
        // loadMembers starts one. "not_load" is checked first, so when both are set only it is
        // cleared on this pass.
        try {
            if (HomeActivity.prefs.getBoolean("not_load")) {
                HomeActivity.prefs.putBoolean2("not_load", false);
            } else {
                if (HomeActivity.prefs.getBoolean("not_load_type")) {
                    HomeActivity.prefs.putBoolean2("not_load_type", false);
                } else {
                    loadMembers();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        recyclerView.setEmptyView(emptyView);
        // The adapter is created after loadMembers may have started. This works because the
        // adapter wraps displayedItems by reference and the response path notifies it.
        adapter = new MemberAdapter(displayedItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Index bar styling. Where a setter is called twice, as with the corner radius (0, then 9)
        // and the highlight text colour, the later value is the one left in place.
        recyclerView.setIndexTextSize(12);
        recyclerView.setIndexBarCornerRadius(0);
        recyclerView.setIndexBarTransparentValue((float) 0);
        recyclerView.setIndexbarMargin((float) 0);
        recyclerView.setIndexbarWidth((float) 30);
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
        return inflate;
    }

    /**
     * Set the initial values for the list sections.
     * Create a section item containing the index
     * character and the position of the first entry
     * for each of the index char.
     */
    protected void buildSectionIndex() {
        try {
            sections = new ArrayList<>();
            List<String> l = new ArrayList();

            // Walks displayedItems in order, so each section records the first index of its
            // character; e.g. "Amit", "Anil", "Bhavesh" yield A at 0 and B at 2. A missing
            // "your_name" key throws inside getString, and the catch ends the whole pass with the
            // sections built so far and no notify.
            for (int i = 0; i < displayedItems.size(); i++) {
                String name = displayedItems.get(i).getString("your_name");
                if (name != null) {
                    if (!name.trim().isEmpty()) {
                        // The key is the raw first character, so case counts here ("a" and "A" are
                        // separate sections) and a name starting with a space keys on that space;
                        // getSections below uppercases instead.
                        String c = name.substring(0, 1);
                        if (!l.contains(c)) {
                            l.add(c);
                            sections.add(new IndexItem(i, c, false));
                        }
                    }
                }
            }
            // Redraws the rows after a load. The adapter must already exist; otherwise the
            // exception is only printed.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Swaps the drawer icon for an up arrow that pops this fragment off the back stack, then
        // sets the title. Any failure, such as a missing action bar, is printed and the screen
        // still resumes.
        try {
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayShowHomeEnabled(true);
            HomeActivity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommitteeMemberFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("committee_member"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadMembers() {
        // Both lists are emptied before the request is sent, so the screen shows the empty view
        // until a reply arrives, and stays empty if the request fails.
        displayedItems.clear();
        allItems.clear();
        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String str) {
                // The raw reply is stored under "committee_result" before parsing, whether or not
                // it reports success.
                HomeActivity.prefs.putString2("committee_result", str);
                CommitteeMemberFragment.this.handleMembersResponse(str);
            }
        };
        ArrayList<NameValuePair> params = new ArrayList<>();
        // The request always sends type "1". lang falls back to "en" when the stored language is
        // empty.
        params.add(new BasicNameValuePair("type", "1"));
        if (!HomeActivity.prefs.getString("language").toString().equalsIgnoreCase("")) {
            params.add(new BasicNameValuePair("lang", HomeActivity.prefs.getString("language")));
        } else {
            params.add(new BasicNameValuePair("lang", "en"));
        }
        // Without a connection no request is made and a toast is shown; the already cleared lists
        // stay empty.
        if (HomeActivity.connectivityChecker.isConnected()) {
            new ServiceRequestTask(callback, params, getActivity()).execute(ApiConfig.getUserByTypeUrl);
        } else {
            HomeActivity.messenger.showToast(App.getLabel("no_internet_connetivity"));
        }
    }

    private void filterMembers(String str) {
        // The query is read from the search field rather than from str, which only chooses the
        // branch. An item matches when the lowercased query appears anywhere in the lowercased
        // name, father's name, surname, business or mobile number; e.g. "pat" matches surname
        // "Patel", and an empty query matches every item.
        if (str != null) {
            String lowerCase = searchEditText.getText().toString().toLowerCase();
            displayedItems.clear();
            for (int i = 0; i < allItems.size(); i++) {
                try {
                    // An item lacking any of the five keys throws in getString and is left out of
                    // the result.
                    JSONObject jSONObject = allItems.get(i);
                    String string = jSONObject.getString("your_name");
                    String string2 = jSONObject.getString("father_name");
                    String string3 = jSONObject.getString("surname");
                    String string4 = jSONObject.getString("business");
                    String string5 = jSONObject.getString("mobileno");
                    if (string.toString().toLowerCase().indexOf(lowerCase) != -1 || string2.toString().toLowerCase().indexOf(lowerCase) != -1 || string3.toString().toLowerCase().indexOf(lowerCase) != -1 || string4.toString().toLowerCase().indexOf(lowerCase) != -1 || string5.toString().toLowerCase().indexOf(lowerCase) != -1) {
                        displayedItems.add(allItems.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            displayedItems.clear();
            displayedItems.addAll(allItems);
        }
        // Hands the adapter the same displayedItems list and triggers a full redraw.
        adapter.setItems(displayedItems);
    }

    public void handleMembersResponse(String str) {
        int i = 0;
        try {
            // A body that isn't JSON, or that lacks the status key, is only printed, leaving
            // whatever the lists held.
            JSONObject jSONObject = new JSONObject(str);
            if (jSONObject.getBoolean(ApiConfig.statusKey)) {
                JSONArray jSONArray = jSONObject.getJSONArray(ApiConfig.resultKey);
                displayedItems.clear();
                allItems.clear();
                // Both lists receive the same object for each index, because getJSONObject returns
                // the stored instance.
                while (i < jSONArray.length()) {
                    displayedItems.add(jSONArray.getJSONObject(i));
                    allItems.add(jSONArray.getJSONObject(i));
                    i++;
                }
                buildSectionIndex();
            } else {
                // On a false status the server's message is shown and the lists are left
                // untouched.
                HomeActivity.messenger.showToast(jSONObject.getString(ApiConfig.messageKey));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds member rows from whatever list it was given and supplies first-letter sections for the
     * fast-scroll index. It reads that list live, so callers change the list in place and then
     * notify.
     */
    public class MemberAdapter extends RecyclerView.Adapter implements SectionIndexer {
        private List<JSONObject> items;
        /**
         * Start index of each section. Only getSections fills it, and getPositionForSection reads
         * it.
         */
        private ArrayList<Integer> mSectionPositions;

        public MemberAdapter(List<JSONObject> list) {
            items = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createMemberViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindMember((MemberViewHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        public MemberViewHolder createMemberViewHolder(ViewGroup viewGroup, int i) {
            return new MemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_marriage_related, viewGroup, false));
        }

        public void bindMember(MemberViewHolder viewHolder, int i) {
            final JSONObject item = items.get(i);
            try {
                // Shows the name, father's name and surname joined by spaces, e.g. "Amit Ramesh
                // Patel". A missing key throws, and the catch leaves the row partly bound.
                viewHolder.nameText.setText(item.getString("your_name") + " " + item.getString("father_name") + " " + item.getString("surname"));
                viewHolder.professionText.setText(AppUtils.orEmpty(item.getString("business")));
                viewHolder.mobileText.setText(AppUtils.orEmpty(item.getString("mobileno")));
                // Rows are recycled, so both lines are made visible again before being hidden when
                // their trimmed text is empty.
                viewHolder.professionText.setVisibility(View.VISIBLE);
                viewHolder.mobileText.setVisibility(View.VISIBLE);
                if (viewHolder.professionText.getText().toString().trim().equalsIgnoreCase("")) {
                    viewHolder.professionText.setVisibility(View.GONE);
                }
                if (viewHolder.mobileText.getText().toString().trim().equalsIgnoreCase("")) {
                    viewHolder.mobileText.setVisibility(View.GONE);
                }
                viewHolder.mobileText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The number is read again at click time and dialled only if it is
                            // non-empty.
                            if (!item.getString("mobileno").toString().equalsIgnoreCase("")) {
                                HomeActivity.messenger.callPhone(item.getString("mobileno"));
                                AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the "by_usertype_list" flag before opening details, and passes the
                        // whole member JSON as a string under "user_data".
                        HomeActivity.prefs.putBoolean2("by_usertype_list", true);
                        AppUtils.hideKeyboard(HomeActivity.activityContext, view);
                        MemberDetailFragment memberDetailFragment = new MemberDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("user_data", item.toString());
                        memberDetailFragment.setArguments(bundle);
                        // Replacing the home container and adding to the back stack means Back
                        // returns here, which recreates this view and reruns the load check in
                        // onCreateView.
                        CommitteeMemberFragment.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_fragment, memberDetailFragment, "member_detail").addToBackStack("member_detail").commit();
                    }
                });
                // With an "avatar" key, the image is loaded from that value in state 2 and the
                // method returns; otherwise the view shows the name's initial in state 1.
                if (item.has("avatar")) {
                    viewHolder.avatarImage.setState(2);
                    Picasso.get().load(item.getString("avatar")).into(viewHolder.avatarImage);
                    return;
                }
                viewHolder.avatarImage.setText(AppUtils.initialOf(item.getString("your_name")));
                viewHolder.avatarImage.setTextStyle(1.0f);
                viewHolder.avatarImage.setState(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setItems(List<JSONObject> list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public Object[] getSections() {
            // Builds uppercase first letters in list order and, in step, the index where each
            // first appears; e.g. "anil", "Amit", "Bhavesh" give ["A","B"] with positions [0,2].
            // Empty names are skipped, and a row whose name lookup fails is only printed.
            List arrayList = new ArrayList(26);
            this.mSectionPositions = new ArrayList<>(26);
            int size = items.size();
            for (int i = 0; i < size; i++) {
                try {
                    if (items.get(i).getString("your_name").isEmpty()) continue;
                    String substring = String.valueOf(items.get(i).getString("your_name").charAt(0)).toUpperCase();
                    if (!arrayList.contains(substring)) {
                        arrayList.add(substring);
                        this.mSectionPositions.add(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return arrayList.toArray(new String[0]);
        }

        @Override
        public int getPositionForSection(int i) {
            // Relies on getSections having already run on the current list. Before that the
            // positions list is null, and a section number past its end throws.
            return mSectionPositions.get(i);
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }

        /**
         * Looks up the row's views once per inflated row, so binding only sets text, visibility
         * and listeners.
         */
        class MemberViewHolder extends RecyclerView.ViewHolder {
            AvatarImageView avatarImage;
            RelativeLayout mainLayout;
            TextView nameText;
            TextView professionText;
            TextView mobileText;

            MemberViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.tv_name);
                professionText = view.findViewById(R.id.tv_profession);
                mobileText = view.findViewById(R.id.tv_mobileno);
                avatarImage = view.findViewById(R.id.iv_profile_img);
                mainLayout = view.findViewById(R.id.rl_main);
            }
        }
    }
}
