/*
 * Draws a pie chart of one category type's amounts per category for a date range and supplies the
 * range total shown in its centre. loadPieChart sums each category of the type in its own query
 * and keeps the categories that have rows in range. It sorts them smallest first and hands names,
 * sums and colours to the chart, with percentage labels formatted for the saved language. The
 * centre text comes from getTotalForType, which repeats the per-category sums. All methods are
 * static and keep no state; each call opens its own DatabaseHandler.
 */
package com.galmetia.managers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.R;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;
import com.galmetia.utils.AppHelpers;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PieChartManager {

    /**
     * Orders slices by ascending summed value; Collections.sort is stable, so equal sums keep
     * their query order.
     */
    private static int compareSlices(CategorySlice a, CategorySlice b) {
        return Float.compare(a.value, b.value);
    }

    public static BigDecimal getTotalForType(Context context, String catType, Date startDate, Date endDate) {
        try {
            DatabaseHandler db = new DatabaseHandler(context);
            // Dates are rendered as yyyy-MM-dd in an English locale, the same form the export
            // parses main.date with, so BETWEEN includes both end days.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDateStr = formatter.format(startDate);
            String endDateStr = formatter.format(endDate);
            String categoryQuery = "select cat_id from category where cat_type='" + catType + "'";
            ArrayList<Integer> categoryIds = db.queryIntegers(categoryQuery);
            BigDecimal totalAmount = BigDecimal.ZERO;
            // One sum query per category; for a category with no rows in range queryDecimals turns
            // the null sum into zero. Any failure returns zero for the whole type.
            for (int categoryId : categoryIds) {
                String sql = "select sum(main.amount) as total from main, category where category.cat_id=main.cat_id " +
                        "and category.cat_id=" + categoryId + " AND main.date BETWEEN '" + startDateStr + "' AND '" + endDateStr + "'";
                BigDecimal total = db.queryDecimals(sql).get(0);
                totalAmount = totalAmount.add(total);
            }
            return totalAmount;
        } catch (Exception e) {
            Logger.logException("GraphManager fnGetTotalOfCatType", e);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Reverses the legend and then moves the new first entry to the end, so A, B, C, D becomes D,
     * C, B, A and then C, B, A, D. An empty array makes get(0) throw, and the catch then returns
     * the fixed-size list from Arrays.asList unchanged.
     */
    private static List<LegendEntry> reverseLegendEntries(LegendEntry[] entries) {
        try {
            List<LegendEntry> legendEntries = new ArrayList(Arrays.asList(entries));
            Collections.reverse(legendEntries);
            LegendEntry entry = legendEntries.get(0);
            //remove first item and append it to last for proper positioning of last entry on first entry
            legendEntries.remove(0);
            legendEntries.add(entry);
            return legendEntries;
        } catch (Exception e) {
            Logger.logException("GraphManager reverseLegendEntries() (returning list without reversing):", e);
            return Arrays.asList(entries);
        }
    }

    private static void applyChartLayout(Context context, PieChart chart) {
        try {
            // Sets full parent width and a height of the screen width minus 56 raw pixels, so a
            // screen 1080 wide gives a chart 1024 tall. Errors are logged and leave the previous
            // layout.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            //get height of chart to be screenWidth - 56
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, screenWidth - 56);
            chart.setLayoutParams(params);
        } catch (Exception e) {
            Logger.logException("GraphManager fnSetGraphParams() for BarChart:", e);
        }
    }

    public static void loadPieChart(Context context, String catType, PieChart chart, Date startDate, Date endDate) {
        try {
            DatabaseHandler db = new DatabaseHandler(context);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDateStr = formatter.format(startDate);
            String endDateStr = formatter.format(endDate);
            String categoryQuery = "select cat_id from category where cat_type='" + catType + "'";
            ArrayList<Integer> categoryIds = db.queryIntegers(categoryQuery);

            ArrayList<CategorySlice> entries = new ArrayList<>();
            for (int categoryId : categoryIds) {
                String sql = "select category.cat_name, sum(main.amount), color.color_code, color.color_text_type from " +
                        "main, category, color where category.cat_id=main.cat_id and category.cat_color_id=color.color_id " +
                        "and category.cat_id=" + categoryId + " AND main.date BETWEEN '" + startDateStr + "' AND '" + endDateStr + "'";

                // The query sums without GROUP BY, so it returns exactly one row even when nothing
                // matches; the sum column is then null and the category gets no slice.
                Cursor cursor = db.executeQuery(sql);
                cursor.moveToNext();
                if (cursor.getString(1) != null) {
                    Category category = new Category();
                    category.setName(cursor.getString(0));
                    category.setColour(new CategoryColour(cursor.getString(2), cursor.getInt(3)));
                    // getFloat narrows the sum to float, the type the chart entries take.
                    entries.add(new CategorySlice(category, cursor.getFloat(1)));
                }
                cursor.close();
            }
            //sort slice from smallest to largest
            Collections.sort(entries, PieChartManager::compareSlices);

            ArrayList<PieEntry> pieEntries = new ArrayList<PieEntry>();
            ArrayList<Integer> colors = new ArrayList<Integer>();

            // Entries and colours are added in lockstep, so the i-th colour paints the i-th slice
            // in the sorted order.
            for (CategorySlice slice : entries) {
                pieEntries.add(new PieEntry(slice.value, slice.category.getName()));
                colors.add(slice.category.getColour().getColor());
            }

            //updating our chart
            PieDataSet dataSet = new PieDataSet(pieEntries, "");
            dataSet.setSliceSpace(4f);
            // Selection shift 0 keeps a highlighted slice from growing; touch is also turned off
            // further down.
            dataSet.setSelectionShift(0);
            dataSet.setColors(colors);

            //apply custom settings
            applyChartLayout(context, chart);

            PieData data = new PieData(dataSet);
            data.setValueTextColor(Color.WHITE);
            // Because usePercentValues is set further down, this formatter receives each slice's
            // share in percent rather than its summed amount.
            data.setValueFormatter(new RoundedPercentFormatter(context));
            data.setValueTextSize(10f);

            chart.setData(data);

            //set the center text
            BigDecimal totalForCatType = getTotalForType(context, catType, startDate, endDate);
            if (totalForCatType != null)
                chart.setCenterText(AppHelpers.createPieChartCenterText(context, CurrencyManager.getFormattedAmount(context, totalForCatType),
                        R.color.secondary_text_dark, R.color.primary_text_dark));

            //slice label textsize
            chart.setDrawEntryLabels(true);
            chart.setEntryLabelTextSize(10f);

            chart.setTouchEnabled(false);

            //use percentage instead of raw values
            chart.setUsePercentValues(true);

            //removes chart description
            chart.setDescription(null);

            //sets the size of ring around graph
            chart.setHoleRadius(70f);

            //if value percentage is lower than this then it is not drawn
            chart.setValueThreshold(3);

            //sets glare effect around graph
            chart.setDrawGlare(true);
            chart.setGlareAlpha(130);
            chart.setGlareColor(Color.DKGRAY);

            Legend legend = chart.getLegend();
            // Legend entries wrap onto further lines instead of running off the chart when there
            // are many categories.
            legend.setWordWrapEnabled(true);
            legend.setTextSize(14f);
            legend.setXEntrySpace(context.getResources().getDimension(R.dimen.minimum_margin));
            legend.setForm(Legend.LegendForm.CIRCLE);
            legend.setFormSize(12f);
            //show legend entries in reverse order
            legend.setCustom(reverseLegendEntries(legend.getEntries()));
            chart.animateXY(500, 500);
        } catch (Exception e) {
            // Any failure is logged and leaves the chart in whatever state it had reached.
            Logger.logException("GraphManager fnLoadPieChart() ", e);
        }
    }

    /**
     * Rounds half up with Math.round and formats the number in the saved language's locale, so
     * 45.5 becomes 46%; the language is read again on every call.
     */
    private static class RoundedPercentFormatter extends PercentFormatter {
        private final Context _context;

        RoundedPercentFormatter(Context context) {
            this._context = context;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            String currentLangCode = LanguageManager.getSavedLanguage(_context);
            return NumberFormat.getInstance(new Locale(currentLangCode)).format(Math.round(value))
                    .concat("%");
        }
    }

    /**
     * Pairs a category with its summed amount so that the two stay together while sorting.
     */
    private static class CategorySlice {
        private final Category category;
        private final float value;

        CategorySlice(Category category, float value) {
            this.category = category;
            this.value = value;
        }
    }
}
