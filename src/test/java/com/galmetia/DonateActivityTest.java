/*
 * Robolectric tests that reach the donation screen through the main activity's navigation drawer,
 * type an amount, press donate, then read the donation table back and check the latest toast.
 * open() runs before each test: it builds MainActivity, selects the drawer's donate item and
 * builds DonateActivity from the intent that click started. PaymentGateway.answerPaid decides
 * whether an attempt counts as paid, and reset() sets it back to false after each test. rows()
 * flattens the whole table into text so one regex can check every stored row at once.
 */
package com.galmetia;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import payment.PaymentGateway;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {
    private DonateActivity donate;

    @Before
    public void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the tasks MainActivity posted during setup, before its
        // drawer menu is used.
        shadowOf(getMainLooper()).idle();
        NavigationView nav = main.findViewById(R.id.mainNavigationView);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.navMenuItemDonate));
        Intent started = shadowOf(main).getNextStartedActivity();
        // Checks that the drawer item really started DonateActivity, so the activity built next
        // gets the same intent the app produced.
        assertEquals(DonateActivity.class.getName(), started.getComponent().getClassName());
        donate = Robolectric.buildActivity(DonateActivity.class, started).setup().get();
    }

    @After
    public void reset() {
        // answerPaid is set through a static call, so its answer outlives the activity; putting it
        // back to false keeps a paid answer from reaching a later test.
        PaymentGateway.answerPaid(false);
    }

    /**
     * Types into the amount field and clicks the donate button, the same path a user takes.
     */
    private void give(String amount) {
        ((EditText) donate.findViewById(R.id.editTextDonateAmount)).setText(amount);
        donate.findViewById(R.id.buttonDonate).performClick();
    }

    // Each donation row as "id|amount|date|success"
    private String rows() {
        StringBuilder out = new StringBuilder();
        // Opens the app's database file by name through the application context; the finally block
        // closes this handle even when the query throws.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("MonitoDB.sqlite", 0, null);
        // Ordering by donate_id lists attempts in insert order, one line each, as "pay_x1|50|<date
        // time>|0".
        try (Cursor c = db.rawQuery("select razorpay_id, amount, donated_on, is_success from donation order by donate_id", null)) {
            while (c.moveToNext())
                out.append(c.getString(0)).append('|').append(c.getString(1)).append('|')
                        .append(c.getString(2)).append('|').append(c.getInt(3)).append('\n');
        } finally {
            db.close();
        }
        return out.toString();
    }

    @Test
    public void unpaidAttemptIsRecordedAsUnsuccessful() {
        give("50");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // Expects exactly one row: an id starting with pay_, the amount "50" as typed, today's
        // date plus an hh:mm:ss time, and a success flag of 0. Because matches() needs the whole
        // string, a second row would fail. Passing rows() as the message shows the actual content
        // on failure.
        assertTrue(rows(), rows().matches("pay_\\w+\\|50\\|" + today + " \\d\\d:\\d\\d:\\d\\d\\|0\n"));
        assertEquals("The payment did not go through, so nothing was donated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidAttemptIsRecordedAsSuccessful() {
        PaymentGateway.answerPaid(true);
        give("12.50");
        // With a paid answer the amount keeps its typed form "12.50", the date is only checked
        // loosely, and the flag must be 1.
        assertTrue(rows(), rows().matches("pay_\\w+\\|12.50\\|[-\\d: ]+\\|1\n"));
        assertEquals("Thank you! Your donation was received.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrZeroAmountRecordsNothing() {
        // An empty field, "0" and a lone "." must each be refused with the same toast, and the
        // final check proves none of the three inserted a row.
        for (String amount : new String[]{"", "0", "."}) {
            give(amount);
            assertEquals("Please enter an amount above zero", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", rows());
    }
}
