/*
 * Shows the records of one category for MainActivity's current period and reloads them when one is
 * edited or deleted. onCreate turns the category name from the intent into its cat_id. That id,
 * with MainActivity.startDate and endDate, drives each load of the TransactionListAdapter. A
 * tapped record opens AddRecordActivity under request code 1234, and onActivityResult reloads with
 * the same id.
 */
package com.galmetia;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.solvaria.Logger;
import com.galmetia.model.Statement;
import com.galmetia.utils.AppStorage;

/**
 * The records of one category (extra categoryItemName) for the period held in MainActivity's
 * dates, opened from a row of the graphs tab; the toolbar shows the category name and the total
 * (extra categoryItemTotal) as they were given.
 */
public class FilteredRecordActivity extends CustomActivity {
    private TransactionListAdapter transactionAdapter;
    /**
     * Stays 0 when no category row has the given name, and is reused on every reload.
     */
    private int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the screen, including a missing action bar, is only logged,
        // so the screen may show partly set up.
        try {
            setContentView(R.layout.activity_filtered_record);
            String categoryName = getIntent().getStringExtra("categoryItemName");
            Toolbar toolbar = findViewById(R.id.toolbarFilteredRecord);
            toolbar.setTitle(categoryName);
            toolbar.setSubtitle(getIntent().getStringExtra("categoryItemTotal"));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The resources close in reverse order, cursor then database, when the block ends;
            // only the first matching row's id is read.
            try (SQLiteDatabase db = openOrCreateDatabase("MonitoDB.sqlite", MODE_PRIVATE, null);
                 Cursor cursor = db.rawQuery("select cat_id from category where cat_name=?", new String[]{categoryName})) {
                if (cursor.moveToNext())
                    categoryId = cursor.getInt(0);
            }

            RecyclerView list = findViewById(R.id.listFilteredRecords);
            list.setLayoutManager(new LinearLayoutManager(this));
            transactionAdapter = new TransactionListAdapter(this, AppStorage.ListType.FILTERED_TRANS);
            transactionAdapter.reloadForCategory(MainActivity.startDate, MainActivity.endDate, categoryId);
            list.setAdapter(transactionAdapter);
        } catch (Exception e) {
            Logger.logException("FilteredRecordActivity onCreate", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, closes this screen and returns to whatever
        // opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Opens the record for editing, as MainActivity does
    void onTransactionItemClicked(View view, int position, Statement statement) {
        try {
            Intent intent = new Intent(this, AddRecordActivity.class);
            intent.putExtra("ExtraDataObject", statement);
            intent.putExtra("IsEditMode", true);
            // 1234 is the code onActivityResult checks before reloading.
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            Logger.logException("FilteredRecordActivity onTransactionItemClicked: ", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4: the record was edited, 5: it was deleted (the result codes MainActivity handles)
        if (requestCode == 1234 && (resultCode == 4 || resultCode == 5))
            transactionAdapter.reloadForCategory(MainActivity.startDate, MainActivity.endDate, categoryId);
    }
}
