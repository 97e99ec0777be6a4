/*
 * Drives the search screen from the main screen's menu against four records dated today: a taxi to
 * the airport and groceries under the built-in Food category, a novel under an added expense
 * category and a taxi refund under an added income category. setUp clears MainActivity's static
 * period, builds the main screen, then seeds the database through a second handle on the same
 * file. openSearch follows the menu's intent into a SearchActivity, and search sets the type
 * filter before the keyword and reads the count label straight back. The tests rely on that label
 * being updated as soon as the text changes.
 */
package com.galmetia;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetia.model.Statement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private MainActivity main;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The period fields are static and would carry over from another test
        MainActivity.startDate = null;
        MainActivity.endDate = null;
        // The inserts below rely on the app's tables and built-in categories being in place once
        // MainActivity has been set up, so this must come first.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the app's database file by name; mode 0 is Context.MODE_PRIVATE.
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("MonitoDB.sqlite", 0, null);
        // Every seeded record is dated today in the yyyy-MM-dd form, so all of them fall in the
        // period the search covers now that the static period is cleared.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // One added expense category and one added income category, so each type filter has a
        // record outside Food to keep or drop.
        db.execSQL("insert into category (cat_id, cat_name, cat_type, cat_count, cat_color_id) values (50, 'Books', 'Expense', 0, 3), (51, 'Bonus', 'Income', 0, 4)");
        // Food (cat_id 4) is a built-in expense category
        Object[][] rows = {{1, "taxi to airport", "12.5", 4}, {2, "novel", "30", 50}, {3, "taxi refund", "40", 51}, {4, "groceries", "77", 4}};
        // Each row is id, note, amount as text, category id; the date is bound separately as the
        // same today string for all four.
        for (Object[] r : rows)
            db.execSQL("insert into main (id, comment, amount, date, cat_id) values (?, ?, ?, ?, ?)", new Object[]{r[0], r[1], r[2], today, r[3]});
    }

    /**
     * Opens search the way a user does and builds SearchActivity from that exact intent, so any
     * extras MainActivity puts in reach the screen under test.
     */
    private SearchActivity openSearch() {
        shadowOf(main).clickMenuItem(R.id.searchMenuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * The type radio is clicked before the keyword is set, so the count read afterwards reflects
     * both the new filter and the new text.
     */
    private String search(SearchActivity search, String keyword, int typeId) {
        search.findViewById(typeId).performClick();
        ((EditText) search.findViewById(R.id.editTextSearchKeyword)).setText(keyword);
        return ((TextView) search.findViewById(R.id.textViewSearchCount)).getText().toString();
    }

    @Test
    public void searchFromMainOpensRecordAndRunsAgainAfterDelete() {
        SearchActivity search = openSearch();
        assertEquals("1 record found", search(search, "novel", R.id.radioSearchAll));
        RecyclerView list = search.findViewById(R.id.listSearchResults);
        // Lets pending layout run so the RecyclerView has a view holder at position 0 to click.
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearLayoutActualData).performClick();

        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(AddRecordActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra("IsEditMode", false));
        // Id 2 is the novel row, the only match for "novel".
        assertEquals(2, ((Statement) started.intent.getSerializableExtra("ExtraDataObject")).getId());

        // The record screen deletes the record and answers 5
        db.execSQL("delete from main where id = 2");
        // Delivers the result to SearchActivity as if the record screen had returned; the checks
        // below expect the search to run again and find nothing.
        shadowOf(search).receiveResult(started.intent, 5, new Intent());
        assertEquals("No records match in this period", ((TextView) search.findViewById(R.id.textViewSearchCount)).getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void matchesNoteCategoryAmountTypeAndEveryWord() {
        SearchActivity search = openSearch();
        // An empty keyword keeps all four records.
        assertEquals("4 records found", search(search, "", R.id.radioSearchAll));
        assertEquals("1 record found", search(search, "airport", R.id.radioSearchAll));
        // Matches through the category name: only the novel is filed under Books.
        assertEquals("1 record found", search(search, "Books", R.id.radioSearchAll));
        // Matches through the amount: 77 is the groceries row.
        assertEquals("1 record found", search(search, "77", R.id.radioSearchAll));
        // "taxi" appears in two notes, one expense and one income.
        assertEquals("2 records found", search(search, "taxi", R.id.radioSearchAll));
        // Type filters: the expense one keeps the airport taxi, the income one the refund
        assertEquals("1 record found", search(search, "taxi", R.id.radioSearchExpense));
        assertEquals("taxi to airport", firstResult(search).getNote());
        assertEquals("1 record found", search(search, "taxi", R.id.radioSearchIncome));
        assertEquals("taxi refund", firstResult(search).getNote());
        // Both words must match, each in some field
        assertEquals("1 record found", search(search, "taxi 40", R.id.radioSearchAll));
        // Each word matches some record, but no single record has both, so nothing is found.
        assertEquals("No records match in this period", search(search, "taxi novel", R.id.radioSearchAll));
        assertEquals("No records match in this period", search(search, "zzz", R.id.radioSearchAll));
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.listSearchResults)).getAdapter().getItemCount());
    }

    /**
     * Opens the first result and returns the Statement handed to the record screen; each call
     * consumes the next activity started for a result.
     */
    private Statement firstResult(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.listSearchResults);
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearLayoutActualData).performClick();
        return (Statement) shadowOf(search).getNextStartedActivityForResult().intent.getSerializableExtra("ExtraDataObject");
    }
}
