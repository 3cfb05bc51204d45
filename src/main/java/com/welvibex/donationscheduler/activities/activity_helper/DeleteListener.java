package com.welvibex.donationscheduler.activities.activity_helper;

import android.view.View;

/**
 * Callback for the delete buttons of the recycler adapter items.
 * Receives the clicked view and the adapter position of its item.
 * */
public interface DeleteListener {
    /**
     * pos can be RecyclerView.NO_POSITION (-1) when the item is no longer laid out.
     */
    void deleteOnClick(View v, int pos);
}
