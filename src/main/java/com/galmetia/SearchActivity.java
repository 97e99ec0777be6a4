package com.galmetia;

import android.view.View;

import com.galmetia.model.Statement;

public class SearchActivity extends CustomActivity {

    void onTransactionItemClicked(View view, int position, Statement statement) {
    }
}
