/*
 * Hosts three swipeable pages, BusinessFragment, SurnameFragment and GalleryCategoryFragment,
 * under a tab strip whose titles come from App.getLabel. onResume restores the drawer toggle,
 * hides the up arrow, sets the title and makes the navigation button open the drawer, reversing
 * the toolbar changes made by screens such as GalleryDataFragment.
 */
package com.nordetro.profile;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nordetro.Activity.HomeActivity;
import com.nordetro.App;
import com.nordetro.R;

public class HomeTabFragment extends Fragment {
    TabLayout tabLayout;
    ViewPager viewPager;
    HomeTabFragment.TabPagerAdapter pagerAdapter;

    @Override
    public void onResume() {
        super.onResume();
        // A failure in the shared toolbar and drawer setup is only logged, so onResume still completes.
        try {
            HomeActivity.actionBarDrawerToggle.setDrawerIndicatorEnabled(true);

            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // syncState redraws the drawer icon to match whether the drawer is open.
            HomeActivity.actionBarDrawerToggle.syncState();
            ((HomeActivity) HomeActivity.activityContext).getSupportActionBar().setTitle(App.getLabel("gam_name"));
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 8388611 is the start edge (Gravity.START)
                    HomeActivity.drawerLayout.openDrawer(Gravity.START);
                }
            };
            HomeActivity.toolbar.setNavigationOnClickListener(toggle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_tab, container, false);
        viewPager = view.findViewById(R.id.viewPager);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new HomeTabFragment.TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = view.findViewById(R.id.tabs);
        // setupWithViewPager rebuilds the tabs from the adapter's count and page titles, so these
        // three blank tabs are replaced and the labels come from getPageTitle.
        tabLayout.addTab(tabLayout.newTab().setText(""));
        tabLayout.addTab(tabLayout.newTab().setText(""));
        tabLayout.addTab(tabLayout.newTab().setText(""));
        tabLayout.setupWithViewPager(viewPager);

        // After setup the tab count equals getCount, three, so with three pages every page is kept
        // alive off screen once created, and the gallery list keeps its rows while swiping.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());


        setHasOptionsMenu(false);
        return view;
    }
    /**
     * FragmentPagerAdapter creates each page once through getItem and then keeps it in the child
     * fragment manager.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 2 must stay in step with getCount and the titles in getPageTitle. Any other
         * position returns null.
         */
        @Override
        public Fragment getItem(int position) {
            // position is the position of the item (tab) to return
            if (position == 0) {
                return new BusinessFragment();
            } else if(position == 1) {
                return new SurnameFragment();
            }  else if(position == 2) {
                return new GalleryCategoryFragment();
            }else {
                return null;
            }
        }

        @Override
        public int getCount() {
            // Changing this count also means adding a fragment in getItem and a title in getPageTitle.
            return 3;  // return number of tabs
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 return a null title.
            String title = null;

            if (position == 0) {
                title = App.getLabel("my_village");
            }
            else if (position == 1) {
                title =App.getLabel("contact");

            } else if (position == 2) {
                title = App.getLabel("gellery");

            }
            return title;
        }
    }

}
