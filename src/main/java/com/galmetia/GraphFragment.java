/*
 * Shows a pie chart of expense or income totals by category for the date range in MainActivity's
 * static startDate and endDate, with one detail row per legend entry giving that category's total
 * and its rounded share of the chart. onCreateView first counts the type's records in the range
 * and returns a no-data layout when there are none; otherwise it loads the chart and reads its
 * legend back to build the rows, querying each category's id, text colour type and amounts.
 * Tapping a row opens FilteredRecordActivity with the row's name and total, and a swipe refresh
 * detaches and reattaches the fragment so onCreateView runs again.
 */
package com.galmetia;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.managers.CurrencyManager;
import com.galmetia.managers.LanguageManager;
import com.galmetia.managers.PieChartManager;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GraphFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Read from the "CategoryTypeArg" argument; GraphPagerAdapter passes either "Expense" or
     * "Income", and the value goes straight into the SQL filters and the log tags.
     */
    private String categoryType;
    /**
     * Set only on the chart path; the no-data layout has no refresh listener, so onRefresh only
     * runs once this field is assigned.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private final String TAG = "GraphFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A fragment created without arguments throws here; the catch at the end logs it and
            // the method returns null.
            categoryType = getArguments().getString("CategoryTypeArg");
            DatabaseHandler database = new DatabaseHandler(getActivity());
            // The fixed yyyy-MM-dd pattern with Locale.ENGLISH keeps the digits ASCII, so the
            // strings sort in date order in the BETWEEN clauses, which include both end dates.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDateStr = dateFormat.format(MainActivity.startDate);
            String endDateStr = dateFormat.format(MainActivity.endDate);

            ArrayList<Integer> categoryItemCount = database.queryIntegers("select count(main.id) from main,category where " +
                    "main.cat_id=category.cat_id AND category.cat_type='" + categoryType + "' AND " +
                    "main.date BETWEEN '" + startDateStr + "' AND '" + endDateStr + "'");
            // The count query yields a single row, so index 0 holds the number of records of this
            // type in the range.
            if (categoryItemCount.get(0) == 0) {
                View rootView = inflater.inflate(R.layout.layout_no_graph, container, false);
                TextView textViewNoGraphHeader = rootView.findViewById(R.id.textViewNoGraphHeader);
                // Any type other than "Expense" gets the income message.
                if (categoryType.equals("Expense")) {
                    textViewNoGraphHeader.setText(R.string.no_expenses);
                } else
                    textViewNoGraphHeader.setText(R.string.no_incomes);
                return rootView;
            }

            View rootView = inflater.inflate(R.layout.fragment_graph, container, false);
            swipeRefreshLayout = rootView.findViewById(R.id.layoutSwipeToRefreshGraph);
            swipeRefreshLayout.setOnRefreshListener(this);

            PieChart chart = rootView.findViewById(R.id.pieChartExpenseCat);
            // Fills the chart for this type and range; the legend read below comes from this
            // chart, so the detail rows follow its slices and their order.
            PieChartManager.loadPieChart(getActivity(), categoryType, chart, MainActivity.startDate, MainActivity.endDate);

            BigDecimal typeTotal = PieChartManager.getTotalForType(getActivity(), categoryType, MainActivity.startDate, MainActivity.endDate);
            // When no total comes back, the total label keeps its layout text.
            if (typeTotal != null) {
                String typeTotalFormatted = CurrencyManager.getFormattedAmount(getActivity(), typeTotal);
                TextView typeTotalView = rootView.findViewById(R.id.textforTotalExp);
                typeTotalView.setText(typeTotalFormatted);
            }

            LinearLayout linearLayoutExpenseItemDetails = rootView.findViewById(R.id.layout_expense_item_details);
            // Clears any rows left in the container before the legend rows are added.
            linearLayoutExpenseItemDetails.removeAllViews();

            Legend legend = chart.getLegend();

            // One detail row per legend entry; entries with a null or empty label are skipped and
            // get no row.
            for (LegendEntry entry : legend.getEntries()) {
                String categoryName = entry.label;

                if (categoryName != null && !categoryName.isEmpty()) {
                    View graphDetailItem = inflater.inflate(R.layout.item_graph_details, null);
                    // Only each row's root layout gets the click listener; onClick reads the name
                    // and total back out of that row's text views.
                    graphDetailItem.findViewById(R.id.rootItemGraphDetailsLayout).setOnClickListener(this);

                    DatabaseHandler db = new DatabaseHandler(getActivity());

                    // Prepare and fetch the colour code information for the text
                    Cursor cursorCat = db.executeQuery("select category.cat_id, color.color_text_type from category, color where category.cat_color_id=color.color_id AND cat_name='" + categoryName.replace("'", "''") + "'");
                    // The result of moveToNext is not checked, so a name with no matching category
                    // makes getInt throw, and the catch below returns null; the cursor is closed
                    // either way.
                    int catId, colorTextType;
                    try {
                        cursorCat.moveToNext();
                        catId = cursorCat.getInt(0);
                        colorTextType = cursorCat.getInt(1);
                    } finally {
                        cursorCat.close();
                    }

                    // Sums the category's amounts in BigDecimal, starting from zero so a category
                    // with no records in the range shows a zero total; only the share below turns
                    // to float.
                    ArrayList<BigDecimal> amounts = db.queryDecimals("select main.amount from main where cat_id='" + catId + "' AND main.date BETWEEN '" + startDateStr + "' AND '" + endDateStr + "'");

                    BigDecimal categoryTotal = BigDecimal.ZERO;
                    for (BigDecimal amount : amounts) {
                        categoryTotal = categoryTotal.add(amount);
                    }
                    String categoryTotalFormatted = CurrencyManager.getFormattedAmount(getActivity(), categoryTotal);

                    TextView textforTypeAndAmt = graphDetailItem.findViewById(R.id.textforTypeAndAmt);
                    textforTypeAndAmt.setText(categoryTotalFormatted);

                    // The share is taken against the chart's own sum of slice values, not
                    // typeTotal. For example, 25 out of 200 gives 12.5, which Math.round turns
                    // into 13.
                    float percentage = categoryTotal.floatValue() / chart.getData().getYValueSum() * 100;

                    String language = LanguageManager.getSavedLanguage(getActivity());
                    // The rounded share is formatted with digits for the saved app language rather
                    // than the device locale.
                    NumberFormat format = NumberFormat.getInstance(new Locale(language));
                    String percentageInStr = format.format(Math.round(percentage)) + "%";

                    TextView textViewLegendAvatar = graphDetailItem.findViewById(R.id.textViewLegendAvatar);
                    textViewLegendAvatar.setText(percentageInStr);
                    // A colour text type of 0 switches the share text to primary_text_dark; any
                    // other value keeps the layout's colour.
                    if (colorTextType == 0)
                        textViewLegendAvatar.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text_dark));

                    Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.circle_black_bg);
                    // SRC_ATOP tints the circle background with the legend entry's colour, so the
                    // badge matches its slice.
                    drawable.setColorFilter(entry.formColor, PorterDuff.Mode.SRC_ATOP);
                    textViewLegendAvatar.setBackground(drawable);

                    TextView textNameForAccCat = graphDetailItem.findViewById(R.id.textNameforAccCat);
                    textNameForAccCat.setText(categoryName);

                    linearLayoutExpenseItemDetails.addView(graphDetailItem);
                }
            }
            return rootView;
        } catch (Exception exception) {
            // The category type is appended so the log shows whether the expense or income page
            // failed.
            Logger.logException("GraphFragment onCreateView()" + ": " + categoryType, exception);
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.rootItemGraphDetailsLayout) {
                TextView textNameforAccCat = view.findViewById(R.id.textNameforAccCat);
                TextView textforTypeAndAmt = view.findViewById(R.id.textforTypeAndAmt);

                // Both values are the displayed strings, so the total reaches
                // FilteredRecordActivity already formatted as currency.
                String itemName = textNameforAccCat.getText().toString();
                String totalAmt = textforTypeAndAmt.getText().toString();

                Intent intent = new Intent(getActivity(), FilteredRecordActivity.class);
                intent.putExtra("categoryItemName", itemName);
                intent.putExtra("categoryItemTotal", totalAmt);
                startActivity(intent);
            }
        } catch (Exception exception) {
            Logger.logException("GraphFragment onClick()" + " " + categoryType, exception);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped first; detach and attach then rebuild the view through
        // onCreateView, rerunning every query against the current MainActivity dates.
        swipeRefreshLayout.setRefreshing(false);
        getFragmentManager().beginTransaction().detach(GraphFragment.this).attach(GraphFragment.this).commit();
    }
}
