/*
 * Shows recurring transactions as coloured cards in a RecyclerView. reloadAll joins the
 * recurrence, category and color tables into a fresh list of Transactions, and updateAt re-reads
 * one row by id into the existing object. Both paths parse recur_on and pass it to
 * setItemRepeatInfo, which stores the repeat text that bindItem later displays. removeAt only
 * changes the in-memory list. Card clicks go to the hosting MainActivity with the clicked item.
 */
package com.galmetia;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.managers.CurrencyManager;
import com.galmetia.managers.LanguageManager;
import com.galmetia.managers.MonthManager;
import com.galmetia.managers.WeekdayManager;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;
import com.galmetia.model.Transaction;
import com.galmetia.utils.AppHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class RecurrenceListAdapter extends RecyclerView.Adapter {

    private final String tag = "RecurrenceListAdapter";
    /**
     * Built from the same context in the constructor; reloadAll and updateAt run their queries
     * through it.
     */
    private final DatabaseHandler database;

    /**
     * Null until reloadAll first runs, which getItemCount reports as 0 items; its indexes are the
     * adapter positions used by binding, clicks, removeAt and updateAt.
     */
    private ArrayList<Transaction> recurrences;
    private final Context context;

    RecurrenceListAdapter(Context context) {
        this.context = context;
        this.database = new DatabaseHandler(this.context);
    }

    @Override
    public int getItemCount() {
        if (recurrences != null) {
            return this.recurrences.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view to the list itself.
     */
    public RecurrenceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_recur, parent, false);
        return new RecurrenceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecurrenceViewHolder) holder, position);
    }

    /**
     * The note field holds recur_note and the repeatInfo holds the repeat text built by
     * setItemRepeatInfo. The note row is hidden when the note is empty; getNote() must not be null
     * here or isEmpty throws.
     */
    public void bindItem(final RecurrenceViewHolder holder, final int position) {
        // The item was filled by reloadAll or updateAt, so its repeat text is whatever
        // setItemRepeatInfo stored; that method sets none for recurrence types outside 1 to 4.
        final Transaction recurrence = recurrences.get(position);
        int textColor;

        holder.catNameView.setText(recurrence.getCategoryName());
        holder.amountView.setText(CurrencyManager.getFormattedAmount(context, recurrence.getAmount()));
        holder.repeatInfoView.setText(recurrence.getRepeatInfo());
        // Both branches set visibility because holders are recycled; a holder that showed a note
        // for an earlier row must be hidden again here.
        if(!recurrence.getNote().isEmpty()){
            holder.noteView.setVisibility(View.VISIBLE);
            holder.noteView.setText(recurrence.getNote());
        }else{
            holder.noteView.setVisibility(View.GONE);
            holder.noteView.setText("");
        }

        // One category colour tints the avatar icon and fills the card, and a darker shade of it
        // backs the repeat line below.
        int colorCode =  recurrence.getColourValue();
        //Set avatar
        holder.avatarView.setColorFilter(colorCode);
        //Set Card background colour
        holder.cardView.setCardBackgroundColor(colorCode);
        // Each bind makes a listener holding this position; the click looks the item up in
        // recurrences again at that index.
        holder.cardView.setOnClickListener(new RecurrenceClickListener(position));

        // Only the exact string "Expense" gets the expense icon; any other category type gets the
        // income icon.
        if(recurrence.getCategoryType().equals("Expense")){
            holder.avatarView.setImageResource(R.drawable.ic_expense_black_24dp);
        }else{
            holder.avatarView.setImageResource(R.drawable.ic_income_black_24dp);
        }

        //Set text colours based on category color
        if (recurrence.getColourTextType() == 0){
            holder.avatarView.setBackground(ContextCompat.getDrawable(context,R.drawable.circle_black_bg));
            textColor = ContextCompat.getColor(context,R.color.primary_text_dark);
            holder.noteView.setTextColor(ContextCompat.getColor(context,R.color.secondary_text_dark));
            holder.repeatInfoView.setTextColor(ContextCompat.getColor(context,R.color.secondary_text_dark));
            holder.repeatInfoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh_black_18dp,0,0,0);
            // getCompoundDrawables returns left, top, right and bottom, so index 0 is the refresh
            // icon set on the left just above.
            holder.repeatInfoView.getCompoundDrawables()[0].setAlpha(140);
        } else{
            holder.avatarView.setBackground(ContextCompat.getDrawable(context,R.drawable.circle_white_bg));
            textColor = ContextCompat.getColor(context,R.color.primary_text_light);
            holder.noteView.setTextColor(ContextCompat.getColor(context,R.color.secondary_text_light));
            holder.repeatInfoView.setTextColor(ContextCompat.getColor(context,R.color.secondary_text_light));
            holder.repeatInfoView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh_white_18dp,0,0,0);
            holder.repeatInfoView.getCompoundDrawables()[0].setAlpha(178);
        }

        // Both branches above assign textColor, so it always holds a value here.
        holder.catNameView.setTextColor(textColor);
        holder.amountView.setTextColor(textColor);
        holder.repeatInfoView.setBackgroundColor(AppHelpers.getDarkerColor(recurrence.getColourValue()));
    }

    /**
     * Looks up each child view once per inflated row, so binding a recycled row does not repeat
     * findViewById.
     */
    static class RecurrenceViewHolder extends RecyclerView.ViewHolder {

        final TextView amountView;
        final TextView catNameView;
        final TextView noteView;
        final TextView repeatInfoView;
        final ImageView avatarView;
        final CardView cardView;

        RecurrenceViewHolder(View itemView) {

            super(itemView);

            this.amountView = itemView.findViewById(R.id.recurItemAmount);
            this.catNameView = itemView.findViewById(R.id.recurItemCatName);
            this.noteView = itemView.findViewById(R.id.recurItemNote);
            this.repeatInfoView = itemView.findViewById(R.id.recurItemRepeatInfo);
            this.avatarView = itemView.findViewById(R.id.imageViewRecurAvatar);
            this.cardView = itemView.findViewById(R.id.rootCardRecurItem);
        }
    }

    /**
     * The context is cast to MainActivity on click, so the adapter must be created with that
     * activity as its context or the click throws ClassCastException.
     */
    private class RecurrenceClickListener implements View.OnClickListener {
        final int position;

        RecurrenceClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            MainActivity activity = ((MainActivity)context);
            // The position is the one from bind time; removeAt calls notifyItemRangeChanged so
            // later rows are rebound with their shifted positions.
            activity.onRecurrenceItemClicked(view, position, recurrences.get(position));
        }
    }

    /**
     * Fills repeatWhen (the when-part), periodName (the period name) and repeatInfo (the full sentence)
     * from recurType: 1 daily, 2 weekly, 3 monthly, 4 yearly. Any other type returns early and
     * leaves all three unchanged. An exception is logged and the transaction may be left partly
     * filled.
     */
    private void setItemRepeatInfo(Transaction transaction, int recurType, Calendar cal) {
        try{
            final String itemRepeatInfo;
            String timePattern;
            String itemTime;
            switch (recurType) {
                case 1:
                    // "hh:mm a" is 12-hour time with a marker, so 18:05 formats as 06:05 PM in
                    // English; the locale comes from the saved language, so the marker follows it.
                    timePattern = "hh:mm a";
                    itemTime = new SimpleDateFormat(timePattern, new Locale(LanguageManager.getSavedLanguage(context))).format(cal.getTime());
                    transaction.setRepeatWhen(itemTime);
                    transaction.setPeriodName(context.getString(R.string.every_day));
                    itemRepeatInfo = context.getString(R.string.every_day_at, transaction.getRepeatWhen());
                    break;
                case 2:
                    String itemDayOfWeek;
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and that
                    // number is the id passed to WeekdayManager.
                    itemDayOfWeek = new WeekdayManager(context).findById(cal.get(Calendar.DAY_OF_WEEK)).getName();
                    transaction.setRepeatWhen(itemDayOfWeek);
                    transaction.setPeriodName(context.getString(R.string.every_week));
                    itemRepeatInfo = context.getString(R.string.every_week_on, itemDayOfWeek);
                    break;
                case 3:
                    // Calendar.DATE is the day of the month, e.g. 3 on the third, which
                    // AppHelpers.formatOrdinalDay turns into the ordinal text.
                    int itemDayOfMonth = cal.get(Calendar.DATE);
                    transaction.setRepeatWhen(AppHelpers.formatOrdinalDay(itemDayOfMonth));
                    transaction.setPeriodName(context.getString(R.string.every_month));
                    itemRepeatInfo = context.getString(R.string.of_every_month, transaction.getRepeatWhen());
                    break;
                case 4:
                    int itemDayOfYear = cal.get(Calendar.DATE);
                    // Calendar.MONTH is zero-based, so the id passed to MonthManager is 0 to 11;
                    // for 14 March the values are 14 and 2, and the when-part is 14, a space, then
                    // the month name.
                    int itemMonthOfYear = cal.get(Calendar.MONTH);
                    String monthName = new MonthManager(context).findById(itemMonthOfYear).getName();
                    transaction.setRepeatWhen(itemDayOfYear + " " + monthName);
                    transaction.setPeriodName(context.getString(R.string.every_year));
                    itemRepeatInfo = context.getString(R.string.every_year_on, transaction.getRepeatWhen());
                    break;
                default:
                    return;
            }
            // The local is definitely assigned here, because each of the four cases sets it and
            // the default returns before this line.
            transaction.setRepeatInfo(itemRepeatInfo);
        }catch(Exception e){
            // The exception is logged and swallowed, so reloadAll still adds this item to the list
            // even when its repeat text was not set.
            Logger.logException(tag + "fnSetItemRepeatInfoAndOtherData: ", e);
        }
    }

    /**
     * Replaces the whole list with one Transaction per recurrence row joined to its category and
     * colour, then redraws every row.
     */
    void reloadAll() {
        Cursor cursor = null;
        try {
            // The new list is assigned before querying, so if the query or any row fails the
            // adapter keeps only the rows read before the failure and notifyDataSetChanged is
            // skipped.
            this.recurrences = new ArrayList<>();
            // This column order fixes the indexes read below: 0 note, 1 amount, 2 category name, 3
            // recur type, 4 recur_on, 5 recur_id, 6 category type, 7 colour code, 8 text type, 9
            // colour id.
            cursor = this.database.executeQuery(
                            "select recur_note, recur_amount, category.cat_name, recur_type, " +
                            "recur_on, recur_id, category.cat_type, color.color_code, " +
                            "color.color_text_type, color.color_id " +
                            "from recurrence, category, color " +
                            "where recurrence.recur_cat_id=category.cat_id AND" +
                            " category.cat_color_id=color.color_id");
            while(cursor.moveToNext()) {
                Transaction recurrence = new Transaction();
                recurrence.setNote(cursor.getString(0));
                recurrence.setAmount(cursor.getString(1));
                recurrence.setId(cursor.getInt(5));
                Category category = new Category();
                category.setName(cursor.getString(2));
                category.setType(cursor.getString(6));
                category.setColour(new CategoryColour(cursor.getString(7),cursor.getInt(8),cursor.getInt(9)));
                recurrence.setCategory(category);
                recurrence.setDueDateTime(cursor.getString(4));
                // recur_on must match yyyy-MM-dd HH:mm; a ParseException jumps to the catch and
                // stops the loop, so no later rows are loaded.
                final Date dueDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(cursor.getString(4));
                // Calendar.getInstance uses the default time zone, the same one the parser used,
                // so the fields read in setItemRepeatInfo give the stored wall-clock time.
                final Calendar dueCalendar = Calendar.getInstance();
                dueCalendar.setTime(dueDate);
                setItemRepeatInfo(recurrence,cursor.getInt(3),dueCalendar);
                recurrences.add(recurrence);
            }
            this.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.logException(tag + "reloadAll: ",e);
        } finally {
            // The cursor is closed on success and on failure alike.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Touches only the in-memory list, not the database. The range notification rebinds rows from
     * position onward, so their click listeners get the shifted positions.
     */
    void removeAt(int position) {
        recurrences.remove(position);
        this.notifyItemRemoved(position);
        this.notifyItemRangeChanged(position, recurrences.size());
    }

    /**
     * Re-reads the recurrence whose id matches the item at position and updates that same
     * Transaction object, then redraws only that row.
     */
    void updateAt(int position) {
        Cursor cursor = null;
        try {
            Transaction recurrence = recurrences.get(position);
            // Unlike reloadAll this query has no recur_id column, so the indexes shift: 4
            // recur_on, 5 category type, 6 colour code, 7 text type, 8 colour id.
            String query =  "select recur_note, recur_amount, category.cat_name, recur_type, " +
                            "recur_on, category.cat_type, color.color_code, " +
                            "color.color_text_type, color.color_id " +
                            "from recurrence, category, color " +
                            "where recurrence.recur_cat_id=category.cat_id AND" +
                            " category.cat_color_id=color.color_id AND " +
                            "recur_id="+recurrence.getId();

            cursor = this.database.executeQuery(query);
            // The result of moveToNext is not checked; with no matching row the first getString
            // throws, the catch logs it, and the item stays as it was.
            cursor.moveToNext();
            recurrence.setNote(cursor.getString(0));
            recurrence.setAmount(cursor.getString(1));
            recurrence.setDueDateTime(cursor.getString(4));
            Category category = new Category();
            category.setName(cursor.getString(2));
            category.setType(cursor.getString(5));
            category.setColour(new CategoryColour(cursor.getString(6),cursor.getInt(7),cursor.getInt(8)));
            recurrence.setCategory(category);
            final Date dueDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(cursor.getString(4));
            final Calendar dueCalendar = Calendar.getInstance();
            dueCalendar.setTime(dueDate);
            setItemRepeatInfo(recurrence,cursor.getInt(3),dueCalendar);
            // The card is redrawn only after all fields are set; a failure before this line leaves
            // the row as last drawn.
            this.notifyItemChanged(position);
        } catch (Exception e) {
            Logger.logException(tag + "updateAt: ", e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
