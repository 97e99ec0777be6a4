/*
 * Shows a form for one row of the category table in the app's SQLite database. onCreate opens the
 * database and reads the colour table into colours, adding one circle view per colour. When
 * editing, it then fills the form from the passed category. selectColour keeps selectedColour, an
 * index into colours, in step with the marked circle, and save and delete read it and the form to
 * write the table. Each outcome sets a result code and ExtraOperationSuccessText before finishing,
 * and onDestroy closes the database that all these methods share.
 */
package com.galmetia;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solvaria.Logger;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;

import java.util.ArrayList;

/**
 * Adds a category, or edits or deletes the one passed in ExtraDataObject when IsEditMode is true.
 * The result codes are read by MainActivity.onActivityResult: 9 added, 7 edited (with
 * IsFavoriteChanged), 8 deleted, each with ExtraOperationSuccessText.
 */
public class AddCategoryActivity extends CustomActivity {
    /**
     * Opened in onCreate and closed in onDestroy; save and delete both write through it.
     */
    private SQLiteDatabase db;
    /**
     * Null when adding and set only in edit mode, so save and the form setup branch on null to
     * choose insert or update.
     */
    private Category category;
    private EditText nameEdit;
    private RadioButton expenseRadio;
    private CheckBox favoriteCheck;
    private LinearLayout colourLayout;
    /**
     * Each colour is added here and to colourLayout in the same loop pass, so a list position is
     * also the child index of its circle view.
     */
    private final ArrayList<CategoryColour> colours = new ArrayList<>();
    /**
     * A position in colours, not a color_id; it stays 0, the first colour by color_id, when adding
     * or when the category's colour is not found.
     */
    private int selectedColour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_category);

        db = openOrCreateDatabase("MonitoDB.sqlite", MODE_PRIVATE, null);
        nameEdit = findViewById(R.id.editTextCategoryName);
        expenseRadio = findViewById(R.id.radioCategoryExpense);
        favoriteCheck = findViewById(R.id.checkBoxCategoryFavorite);
        colourLayout = findViewById(R.id.layoutCategoryColours);
        View deleteButton = findViewById(R.id.buttonDeleteCategory);

        // Read before the colour loop, because that loop compares each colour with the category's
        // colour to find the starting selection.
        if (getIntent().getBooleanExtra("IsEditMode", false))
            category = (Category) getIntent().getSerializableExtra("ExtraDataObject");

        // Colour ids are kept as the index of CategoryColour, as the lists do
        Cursor cursor = db.rawQuery("select color_id, color_code, color_text_type from color order by color_id", null);
        while (cursor.moveToNext()) {
            CategoryColour colour = new CategoryColour(cursor.getString(1), cursor.getInt(2), cursor.getInt(0));
            // The position is taken before the add, so a match on the sixth row read gives
            // selectedColour 5.
            if (category != null && colour.getIndex() == category.getColour().getIndex())
                selectedColour = colours.size();
            colours.add(colour);
            ImageView colourView = new ImageView(this);
            int size = getResources().getDimensionPixelSize(R.dimen.avatar_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.minimum_margin));
            // mutate() gives this circle its own drawable state, so setColor on it does not
            // recolour the circles that share the same resource.
            GradientDrawable circle = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.circle_black_bg).mutate();
            circle.setColor(colour.getColor());
            colourView.setBackground(circle);
            colourView.setScaleType(ImageView.ScaleType.CENTER);
            // A final copy of the index just added, for the click lambda to capture.
            final int position = colours.size() - 1;
            colourView.setOnClickListener(v -> selectColour(position));
            colourLayout.addView(colourView, params);
        }
        cursor.close();

        if (category != null) {
            ((TextView) findViewById(R.id.textViewCategoryTitle)).setText(R.string.edit_category);
            nameEdit.setText(category.getName());
            // Only the income button is set here; for "Expense" the radio group keeps its layout
            // state.
            if (!"Expense".equals(category.getType()))
                ((RadioButton) findViewById(R.id.radioCategoryIncome)).setChecked(true);
            favoriteCheck.setChecked(category.getFavorite() == 1);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // Runs after the type buttons are set, so the icon on the chosen colour matches the
        // category's type.
        selectColour(selectedColour);

        ((RadioGroup) findViewById(R.id.radioGroupCategoryType)).setOnCheckedChangeListener((group, checkedId) -> selectColour(selectedColour));
        findViewById(R.id.buttonSaveCategory).setOnClickListener(v -> save());
        deleteButton.setOnClickListener(v -> delete());
    }

    // The chosen colour shows the category's type icon, drawn as the category lists draw it
    private void selectColour(int position) {
        selectedColour = position;
        // Clears the icon on every circle but the chosen one. A text type of 0 picks the black
        // icon; any other value picks the white one.
        for (int i = 0; i < colourLayout.getChildCount(); i++) {
            ImageView colourView = (ImageView) colourLayout.getChildAt(i);
            if (i != position) {
                colourView.setImageDrawable(null);
            } else if (expenseRadio.isChecked()) {
                colourView.setImageResource(colours.get(i).getTextType() == 0 ? R.drawable.ic_expense_black_24dp : R.drawable.ic_expense_white_24dp);
            } else {
                colourView.setImageResource(colours.get(i).getTextType() == 0 ? R.drawable.ic_income_black_24dp : R.drawable.ic_income_white_24dp);
            }
        }
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed first, so a blank or whitespace-only name is rejected and the
        // activity stays open.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.enter_category_name, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            boolean isFavorite = favoriteCheck.isChecked();
            ContentValues values = new ContentValues();
            values.put("cat_name", name);
            values.put("cat_type", expenseRadio.isChecked() ? "Expense" : "Income");
            // Stores the colour's index (its color_id), not its position in the list.
            values.put("cat_color_id", colours.get(selectedColour).getIndex());
            values.put("cat_is_fav", isFavorite ? 1 : 0);
            Intent result = new Intent();
            if (category == null) {
                // A new category starts with a record count of zero.
                values.put("cat_count", 0);
                db.insertOrThrow("category", null, values);
                result.putExtra("ExtraOperationSuccessText", R.string.category_added);
                setResult(9, result);
            } else {
                db.update("category", values, "cat_id=?", new String[]{String.valueOf(category.getId())});
                result.putExtra("ExtraOperationSuccessText", R.string.category_updated);
                // True only when the checkbox differs from the favourite value stored when editing
                // began.
                result.putExtra("IsFavoriteChanged", isFavorite != (category.getFavorite() == 1));
                setResult(7, result);
            }
            finish();
        } catch (Exception e) {
            Logger.logException("AddCategoryActivity save", e);
        }
    }

    // The category's records (trashed ones too) and recurring entries move to the built-in catch-all of its stored type
    private void delete() {
        // The catch-all follows the stored type, not the radio button, since records were filed
        // under that type.
        String catchAll = "Expense".equals(category.getType()) ? "Other expenses" : "Other incomes";
        String id = String.valueOf(category.getId());
        // The three moves and the delete commit together or not at all.
        db.beginTransaction();
        try {
            // The catch-all category is found by its name to get its id.
            Cursor cursor = db.rawQuery("select cat_id from category where cat_name=?", new String[]{catchAll});
            cursor.moveToFirst();
            // The catch-all id comes first and the old id second, in the order of each "set ...=?
            // where ...=?" statement.
            String[] args = {cursor.getString(0), id};
            cursor.close();
            db.execSQL("update main set cat_id=? where cat_id=?", args);
            db.execSQL("update recurrence set recur_cat_id=? where recur_cat_id=?", args);
            db.execSQL("update trash set trash_cat_id=? where trash_cat_id=?", args);
            db.delete("category", "cat_id=?", new String[]{id});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException("AddCategoryActivity delete", e);
            // Without setTransactionSuccessful the finally block's endTransaction rolls back every
            // step, and returning skips the result.
            return;
        } finally {
            db.endTransaction();
        }
        // The result is set only after the transaction has been committed.
        Intent result = new Intent();
        result.putExtra("ExtraOperationSuccessText", R.string.category_deleted);
        setResult(8, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }
}
