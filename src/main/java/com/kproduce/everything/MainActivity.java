package com.kproduce.everything;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the app's Flutter screen, which is not part of this project: it only shows which
 * widget "action" extra (quick_record, random_review, calendar) started or reached it.
 */
public class MainActivity extends Activity {
    private TextView actionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionView = new TextView(this);
        setContentView(actionView);
        showAction(getIntent());
    }

    /** The widgets start this activity SINGLE_TOP, so a running one gets their intent here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showAction(intent);
    }

    private void showAction(Intent intent) {
        actionView.setText("action: " + intent.getStringExtra("action"));
    }
}
