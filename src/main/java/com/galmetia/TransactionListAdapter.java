/*
 * Loads money entries for a date range from the main table, or deleted entries from the trash
 * table, into Statement objects and shows them in a RecyclerView as dated cards. Each loading
 * method replaces the shared transactions list, marks the first row of every date so that card
 * shows the day header, and then notifies the view. Binding turns a Statement into text, colours,
 * icons and an optional photo. It also attaches click listeners that hand the row to the host
 * activity picked by the list type or, in the trash list, to a dialog that restores or permanently
 * deletes the entry. Single rows can later be refreshed or removed in place without reloading.
 */
package com.galmetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.managers.CurrencyManager;
import com.galmetia.managers.LanguageManager;
import com.galmetia.managers.MonthManager;
import com.galmetia.managers.WeekdayManager;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;
import com.galmetia.model.Statement;
import com.galmetia.utils.AppHelpers;
import com.galmetia.utils.AppStorage.ListType;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Row adapter whose data is the transactions list, refilled by the reload and search methods; the
 * list type fixed at construction decides which activity receives clicks.
 */
class TransactionListAdapter extends RecyclerView.Adapter
{
    private final String logTag = "TransactionListAdapter";
    /**
     * Used for string resources, the database, toasts and click callbacks, and cast to a specific
     * Activity subclass there, so it must be the hosting activity that matches listType.
     */
    private final Context context;
    private final DatabaseHandler database;
    private final ListType listType;
    /**
     * Null until one of the loading methods runs, which is why getItemCount checks for null; each
     * load swaps in a fresh list instead of clearing the old one.
     */
    private ArrayList<Statement> transactions;

    TransactionListAdapter(Context context, ListType listType)
    {
        this.context = context;
        database = new DatabaseHandler(this.context);
        this.listType = listType;
    }

    private static void dismissDialog(Dialog dialog, View view)
    {
        dialog.dismiss();
    }

    /**
     * Keeps the dialog's "also delete the photo" box meaningful: it can be ticked only under
     * Delete, and choosing Restore unticks it, so going back to Delete starts unticked.
     */
    private static void updateCheckBox(CheckBox checkBox, RadioGroup group, int checkedId)
    {
        switch (checkedId)
        {
            case R.id.radioDelete: checkBox.setEnabled(true);

                break;
            case R.id.radioRestore: checkBox.setEnabled(false);
                checkBox.setChecked(false);

                break;
            default:break;
        }
    }

