/*
 * Drives a form for one row of the main table. onCreate opens the database, then fills amount,
 * category, date, note and photo from the passed Statement when editing, or takes a preset date
 * for a new record. The category, date and photo pickers store their choices in categoryId, date
 * and photoUri. onSaveClick validates these, copies a newly picked photo into app storage, then
 * updates or inserts the row. onDeleteClick moves the row into trash in one transaction.
 * finishWithResult attaches the result text and code and closes the activity, and the database
 * stays open until onDestroy.
 */
package com.galmetia;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetia.dialogs.DatePickerFragment;
import com.galmetia.managers.CurrencyManager;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;
import com.galmetia.model.Statement;
import com.galmetia.utils.AppHelpers;
import com.galmetia.utils.AppStorage;
import com.solvaria.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Adds a record to main, or edits or deletes one (IsEditMode with the row's Statement in
 * ExtraDataObject). The result code tells MainActivity what to refresh: 6 added, 4 edited (with
 * IsDateChanged), 5 moved to trash; ExtraOperationSuccessText carries the snackbar text.
 */
public class AddRecordActivity extends CustomActivity implements DatePickerFragment.DateSetListener {
    /**
     * Tells the photo chooser's reply apart from others in onActivityResult.
     */
    private static final int PICK_PHOTO_REQUEST = 61;
    // Dates in main and trash are stored as yyyy-MM-dd text in an English locale.
    private final SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private SQLiteDatabase database;
    private EditText amountEdit, categoryEdit, dateEdit, noteEdit;
    private TextView typeText;
    private ImageView photoView;
    /**
     * isEditMode picks update or insert on save; isCalledFromWidget makes finishWithResult also
     * show a toast.
     */
    private boolean isEditMode, isCalledFromWidget;
    private Statement record;
    // 0 means no category has been picked yet.
    private int categoryId;
    /**
     * Today by default; replaced by the preset date or the record's date in onCreate.
     */
    private Date date = new Date();
    // The stored image path of the record being edited; a newly chosen photo is copied on save.
    private String imagePath;
    /**
     * Set only when a photo has been picked; when it is not null, save copies that content into
     * the images folder.
     */
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        // Any failure in setup is logged and the screen stays open, set up only as far as it got.
        try {
            database = openOrCreateDatabase("MonitoDB.sqlite", MODE_PRIVATE, null);

            amountEdit = findViewById(R.id.editTextRecordAmount);
            categoryEdit = findViewById(R.id.editTextRecordCategory);
            typeText = findViewById(R.id.textRecordType);
            dateEdit = findViewById(R.id.editTextRecordDate);
            noteEdit = findViewById(R.id.editTextRecordNote);
            photoView = findViewById(R.id.imageRecordPhoto);

            Intent intent = getIntent();
            isEditMode = intent.getBooleanExtra("IsEditMode", false);
            isCalledFromWidget = intent.getBooleanExtra("IsCalledFromWidget", false);

            if (isEditMode) {
                record = (Statement) intent.getSerializableExtra("ExtraDataObject");
                ((TextView) findViewById(R.id.textAddRecordTitle)).setText(R.string.add_record_edit_title);
                amountEdit.setText(CurrencyManager.getFormattedAmount(this, record.getAmount()));
                // The list's Statement carries the category's name and type but not its id.
                try (Cursor cursor = database.rawQuery("select cat_id from main where id=?",
                        new String[]{String.valueOf(record.getId())})) {
                    // If no row matches, categoryId stays 0 and save asks for a category.
                    if (cursor.moveToNext())
                        categoryId = cursor.getInt(0);
                }
                showCategory(record.getCategory().getName(), record.getCategory().getType());
                date = record.getDate();
                noteEdit.setText(record.getNote());
                imagePath = record.getImagePath();
                // When the file is gone from disk the photo stays hidden, but imagePath is kept,
                // so save writes the same path back.
                if (imagePath != null && !imagePath.isEmpty() && new File(imagePath).exists()) {
                    photoView.setVisibility(View.VISIBLE);
                    com.squareup.picasso.Picasso.with(this).load(new File(imagePath)).fit().centerCrop().into(photoView);
                }
                View deleteButton = findViewById(R.id.btnRecordDelete);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(v -> onDeleteClick(v));
            } else if (intent.getSerializableExtra("ExtraDateAddTrans") != null) {
                date = (Date) intent.getSerializableExtra("ExtraDateAddTrans");
            }
            // Runs in every mode, so a new record with no preset date shows today.
            showDate();

            amountEdit.setOnFocusChangeListener((v, hasFocus) -> onAmountFocusChange(hasFocus));
            categoryEdit.setOnClickListener(v -> showCategoryPicker(v));
            dateEdit.setOnClickListener(v -> showDatePicker(v));
            findViewById(R.id.btnRecordPhoto).setOnClickListener(v -> pickPhoto(v));
            findViewById(R.id.btnRecordSave).setOnClickListener(v -> onSaveClick(v));
        } catch (Exception e) {
            Logger.logException("AddRecordActivity onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (database != null)
            database.close();
        super.onDestroy();
    }

    // Shows the typed amount in the user's currency format once the field is left.
    private void onAmountFocusChange(boolean hasFocus) {
        String text = amountEdit.getText().toString().trim();
        // Formats only on leaving the field with some text. A null from getActualAmount leaves the
        // typed text as it is, for save to reject.
        if (hasFocus || text.isEmpty())
            return;
        BigDecimal amount = CurrencyManager.getActualAmount(this, text);
        if (amount != null)
            amountEdit.setText(CurrencyManager.getFormattedAmount(this, amount));
    }

    private void showCategory(String name, String type) {
        categoryEdit.setText(name);
        // As in the lists, any type other than "Expense" is income.
        typeText.setText("Expense".equals(type) ? R.string.expense : R.string.income);
    }

    private void showDate() {
        // Calendar.MONTH is zero-based (January is 0) and is passed to getLogicalDate unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dateEdit.setText(AppHelpers.getLogicalDate(this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
    }

    private void showCategoryPicker(View view) {
        try {
            // All categories, the built-in ones included; favourites first, then by name.
            ArrayList<Category> categories = new ArrayList<>();
            // The join with color gives each category its colour for the list adapter.
            try (Cursor cursor = database.rawQuery("select cat_id, cat_name, cat_type, cat_is_fav, color.color_code,"
                    + " color.color_text_type, cat_color_id from category, color where category.cat_color_id=color.color_id"
                    + " order by cat_is_fav desc, cat_name COLLATE NOCASE", null)) {
                while (cursor.moveToNext()) {
                    Category category = new Category(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                    category.setColour(new CategoryColour(cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                    categories.add(category);
                }
            }

            Dialog dialog = new Dialog(this);
            AppHelpers.setDialogAttributes(dialog);
            dialog.setContentView(R.layout.layout_listview);
            ((TextView) dialog.findViewById(R.id.textListViewTitle)).setText(R.string.add_record_select_category);
            ListView listView = dialog.findViewById(R.id.listView);
            CategoryListAdapter adapter = new CategoryListAdapter(this, categories);
            listView.setAdapter(adapter);
            // The clicked position is mapped back to its Category through the adapter.
            listView.setOnItemClickListener((parent, v, position, id) -> onCategoryPicked(dialog, adapter.getCategoryAt(position)));
        } catch (Exception e) {
            Logger.logException("AddRecordActivity showCategoryPicker", e);
        }
    }

    private void onCategoryPicked(Dialog dialog, Category category) {
        // Sets the id that save checks; a value of 0 would still count as no choice.
        categoryId = category.getId();
        showCategory(category.getName(), category.getType());
        dialog.dismiss();
    }

    private void showDatePicker(View view) {
        DatePickerFragment datePicker = new DatePickerFragment();
        Bundle bundle = new Bundle();
        // The field's current text is the picker's starting date, and the field's view id comes
        // back as senderId in onDateSet.
        bundle.putString("DefaultDateForPicker", dateEdit.getText().toString());
        bundle.putInt("SenderIdDateForPicker", view.getId());
        datePicker.setArguments(bundle);
        datePicker.setDateSetListener(this);
        datePicker.show(getFragmentManager(), null);
    }

    @Override
    public void onDateSet(Date date, int senderId) {
        // A null date leaves the current choice as it is.
        if (date != null) {
            this.date = date;
            showDate();
        }
    }

    private void pickPhoto(View view) {
        // Any app that can supply image content may answer, and its reply comes to
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.add_record_choose_photo)), PICK_PHOTO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty reply leaves any earlier photo choice in place.
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Only the uri is kept here; the copy waits for save, so leaving without saving writes
            // no file.
            photoUri = data.getData();
            photoView.setVisibility(View.VISIBLE);
            com.squareup.picasso.Picasso.with(this).load(photoUri).fit().centerCrop().into(photoView);
        }
    }

    // Copies the chosen photo into the images folder, which backups, sync and trash handle.
    private String copyPhoto() throws IOException {
        File folder = new File(AppStorage.getRootPath() + "/monito_images/");
        // mkdirs failing is an error only when the folder is still missing afterwards.
        if (!folder.exists() && !folder.mkdirs())
            throw new IOException("failed to create folder 'monito_images'");
        // createTempFile puts a generated part between the timestamped prefix and ".jpg", so two
        // photos saved close together still get different names.
        File file = File.createTempFile(AppHelpers.appendTimestamp("IMG") + "-", ".jpg", folder);
        try (InputStream in = getContentResolver().openInputStream(photoUri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null, so that case is turned into an IOException.
            if (in == null)
                throw new IOException("no content for " + photoUri);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            // A partly written copy is deleted before the exception goes on to onSaveClick, which
            // shows the photo error.
            file.delete();
            throw e;
        }
        return file.getAbsolutePath();
    }

    private void onSaveClick(View view) {
        try {
            String amountText = amountEdit.getText().toString().trim();
            // Empty text skips parsing; both empty and unparseable text give a null amount and the
            // same toast.
            BigDecimal amount = amountText.isEmpty() ? null : CurrencyManager.getActualAmount(this, amountText);
            if (amount == null) {
                Toast.makeText(this, R.string.add_record_error_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            if (categoryId == 0) {
                Toast.makeText(this, R.string.add_record_error_category, Toast.LENGTH_SHORT).show();
                return;
            }
            // The stored path is kept unless a new photo was picked; for a new record with no
            // photo it is null.
            String path = imagePath;
            if (photoUri != null) {
                try {
                    path = copyPhoto();
                } catch (IOException e) {
                    Logger.logException("AddRecordActivity copyPhoto", e);
                    Toast.makeText(this, R.string.add_record_error_photo, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            String dateText = dbDateFormat.format(date);
            ContentValues values = new ContentValues();
            values.put("comment", noteEdit.getText().toString());
            // toPlainString writes no exponent, so a value of 1E+3 is stored as "1000".
            values.put("amount", amount.toPlainString());
            values.put("date", dateText);
            values.put("cat_id", categoryId);
            values.put("img_path", path);

            Intent result = new Intent();
            if (isEditMode) {
                database.update("main", values, "id=?", new String[]{String.valueOf(record.getId())});
                // Compares the stored yyyy-MM-dd strings, so only a change of day counts and a
                // different time of day alone does not.
                result.putExtra("IsDateChanged", !dateText.equals(dbDateFormat.format(record.getDate())));
                finishWithResult(4, R.string.add_record_updated, result);
            } else {
                database.insertOrThrow("main", null, values);
                // The category's count grows only when a record is inserted; editing a record
                // leaves cat_count unchanged.
                database.execSQL("update category set cat_count=cat_count+1 where cat_id=?", new Object[]{categoryId});
                finishWithResult(6, R.string.add_record_added, result);
            }
        } catch (Exception e) {
            Logger.logException("AddRecordActivity onSaveClick", e);
        }
    }

    // Moves the row to trash, with today as its deletion date.
    private void onDeleteClick(View view) {
        try {
            String id = String.valueOf(record.getId());
            // The copy into trash and the delete from main commit together or not at all.
            database.beginTransaction();
            try {
                // The insert-select copies the row with its own id and fields, adding today's date
                // as trash_deleted_on.
                database.execSQL("insert into trash (trash_id, trash_comment, trash_amount, trash_date, trash_cat_id,"
                                + " trash_is_auto_added, trash_img_path, trash_deleted_on) select id, comment, amount, date,"
                                + " cat_id, is_auto_added, img_path, ? from main where id=?",
                        new Object[]{dbDateFormat.format(new Date()), record.getId()});
                database.delete("main", "id=?", new String[]{id});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Reached only after the transaction ended without an exception.
            finishWithResult(5, R.string.add_record_moved_to_trash, new Intent());
        } catch (Exception e) {
            Logger.logException("AddRecordActivity onDeleteClick", e);
        }
    }

    private void finishWithResult(int resultCode, int textId, Intent data) {
        data.putExtra("ExtraOperationSuccessText", textId);
        setResult(resultCode, data);
        // Started from the reminder no activity waits for the result, so the text is shown here.
        if (isCalledFromWidget)
            Toast.makeText(this, textId, Toast.LENGTH_SHORT).show();
        finish();
    }
}
