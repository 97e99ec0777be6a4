/*
 * Exports the stored transactions between two dates to a legacy binary Excel workbook (HSSF), with
 * one sheet per calendar month, and writes it to a content Uri. exportToExcel drives the work. It
 * registers every category colour in the workbook palette, builds a fixed set of shared cell
 * styles and reads the transactions in date order. For each month it writes a heading block, then
 * a table with a colour swatch column, while keeping expense and income totals. Each table is
 * closed by a border row and a totals block, either when the next month starts or after the loop
 * for the last month. The workbook, palette and styles are created per call and passed between the
 * helpers; only the context and database handler are kept as fields.
 */
package com.galmetia.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.R;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;
import com.galmetia.model.Statement;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelExporter {
    private final Context _context;
    /**
     * Created once in the constructor and used for both the colour query and the transaction query
     * of every export.
     */
    private final DatabaseHandler _db;
    private final String _logTag = "ExcelManager";

    public ExcelExporter(Context context) {
        this._context = context;
        _db = new DatabaseHandler(_context);
    }

    /* Creates a blank row for seperating entries in the excel sheet */
    private int addBorderRow(Sheet sheet, int rowIndex, Hashtable<ExcelStyle, HSSFCellStyle> styles) {
        // Only columns 2 to 6, the table columns, get a top border, so this row draws the line
        // under the last data row. It returns the next free row index, so callers can chain it
        // straight into writeTotals.
        Row excelRow = sheet.createRow(rowIndex);
        for (int i = 2; i < 7; i++) {
            excelRow.createCell(i).setCellStyle(styles.get(ExcelStyle.DataTopBorder));
        }
        return rowIndex + 1;
    }

    /* Writes the total amount (expense & income) at the bottom of the excel sheet */
    private int writeTotals(Sheet sheet, int rowIndex, Hashtable<ExcelStyle, HSSFCellStyle> styles,
                            boolean isLocalized, BigDecimal totalExpense, BigDecimal totalIncome) {
        //total expense
        Row dataRow = sheet.createRow(rowIndex);
        // The labels go in the Note column (5) and the values under Amount (6), all in the bold
        // bordered header style. The BigDecimal totals become doubles only here, so the summing
        // itself stayed in exact decimal arithmetic.
        Cell expenseLabel = dataRow.createCell(5);
        expenseLabel.setCellStyle(styles.get(ExcelStyle.HeaderStyle));
        expenseLabel.setCellValue(isLocalized ? _context.getString(R.string.total_expense) : "Total expense");
        Cell expenseValue = dataRow.createCell(6);
        expenseValue.setCellStyle(styles.get(ExcelStyle.HeaderStyle));
        expenseValue.setCellValue(totalExpense.doubleValue());
        //total income
        dataRow = sheet.createRow(rowIndex + 1);
        Cell incomeLabel = dataRow.createCell(5);
        incomeLabel.setCellStyle(styles.get(ExcelStyle.HeaderStyle));
        incomeLabel.setCellValue(isLocalized ? _context.getString(R.string.total_income) : "Total income");
        Cell incomeValue = dataRow.createCell(6);
        incomeValue.setCellStyle(styles.get(ExcelStyle.HeaderStyle));
        incomeValue.setCellValue(totalIncome.doubleValue());

        // Two rows were used, one for expense and one for income, so the next free row is two
        // further on.
        return rowIndex + 2;
    }

    /**
     * Reads every transaction whose date falls in the inclusive range, joined with its category
     * and colour, into Statement objects in date then id order. Any exception is logged and
     * whatever was read before it is returned, so a failure gives a short or empty list rather
     * than an error.
     */
    private ArrayList<Statement> loadTransactions(Date startDate, Date endDate) {
        ArrayList<Statement> transactions = new ArrayList<>();
        //run a query to fetch all statements from given startDate to endDate and order by date, id
        try {
            // Dates are rendered as yyyy-MM-dd in an English locale, so the digits are ASCII and
            // text order matches date order, which BETWEEN relies on to include both end days.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // Column positions matter because the loop reads them by index: 0 id, 1 date, 2
            // category name, 3 amount, 4 comment, 5 colour code, 6 text type, 7 auto-added flag, 8
            // image path, 9 category type, 10 colour id.
            String query = "select main.id, main.date, category.cat_name, main.amount, " +
                    "main.comment, color.color_code, color.color_text_type, main.is_auto_added, " +
                    "main.img_path, category.cat_type, color.color_id from main, category, " +
                    "color where main.cat_id=category.cat_id AND category.cat_color_id=color.color_id AND " +
                    "main.date BETWEEN '" + formatter.format(startDate) + "' AND '" +
                    formatter.format(endDate) + "' order by main.date, main.id";

            Cursor cursor = _db.executeQuery(query);
            String prevDate = "";
            while (cursor.moveToNext()) {
                Statement statement = new Statement();
                statement.setId(cursor.getInt(0));
                statement.setAmount(cursor.getString(3));
                statement.setNote(cursor.getString(4));
                statement.setImagePath(cursor.getString(8));
                Category category = new Category();
                category.setName(cursor.getString(2));
                category.setType(cursor.getString(9));
                // The colour is built from code, text type and colour id in the same order as in
                // loadCategoryColors, so its getIndex matches a key of the colour table used later
                // for the swatch fill.
                category.setColour(new CategoryColour(cursor.getString(5), cursor.getInt(6), cursor.getInt(10)));
                statement.setCategory(category);
                // Only a flag value of 1 attaches the auto-added text resource; any other value
                // gives an empty string.
                String extraInfo = cursor.getInt(7) == 1 ? _context.getString(R.string.auto_added_by_recurring) : "";
                statement.setExtraInfo(extraInfo);
                String strDate = cursor.getString(1);
                statement.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(strDate));
                //find out the first entry on a date date
                if (strDate.equals(prevDate))
                    statement.setFirstOfDate(false);
                else {
                    // prevDate starts empty, so the first row always counts as first of its date;
                    // for dates A, A, B the flags come out true, false, true.
                    statement.setFirstOfDate(true);
                    prevDate = strDate;
                }
                transactions.add(statement);
            }
            cursor.close();
        } catch (Exception e) {
            Logger.logException(_logTag + " reloadAll: ", e);
        }

        return transactions;
    }

    /**
     * Registers each colour row in the workbook palette and maps its CategoryColour index to the
     * resulting palette colour; exportToExcel later looks up each transaction's swatch fill here.
     * It must run on the same workbook the fill styles are made in, because palette entries belong
     * to that one workbook.
     */
    private Hashtable<Integer, HSSFColor> loadCategoryColors(HSSFWorkbook workbook) {
        //load all colours into the workbook palette, keyed by colour index
        Hashtable<Integer, HSSFColor> colors = new Hashtable<>();
        String query = "select color_id, color_code, color_text_type from color";
        Cursor cursor = _db.executeQuery(query);
        while (cursor.moveToNext()) {
            CategoryColour colour = new CategoryColour(cursor.getString(1), cursor.getInt(2), cursor.getInt(0));
            HSSFColor color = findOrCreateColor(workbook, (short) colour.getIndex(), colour.getColor());
            colors.put(colour.getIndex(), color);
        }
        cursor.close();
        return colors;
    }

    /**
     * Reuses a palette entry that already holds exactly this RGB value, so the same colour is not
     * stored twice; otherwise it writes the colour into the slot at the shifted index. Any
     * exception from the palette gives null instead of a colour.
     */
    private HSSFColor findOrCreateColor(HSSFWorkbook workbook, short colorIndex, int colorValue) {
        HSSFColor color;
        colorIndex += PaletteRecord.FIRST_COLOR_INDEX; //this is to avoid custom colour index from overriding default colour indices
        try {
            HSSFPalette palette = workbook.getCustomPalette();
            // The casts keep the low eight bits, so a channel of 200 is passed as byte -56;
            // findColor and setColorAtIndex both take these signed bytes, so matching stays
            // consistent.
            byte redVal = (byte) Color.red(colorValue);
            byte greenVal = (byte) Color.green(colorValue);
            byte blueVal = (byte) Color.blue(colorValue);

            color = palette.findColor(redVal, greenVal, blueVal);
            if (color == null) {
                // When two colour rows share an RGB value, the second one finds the first one's
                // slot and never writes its own shifted index.
                palette.setColorAtIndex(colorIndex, redVal, greenVal, blueVal);
                color = palette.getColor(colorIndex);
            }
            return color;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the destination through the content resolver and streams the whole workbook to it. It
     * returns false only if opening or writing throws. A failure while closing is logged, but the
     * method still returns true, because the return value is already fixed when finally runs.
     */
    private boolean writeWorkbookToDisk(HSSFWorkbook wb, Uri destPath) {
        OutputStream out = null;
        try {
            out = _context.getContentResolver().openOutputStream(destPath);
            wb.write(out);
            return true;
        } catch (Exception e) {
            Logger.logException(_logTag + " writeWorkbookToDisk:", e);
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                Logger.logException(_logTag + " writeWorkbookToDisk::Exception while closing stream:", e);
            }
        }
    }

    /**
     * Keys for the shared styles built once by createCellStyles. Header and data cells reuse
     * these, so the number of styles stays fixed however many rows are written.
     */
    enum ExcelStyle {
        AppNameStyle, HeaderStyle, DataPlain, DataLeftBorder, DataRightBorder, DataTopBorder, MonthTextStyle
    }

    /**
     * Builds one style per ExcelStyle key. All but the app-name style centre their text and align
     * it to the bottom. Borders are thin and appear only on the sides named by the key, so a data
     * row reads left border, plain cells, right border.
     */
    private Hashtable<ExcelStyle, HSSFCellStyle> createCellStyles(HSSFWorkbook workbook) {
        Hashtable<ExcelStyle, HSSFCellStyle> styles = new Hashtable<>();
        Font font = workbook.createFont();
        //App name cell style
        font.setFontHeightInPoints((short) 18);
        HSSFCellStyle style = workbook.createCellStyle();
        style.setFont(font);
        styles.put(ExcelStyle.AppNameStyle, style);

        //header cell style
        font = workbook.createFont();
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        style = workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        style.setFont(font);
        style.setBorderRight(CellStyle.BORDER_THIN);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setBorderBottom(CellStyle.BORDER_THIN);
        styles.put(ExcelStyle.HeaderStyle, style);

        //regular data cell style
        style = workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        styles.put(ExcelStyle.DataPlain, style);

        //left border data cell style
        style = workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        styles.put(ExcelStyle.DataLeftBorder, style);

        //right border data cell style
        style = workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        style.setBorderRight(CellStyle.BORDER_THIN);
        styles.put(ExcelStyle.DataRightBorder, style);

        //top border data cell style
        style = workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        style.setBorderTop(CellStyle.BORDER_THIN);
        styles.put(ExcelStyle.DataTopBorder, style);

        //month text cell style
        font = workbook.createFont();
        font.setFontHeightInPoints((short) 14);
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        style = workbook.createCellStyle();
        style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        style.setFont(font);
        styles.put(ExcelStyle.MonthTextStyle, style);

        return styles;
    }

    /**
     * Returns true only when at least one transaction was found and the file was written. An empty
     * range, a failed write or any exception while building returns false. isLocalized switches
     * every label and date format between app resources in the saved language and fixed English.
     */
    public boolean exportToExcel(Date startDate, Date endDate, boolean isLocalized, Uri destinationPath) {
        try {
            SimpleDateFormat dateFormat;
            SimpleDateFormat monthYearFormat;
            SimpleDateFormat metaDateFormat;
            // Localized formats use the code from LanguageManager.getSavedLanguage, so month and
            // day names follow the app's chosen language, like the translated labels.
            if (isLocalized) {
                String currentLangCode = LanguageManager.getSavedLanguage(_context);
                dateFormat = new SimpleDateFormat("d MMM yyyy", new Locale(currentLangCode));
                monthYearFormat = new SimpleDateFormat("MMMM yyyy", new Locale(currentLangCode));
                metaDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", new Locale(currentLangCode));
            } else {
                dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
                metaDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
            }
            HSSFWorkbook wb = new HSSFWorkbook();
            // Colours are loaded before any sheet exists, so every category colour already has a
            // palette slot when its fill style is first made.
            Hashtable<Integer, HSSFColor> colors = loadCategoryColors(wb);
            Hashtable<ExcelStyle, HSSFCellStyle> styles = createCellStyles(wb);
            // Cache of swatch fill styles keyed by category colour index; it is filled lazily in
            // the row loop.
            Hashtable<Integer, HSSFCellStyle> fillStyles = new Hashtable<>();

            // lastUsedMonth stays -1 until the first sheet is made, which tells the month switch
            // that there is no previous sheet to close yet.
            boolean isFirstRun = true;
            Sheet sheet = null;
            Calendar cal = Calendar.getInstance();
            int lastUsedMonth = -1, currRow = 1;
            BigDecimal totalExpense = BigDecimal.ZERO;
            BigDecimal totalIncome = BigDecimal.ZERO;
            // Transactions arrive sorted by date then id; the month switch and the sheet naming
            // depend on that order.
            ArrayList<Statement> transactions = loadTransactions(startDate, endDate);

            for (Statement statement : transactions) {
                cal.setTime(statement.getDate());
                // A new sheet starts whenever the month changes; the month is counted together
                // with its year, so the same month of two years gets two sheets. Rows arrive
                // ordered by date, so each month is visited once.
                if (isFirstRun || cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) != lastUsedMonth) {
                    isFirstRun = false;
                    if (lastUsedMonth != -1) { //add totals of current worksheet
                        currRow = addBorderRow(sheet, currRow, styles);
                        currRow = writeTotals(sheet, currRow, styles, isLocalized, totalExpense, totalIncome);
                        // Totals are reset only after they are written, so each sheet sums just
                        // its own month.
                        totalExpense = BigDecimal.ZERO;
                        totalIncome = BigDecimal.ZERO;
                    }

                    // createSheet rejects a duplicate name, and because each month is visited
                    // once, the month-year names stay unique within one export.
                    String sheetName = monthYearFormat.format(statement.getDate());
                    sheet = wb.createSheet(sheetName);
                    // The table columns default to 20 characters wide; columns 0 and 1 are set in
                    // 1/256-character units, so 1000 is about 4 characters and 500 about 2.
                    sheet.setDefaultColumnWidth(20);
                    sheet.setColumnWidth(0, 1000); //used as margin between left border and header
                    sheet.setColumnWidth(1, 500);  //used for displaying colour for each category

                    //set print setup
                    sheet.setFitToPage(true);
                    // Printing fits all columns onto one landscape A4 page width; a fit height of
                    // 0 leaves the number of pages tall unlimited.
                    PrintSetup printSetup = sheet.getPrintSetup();
                    printSetup.setLandscape(true);
                    printSetup.setPaperSize(PrintSetup.A4_PAPERSIZE);
                    printSetup.setUsePage(true);
                    printSetup.setFitWidth((short) 1);
                    printSetup.setFitHeight((short) 0);
                    //first row is left empty
                    currRow = 1;
                    // The month key is year * 12 + month index. For example, month 11 of year Y
                    // gives 12Y + 11 and month 0 of year Y + 1 gives 12Y + 12, so consecutive
                    // months differ by one.
                    lastUsedMonth = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
                    //app name
                    Cell appTitle = sheet.createRow(currRow++).createCell(2);
                    appTitle.setCellStyle(styles.get(ExcelStyle.AppNameStyle));
                    appTitle.setCellValue(isLocalized ? _context.getString(R.string.monito_expense_manager) : "Monito Expense Manager");
                    //version used
                    Cell version = sheet.createRow(currRow++).createCell(2);
                    PackageInfo appVer;
                    try {
                        // If the package info cannot be read, the exception is logged, the version
                        // cell stays empty and the export carries on.
                        appVer = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_ACTIVITIES);
                        version.setCellValue(isLocalized ? _context.getString(R.string.export_version_text, appVer.versionName)
                                : "Version " + appVer.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.logException(_logTag + " onNavigationItemSelected", e);
                    }
                    //creation date
                    Cell createdOn = sheet.createRow(currRow++).createCell(2);
                    // The creation stamp is taken anew for each sheet, so sheets of one export can
                    // differ by the seconds spent building them.
                    String currDate = metaDateFormat.format(new Date());
                    createdOn.setCellValue(isLocalized ? _context.getString(R.string.created_on, currDate) :
                            "Created on " + currDate);
                    //display sheet name (month-year) on sheet
                    sheet.createRow(currRow++);
                    Cell monthCell = sheet.createRow(currRow++).createCell(4);
                    monthCell.setCellStyle(styles.get(ExcelStyle.MonthTextStyle));
                    // The title repeats the sheet name rather than formatting the date a second
                    // time.
                    monthCell.setCellValue(sheet.getSheetName());
                    //create header row
                    sheet.createRow(currRow++);
                    // Header cells span columns 2 to 6, the same columns the data rows, border row
                    // and totals use.
                    Row headerRow = sheet.createRow(currRow++);
                    HSSFCellStyle headerStyle = styles.get(ExcelStyle.HeaderStyle);
                    Cell headerCell = headerRow.createCell(2);
                    headerCell.setCellValue(isLocalized ? _context.getString(R.string.date) : "Date");
                    headerCell.setCellStyle(headerStyle);

                    headerCell = headerRow.createCell(3);
                    headerCell.setCellValue(isLocalized ? _context.getString(R.string.category_type) : "Category type");
                    headerCell.setCellStyle(headerStyle);

                    headerCell = headerRow.createCell(4);
                    headerCell.setCellValue(isLocalized ? _context.getString(R.string.category_name) : "Category name");
                    headerCell.setCellStyle(headerStyle);

                    headerCell = headerRow.createCell(5);
                    headerCell.setCellValue(isLocalized ? _context.getString(R.string.note) : "Note");
                    headerCell.setCellStyle(headerStyle);

                    headerCell = headerRow.createCell(6);
                    headerCell.setCellValue(isLocalized ? _context.getString(R.string.amount) : "Amount");
                    headerCell.setCellStyle(headerStyle);
                }
                Row dataRow = sheet.createRow(currRow++);
                //create cell which displays category colour on sheet
                HSSFCellStyle cellStyle = fillStyles.get(statement.getCategory().getColour().getIndex());
                // One fill style per category colour id, made on first use, as the format allows
                // only some thousands of styles; the fill colour is looked up by the category
                // colour id, which must have been loaded by loadCategoryColors or this throws.
                if (cellStyle == null) {
                    cellStyle = wb.createCellStyle();
                    cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                    cellStyle.setFillForegroundColor(colors.get(statement.getCategory().getColour().getIndex()).getIndex());
                    fillStyles.put(statement.getCategory().getColour().getIndex(), cellStyle);
                }
                // Column 1 holds only the fill and no value, acting as the category colour swatch
                // beside the bordered table.
                dataRow.createCell(1).setCellStyle(cellStyle);

                Cell date = dataRow.createCell(2);
                // The date is written as formatted text, not as a date value, so it appears in the
                // chosen language's day-month-year format.
                date.setCellValue(dateFormat.format(statement.getDate()));
                date.setCellStyle(styles.get(ExcelStyle.DataLeftBorder));

                Cell catType = dataRow.createCell(3);
                // The category type column relies on the stored category type being exactly
                // "Expense"; any other value is shown and totalled as income.
                catType.setCellValue((isLocalized ? statement.getCategory().getType().equals("Expense") ?
                        _context.getString(R.string.expense) : _context.getString(R.string.income) :
                        statement.getCategory().getType().equals("Expense") ? "Expense" : "Income"));
                catType.setCellStyle(styles.get(ExcelStyle.DataPlain));

                Cell catName = dataRow.createCell(4);
                catName.setCellValue(statement.getCategoryName());
                catName.setCellStyle(styles.get(ExcelStyle.DataPlain));

                Cell noteCell = dataRow.createCell(5);
                noteCell.setCellValue(statement.getNote());
                noteCell.setCellStyle(styles.get(ExcelStyle.DataPlain));

                Cell amount = dataRow.createCell(6);
                // The amount is written as a number so spreadsheet formulas work on it; the
                // running totals below stay in BigDecimal.
                amount.setCellValue(statement.getAmount().doubleValue());
                amount.setCellStyle(styles.get(ExcelStyle.DataRightBorder));

                if (statement.getCategory().getType().equals("Expense"))
                    totalExpense = totalExpense.add(statement.getAmount());
                else
                    totalIncome = totalIncome.add(statement.getAmount());
            }
            // With no transactions no sheet is created; a workbook without sheets cannot be
            // opened, so it is not written and the export fails.
            if (sheet != null)
                currRow = addBorderRow(sheet, currRow, styles);
            //write the totals for the last sheet in the workbook
            if (sheet != null)
                writeTotals(sheet, currRow, styles, isLocalized, totalExpense, totalIncome);
            // A failed write is logged inside writeWorkbookToDisk and makes the export fail.
            if (sheet == null || !writeWorkbookToDisk(wb, destinationPath))
                return false;

            return true; //successfully created an excel backup
        } catch (Exception e) {
            // Exceptions while building the workbook end here before anything is written, so the
            // destination is never opened in that case.
            Logger.logException(_logTag + " exportToExcel:", e);
        }
        return false;
    }
}
