/*
 * Lists recorded donations filtered by a kind code picked in a spinner, and lets the user delete
 * one after a confirmation dialog. The list starts with code "a", and spinner positions 0 to 3
 * select "a", "b", "p" and "t". changeListData refills donationList in place from db.getDonations
 * and notifies the adapter, while lastKind remembers the chosen code. A delete removes the row by
 * the shown date, runs TabUtility.refreshUiAndCalculation and reloads the list with lastKind. When
 * code "a" yields no donations, the list, title and spinner are hidden and a placeholder is shown.
 */
package com.welvibex.donationscheduler.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvibex.donationscheduler.R;
import com.welvibex.donationscheduler.activities.activity_helper.DonationRecycleAdapter;
import com.welvibex.donationscheduler.database_calculation.DatabaseHelper;
import com.welvibex.donationscheduler.database_calculation.DateFormatter;
import com.welvibex.donationscheduler.database_calculation.DonationItem;
import com.welvibex.donationscheduler.tabs.TabUtility;

import java.util.List;

public class DonationOverviewActivity extends AppCompatActivity {

    private DatabaseHelper db;
    private List<DonationItem> donationList;
    private RecyclerView donationRecyclerView;
    private RecyclerView.LayoutManager donationRecycleLayout;
    private DonationRecycleAdapter donationAdapter;
    private TextView noDonations;
    private TextView kindTitle;
    /**
     * Filter code currently shown; kept in step with the spinner so the delete handler can reload
     * the same filter.
     */
    private String lastKind;
    private Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation_overview);
        setTitle(R.string.donations);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        db = DatabaseHelper.getInstance(this);
        // Must be loaded before getDonationRecyclerAdapter runs below, because that method passes
        // this list to the adapter.
        donationList = db.getDonations("a");

        lastKind = "a";
        initializeSpinner();
        kindTitle = findViewById(R.id.kindTitle);
        noDonations = findViewById(R.id.noDonation);
        donationRecyclerView = findViewById(R.id.donationRecyclerView);
        donationRecycleLayout = new LinearLayoutManager(this);
        donationRecyclerView.setLayoutManager(donationRecycleLayout);
        donationAdapter = getDonationRecyclerAdapter();
        donationRecyclerView.setAdapter(donationAdapter);

        // Based on the initial "a" list; the spinner is hidden too, since there is nothing to
        // filter.
        if (donationList.isEmpty()) {
            donationRecyclerView.setVisibility(View.GONE);
            kindTitle.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            noDonations.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeSpinner() {
        spinner = findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.kindArray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the kindArray resource; any other position leaves
                // both the list and lastKind unchanged.
                switch (position) {
                    case 0:
                        changeListData("a");
                        lastKind = "a";
                        break;
                    case 1:
                        changeListData("b");
                        lastKind = "b";
                        break;
                    case 2:
                        changeListData("p");
                        lastKind = "p";
                        break;
                    case 3:
                        changeListData("t");
                        lastKind="t";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Clears and refills the same list object instead of assigning a new one, so donationList
     * keeps the reference that was handed to the adapter.
     */
    private void changeListData(String kind) {
        donationList.clear();
        donationList.addAll(db.getDonations(kind));
        donationAdapter.notifyDataSetChanged();
    }

    private DonationRecycleAdapter getDonationRecyclerAdapter() {

        return new DonationRecycleAdapter(donationList, (itemView, position) -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.deleteDonation));
            alertDialog.setMessage(getString(R.string.confirmDeleteDonation));
            alertDialog.setPositiveButton(getString(R.string.yes), (dialog, which) -> {

                // Stays null if no shown item has a matching date; removing null then leaves the
                // list unchanged unless it holds a null entry.
                DonationItem toBeDeleted = null;
                TextView donationTextView = ((View) itemView.getParent()).findViewById(R.id.donation_date);
                // The date shown in the clicked row is parsed back through DateFormatter, and the
                // database row is deleted by that date rather than by list position.
                db.deleteByDate(DateFormatter.getDateFromString(donationTextView.getText().toString(), this));
                // Runs after the delete so the recalculation no longer counts the removed
                // donation.
                TabUtility.refreshUiAndCalculation();
                //Find donation item with the selected date.
                for (DonationItem item : donationList) {
                    if (item.getDonationDate().equals(donationTextView.getText().toString())) {
                        toBeDeleted = item;
                        break;
                    }
                }
                donationList.remove(toBeDeleted);
                // Reloads the whole list from the database with the current filter, so the shown
                // rows match the database after the delete.
                changeListData(lastKind);
                donationAdapter.notifyDataSetChanged();

                // Queries code "a" afresh instead of checking the filtered list, so an empty
                // filter alone keeps the spinner visible and another kind can still be picked.
                if (db.getDonations("a").isEmpty()) {
                    donationRecyclerView.setVisibility(View.GONE);
                    noDonations.setVisibility(View.VISIBLE);
                    kindTitle.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                }
                dialog.dismiss();
            });

            alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();

        });

    }

}
