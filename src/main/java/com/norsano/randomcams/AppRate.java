/*
 * Decides on each launch whether to ask the user to rate the app, and shows that prompt.
 * appLaunched counts launches and records the first launch time in private preferences, then calls
 * showRateDialog once both thresholds are met. Two of the dialog's buttons set the rated flag,
 * which stops all later prompts; the third clears the stored counters so counting starts over.
 */
package com.norsano.randomcams;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {
	private static final String PREF_KEY = "RateApp";
	private static final String KEY_LAUNCHES = "Launches";
	private static final String KEY_START_TIMESTAMP = "startTimestamp";
	private static final String KEY_IS_RATED = "isRated";
	private static final int DAYS_UNTIL_PROMPT = 7;
	private static final int LAUNCHES_UNTIL_PROMPT = 10;
	
	private static final String TAG = "___AppRate";

	public static void appLaunched(final Context mContext) {

	    SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	    // Once rated or declined, nothing is counted or shown again.
	    if (prefs.getBoolean(KEY_IS_RATED, false)) {
	        return ;
	    }
	    
	    // Increment launch counter
	    SharedPreferences.Editor editor = prefs.edit();
	    long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
	    editor.putLong(KEY_LAUNCHES, launches);

	    // Get date of first launch
	    long startTimestamp = prefs.getLong(KEY_START_TIMESTAMP, 0);
	    if (startTimestamp == 0) {
	        startTimestamp = System.currentTimeMillis();
	        editor.putLong(KEY_START_TIMESTAMP, startTimestamp);
	    }

	    // commit writes synchronously, so the new count is stored before the dialog can appear.
	    editor.commit();

	    // Show dialog after enough launches and days
			if (launches >= LAUNCHES_UNTIL_PROMPT) {
			        // Seven days is 604,800,000 ms. While both limits are met, the prompt
			        // reappears on every launch until a button is chosen.
			        if (System.currentTimeMillis() >= startTimestamp + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
			            showRateDialog(mContext);
			        }
			    }

	   
	}
	
	public static void showRateDialog(final Context mContext) {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle(R.string.rate_title);
	    builder.setMessage(R.string.rate_message);
	    builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Opens the store listing for this package name, then sets the rated flag.
	        	mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));

	            SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean(KEY_IS_RATED, true);
			    editor.commit();
	        }
	    });
	    builder.setNeutralButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	    	    SharedPreferences.Editor editor = pref.edit();
	    	    // Removing all three keys restarts counting: the next prompt needs ten more
	    	    // launches and seven days from the next launch, which stores a fresh start time.
	    	    editor.remove(KEY_IS_RATED);
	    	    editor.remove(KEY_START_TIMESTAMP);
	    	    editor.remove(KEY_LAUNCHES);
	    	    editor.commit();
	        }
	    });
	    builder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = prefs.edit();
			    // Declining is stored the same way as rating, so the user is never asked again.
			    editor.putBoolean(KEY_IS_RATED, true);
			    editor.commit();
	        }
	    });
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			// Cancelling changes nothing, so the prompt returns on the next launch that meets the
			// limits.
			@Override
			public void onCancel( DialogInterface arg0 ) {
				
				
			}});
	    builder.create().show();
	}
}
