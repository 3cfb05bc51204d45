package com.welvibex.donationscheduler.activities.activity_helper;

import android.graphics.Outline;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.welvibex.donationscheduler.R;

/**
 * Gives recycler rows a joined card look: the top row is rounded at the top, the bottom row at the
 * bottom, and a single row at both ends.
 */
public class RecyclerAdpaterUtility {

    /*
     *  Singleton pattern
     */
    private static RecyclerAdpaterUtility mInstance;

    /*
     *  Private constructor to prevent instance creation
     */
    private RecyclerAdpaterUtility() {

    }

    /*
     *  Get instance method for reaching
     *  one and only instance
     */
    public static RecyclerAdpaterUtility getInstance() {
        // Created on first use. It holds no state, so all adapters can share the one instance.
        if (mInstance == null) {
            mInstance = new RecyclerAdpaterUtility();
        }
        return mInstance;
    }

    /**
     * Calculate position of element to identify,
     * which background need to set.
     *
     * @param itemView The recycler view given item's view.
     * @param pos      Index of item.
     * @param size     Size of data set which item of recycler view
     *                 represent.
     */
    public void createLayout(View itemView, int pos, int size) {
        // pos is expected to be in 0..size-1, with size at least 1.
        setBackground(itemView, pos, size);
        setOutlineProvider(itemView, pos, size);
    }

    /*
     * Set background resource
     *
     * */
    private void setBackground(View view, int pos, int size) {
        int mDrawable;

        // A single row takes the fully rounded background. With size 3, positions 0, 1 and 2 get
        // top, middle and bottom.
        if (size == 1) {
            mDrawable = R.drawable.item_top_bottom;
        } else {
            mDrawable = pos == 0 ? R.drawable.item_top
                    : (pos == size - 1 ? R.drawable.item_bottom
                    : R.drawable.item_middle);
        }
        view.setBackground(ContextCompat.getDrawable(view.getContext(), mDrawable));
    }

    /**
     * Sets given view outline, if provider needed.
     *
     * @param view view which is concerns.
     * @param pos  position of view.
     * @param size size of the concerning recycler view data set
     */
    private void setOutlineProvider(View view, int pos, int size) {
        // Custom outlines are set only on API 23 and above, since isLollipop is true up to API 22.
        if (!isLollipop()) {
            // A pos outside 0..size-1 matches no branch and leaves the outline unchanged.
            if (pos == 0 && pos == size - 1) {
                view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            } else if (pos == 0 && pos != size - 1) {
                view.setOutlineProvider(setFirstOutline());
            } else if (pos > 0 && pos < size - 1) {
                view.setOutlineProvider(setMiddleOutline());
            } else if (pos == size - 1 && size != 1) {
                view.setOutlineProvider(setLastOutline());
            }
        }
    }

    /**
     * Provides outline for the top item of the given recycler view instance
     *
     * @return Top item's outline
     */
    private ViewOutlineProvider setFirstOutline() {
        return !isLollipop() ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The bottom edge reaches cardRadius pixels past the view, so only the top corners
                // are rounded. With height 100 and radius 8, the rectangle ends at 108.
                outline.setRoundRect(0,
                        0,
                        v.getWidth(),
                        v.getHeight() + v.getResources().getDimensionPixelSize(R.dimen.cardRadius),
                        v.getResources().getDimensionPixelSize(R.dimen.cardRadius)
                );
            }
        } : null;
    }

    /**
     * Provides outline for the middle item of the given recycler view instance.
     *
     * @return Middle items outline.
     */
    private ViewOutlineProvider setMiddleOutline() {
        return !isLollipop() ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // No rounding here. The rectangle starts cardElevation pixels below the top of the
                // row.
                outline.setRect(0,
                        v.getResources().getDimensionPixelSize(R.dimen.cardElevation),
                        v.getWidth(),
                        v.getHeight());
            }
        } : null;
    }

    /**
     * Provides outline for the bottom item of the given recycler view instance.
     *
     * @return Bottom items outline.
     */
    private ViewOutlineProvider setLastOutline() {
        return !isLollipop() ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The top starts at cardElevation minus cardRadius, above the view when the radius
                // is larger, so only the bottom corners are rounded. With elevation 4 and radius
                // 8, the top is -4.
                outline.setRoundRect(0,
                        v.getResources().getDimensionPixelSize(R.dimen.cardElevation)
                                - v.getResources().getDimensionPixelSize(R.dimen.cardRadius),
                        v.getWidth(),
                        v.getHeight(),
                        v.getResources().getDimensionPixelSize(R.dimen.cardRadius)
                );
            }
        } : null;
    }

    /**
     * Checks the build version.
     *
     * @return True if API_LEVEL <= LOLLIPOP_MR1
     */
    private boolean isLollipop() {
        // True for API 22 and below, which includes both API 21 and API 22.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
