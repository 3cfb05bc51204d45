package com.welvibex.donationscheduler.activities.activity_helper;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvibex.donationscheduler.R;

import java.util.List;

/**
 * Shows a list of strings with a delete button on each row. Removing an entry is left to the
 * DeleteListener.
 */
public class BanRecyclerAdapter extends RecyclerView.Adapter<BanRecyclerAdapter.BanViewHolder>{

    private List<String> dataSet;
    private DeleteListener deleteListener;
    private RecyclerAdpaterUtility util;


    /**
     * The list is kept by reference, not copied, so the caller must notify the adapter after
     * changing it.
     */
    public BanRecyclerAdapter(List<String> list, DeleteListener deleteListener) {
        this.dataSet = list;
        this.deleteListener = deleteListener;

        util = RecyclerAdpaterUtility.getInstance();
    }

    @Override
    public BanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ban_item, parent, false);

        ViewCompat.setElevation(view, view.getResources().getDimension(R.dimen.cardElevation));
        return new BanViewHolder(view);
    }


    /*
     *  Replace the contents of a view. Method was called by the
     *  layout manager
     *  Bind text to given item
     */
    @Override
    public void onBindViewHolder(BanViewHolder holder, int position) {
        // The size is passed so the row can pick its first, middle or last background.
        holder.bind(position, dataSet.size());
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /*
     *  Provide a reference to the views for each data item
     *  Complex data items can need more than one view per item, and
     *  you provide access to all view from a data item of the corresponding
     *  view holder
     */
    class BanViewHolder extends RecyclerView.ViewHolder{
        private TextView banTextView;
        private ImageButton delBanButton;


        public BanViewHolder(View v){
            super(v);

            banTextView = v.findViewById(R.id.ban_text);
            delBanButton = v.findViewById(R.id.deleteBan);

            /*
             *  Set Button listener
             */
            delBanButton.setOnClickListener((view) -> {
                // The position is read at click time because rows shift after a removal. It can be
                // RecyclerView.NO_POSITION (-1) while the layout is pending.
                deleteListener.deleteOnClick(view, getAdapterPosition());
            });
        }

        private void bind(int pos, int size){
            util.createLayout(itemView, pos, size);
            banTextView.setText(dataSet.get(pos));
            // Holders are recycled, so the button is enabled again on every bind.
            delBanButton.setEnabled(true);
        }
    }


}
