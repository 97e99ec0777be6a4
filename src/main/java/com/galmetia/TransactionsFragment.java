/*
 * Builds the transactions screen for the date range held in MainActivity's static startDate and
 * endDate. onCreateView returns one of three views: a restore-backup prompt when the main table
 * has no rows at all, a plain empty layout when no row with a matching category falls in the
 * range, or the full list with totals. updateTotalLabels fills the expense, income, balance and
 * carry-forward labels from PieChartManager totals, so it can run only after the full-layout
 * branch has assigned the label fields. Pull-to-refresh detaches and reattaches the fragment so
 * that onCreateView runs again and rereads everything. The restore path checks the storage
 * permission, requests it if needed, and then either opens RestoreBackupActivity or shows a
 * Snackbar.
 */
package com.galmetia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.managers.CurrencyManager;
import com.galmetia.managers.PieChartManager;
import com.galmetia.managers.Preferences;
import com.galmetia.utils.AppStorage;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransactionsFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "TransactionsFragment";
    /**
     * Ties the requestPermissions call in startRestoreBackup to the check in
     * onRequestPermissionsResult; results carrying any other code are ignored here.
     */
    private final int restoreRequestCode = 1;

    /**
     * These label fields are assigned only in the full-layout branch of onCreateView and stay null
     * when one of the empty layouts is returned.
     */
    private TextView expenseTotalLabel;
    private TextView incomeTotalLabel;
    private TextView balanceLabel;
    private TextView balanceWithCarryForwardLabel;
    private TextView carryForwardLabel;
    private SwipeRefreshLayout refreshLayout;

    public TransactionsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The host must be a MainActivity; if it is not, the cast throws, and the catch below
            // logs the error and returns a null view.
            final MainActivity activity = (MainActivity) getActivity();
            DatabaseHandler db = new DatabaseHandler(activity);
            // The adapter is replaced before any early return, so each onCreateView gives the
            // activity a fresh adapter even when an empty layout is shown.
            activity.transactionAdapter = new TransactionListAdapter(activity, AppStorage.ListType.TRANSACTION);
            // This count ignores dates: zero means there is no data at all, so the restore prompt
            // is offered.
            if (db.queryIntegers("select count(id) from main").get(0).intValue() == 0) {
                View rootView = inflater.inflate(R.layout.layout_no_transaction, container, false);
                rootView.findViewById(R.id.layoutRestoreBackup).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.buttonRestore)
                        .setOnClickListener(v -> TransactionsFragment.this.startRestoreBackup(activity, v));
                return rootView;
            }
            // Year-first, fixed-width text in an English locale sorts in the same order as the
            // dates, so the inclusive BETWEEN in the query compares correctly.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String startDateStr = dateFormat.format(MainActivity.startDate);
            String endDateStr = dateFormat.format(MainActivity.endDate);
            // The join with category leaves out rows whose cat_id has no matching category row.
            String sql = "select count(main.id) from main,category where main.cat_id=category.cat_id AND main.date BETWEEN '" + startDateStr + "' AND '" + endDateStr + "'";
            // Data exists, but none of it falls in the range, so the empty layout is shown without
            // the restore button.
            if (db.queryIntegers(sql).get(0).intValue() == 0) {
                return inflater.inflate(R.layout.layout_no_transaction, container, false);
            }

            View rootView = inflater.inflate(R.layout.fragment_transactions, container, false);
            expenseTotalLabel = rootView.findViewById(R.id.textViewExpenseTotalLabel);
            incomeTotalLabel = rootView.findViewById(R.id.textViewIncomeTotalLabel);
            balanceLabel = rootView.findViewById(R.id.textViewBalanceLabel);
            balanceWithCarryForwardLabel = rootView.findViewById(R.id.textViewBalanceWithCarryForward);
            carryForwardLabel = rootView.findViewById(R.id.textViewCarryForward);

            carryForwardLabel.setOnClickListener(v -> openCarryForwardInfo(v));
            refreshLayout = rootView.findViewById(R.id.layoutSwipeToRefreshTransaction);
            // A pull gesture calls onRefresh on this fragment.
            refreshLayout.setOnRefreshListener(this);

            // Needs the label fields assigned above.
            updateTotalLabels(activity);

            // Only the carry-forward containers are hidden; updateTotalLabels still computes and
            // writes their values.
            if (!Preferences.CarryForwardPrefs.isShowCarryForward(activity)) {
                rootView.findViewById(R.id.layoutCfContainer).setVisibility(View.GONE);
                rootView.findViewById(R.id.layoutCfBalanceContainer).setVisibility(View.GONE);
            }

            RecyclerView transactionsList = rootView.findViewById(R.id.listTransactions);
            transactionsList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            transactionsList.setLayoutManager(layoutManager);

            // Loads the same date range used for the count above before the adapter is attached.
            activity.transactionAdapter.reloadAll(MainActivity.startDate, MainActivity.endDate);
            transactionsList.setAdapter(activity.transactionAdapter);

            return rootView;
        } catch (Exception e) {
            // Any failure while building the view is logged, and null is returned, so the fragment
            // shows no view.
            Logger.logException("TransactionsFragment onCreateView: ", e);
            return null;
        }
    }

    private void openCarryForwardInfo(View v) {
        // An ACTION_VIEW intent with an http Uri is handled by whichever app opens web links on
        // the device.
        Intent carryForwardInfoIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.businessdictionary.com/definition/carry-forward.html"));
        startActivity(carryForwardInfoIntent);
    }

    private void startRestoreBackup(MainActivity activity, View v) {
        // The restore screen opens only when write access to external storage is already granted;
        // otherwise the permission is requested first.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent restoreIntent = new Intent(getActivity(), RestoreBackupActivity.class);
            startActivity(restoreIntent);
        } else {
            // The Fragment version of requestPermissions delivers the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, restoreRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == restoreRequestCode) {
            // An empty grantResults array, which is returned when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent restoreIntent = new Intent(getActivity(), RestoreBackupActivity.class);
                startActivity(restoreIntent);
            } else {
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        R.string.error_permission_required_to_restore_data, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Example: in the period, income is 500 and expense is 300; from minDate to endDate, income is
     * 1200 and expense is 900. That gives balance 200, balance with carry-forward 300, and
     * carry-forward (1200 − 900) − 500 + 300 = 100.
     */
    void updateTotalLabels(Context context) {
        try {
            BigDecimal totalExpense = PieChartManager.getTotalForType(context, "Expense", MainActivity.startDate, MainActivity.endDate);
            BigDecimal totalIncome = PieChartManager.getTotalForType(context, "Income", MainActivity.startDate, MainActivity.endDate);

            String formattedAmount = CurrencyManager.getFormattedAmount(context, totalExpense);
            expenseTotalLabel.setText(formattedAmount);
            incomeTotalLabel.setText(CurrencyManager.getFormattedAmount(context, totalIncome));

            // Carry forward: overall balance up to the end date, minus the balance of the current period
            BigDecimal carryForwardExpense = PieChartManager.getTotalForType(context, "Expense", MainActivity.minDate, MainActivity.endDate);
            BigDecimal carryForwardIncome = PieChartManager.getTotalForType(context, "Income", MainActivity.minDate, MainActivity.endDate);
            // Equals the running balance up to endDate minus this period's balance, which is the
            // amount brought in from before startDate.
            BigDecimal carryForward = ((carryForwardIncome.subtract(carryForwardExpense)).subtract(totalIncome)).add(totalExpense);

            formattedAmount = CurrencyManager.getFormattedAmount(context, carryForward);
            carryForwardLabel.setText(formattedAmount);

            // The running balance from minDate through endDate.
            BigDecimal balanceWithCarryForward = carryForwardIncome.subtract(carryForwardExpense);
            formattedAmount = CurrencyManager.getFormattedAmount(context, balanceWithCarryForward);
            balanceWithCarryForwardLabel.setText(formattedAmount);

            BigDecimal balance = totalIncome.subtract(totalExpense);
            formattedAmount = CurrencyManager.getFormattedAmount(context, balance);
            balanceLabel.setText(formattedAmount);
            // A negative balance is shown in red; zero and positive balances use the normal text
            // colour.
            if (balance.compareTo(BigDecimal.ZERO) < 0) {
                balanceLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.red_A700));
            } else {
                balanceLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.primary_text_dark));
            }
            if (balanceWithCarryForward.compareTo(BigDecimal.ZERO) < 0) {
                balanceWithCarryForwardLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.red_A700));
            } else {
                balanceWithCarryForwardLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.primary_text_dark));
            }
        } catch (Exception e) {
            // On failure the error is logged, and labels not yet updated keep their earlier text.
            Logger.logException("TransactionsFragment fnUpdateTotalLabels: ", e);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once; the detach and attach that follow destroy and rebuild
        // the view, so onCreateView reruns its counts, totals and list.
        refreshLayout.setRefreshing(false);
        getFragmentManager().beginTransaction().detach(TransactionsFragment.this)
                .attach(TransactionsFragment.this)
                .commit();
    }
}
