/*
 * Shows the country filter of the camera list and opens the country chooser. The chosen country
 * lives in static fields: the chooser writes them and the main list reads them. The country row is
 * therefore refreshed in onResume each time this screen comes back to the front.
 */
package com.norsano.randomcams;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class SearchActivity extends AppCompatActivity {
    /**
     * The country filter of the main list: 0 means all countries.
     */
    public static int country_id = 0;
    /**
     * Shown in the country row. Null means no country has been chosen, and the row then reads as
     * all countries.
     */
    public static String country_name = null;
    /**
     * Selection key of the last load, "isLike|country_id". MainActivity.tryLoad reloads the list
     * when the current key differs.
     */
    public static String old_select = "false|0";

    TextView countryTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        countryTextView = (TextView) findViewById(R.id.countryTextView);
        findViewById(R.id.countryLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchActivity.this, CountryActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return, so a name set while this screen was paused shows without
        // rebuilding the screen.
        if (country_name == null) {
            countryTextView.setText(R.string.all_countries);
        } else {
            countryTextView.setText(country_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen the same way Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
