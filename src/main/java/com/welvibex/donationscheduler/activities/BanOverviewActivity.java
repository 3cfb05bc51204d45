/*
 * Shows the stored bans as a list and lets the user delete one after confirming in a dialog.
 * onCreate loads every ban from DatabaseHelper into loadedBans and hands that list to the adapter
 * built by getBanRecyclerAdapter. Confirming a delete removes the ban from the database, resets
 * and recalculates the stored next-donation values, then removes the entry from loadedBans and
 * notifies the adapter. Whenever loadedBans is empty, the list is hidden and a placeholder text is
 * shown instead.
 */
package com.welvibex.donationscheduler.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.activity_helper.BanRecyclerAdapter;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;

import java.util.List;

public class BanOverviewActivity extends AppCompatActivity {


    private TextView noBans;
    private RecyclerView banRecyclerView;
    private RecyclerView.LayoutManager banRecycleLayout;
    private BanRecyclerAdapter banAdapter;
    /**
     * Ban texts from getAllBans; deletion removes entries by text, so with duplicate texts only
     * the first match leaves this list.
     */
    private List<String> loadedBans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ban_overview);
        setTitle(R.string.ban);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        noBans = findViewById(R.id.noBan);

        banRecyclerView = findViewById(R.id.banRecyclerView);
        banRecycleLayout = new LinearLayoutManager(this);
        banRecyclerView.setLayoutManager(banRecycleLayout);
        loadedBans = DatabaseHelper.getInstance(this).getAllBans();
        banAdapter = getBanRecyclerAdapter();
        banRecyclerView.setAdapter(banAdapter);

        // Runs once after the adapter is attached; the delete handler repeats this check after
        // each removal.
        if (loadedBans.isEmpty()) {
            banRecyclerView.setVisibility(View.GONE);
            noBans.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // The up arrow acts like the back button, and the result of super is still
                // returned.
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the blood, plasma and thrombocyte next-donation strings to the "as of now" text, then
     * has DatabaseHelper recalculate the preferences. apply() writes to disk later, but the
     * in-memory values change at once, so the recalculation already sees the reset.
     */
    private void refreshUiAndCalculation() {

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String asOfNow = getString(R.string.asOfNow);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.nextBloodDonationKey), asOfNow);
        editor.putString(getString(R.string.nextPlasmaDonationKey), asOfNow);
        editor.putString(getString(R.string.nextThrombocyteDonationKey), asOfNow);
        editor.apply();

        DatabaseHelper.getInstance(this).recalculatePreferences();
    }

    private BanRecyclerAdapter getBanRecyclerAdapter() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);

        // The ban is found from the ban_text view inside the clicked view's parent, not from
        // position, so the deletion keys on the shown text.
        return new BanRecyclerAdapter(loadedBans, (itemView, position) -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.deleteBan));
            alertDialog.setMessage(getString(R.string.confirmDeleteBan));
            alertDialog.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                TextView selectedBan = ((View) itemView.getParent()).findViewById(R.id.ban_text);
                // The database row goes first, so the recalculation that follows no longer counts
                // this ban.
                databaseHelper.deleteByBan(selectedBan.getText().toString());
                refreshUiAndCalculation();
                loadedBans.remove(selectedBan.getText().toString());
                banAdapter.notifyDataSetChanged();
                if (loadedBans.isEmpty()) {
                    banRecyclerView.setVisibility(View.GONE);
                    noBans.setVisibility(View.VISIBLE);
                }
                dialog.dismiss();
            });

            alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();

        });

    }
}
