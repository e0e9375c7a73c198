/*
 * Settings screen with two tappable rows, one opening the rate prompt and one the more-apps
 * dialog. The up arrow in the toolbar closes it.
 */
package com.norsano.randomcams;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.rateTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same rate prompt that MainActivity can show at launch, here on demand
                // with no launch or day checks in this class.
                AppRate.showRateDialog(SettingsActivity.this);
            }
        });
        findViewById(R.id.moreAppsTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreApps.showDialog(SettingsActivity.this, false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing returns to whichever screen opened settings.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
