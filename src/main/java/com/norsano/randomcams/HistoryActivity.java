/*
 * Lists the hourly snapshots of one camera for the past day, newest first. onCreate looks up the
 * camera from the position passed in the intent and walks back hour by hour from the current UTC
 * hour. It turns each non-empty history_utc slot into a History entry. Each entry gets an inflated
 * row whose image is fetched on its own thread and set on the UI thread when it arrives.
 */
package com.norsano.randomcams;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class HistoryActivity extends AppCompatActivity {
	private static final String TAG = "___HistoryActivity";
    ProgressBar progressBar;

	public List<History> items = new ArrayList<History>();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		// The position indexes MainActivity.itemsList, whose value is the key into
		// MainActivity.itemsMap.
		int position = getIntent().getIntExtra("position", -1);
		
		
		final Long id = MainActivity.itemsList.get(position);
		Camera camera = MainActivity.itemsMap.get(id);
		
		
        // HH in UTC gives the current hour from 0 to 23, the same numbering as the history_utc
        // slots.
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        
		
        int curHour = Integer.parseInt(sdf.format(System.currentTimeMillis()));
        // Starts one hour back; at hour 0 it wraps to 23.
        int pos = curHour - 1;
		if (pos < 0) pos = 23;
		
		int n = 0;
		
		// walk back through the past hours, newest first
		while (pos != curHour && n <= 24){
			n++;
			// Only the test whose slot equals pos can match on a pass. An empty slot adds nothing
			// but n still advances, so the labels skip a number: at curHour 5 with slot 3 empty,
			// the list goes from 1 to 3 hours ago.
			if ((camera.history_utc_0.length() > 0) && (pos == 0)){
				History history = new History();
				history.url = camera.history_utc_0;
				history.utc = 0;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_1.length() > 0) && (pos == 1)){
				History history = new History();
				history.url = camera.history_utc_1;
				history.utc = 1;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_2.length() > 0) && (pos == 2)){
				History history = new History();
				history.url = camera.history_utc_2;
				history.utc = 2;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_3.length() > 0) && (pos == 3)){
				History history = new History();
				history.url = camera.history_utc_3;
				history.utc = 3;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_4.length() > 0) && (pos == 4)){
				History history = new History();
				history.url = camera.history_utc_4;
				history.utc = 4;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_5.length() > 0) && (pos == 5)){
				History history = new History();
				history.url = camera.history_utc_5;
				history.utc = 5;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_6.length() > 0) && (pos == 6)){
				History history = new History();
				history.url = camera.history_utc_6;
				history.utc = 6;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_7.length() > 0) && (pos == 7)){
				History history = new History();
				history.url = camera.history_utc_7;
				history.utc = 7;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_8.length() > 0) && (pos == 8)){
				History history = new History();
				history.url = camera.history_utc_8;
				history.utc = 8;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_9.length() > 0) && (pos == 9)){
				History history = new History();
				history.url = camera.history_utc_9;
				history.utc = 9;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_10.length() > 0) && (pos == 10)){
				History history = new History();
				history.url = camera.history_utc_10;
				history.utc = 10;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_11.length() > 0) && (pos == 11)){
				History history = new History();
				history.url = camera.history_utc_11;
				history.utc = 11;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_12.length() > 0) && (pos == 12)){
				History history = new History();
				history.url = camera.history_utc_12;
				history.utc = 12;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_13.length() > 0) && (pos == 13)){
				History history = new History();
				history.url = camera.history_utc_13;
				history.utc = 13;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_14.length() > 0) && (pos == 14)){
				History history = new History();
				history.url = camera.history_utc_14;
				history.utc = 14;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_15.length() > 0) && (pos == 15)){
				History history = new History();
				history.url = camera.history_utc_15;
				history.utc = 15;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_16.length() > 0) && (pos == 16)){
				History history = new History();
				history.url = camera.history_utc_16;
				history.utc = 16;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_17.length() > 0) && (pos == 17)){
				History history = new History();
				history.url = camera.history_utc_17;
				history.utc = 17;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_18.length() > 0) && (pos == 18)){
				History history = new History();
				history.url = camera.history_utc_18;
				history.utc = 18;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_19.length() > 0) && (pos == 19)){
				History history = new History();
				history.url = camera.history_utc_19;
				history.utc = 19;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_20.length() > 0) && (pos == 20)){
				History history = new History();
				history.url = camera.history_utc_20;
				history.utc = 20;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_21.length() > 0) && (pos == 21)){
				History history = new History();
				history.url = camera.history_utc_21;
				history.utc = 21;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_22.length() > 0) && (pos == 22)){
				History history = new History();
				history.url = camera.history_utc_22;
				history.utc = 22;
				history.hours_ago = n;
				items.add(history);
			}
			if ((camera.history_utc_23.length() > 0) && (pos == 23)){
				History history = new History();
				history.url = camera.history_utc_23;
				history.utc = 23;
				history.hours_ago = n;
				items.add(history);
			}
			
			
			
			// Step to the previous hour, wrapping 0 to 23.
			pos--;
			if (pos < 0) pos = 23;
			
		}

		// one row per snapshot, its image loaded in the background
		LinearLayout historyLinearLayout = (LinearLayout)findViewById(R.id.historyLinearLayout);
		// Rows are added in list order, so the newest snapshot appears at the top.
		for (final History history : items) {
			// Inflating with the parent but attachToRoot false applies the row's layout params,
			// while addView below does the attaching.
			View row = getLayoutInflater().inflate(R.layout.row_history, historyLinearLayout, false);
			TextView textView = (TextView)row.findViewById(R.id.hoursAgoTextView);
			// hours_ago picks the plural form and also fills in the number in the string.
			textView.setText(getResources().getQuantityString(R.plurals.history_hours_ago, history.hours_ago, history.hours_ago));
			final ImageView imageView = (ImageView)row.findViewById(R.id.imageView);
			historyLinearLayout.addView(row);

			// Every History is new here, so the flag is false; setting it before starting the
			// thread marks the load as in progress.
			if (history.isLoadingThumbnail == false) {
				history.isLoadingThumbnail = true;
				new Thread() {
					@Override
					public void run() {
						try {
							// The fetched content object is cast to a stream and decoded into a
							// Drawable; on any failure the drawable stays null, and the UI step
							// below then clears the image view.
							InputStream contentStream = (InputStream) new URL(history.url).getContent();
							history.thumbnailDrawable = Drawable.createFromStream(contentStream, null);
							contentStream.close();
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
						// The ImageView may only be touched on the UI thread, so the result is
						// posted back with runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageView.setImageDrawable(history.thumbnailDrawable);
							}
						});
					}
				}.start();
			}
		}
		// Hidden as soon as the rows exist, while the images keep arriving afterwards.
		progressBar.setVisibility(View.GONE);
	}
	
		
	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         // The up arrow behaves like back and then finishes the activity.
         boolean result = true;

         switch (item.getItemId()) {
             case android.R.id.home:
             	onBackPressed();
                  finish();
                 break;

             default:
                 result = super.onOptionsItemSelected(item);
                 break;
         }

         return result;
     }
	 
    
	 /**
	  * One snapshot: its image URL, the UTC hour slot it came from, how many hours ago that is,
	  * and the drawable filled in by the loader thread.
	  */
	 public class History{
		 public String url = null;
		 public int utc = 0;
		 public int hours_ago = 0;
		 public boolean isLoadingThumbnail = false;
		 public Drawable thumbnailDrawable = null;
	 
	 }

}
