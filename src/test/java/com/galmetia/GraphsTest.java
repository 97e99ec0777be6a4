/*
 * Robolectric tests for the graphs tab. openGraphs seeds records in and after March 2024, sets
 * MainActivity's static period and clicks the graphs bottom action. page() finds the GraphFragment
 * whose CategoryTypeArg matches "Expense" or "Income", and rows() takes that page's legend rows
 * layout. Expected amounts pass through CurrencyManager.getFormattedAmount, so they follow the
 * same currency format the screen uses. resetPeriod clears the static dates after each test.
 */
package com.galmetia;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmetia.managers.CurrencyManager;
import com.galmetia.model.Statement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphsTest {
    private MainActivity activity;

    @After
    public void resetPeriod() {
        MainActivity.startDate = null;
        MainActivity.endDate = null;
    }

    private void insert(String category, String amount, String date) {
        try (SQLiteDatabase db = activity.openOrCreateDatabase("MonitoDB.sqlite", 0, null)) {
            // The comment is built from category and date, e.g. "Food 2024-03-05". cat_id is
            // looked up by category name.
            db.execSQL("insert into main (comment, amount, date, cat_id) values (?, ?, ?, (select cat_id from category where cat_name=?))",
                    new Object[]{category + " " + date, amount, date, category});
        }
    }

    /** Starts the app with the records of March 2024 and outside it, sets the period, opens the graphs tab. */
    private void openGraphs(String from, String to) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        insert("Food", "30", "2024-03-05");
        insert("Food", "15", "2024-03-20");
        insert("Fuel", "55", "2024-03-12");
        // Fuel 99 on 2024-04-01 lies outside March, so March expenses total 30 + 15 + 55 = 100.
        insert("Fuel", "99", "2024-04-01");
        insert("Salary", "500", "2024-03-01");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        MainActivity.startDate = format.parse(from);
        MainActivity.endDate = format.parse(to);
        activity.findViewById(R.id.bottom_action_graphs).performClick();
        // Idling lets the fragments build their views before the tests look them up.
        shadowOf(getMainLooper()).idle();
    }

    private View page(String type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof GraphFragment && fragment.getArguments().getString("CategoryTypeArg").equals(type))
                return fragment.getView();
        // Fails the test with the requested type when no page matches.
        throw new AssertionError("no page " + type);
    }

    private ViewGroup rows(String type) {
        return page(type).findViewById(R.id.layout_expense_item_details);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String amount(String value) {
        return CurrencyManager.getFormattedAmount(activity, new BigDecimal(value));
    }

    @Test
    public void pagesListCategoriesWithSharesAndTotals() throws Exception {
        openGraphs("2024-03-01", "2024-03-31");
        ViewGroup expenses = rows("Expense");
        assertEquals(2, expenses.getChildCount());
        // Largest slice first, as the legend lists them
        assertEquals("Fuel", text(expenses.getChildAt(0), R.id.textNameforAccCat));
        assertEquals(amount("55"), text(expenses.getChildAt(0), R.id.textforTypeAndAmt));
        // Fuel is 55 of the 100 total, so its share is "55%"; Food is 30 + 15 = 45.
        assertEquals("55%", text(expenses.getChildAt(0), R.id.textViewLegendAvatar));
        assertEquals("Food", text(expenses.getChildAt(1), R.id.textNameforAccCat));
        assertEquals(amount("45"), text(expenses.getChildAt(1), R.id.textforTypeAndAmt));
        // Adds the shown percentages to check that the rounded shares still sum to exactly 100.
        int sum = 0;
        for (int i = 0; i < 2; i++)
            sum += Integer.parseInt(text(expenses.getChildAt(i), R.id.textViewLegendAvatar).replace("%", ""));
        assertEquals(100, sum);
        assertEquals(amount("100"), text(page("Expense"), R.id.textforTotalExp));

        ViewGroup incomes = rows("Income");
        assertEquals(1, incomes.getChildCount());
        assertEquals("Salary", text(incomes.getChildAt(0), R.id.textNameforAccCat));
        // Salary is the only income in the period, so it takes the whole share.
        assertEquals("100%", text(incomes.getChildAt(0), R.id.textViewLegendAvatar));

        // Swipe to refresh rebuilds the page with a record added since
        insert("Health", "20", "2024-03-30");
        // Calls the Expense page's refresh callback directly instead of performing a swipe
        // gesture.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof GraphFragment && fragment.getArguments().getString("CategoryTypeArg").equals("Expense"))
                ((GraphFragment) fragment).onRefresh();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, rows("Expense").getChildCount());
        // With Health 20 added the total is 120, so Fuel's 55/120 ≈ 45.8% shows as "46%" and Fuel
        // is still the largest row.
        assertEquals("46%", text(rows("Expense").getChildAt(0), R.id.textViewLegendAvatar));
    }

    @Test
    public void periodWithoutRecordsShowsEmptyTexts() throws Exception {
        // January 2020 has no seeded records, so both pages must show their empty header text.
        openGraphs("2020-01-01", "2020-01-31");
        assertEquals(activity.getString(R.string.no_expenses), text(page("Expense"), R.id.textViewNoGraphHeader));
        assertEquals(activity.getString(R.string.no_incomes), text(page("Income"), R.id.textViewNoGraphHeader));
    }

    @Test
    public void rowOpensCategoryRecordsOfThePeriod() throws Exception {
        openGraphs("2024-03-01", "2024-03-31");
        // Child 1 is Food after the largest-first order; clicking it must start
        // FilteredRecordActivity.
        rows("Expense").getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilteredRecordActivity.class.getName(), intent.getComponent().getClassName());

        FilteredRecordActivity filtered = Robolectric.buildActivity(FilteredRecordActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = filtered.findViewById(R.id.toolbarFilteredRecord);
        // The toolbar title carries the category, and the subtitle its period total of 45.
        assertEquals("Food", toolbar.getTitle());
        assertEquals(amount("45"), toolbar.getSubtitle());
        RecyclerView list = filtered.findViewById(R.id.listFilteredRecords);
        assertEquals(2, list.getAdapter().getItemCount());
        // Food records are listed newest first: 15 on 20 March comes before 30 on 5 March.
        assertEquals(amount("15"), text(list.getChildAt(0), R.id.textViewTransAmt));
        assertEquals(amount("30"), text(list.getChildAt(1), R.id.textViewTransAmt));

        // A record opens in edit mode; after it is deleted the list is reloaded
        list.getChildAt(0).findViewById(R.id.linearLayoutActualData).performClick();
        IntentForResult edit = shadowOf(filtered).getNextStartedActivityForResult();
        assertEquals(AddRecordActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The edit intent must set IsEditMode and carry the Statement of the clicked record, the
        // 15 one.
        assertTrue(edit.intent.getBooleanExtra("IsEditMode", false));
        Statement statement = (Statement) edit.intent.getSerializableExtra("ExtraDataObject");
        assertEquals(new BigDecimal("15"), statement.getAmount());
        // Deletes that record directly in the database; sending result code 5 back to
        // FilteredRecordActivity must then leave only the 30 record in its list.
        activity.openOrCreateDatabase("MonitoDB.sqlite", 0, null).execSQL("delete from main where id=" + statement.getId());
        shadowOf(filtered).receiveResult(edit.intent, 5, new Intent());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
