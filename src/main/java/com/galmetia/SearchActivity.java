/*
 * Filters the records from MainActivity.startDate to endDate through
 * TransactionListAdapter.searchTransactions. search() re-runs whenever the keyword text changes,
 * the keyboard action is pressed or the type radio changes. It also runs once at start, so the
 * list and count are filled before any typing. Tapping a result opens it in AddRecordActivity, and
 * an edit or delete there re-runs the search so the list and count stay current.
 */
package com.galmetia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galmetia.model.Statement;
import com.galmetia.utils.AppStorage.ListType;
import com.solvaria.Logger;

/**
 * Searches the records of the period chosen on the main screen by words of the note, the category
 * name or the amount, optionally only incomes or only expenses. The results follow the typing.
 */
public class SearchActivity extends CustomActivity {
    /**
     * Created in onCreate before any listener is attached, since every search() call goes through
     * it.
     */
    private TransactionListAdapter adapter;
    private EditText keywordEdit;
    private RadioGroup typeGroup;
    private TextView countLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_search);
            Toolbar toolbar = findViewById(R.id.toolbarSearch);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.search);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The navigation arrow finishes the screen directly, returning to whatever opened it.
            toolbar.setNavigationOnClickListener(v -> finish());

            keywordEdit = findViewById(R.id.editTextSearchKeyword);
            typeGroup = findViewById(R.id.radioGroupSearchType);
            countLabel = findViewById(R.id.textViewSearchCount);
            RecyclerView list = findViewById(R.id.listSearchResults);
            list.setLayoutManager(new LinearLayoutManager(this));
            adapter = new TransactionListAdapter(this, ListType.SEARCH);
            list.setAdapter(adapter);

            keywordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    search();
                }
            });
            keywordEdit.setOnEditorActionListener((v, actionId, event) -> {
                search();
                // Returning false leaves the action unconsumed, so the keyboard still performs its
                // default action after the search.
                return false;
            });
            typeGroup.setOnCheckedChangeListener((group, checkedId) -> search());
            // Runs with an empty keyword so results show on opening; what an empty keyword matches
            // is decided by the adapter.
            search();
        } catch (Exception e) {
            Logger.logException("SearchActivity onCreate", e);
        }
    }

    // Runs the search with the current keyword and type, and shows how many records match.
    private void search() {
        // null means no type filter, which is what remains when neither income nor expense is
        // checked.
        String type = null;
        if (typeGroup.getCheckedRadioButtonId() == R.id.radioSearchIncome)
            type = "Income";
        else if (typeGroup.getCheckedRadioButtonId() == R.id.radioSearchExpense)
            type = "Expense";
        // The adapter reloads itself and returns the number of matches, which drives the label
        // below.
        int count = adapter.searchTransactions(MainActivity.startDate, MainActivity.endDate,
                keywordEdit.getText().toString(), type);
        // Zero has its own message; otherwise count both picks the plural form and fills it in,
        // e.g. 3 gives the plural text for 3 with "3".
        countLabel.setText(count == 0 ? getString(R.string.search_no_match)
                : getResources().getQuantityString(R.plurals.search_result_count, count, count));
    }

    // Opens the record in edit mode, as the main list does.
    void onTransactionItemClicked(View view, int position, Statement statement) {
        try {
            Intent intent = new Intent(this, AddRecordActivity.class);
            intent.putExtra("ExtraDataObject", statement);
            intent.putExtra("IsEditMode", true);
            // Unlike FilteredRecordActivity, onActivityResult here does not check this request
            // code.
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            Logger.logException("SearchActivity onTransactionItemClicked: ", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 4 is an edited record and 5 a deleted one; either may change the matches.
        if (resultCode == 4 || resultCode == 5)
            search();
    }
}
