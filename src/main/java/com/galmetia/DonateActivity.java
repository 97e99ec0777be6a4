/*
 * Reads a donation amount, asks PaymentGateway.pay for a payment of it, then stores one row per
 * attempt in the donation table of MonitoDB.sqlite. Each row holds the payment id, the amount, the
 * local time and a 0/1 success flag. The closing toast follows the payment's paid flag, not
 * whether the row was stored.
 */
package com.galmetia;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.solvaria.Logger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import payment.PaymentGateway;

/**
 * Takes a donation through the payment service and records each attempt in the donation table.
 */
public class DonateActivity extends CustomActivity {
    private EditText amountEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        amountEdit = (EditText) findViewById(R.id.editTextDonateAmount);
        findViewById(R.id.buttonDonate).setOnClickListener(v -> donate());
    }

    private void donate() {
        BigDecimal amount;
        try {
            // Empty or non-numeric text throws and falls back to zero, so the signum check below
            // rejects it with the same toast as a negative amount, e.g. "" gives 0 and "-5" gives
            // -1.
            amount = new BigDecimal(amountEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) {
            Toast.makeText(this, R.string.enter_donation_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // toPlainString avoids exponent form, e.g. the input "1E+3" is sent and stored as "1000".
        PaymentGateway.Payment payment = PaymentGateway.pay(amount.toPlainString());

        ContentValues values = new ContentValues();
        values.put("razorpay_id", payment.id);
        values.put("amount", amount.toPlainString());
        // Locale.ENGLISH keeps the timestamp digits ASCII even after LocaleHelper has changed the
        // default locale.
        values.put("donated_on", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        values.put("is_success", payment.paid ? 1 : 0);
        SQLiteDatabase db = openOrCreateDatabase("MonitoDB.sqlite", MODE_PRIVATE, null);
        try {
            db.insertOrThrow("donation", null, values);
        } catch (Exception e) {
            Logger.logException("DonateActivity donate", e);
        } finally {
            db.close();
        }

        Toast.makeText(this, payment.paid ? R.string.donation_received : R.string.donation_failed, Toast.LENGTH_LONG).show();
    }
}
