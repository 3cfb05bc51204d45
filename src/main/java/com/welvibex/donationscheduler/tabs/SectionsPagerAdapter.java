package com.welvibex.donationscheduler.tabs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.MainActivity;

/**
 * An {@link FragmentStatePagerAdapter} that works with fragments to create multiple tabs in an activity and hide other fragments. It helps with saving space.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm){
        super(fm);
    }

    /**
     * This method gets the correct fragment for a given position.
     * It creates a new fragment and bundle and sets it with the correct parameters.
     * @param position The page index in the tabs.
     * @return The fragment with corresponding index.
     */
    @Override
    public Fragment getItem(int position){
        // The kind letters must match the cases in TabFragment.setCorrectKind. The order blood,
        // plasma, thrombocyte must match getPageTitle.
        Bundle args = new Bundle();
        Fragment fragment = new TabFragment();
        switch (position) {
            case 0:
                args.putString("kind","b");
                fragment.setArguments(args);
                return fragment;
            case 1:
                args.putString("kind","p");
                fragment.setArguments(args);
                return fragment;
            case 2:
                args.putString("kind","t");
                fragment.setArguments(args);
                return fragment;
        }
        // Reached only for positions outside 0 to 2, which getCount keeps the pager from
        // requesting.
        return null;
    }

    /**
     * Provides the tab title. It uses the app context and loads the resource.
     * The position parameters are index numbers.
     * @param position The page index in the tabs.
     * @return The correct string or if no string could be loaded null.
     */
    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                // The adapter holds no context of its own, so the title is loaded through the
                // static app context.
                return MainActivity.getAppContext().getResources().getString(R.string.blood);
            case 1:
                return MainActivity.getAppContext().getResources().getString(R.string.plasma);
            case 2:
                return MainActivity.getAppContext().getResources().getString(R.string.thrombozytes);
        }
        return null;
    }

    /**
     * Count of the tabs. There are always 3. Otherwise its wrong.
     * @return Always 3 tabs.
     */
    @Override
    public int getCount(){
        // Must equal the number of cases handled in getItem and getPageTitle.
        return 3;
    }

}