    // Doubles single quotes so the text can sit inside a SQL string literal. A missing value
    // becomes empty text, not the word "null".
    private static String escapeSql(String value)
    {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Runs when the trash dialog's submit button is pressed. It acts on the chosen radio option,
     * then always deletes the trash row, shows a snackbar, closes the dialog and drops the row
     * from the list.
     */
    private void onTrashConfirm(RadioGroup group, Statement statement, CheckBox checkBox, Dialog dialog, int index, View view)
    {
        try
        {
            Cursor cursor;
            String message = "";
            // The choice is read when the button is pressed, not from the change listener, so an
            // untouched group yields its default checked id.
            int selectedOption = group.getCheckedRadioButtonId();
            switch (selectedOption)
            {
                case R.id.radioDelete:

                    // The photo file is removed only when the box is ticked, and the media scanner
                    // is told about the path only if the removal succeeded, so gallery apps stop
                    // listing it.
                    if(checkBox.isChecked() && (new File(statement.getImagePath())).delete())
                    {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(statement.getImagePath()))));
                    }

                    message = context.getString(R.string.record_deleted_permanently);

                break;
                case R.id.radioRestore:

                    // Restore reads the full trash row by id and copies it into main under the
                    // same id, so the entry comes back with its original identity.
                    cursor = database.executeQuery("select trash_id, trash_comment, trash_amount, trash_date, trash_cat_id, trash_is_auto_added, trash_img_path from trash where trash_id=" + statement.getId());
                    // Assumes the row still exists; if the cursor is empty, the getInt call throws
                    // and the outer catch logs it before any trash row is deleted.
                    cursor.moveToNext();
                    // Amount and date are written as quoted text, as they were read from the
                    // cursor, and every text value goes through escapeSql so quotes and nulls
                    // cannot break the statement.
                    String insertQuery = "insert into main(id, comment, amount, date, cat_id, is_auto_added, img_path) values ("
                            + cursor.getInt(0) + ",'" + escapeSql(cursor.getString(1)) + "','"
                            + escapeSql(cursor.getString(2)) + "','" + escapeSql(cursor.getString(3)) + "',"
                            + cursor.getInt(4) + "," + cursor.getInt(5) + ",'"
                            + escapeSql(cursor.getString(6)) + "')";
                    cursor.close();
                    database.executeNonQuery(insertQuery);

                    Logger.log("Record restored");
                    message = context.getString(R.string.record_restored);

                    break;
                default:break;
            }
            // Shared by both options: after a restore the trash copy is no longer needed, and for
            // a permanent delete this is the delete itself.
            String query = "delete from trash where trash_id=" + statement.getId();
            database.executeNonQuery(query);
            // The cast assumes context is an Activity; the snackbar is anchored to its content
            // view so it appears above the list.
            Snackbar.make(((Activity)context).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
            dialog.dismiss();
            // Removed only after the database work has succeeded; an exception skips this, so the
            // row stays visible.
            removeAt(index);
        }
        catch (Exception e) {Logger.logException(logTag + " dialog.findViewById(R.id.btnSubmit).setOnClickListener:", e);}
    }

    /**
     * Builds the trash confirmation dialog for the row at position and wires its radio group and
     * buttons; the position is captured here and passed on to removeAt.
     */
    private void showTrashDialog(int position)
    {
        final Statement statement = transactions.get(position);
        final Dialog dialog = new Dialog(context);

        AppHelpers.setDialogAttributes(dialog);

        dialog.setContentView(R.layout.trash_message_dialog);
        final CheckBox checkBox = dialog.findViewById(R.id.checkboxTrashDialog);
        final RadioGroup options = dialog.findViewById(R.id.radioGroupTrashDialog);


        // With no stored photo path, the delete-photo box is hidden, so it stays unticked and
        // onTrashConfirm never touches a file.
        if(statement.getImagePath() == null || statement.getImagePath().isEmpty())
        {
            checkBox.setVisibility(View.GONE);
        }

        options.setOnCheckedChangeListener((group, checkedId) -> updateCheckBox(checkBox, group, checkedId));


        dialog.findViewById(R.id.btnSubmit).setOnClickListener(view -> onTrashConfirm(options, statement, checkBox, dialog, position, view));

        dialog.findViewById(R.id.btnCancel).setOnClickListener(view -> dismissDialog(dialog, view));
    }

    @Override
    public int getItemCount()
    {
        // Zero before any load, so the RecyclerView can be attached before data arrives.
        return transactions != null ? transactions.size() : 0;
    }

    /**
     * Fills the list with main entries in the date range that match every space-separated word of
     * keyword. It returns the number of rows found, or 0 after an error. A type of "Income" or
     * "Expense" limits the category type, and any other value, including null, applies no type
     * filter.
     */
    int searchTransactions(Date start, Date end, String keyword, String type)
    {
        transactions = new ArrayList<>();
        int count;
        try
        {
            // Dates are stored as yyyy-MM-dd text, whose alphabetical order matches date order, so
            // BETWEEN on the formatted bounds selects both end days inclusively.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDate = dateFormat.format(start);
            String endDate = dateFormat.format(end);

            // Example: "coffee 5" gives two clauses joined by AND, so a row must contain "coffee"
            // and also "5" in its comment, category name or amount. An empty keyword splits into
            // one empty word, whose '%%' pattern matches every non-null value.
            String[] words = keyword.split(" ");
            StringBuilder builder = new StringBuilder();

            for (String word : words)
            {
                if (builder.length() != 0)
                {
                    builder.append(" AND ");
                }
                // Quotes are doubled because each word is placed inside a LIKE string literal.
                word = word.replace("'", "''");
                builder.append("(main.comment like '%").append(word).append("%' or category.cat_name like '%").append(word).append("%' or main.amount like '%").append(word).append("%')");
            }

            String incomeQuery = "";

            if(type != null && type.equals("Income"))
            {
                incomeQuery = " AND category.cat_type='Income'";
            }

            String expenseQuery = "";

            if(type != null && type.equals("Expense"))
            {
                expenseQuery = " AND category.cat_type='Expense'";
            }

            // Column order differs from reloadAll (date first, id last at index 10), and the
            // cursor indexes below depend on it; color_id is also fetched, and the colour is built
            // with it.
            String query = "select main.date, category.cat_name, main.amount, main.comment,"
                    + " color.color_code, color.color_text_type, main.is_auto_added, main.img_path, color.color_id, category.cat_type, main.id from main, category, color where main.cat_id=category.cat_id AND category.cat_color_id=color.color_id AND main.date BETWEEN '"
                    + startDate + "' AND '" + endDate + "'" + expenseQuery + incomeQuery  + " AND (" + builder.toString() + ") order by main.date desc, main.id desc";

            Cursor cursor = database.executeQuery(query);

            // Taken before reading rows, so the return value is the number of matching rows even
            // if building Statements later fails part way.
            count = cursor.getCount();

            // Rows arrive newest date first, so rows of one date are adjacent and comparing with
            // the previous date is enough to find the first of each group.
            String prevDate = "";

            while (cursor.moveToNext())
            {
                Statement statement = new Statement();
                statement.setId(cursor.getInt(10));
                statement.setAmount(cursor.getString(2));
                statement.setNote(cursor.getString(3));
                statement.setImagePath(cursor.getString(7));
                Category category = new Category();
                category.setName(cursor.getString(1));
                category.setType(cursor.getString(9));
                category.setColour(new CategoryColour(cursor.getString(4), cursor.getInt(5),
                        cursor.getInt(8)));
                statement.setCategory(category);
                statement.setExtraInfo(cursor.getInt(6) == 1 ? context.getString(R.string.auto_added_by_recurring) : "");
                String thisDate = cursor.getString(0);
                statement.setDate(dateFormat.parse(thisDate));
                if (thisDate.equals(prevDate))
                {
                    statement.setFirstOfDate(false);
                }
                else
                {
                    statement.setFirstOfDate(true);
                    prevDate = thisDate;
                }
                transactions.add(statement);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            // The list keeps any rows added before the failure, while the caller receives 0.
            Logger.logException(logTag + " reloadAllForSearch: ", e);
            count = 0;
        }
        // Called after success or failure, so the view always reflects the new list.
        notifyDataSetChanged();
        return count;
    }

    /**
     * Inflates one card per row; viewType is ignored, so every row shares the item_transaction
     * layout.
     */
    public TransactionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View mainGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(mainGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TransactionViewHolder.
        bindViewHolder((TransactionViewHolder) holder, position);
    }

    /**
     * Fills every part of the card on each bind, hiding empty sections and clearing their text or
     * image, because holders are reused for other rows. Any exception is logged and leaves the
     * card partly filled.
     */
    public void bindViewHolder(TransactionViewHolder holder, final int position)
    {
        try
        {
            final Statement statement = transactions.get(position);

            holder.categoryName.setText(statement.getCategoryName());

            // The category type holds category.cat_type. Any value other than "Expense" is drawn as
            // income.
            if(statement.getCategory().getType().equals("Expense"))
            {
                // Text type 0 uses black icons and dark text, and any other text type uses white ones.
                // This matches the text colours set further down.
                if(statement.getCategory().getColour().getTextType() == 0)
                {
                    holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expense_black_18dp, 0, 0, 0);
                }
                else
                {
                    holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expense_white_18dp, 0, 0, 0);
                }
            }
            else
            {
                if(statement.getCategory().getColour().getTextType() == 0)
                {
                    holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_income_black_18dp, 0, 0, 0);
                }
                else
                {
                    holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_income_white_18dp, 0, 0, 0);
                }
            }
            // Amount and day totals go through CurrencyManager so all money text on the card is
            // formatted the same way.
            String amount = CurrencyManager.getFormattedAmount(context, statement.getAmount());
            holder.amount.setText(amount);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(statement.getDate());
            String savedLanguage = LanguageManager.getSavedLanguage(context);
            // Digits follow the saved app language, not the device locale, so the day and year
            // numbers match the app's translated month and weekday names.
            Locale locale = new Locale(savedLanguage);
            NumberFormat numberFormat = NumberFormat.getInstance(locale);
            String day = numberFormat.format(calendar.get(Calendar.DATE));

            holder.date.setText(day);

            // Calendar.DAY_OF_WEEK is 1 for Sunday through 7 for Saturday; that value is the id
            // passed to WeekdayManager.
            String weekday = new WeekdayManager(context).findById(calendar.get(Calendar.DAY_OF_WEEK)).getName();

            holder.day.setText(weekday);

            // Calendar.MONTH counts from 0 for January, and that zero-based index is passed as the
            // id to MonthManager.
            String month = new MonthManager(context).findById(calendar.get(Calendar.MONTH)).getName();
            // Keeps the last two digits of the year: 2024 gives "24", which is parsed to 24 and
            // formatted; 2005 gives "05", parsed to 5, so the header shows "5" with no leading
            // zero.
            String year = numberFormat.format(Long.parseLong(Integer.toString(calendar.get(Calendar.YEAR)).substring(2,4)));

            holder.monthYear.setText(month.concat(" ").concat(year).concat(", "));

            // Totals are shown only when positive; in practice only reloadAll sets them, on the
            // first row of each date, so the other lists show no totals.
            if(statement.getTotalExpense().compareTo(BigDecimal.ZERO) > 0)
            {
                String totalEx = CurrencyManager.getFormattedAmount(context, statement.getTotalExpense());
                holder.totalExpense.setText(totalEx);
                holder.totalExpense.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.totalExpense.setVisibility(View.GONE);
            }

            if(statement.getTotalIncome().compareTo(BigDecimal.ZERO) > 0)
            {
                String totalInc = CurrencyManager.getFormattedAmount(context, statement.getTotalIncome());
                holder.totalIncome.setText(totalInc);
                holder.totalIncome.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.totalIncome.setVisibility(View.GONE);
            }

            if(statement.getNote() != null && !statement.getNote().isEmpty())
            {
                holder.note.setVisibility(View.VISIBLE);
                holder.note.setText(statement.getNote());
            }
            else
            {
                holder.note.setVisibility(View.GONE);
                holder.note.setText("");
            }

            if(statement.getExtraInfo() != null && !statement.getExtraInfo().isEmpty())
            {
                holder.extraInfoContainer.setVisibility(View.VISIBLE);
                // mutate() gives this card its own copy of the shared resource drawable, so
                // tinting it for one category does not recolour every card that uses the same
                // background.
                final GradientDrawable extraInfoDrawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.rounded_bottom_bg);

                extraInfoDrawable.mutate();
                extraInfoDrawable.setColor(AppHelpers.getDarkerColor(statement.getColourValue()));

                holder.extraInfoContainer.setBackground(extraInfoDrawable);

                holder.extraInfo.setText(statement.getExtraInfo());
            }
            else
            {
                holder.extraInfoContainer.setVisibility(View.GONE);
                holder.extraInfo.setText("");
            }

            // A stored path whose file no longer exists is treated like no photo, and the image is
            // cleared so a recycled holder does not show another row's picture.
            if (statement.getImagePath() != null && !statement.getImagePath().isEmpty())
            {
                if (new File(statement.getImagePath()).exists())
                {
                    holder.imageHolder.setVisibility(View.VISIBLE);
                    com.squareup.picasso.Picasso.with(context).load(new File(statement.getImagePath())).fit().centerCrop().into(holder.image);
                }
                else
                {
                    holder.imageHolder.setVisibility(View.GONE);
                    holder.image.setImageBitmap(null);
                }
            }
            else
            {
                holder.imageHolder.setVisibility(View.GONE);
                holder.image.setImageBitmap(null);
            }

            // Only the first row of each date shows the date header, which makes the rows of one
            // day look like a group.
            if (!statement.isFirstOfDate())
            {
                holder.titleHolder.setVisibility(View.GONE);
            }
            else
            {
                holder.titleHolder.setVisibility(View.VISIBLE);
            }

            // The card background must be a LayerDrawable containing a GradientDrawable layer with
            // this id; mutate again keeps the colour change local to this card.
            final GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) holder.actualData.getBackground()).findDrawableByLayerId(R.id.layerContainingColor);
            drawable.mutate();
            drawable.setColor(statement.getColourValue());

            // Only text types 0 and 1 set text colours. Any other text type keeps whatever colours the recycled
            // holder already had.
            switch (statement.getColourTextType())
            {
                case 0:
                    holder.amount.setTextColor(ContextCompat.getColor(context, R.color.primary_text_dark));
                    holder.note.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_dark));
                    holder.extraInfo.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_dark));
                    holder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.primary_text_dark));

                    holder.extraInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh_black_18dp, 0, 0, 0);
                    holder.extraInfo.getCompoundDrawables()[0].setAlpha(140);

                    break;
                case 1:
                    holder.amount.setTextColor(ContextCompat.getColor(context, R.color.primary_text_light));
                    holder.note.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_light));
                    holder.extraInfo.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_light));
                    holder.categoryName.setTextColor(ContextCompat.getColor(context, R.color.primary_text_light));

                    holder.extraInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh_white_18dp, 0, 0, 0);
                    holder.extraInfo.getCompoundDrawables()[0].setAlpha(178);

                    break;
            }

            // Tapping the date adds a transaction on that day, which is offered only in the main
            // transaction list.
            if(this.listType == ListType.TRANSACTION)
            {
                holder.dayDateContainer.setOnClickListener(new DateClickListener(position));
            }

            // Listeners hold the position at bind time; this is why removeAt rebinds the rows
            // after a removal.
            holder.actualData.setOnClickListener(new ActionClickListener(position));

        }
        catch (Exception e) {Logger.logException(logTag + " onBindViewHolder: ", e);}
    }

    /**
     * Fills the list with every main entry in the date range, newest first. As it goes, it adds
     * each row's amount to the expense or income total of the first row of its date.
     */
    void reloadAll(Date start, Date end)
    {
        try
        {
            transactions = new ArrayList<>();
            // Points at the first row of the current date, the one whose card shows that day's
            // totals.
            Statement prevStatement = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDate = dateFormat.format(start);
            String endDate = dateFormat.format(end);

            // Here id is column 0 and cat_type is column 9; updateAt uses this same column order.
            String query = "select main.id, main.date, category.cat_name, main.amount, main.comment,"
                    + " color.color_code, color.color_text_type, main.is_auto_added, main.img_path, category.cat_type from main, category, color where main.cat_id=category.cat_id AND category.cat_color_id=color.color_id AND main.date BETWEEN '"
                    + startDate + "' AND '" + endDate + "' order by main.date desc, main.id desc";

            Cursor cursor = database.executeQuery(query);

            String prevDate = "";
            while (cursor.moveToNext())
            {
                Statement statement = new Statement();
                statement.setId(cursor.getInt(0));
                statement.setAmount(cursor.getString(3));
                statement.setNote(cursor.getString(4));
                statement.setImagePath(cursor.getString(8));
                Category category = new Category();
                category.setName(cursor.getString(2));
                category.setType(cursor.getString(9));
                category.setColour(new CategoryColour(cursor.getString(5), cursor.getInt(6)));
                statement.setCategory(category);
                statement.setExtraInfo(cursor.getInt(7) == 1 ? context.getString(R.string.auto_added_by_recurring) : "");
                String thisDate = cursor.getString(1);
                statement.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(thisDate));

                // The first entry of each date carries that day's expense and income totals
                if (thisDate.equals(prevDate))
                {
                    statement.setFirstOfDate(false);
                    // Example: rows on one date of 12 expense, 5 expense and 30 income give the
                    // first row a total expense of 17 and a total income of 30. A category type
                    // other than "Expense" counts as income.
                    if (prevStatement != null)
                    {
                        if(statement.getCategory().getType().equals("Expense"))
                        {
                            prevStatement.setTotalExpense(prevStatement.getTotalExpense().add(statement.getAmount()));
                        }
                        else
                        {
                            prevStatement.setTotalIncome(prevStatement.getTotalIncome().add(statement.getAmount()));
                        }
                    }
                }
                else
                {
                    statement.setFirstOfDate(true);

                    // A new date starts its totals from this row's own amount.
                    if(statement.getCategory().getType().equals("Expense"))
                    {
                        statement.setTotalExpense(statement.getAmount());
                    }
                    else
                    {
                        statement.setTotalIncome(statement.getAmount());
                    }

                    prevStatement = statement;
                    prevDate = thisDate;
                }
                transactions.add(statement);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Logger.logException(logTag + " reloadAll: ", e);
        }
        notifyDataSetChanged();
    }

    /**
     * Same as the search loader without keywords or type: every main entry in the date range whose
     * category id equals categoryId, grouped by date and without day totals.
     */
    void reloadForCategory( Date start, Date end, int categoryId)
    {
        try
        {
            transactions = new ArrayList<>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDate = dateFormat.format(start);
            String endDate = dateFormat.format(end);

            // Uses the same column order as searchTransactions, so the cursor indexes below match
            // it.
            String query = "select main.date, category.cat_name, main.amount, main.comment,"
                    + " color.color_code, color.color_text_type, main.is_auto_added, main.img_path, color.color_id, category.cat_type, main.id from main, category, color where main.cat_id=category.cat_id AND category.cat_color_id=color.color_id AND main.date BETWEEN '"
                    + startDate + "' AND '" + endDate + "' AND main.cat_id=" + categoryId + " order by main.date desc, main.id desc";

            Cursor cursor = database.executeQuery(query);

            String prevDate = "";
            while (cursor.moveToNext())
            {
                Statement statement = new Statement();
                statement.setId(cursor.getInt(10));
                statement.setAmount(cursor.getString(2));
                statement.setNote(cursor.getString(3));
                statement.setImagePath(cursor.getString(7));
                Category category = new Category();
                category.setName(cursor.getString(1));
                category.setType(cursor.getString(9));
                category.setColour(new CategoryColour(cursor.getString(4), cursor.getInt(5),
                        cursor.getInt(8)));
                statement.setCategory(category);
                statement.setExtraInfo(cursor.getInt(6) == 1 ? context.getString(R.string.auto_added_by_recurring): "");
                String thisDate = cursor.getString(0);
                statement.setDate(dateFormat.parse(thisDate));
                if (thisDate.equals(prevDate))
                {
                    statement.setFirstOfDate(false);
                }
                else
                {
                    statement.setFirstOfDate(true);
                    prevDate = thisDate;
                }
                transactions.add(statement);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Logger.logException(logTag + " reloadAll: ", e);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Fills the list from the trash table for the date range, grouped by date like the other
     * lists. It has no colour join, and the trash entries get no day totals.
     */
    void reloadTrash(Date start, Date end)
    {
        try
        {
            transactions = new ArrayList<>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDate = dateFormat.format(start);
            String endDate = dateFormat.format(end);

            // Only trash and category are joined, so a trash row whose category no longer exists
            // is not listed.
            String query = "select trash.trash_id, trash.trash_date, category.cat_name, trash.trash_amount, trash.trash_comment,"
                    + " trash.trash_is_auto_added, trash.trash_img_path, category.cat_type from trash, category where trash.trash_cat_id=category.cat_id AND trash.trash_date BETWEEN '"
                    + startDate + "' AND '" + endDate + "' order by trash.trash_date desc, trash.trash_id desc";

            Cursor cursor = database.executeQuery(query);

            String prevDate = "";
            while (cursor.moveToNext())
            {
                Statement statement = new Statement();
                statement.setId(cursor.getInt(0));
                statement.setAmount(cursor.getString(3));
                statement.setNote(cursor.getString(4));
                statement.setImagePath(cursor.getString(6));
                Category category = new Category();
                category.setName(cursor.getString(2));
                category.setType(cursor.getString(7));
                // Every trash row gets the same grey colour with text type 1, which selects the
                // light text colours and white icons when bound.
                category.setColour(new CategoryColour(context, R.color.grey_600, 1));
                statement.setCategory(category);
                statement.setExtraInfo(cursor.getInt(5) == 1 ? context.getString(R.string.auto_added_by_recurring) : "");
                String thisDate = cursor.getString(1);
                statement.setDate(dateFormat.parse(thisDate));
                if (thisDate.equals(prevDate))
                {
                    statement.setFirstOfDate(false);
                }
                else
                {
                    statement.setFirstOfDate(true);
                    prevDate = thisDate;
                }
                transactions.add(statement);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Logger.logException(logTag + " reloadAll: ", e);
        }
        notifyDataSetChanged();
    }

    /**
     * This refreshes one row in place from main by id. Its first-of-date flag and the day totals are
     * left as they were, so a changed date or amount does not regroup rows or recompute totals.
     */
    void updateAt (int index)
    {
        try
        {
            // Only the id is taken from the old row; every other shown field is overwritten from
            // the database.
            Statement statement = transactions.get(index);
            String query = "select main.id, main.date, category.cat_name, main.amount, main.comment,"
                    + " color.color_code, color.color_text_type, main.is_auto_added, main.img_path, category.cat_type from main, category, color where color.color_id=category.cat_color_id AND main.cat_id=category.cat_id AND main.id="
                    + statement.getId();
            Cursor cursor = database.executeQuery(query);
            // Assumes the id still exists in main with a valid category and colour; otherwise
            // reading the cursor throws, the catch logs it, and the row keeps its old data.
            cursor.moveToNext();
            statement.setNote(cursor.getString(4));
            statement.setAmount(cursor.getString(3));
            statement.setImagePath(cursor.getString(8));
            Category category = new Category();
            category.setName(cursor.getString(2));
            category.setType(cursor.getString(9));
            category.setColour(new CategoryColour(cursor.getString(5), cursor.getInt(6)));
            statement.setCategory(category);
            statement.setExtraInfo(cursor.getInt(7) == 1 ? context.getString(R.string.auto_added_by_recurring) : "");
            String thisDate = cursor.getString(1);
            statement.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(thisDate));
            cursor.close();
            // Rebinds only this row; neighbouring rows and their headers are not touched.
            notifyItemChanged(index);
        }
        catch (Exception e)
        {Logger.logException(logTag + "updateAt: " , e);}
    }

    void removeAt(int index)
    {
        // The next entry of the same date becomes the date's first entry
        if (transactions.get(index).isFirstOfDate() && index + 1 != transactions.size())
        {
            // If the next row is a different date, it is already marked first, so setting the flag
            // again changes nothing.
            transactions.get(index + 1).setFirstOfDate(true);
        }
        transactions.remove(index);
        notifyItemRemoved(index);
        // Rebinds the rows from index onward so their click listeners pick up the shifted
        // positions.
        notifyItemRangeChanged(index, transactions.size());
    }

    /**
     * Looks up each card view once when the holder is created, so binding does not search the
     * layout again.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder
    {
        final TextView totalExpense;
        final TextView date;
        final TextView day;
        final TextView totalIncome;
        final TextView monthYear;
        final ImageView image;
        final CardView imageHolder;
        final LinearLayout extraInfoContainer;
        final TextView extraInfo;
        final View actualData;
        final View root;
        final LinearLayout titleHolder;
        final LinearLayout dayDateContainer;
        final TextView note;
        final TextView amount;
        final TextView categoryName;

        TransactionViewHolder(View view)
        {
            super(view);

            categoryName = view.findViewById(R.id.textViewTransCatName);
            amount = view.findViewById(R.id.textViewTransAmt);
            totalExpense = view.findViewById(R.id.textViewTransTotalExp);
            totalIncome = view.findViewById(R.id.textViewTransTotalInc);
            note = view.findViewById(R.id.textViewTransNote);
            extraInfo = view.findViewById(R.id.textViewTransExtraInfo);
            date = view.findViewById(R.id.textViewTransDate);
            day = view.findViewById(R.id.textViewTransDay);
            monthYear = view.findViewById(R.id.textViewTransMonthYear);
            image = view.findViewById(R.id.imageViewTransactionItem);
            imageHolder = view.findViewById(R.id.cardViewImageHolder);
            extraInfoContainer = view.findViewById(R.id.linearLayoutTransExtraInfo);
            actualData = view.findViewById(R.id.linearLayoutActualData);
            titleHolder = view.findViewById(R.id.linearLayoutTransTitleHolder);
            dayDateContainer = view.findViewById(R.id.transDayDateContainer);
            root = view.findViewById(R.id.rootTransactionItem);
        }
    }

    /**
     * Sends the tapped row's date to MainActivity so a new transaction can start on that day;
     * context must be a MainActivity.
     */
    private class DateClickListener implements View.OnClickListener
    {
        final int position;

        DateClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // The position is the one captured at bind time, so it stays correct only while rows
            // are rebound after a removal.
            Statement statement = transactions.get(position);

            if(listType == ListType.TRANSACTION)
            {
                ((MainActivity)context).addTransactionOnDate(statement.getDate());
            }
        }
    }

    /**
     * Sends a tapped card to the activity matching listType; each cast assumes the adapter was
     * created by that activity. In the trash list, the tap opens the trash dialog instead.
     */
    private class ActionClickListener implements View.OnClickListener
    {
        final int position;

        ActionClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            Statement statement = transactions.get(position);

            switch (listType)
            {
                case TRANSACTION: ((MainActivity)context).onTransactionItemClicked(v, position, statement); break;
                case FILTERED_TRANS: ((FilteredRecordActivity)context).onTransactionItemClicked(v, position, statement); break;
                case SEARCH: ((SearchActivity)context).onTransactionItemClicked(v, position, statement); break;
                case TRASH: showTrashDialog(position); break;
                default:break;
            }
        }
    }
}
