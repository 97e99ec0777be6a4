/*
 * Drives the category screen end to end through MainActivity with Robolectric. A click on a
 * category row or on the add button must start AddCategoryActivity for a result. The helpers build
 * that activity from the captured intent, operate its form, and hand the result back so
 * MainActivity reloads its list. Assertions read both the visible RecyclerView rows and the same
 * SQLite file the app writes. open() stores the started intent in a field that back() needs, so
 * each open() must be followed by back() before the next open().
 */
package com.galmetia;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AddCategoryActivityTest {
    /**
     * SQL condition matching every category except the three built-in catch-alls. Deleting with it
     * leaves only those three, which are also where the delete test expects records of deleted
     * categories to land.
     */
    private static final String USER_CATEGORIES = "cat_name not in ('Other expenses','Other incomes','Opening balance')";
    private MainActivity main;
    private SQLiteDatabase db;
    /**
     * Intent captured by open(); back() passes it to receiveResult so MainActivity can match the
     * result to the request it made.
     */
    private Intent request;

    @Before
    public void start() {
        // Granted before the activity is built, so start-up already holds storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Opens the app's own database file directly, so rows can be seeded and what the screens
        // wrote can be checked.
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("MonitoDB.sqlite", 0, null);
    }

    @After
    public void close() {
        db.close();
    }

    private static void idle() {
        // Runs queued main-looper work, such as list refreshes posted after a navigation or a
        // result.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows; the delete
     * test relies on that null to prove names are gone.
     */
    private String one(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void showCategories() {
        NavigationView nav = main.findViewById(R.id.mainNavigationView);
        // Goes through the same handler a drawer tap would, so the categories view replaces the
        // current screen.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.navMenuItemCategories));
        idle();
    }

    private List<String> listed() {
        RecyclerView list = main.findViewById(R.id.listCategories);
        List<String> names = new ArrayList<>();
        // Reads names from child views in display order; a null list, which the empty-categories
        // case shows, yields an empty list.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewCatName)).getText().toString());
        return names;
    }

    private View row(String name) {
        RecyclerView list = main.findViewById(R.id.listCategories);
        // indexOf gives -1 for a name not listed, and getChildAt(-1) then returns null.
        return list.getChildAt(listed().indexOf(name));
    }

    // Clicks the view that starts the screen and builds the screen from the started intent
    private AddCategoryActivity open(View clicked) {
        clicked.performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Fails early if the click started some other screen.
        assertEquals(AddCategoryActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(AddCategoryActivity.class, request).setup().get();
    }

    // Hands the finished screen's result back to MainActivity and returns its result code
    private int back(AddCategoryActivity add) {
        // The save or delete click must already have finished the screen before its result is
        // read.
        assertTrue(add.isFinishing());
        int code = shadowOf(add).getResultCode();
        shadowOf(main).receiveResult(request, code, shadowOf(add).getResultIntent());
        // Lets MainActivity's reload after the result run before the caller inspects the list.
        idle();
        return code;
    }

    private static void fill(AddCategoryActivity add, String name, boolean favourite) {
        ((EditText) add.findViewById(R.id.editTextCategoryName)).setText(name);
        ((CheckBox) add.findViewById(R.id.checkBoxCategoryFavorite)).setChecked(favourite);
    }

    @Test
    public void addedCategoriesAreListedFavouritesFirstThenByName() {
        db.execSQL("delete from category where " + USER_CATEGORIES);
        showCategories();
        // With only the catch-alls left, the categories view has no list at all.
        assertNull(main.findViewById(R.id.listCategories));

        AddCategoryActivity add = open(main.findViewById(R.id.fab_add_record));
        // The padded name checks trimming: " Zoo " is stored and listed as "Zoo".
        fill(add, " Zoo ", true);
        add.findViewById(R.id.radioCategoryIncome).performClick();
        ((LinearLayout) add.findViewById(R.id.layoutCategoryColours)).getChildAt(4).performClick();
        add.findViewById(R.id.buttonSaveCategory).performClick();
        assertEquals(R.string.category_added, shadowOf(add).getResultIntent().getIntExtra("ExtraOperationSuccessText", 0));
        // A new category comes back with result code 9 and a success text id.
        assertEquals(9, back(add));
        assertEquals(Arrays.asList("Zoo"), listed());
        // Income from the radio button, colour 5, favourite 1, and a fresh use count of 0.
        assertEquals("Income|5|1|0", one("select cat_type||'|'||cat_color_id||'|'||cat_is_fav||'|'||cat_count from category where cat_name='Zoo'"));

        for (String name : new String[]{"Rent", "books"}) {
            add = open(main.findViewById(R.id.fab_add_record));
            fill(add, name, false);
            add.findViewById(R.id.buttonSaveCategory).performClick();
            assertEquals(9, back(add));
        }
        // Favourites first, then names ignoring case: Zoo is the only favourite, and books sorts
        // before Rent although lowercase b follows uppercase R in plain character order.
        assertEquals(Arrays.asList("Zoo", "books", "Rent"), listed());
        // With no radio button or swatch touched, a category defaults to Expense, colour 1 and not
        // favourite.
        assertEquals("Expense|1|0", one("select cat_type||'|'||cat_color_id||'|'||cat_is_fav from category where cat_name='Rent'"));
    }

    @Test
    public void editChangesNameAndFavourite() {
        showCategories();
        // Salary exists before the test; tapping its row opens the same screen prefilled, with the
        // delete button shown.
        AddCategoryActivity add = open(row("Salary"));
        EditText name = add.findViewById(R.id.editTextCategoryName);
        assertEquals("Salary", name.getText().toString());
        assertTrue(((android.widget.RadioButton) add.findViewById(R.id.radioCategoryIncome)).isChecked());
        assertEquals(View.VISIBLE, add.findViewById(R.id.buttonDeleteCategory).getVisibility());
        name.setText("Wages");
        add.findViewById(R.id.buttonSaveCategory).performClick();
        // Only the name changed, so the result reports no favourite change.
        assertFalse(shadowOf(add).getResultIntent().getBooleanExtra("IsFavoriteChanged", true));
        // An edit returns code 7; the renamed row moves to its alphabetical place and keeps type
        // Income and colour 7.
        assertEquals(7, back(add));
        assertEquals(Arrays.asList("Clothing", "Entertainment", "Food", "Fuel", "Health", "Wages"), listed());
        assertEquals("Income|7", one("select cat_type||'|'||cat_color_id from category where cat_name='Wages'"));

        add = open(row("Health"));
        ((CheckBox) add.findViewById(R.id.checkBoxCategoryFavorite)).setChecked(true);
        add.findViewById(R.id.buttonSaveCategory).performClick();
        // Toggling favourite sets the flag, and after the reload Health moves to the top.
        assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("IsFavoriteChanged", false));
        assertEquals(7, back(add));
        assertEquals("Health", listed().get(0));
        assertEquals("1", one("select cat_is_fav from category where cat_name='Health'"));
    }

    @Test
    public void deleteMovesRecordsToTheCatchAllOfItsType() {
        // Seeds one expense record, one income record and one recurrence, so deletion has rows to
        // move.
        db.execSQL("insert into main (comment, amount, date, cat_id) select 'lunch', '12', '2024-01-05', cat_id from category where cat_name='Food'");
        db.execSQL("insert into main (comment, amount, date, cat_id) select 'pay', '900', '2024-01-06', cat_id from category where cat_name='Salary'");
        db.execSQL("insert into recurrence (recur_amount, recur_note, recur_cat_id, recur_type, recur_on) select '5', 'snack', cat_id, 1, '2024-01-05 09:00' from category where cat_name='Food'");
        showCategories();

        for (String name : new String[]{"Food", "Salary"}) {
            AddCategoryActivity add = open(row(name));
            add.findViewById(R.id.buttonDeleteCategory).performClick();
            // Deletion returns code 8, and the refreshed list drops the row.
            assertEquals(8, back(add));
            assertFalse(listed().contains(name));
        }
        assertEquals(Arrays.asList("Clothing", "Entertainment", "Fuel", "Health"), listed());
        assertNull(one("select cat_id from category where cat_name in ('Food','Salary')"));
        // Each record moves to the catch-all of its old category's type: Food's lunch to Other
        // expenses, Salary's pay to Other incomes, and Food's recurrence to Other expenses as
        // well.
        assertEquals("Other expenses", one("select cat_name from main, category where main.cat_id=category.cat_id and comment='lunch'"));
        assertEquals("Other incomes", one("select cat_name from main, category where main.cat_id=category.cat_id and comment='pay'"));
        assertEquals("Other expenses", one("select cat_name from recurrence, category where recur_cat_id=cat_id"));
    }

    @Test
    public void emptyNameSavesNothing() {
        showCategories();
        String count = one("select count(*) from category");
        AddCategoryActivity add = open(main.findViewById(R.id.fab_add_record));
        // A name of spaces only counts as empty, so the save is refused with a toast and the
        // screen stays open.
        fill(add, "   ", true);
        add.findViewById(R.id.buttonSaveCategory).performClick();
        assertEquals("Please enter a category name", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The category count is unchanged after the refusal.
        assertEquals(count, one("select count(*) from category"));
    }

    @Test
    public void withoutUserCategoriesAddRecordPromptsForACategory() {
        db.execSQL("delete from category where " + USER_CATEGORIES);
        // With no user categories, the add button shows a dialog instead of starting a screen for
        // a result.
        main.findViewById(R.id.fab_add_record).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Accepting the dialog closes it and starts AddCategoryActivity.
        assertEquals(AddCategoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
