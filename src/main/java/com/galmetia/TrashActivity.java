package com.galmetia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galmetia.utils.AppStorage.ListType;
import com.solvaria.Logger;

/**
 * Lists the deleted records of the period chosen on the main screen. A tap on a record opens the
 * adapter's dialog to restore it or delete it for good. MainActivity finishes when it opens this
 * screen, so going back starts it again.
 */
public class TrashActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_trash);
            Toolbar toolbar = findViewById(R.id.toolbarTrash);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.trash);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The arrow goes through onBackPressed so MainActivity is started again.
            toolbar.setNavigationOnClickListener(v -> onBackPressed());

            RecyclerView list = findViewById(R.id.listTrash);
            list.setLayoutManager(new LinearLayoutManager(this));
            TransactionListAdapter adapter = new TransactionListAdapter(this, ListType.TRASH);
            adapter.reloadTrash(MainActivity.startDate, MainActivity.endDate);
            list.setAdapter(adapter);
            // Checked once after loading; later changes to the list do not change the empty text.
            if (adapter.getItemCount() == 0)
                findViewById(R.id.textViewTrashEmpty).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.logException("TrashActivity onCreate", e);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; this screen closes with finish() after MainActivity is started.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
