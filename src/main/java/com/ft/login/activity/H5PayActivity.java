package com.ft.login.activity;

import android.os.Bundle;

/**
 * In-app pay page: PayHelper passes the page under "url"; the order under "listid" is polled as in
 * CashierPayActivity.
 */
public class H5PayActivity extends CashierPayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("page", getIntent().getStringExtra("url"));
        super.onCreate(savedInstanceState);
    }
}
