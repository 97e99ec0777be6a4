/*
 * Brings the app's SQLite schema up to the newest entry in VERSIONS by reading meta.db_version,
 * picking the step that follows it, and letting the switch fall through every later step. Each
 * case creates or alters tables and seeds rows such as categories, colors and alerts. Only the
 * final case breaks, so one call applies every step from the chosen one to the end. The meta row
 * is rewritten only after the switch completes. Any exception is logged and swallowed, so a step
 * that fails leaves the stored version as it was and skips the version write.
 */
package com.galmetia;

import android.content.Context;
import android.database.Cursor;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;

import java.util.ArrayList;
import java.util.Arrays;

class DatabaseUpdater {

    /**
     * Ordered oldest first. The step to run is the entry after the stored version, and the last
     * entry is both the version written to meta and the label of the last case in the switch.
     */
    private static final String[] VERSIONS="0.0;1.0;2.0;2.1;3.0;3.4;3.5;4.1;7.0".split(";");


    /**
     * Static and stateless. It opens its own DatabaseHandler and does all reads and writes through
     * it.
     */
    static void updateDatabase(Context context){
        try{
            Logger.log("DatabaseUpdater: In fnUpdate");
            String currentVersion,newVersion,toExecute;
            DatabaseHandler db = new DatabaseHandler(context);
            // Only the first row is used. If the query returns no rows, get(0) throws and the
            // catch below logs it, so no step runs.
            ArrayList<String> versionRows = db.queryStrings("select db_version from meta");

            currentVersion = versionRows.get(0);
            newVersion = VERSIONS[VERSIONS.length-1];

            // When the stored version already equals the last entry, nothing is executed and meta
            // is left untouched.
            if(!currentVersion.equals(newVersion)){
                // For example, a stored "3.0" sits at index 3, so toExecute is VERSIONS[4], "3.4",
                // and the steps for 3.4, 3.5, 4.1 and 7.0 run. A version missing from the list
                // gives indexOf -1, which selects "0.0"; no case matches it, yet meta is still set
                // to the newest version.
                toExecute = VERSIONS[Arrays.asList(VERSIONS).indexOf(currentVersion)+1];

                // The cases have no break until "7.0", so entering at any label runs that step and
                // every later one in order. Later steps rely on tables and columns made by earlier
                // ones.
                switch (toExecute){
                    case "1.0":
                        Logger.log("Executing 1.0");
                        // main points at category and account through foreign keys on cat_id and
                        // acc_id; the three CREATE statements use "if not exists".
                        db.executeNonQuery("CREATE TABLE if not exists main (id integer not null primary key autoincrement, comment text, amount text not null default '0', date date, acc_id integer , cat_id integer, FOREIGN KEY(acc_id) REFERENCES account(acc_id), FOREIGN KEY(cat_id) REFERENCES category(cat_id))");
                        db.executeNonQuery("CREATE TABLE if not exists category (cat_id integer not null primary key autoincrement, cat_name text not null, cat_type text, cat_count integer)");
                        db.executeNonQuery("CREATE TABLE if not exists account (acc_id integer not null primary key autoincrement, acc_name text not null, acc_balance text default '0')");
                        // Nine default categories are seeded. The first three by name ('Other
                        // expenses', 'Other incomes', 'Opening balance') are the ones the 3.0 and
                        // 3.5 steps exclude by name.
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Other expenses','Expense', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Other incomes','Income', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Opening balance','Income', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Food','Expense', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Entertainment','Expense', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Clothing','Expense', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Fuel','Expense', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Health','Expense', 0)");
                        db.executeNonQuery("insert into category (cat_name, cat_type, cat_count) values ('Salary','Income', 0)");
                    case "2.0":
                        Logger.log("Executing 2.0");
                        // Removes the account table that the 1.0 step created.
                        db.executeNonQuery("DROP TABLE if exists account");
                    case "2.1":
                        Logger.log("Executing 2.1");
                        db.executeNonQuery("CREATE TABLE if not exists trash (trash_id integer, trash_comment text, trash_amount text, trash_date date, trash_cat_id integer, trash_deleted_on date)");
                    case "3.0":
                        Logger.log("Executing 3.0");
                        db.executeNonQuery("CREATE TABLE if not exists recurrence (recur_id integer not null primary key autoincrement, recur_amount text, recur_note text, recur_cat_id integer, recur_type integer, recur_on text)");
                        db.executeNonQuery("CREATE TABLE if not exists color (color_id integer not null primary key autoincrement, color_code text, color_text_type integer)");
                        // Nineteen colors are inserted in this order. On a newly created table
                        // they get ids 1 to 19, which the colorId values below refer to.
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('9E9E9E',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('EF5350',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('EC407A',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('AB47BC',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('7E57C2',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('5C6BC0',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('42A5F5',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('29B6F6',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('26C6DA',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('26A69A',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('66BB6A',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('9CCC65',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('D4E157',0)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('FFEE58',0)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('FFCA28',0)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('FFA726',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('FF7043',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('8D6E63',1)");
                        db.executeNonQuery("INSERT into color (color_code, color_text_type) values ('78909C',1)");

                        // The new cat_color_id column must exist before the loop below writes to
                        // it.
                        db.executeNonQuery("ALTER TABLE category add column cat_color_id integer");

                        // Selects every category except the three built-ins, which receive color 1
                        // after the loop.
                        Cursor cursor = db.executeQuery("select cat_id from category where cat_name !='Other expenses' and cat_name !='Other incomes' and cat_name !='Opening balance'");
                        // Colors are handed out in rotation from 2 to 19. For example, the first
                        // category gets 2, the 18th gets 19 and the 19th wraps back to 2.
                        int colorId = 2;
                        while (cursor.moveToNext()){
                            if(colorId>19)colorId=2;
                            db.executeNonQuery("update category set cat_color_id="+colorId+" where cat_id="+cursor.getInt(0));
                            colorId++;
                        }
                        // The cursor is closed before the next statements run on the same handler.
                        cursor.close();
                        db.executeNonQuery("update category set cat_color_id = 1 where cat_name='Other expenses'");
                        db.executeNonQuery("update category set cat_color_id = 1 where cat_name='Other incomes'");
                        db.executeNonQuery("update category set cat_color_id = 1 where cat_name='Opening balance'");

                        // Existing rows in main and trash take the default 0 for the new
                        // auto-added flags.
                        db.executeNonQuery("ALTER TABLE main add column is_auto_added integer default 0");
                        db.executeNonQuery("ALTER TABLE trash add column trash_is_auto_added integer default 0");
                    case "3.4":
                        db.executeNonQuery("ALTER TABLE main add column img_path text");
                        db.executeNonQuery("ALTER TABLE trash add column trash_img_path text");
                    case "3.5":
                        db.executeNonQuery("ALTER TABLE category add column cat_is_fav integer default 0");
                        // Marks as favourite up to three non-built-in categories with the highest
                        // nonzero cat_count. With counts 10, 7, 7 and 2, the ones with 10 and both
                        // 7s are flagged.
                        String sqlTopCat = "update category set cat_is_fav = 1 where cat_id in (select cat_id from category where cat_name !='Other expenses' and cat_name !='Other incomes' and cat_name !='Opening balance' and cat_count != 0 order by cat_count desc limit 3)";
                        db.executeNonQuery(sqlTopCat);

                        db.executeNonQuery("CREATE TABLE if not exists alert (alert_id integer not null primary key, alert_title_id text, alert_desc_id text, alert_is_new integer default 1)");
                        // The alert ids are given explicitly. Alert 1 is stored with alert_is_new
                        // 0, while alert 2 omits the column and takes the default 1.
                        db.executeNonQuery("INSERT into alert (alert_id, alert_title_id, alert_desc_id, alert_is_new) values (1, 'alert_update_available', 'alert_update_monito_now_to_enjoy', 0)");
                        db.executeNonQuery("INSERT into alert (alert_id, alert_title_id, alert_desc_id) values (2, 'alert_add_widget_to_home_screen', 'alert_includes_widget_to_quickly_add_trans')");
                    case "4.1":
                        Logger.log("Executing 4.1");
                        // Categories keep their color by id, so changing the code on the matching
                        // row recolors every category that uses it.
                        db.executeNonQuery("update color set color_code = 'FFD600' where color_code = 'FFEE58'");
                    case "7.0":
                        Logger.log("Executing 7.0");
                        db.executeNonQuery("CREATE TABLE if not exists donation (donate_id integer not null primary key autoincrement, razorpay_id text, amount text not null default '0', donated_on text, is_success integer default 0)");
                        break;
                }

                //Change db version in meta table after any of update is run
                // Always jumps straight to the last listed version, not to the last case executed.
                db.executeNonQuery("update meta set db_version='"+newVersion+"'");
            }
        }
        catch(Exception e){
            // Catches everything from the steps above, including a missing meta row, so a failed
            // update never reaches the caller.
            Logger.logException("DatabaseUpdater fnUpdate",e);
        }
    }

}
