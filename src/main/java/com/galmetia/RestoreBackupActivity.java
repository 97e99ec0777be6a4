package com.galmetia;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

/**
 * Restore screen: a Drive tab and a phone storage tab (MainPagerAdapter) that list the backups and
 * restore or delete them.
 */
public class RestoreBackupActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The graph container layout is reused because it holds the pager and the tabs.
        setContentView(R.layout.fragment_graph_container);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(pager);
    }

    /**
     * Called by DriveBackupFragment after a restore that worked: back to MainActivity, which shows
     * the message, as LocalBackupFragment's returnToMain does.
     */
    public void onBackupRestored(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes screens above an existing MainActivity, so back from it does not come
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ExtraRestoreSuccessText", message);
        startActivity(intent);
        finish();
    }
}
