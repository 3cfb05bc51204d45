/*
 * Shows a list of DonationItem as expandable cards in a RecyclerView. Each card shows date and
 * kind, and tapping either one shows or hides a body with number, arm, Hb and blood pressure.
 * RecyclerAdpaterUtility picks each card's background and outline from its position and the list
 * size, so a single card, the first card, the middle cards and the last card each get their own
 * shape. Delete taps go to the DeleteListener with the item's adapter position. The adapter reads
 * the list it was given and does not copy it.
 */
package com.welvibex.donationscheduler.activities.activity_helper;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.database_calculation.DonationItem;

import java.util.List;

public class DonationRecycleAdapter extends RecyclerView.Adapter<DonationRecycleAdapter.DonationViewHolder> {

    private List<DonationItem> donationItems;
    private DeleteListener deleteListener;
    private RecyclerAdpaterUtility util;

    public DonationRecycleAdapter(List<DonationItem> items, DeleteListener deleteListener) {
        donationItems = items;
        this.deleteListener = deleteListener;

        util = RecyclerAdpaterUtility.getInstance();
    }

    @Override
    public DonationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.donation_header_item, parent, false);

        ViewCompat.setElevation(v, v.getResources().getDimension(R.dimen.cardElevation));

        return new DonationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DonationViewHolder holder, int position) {
        // The list size is passed so the utility can tell first and last cards apart; for example,
        // position 0 of 3 gets item_top, and a list of one gets item_top_bottom.
        holder.bind(position, donationItems.size(), donationItems.get(position));
    }

    @Override
    public int getItemCount() {
        return donationItems.size();
    }


    public class DonationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView donationDate;
        private TextView donationKind;
        private TextView donationNumber;
        private TextView donationArm;
        private TextView donationHb;
        private TextView donationBloodPressure;
        private ImageButton deleteDonationButton;
        private LinearLayout bodyItem;


        public DonationViewHolder(View v) {
            super(v);

            donationDate = v.findViewById(R.id.donation_date);
            donationKind = v.findViewById(R.id.donation_kind);
            donationNumber = v.findViewById(R.id.donation_number);
            donationArm = v.findViewById(R.id.donation_arm);
            donationHb = v.findViewById(R.id.donation_hb);
            donationBloodPressure = v.findViewById(R.id.donation_blood_pressure);
            deleteDonationButton = v.findViewById(R.id.deleteDonation);

            deleteDonationButton.setOnClickListener(view -> {
                // The position is read at click time, so earlier removals do not leave an old
                // index; it can be RecyclerView.NO_POSITION (-1) while the item is being removed,
                // so the listener must handle that case.
                deleteListener.deleteOnClick(view, getAdapterPosition());
            });

            // bind collapses it again, so a recycled holder does not keep the state of its last item.
            bodyItem = v.findViewById(R.id.body_item);

        }

        private void bind(int pos, int size, DonationItem item) {

            util.createLayout(itemView, pos, size);
            bodyItem.setVisibility(View.GONE);

            donationDate.setText(item.getDonationDate());
            donationKind.setText(item.getDonationKind());
            donationNumber.setText(String.valueOf(item.getDonationNumber()));
            donationArm.setText(item.getDonationArm());
            donationHb.setText(item.getDonationHb());
            donationBloodPressure.setText(item.getDonationBloodPressure());

            // Only the date and kind views act as expand handles; the rest of the card does not
            // toggle.
            donationDate.setOnClickListener(this);
            donationKind.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Both handles share this one handler, so they are told apart by view id.
            if (view.getId() == R.id.donation_date || view.getId() == R.id.donation_kind) {
                // Switches only between GONE and VISIBLE; a body set to INVISIBLE elsewhere would
                // stay as it is.
                if (bodyItem.getVisibility() == View.GONE) {
                    bodyItem.setVisibility(View.VISIBLE);
                } else if (bodyItem.getVisibility() == View.VISIBLE) {
                    bodyItem.setVisibility(View.GONE);
                }
            }
        }
    }
}
