/*
 * Shows a country picker with one row per country and its camera count, fetched on a background
 * thread each time the screen starts. The map items is filled on that thread and read on the UI
 * thread. It keeps insertion order, so the all-countries entry added in onCreate under key 0 stays
 * first. Touching a row writes its id and name into SearchActivity's static fields and goes back.
 * Banner ads are shown in onResume, and paused and hidden in onPause.
 */
package com.norsano.randomcams;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norsano.utils.Net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryActivity extends AppCompatActivity {
	private static final String TAG = "___CountryActivity";
    ProgressBar progressBar;
    TableLayout tableLayout;   
    AdView adView;
    LinearLayout adsLinearLayout;
    
    /**
     * Keyed by country id, so a refetch overwrites entries instead of adding duplicate rows; a
     * server entry with id 0 would replace the all-countries label in place.
     */
    public Map<Integer,Country> items = new LinkedHashMap<Integer, Country>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        tableLayout = (TableLayout)this.findViewById(R.id.tableLayout);
        // Stays disabled until the rows are built at the end of the fetch.
        tableLayout.setEnabled(false);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar);       
        
        items.put(0,new Country(0,getResources().getString(R.string.all_countries),0));
        
        // Permits every operation on the main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		adsLinearLayout = (LinearLayout)findViewById(R.id.adsLinearLayout);
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	
    	Thread thread = new Thread() {
    	     @Override
    	     public void run() {        	    	 
    	    	 // The leading 1=1 lets every later parameter start with &.
    	    	 String sUrl = "https://api.norsano.com/cameras/countries.php?1=1";
    	    	 sUrl +="&appVersionCode="+MainActivity.versionCode;
                sUrl +="&appVersionName="+Net.urlEncode(MainActivity.versionName);
                sUrl +="&appSKU="+Net.urlEncode(MainActivity.packageName);     
                sUrl +="&locale="+Net.urlEncode(getResources().getConfiguration().locale.getLanguage()); 
                sUrl +="&protocol="+Net.urlEncode("mjpeg,mpeg");
               // A null result skips parsing, and the table is rebuilt from whatever the map
               // already holds.
               String result = Net.getHttpContent(sUrl, Net.Encoding.AES);     		    		
    	    
    			// build JSONObject
    			if (result != null) {

    				try {
    					JSONArray values = new JSONObject(result).getJSONArray("items");
    					
    					// Each item needs an integer id and count and a string name; a missing
    					// field throws, and items read before it stay in the map.
    					for (int i = 0; i < values.length(); i++) {
    						JSONObject item = values.getJSONObject(i);
    						items.put(item.getInt("id"),  new Country(item.getInt("id"),item.getString("name"),item.getInt("count")));
							
    					}
    				} catch (Exception e) {
    					Log.e(TAG,"Exception",e);
    				}
    			}

    			// Views can only be changed on the UI thread, so the table is rebuilt there.
    			runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	tableLayout.removeAllViews();
                    	for (final Integer key : items.keySet()){
                    		final Country c = items.get(key);
                    		// Stops building rows at the first key with no value.
                    		if (c == null) break;
                    		
                    		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        	final LinearLayout row = (LinearLayout)inflater.inflate(R.layout.row_country, null);
                        	row.setClickable(true);
                        	row.setFocusable(true);
                        	row.setId(c.id);
                        	row.setOnTouchListener(new View.OnTouchListener()
                        	{
                        	    @Override
                        	    public boolean onTouch(View p_v, MotionEvent p_event)
                        	    {
                        		    final int action = p_event.getAction();
                        		    // Masking removes the pointer index bits, so only the action
                        		    // code is compared.
                        		    switch (action & MotionEvent.ACTION_MASK)
                        		    {
                        		    case MotionEvent.ACTION_CANCEL:
                        		    	
                        		        break;
                        		        
                        		    // Lifting the finger, or a touch outside, counts as a choice;
                        		    // ACTION_CANCEL, sent when a parent takes over the gesture,
                        		    // does not.
                        		    case MotionEvent.ACTION_UP:
                        		    case MotionEvent.ACTION_OUTSIDE:
                        		    	SearchActivity.country_id = c.id;
                        		    	SearchActivity.country_name = c.name;
                        		    	onBackPressed ();
                        		    	
                        		    	break;

                        		    default:
                        		        break;
                        		    }
                        		    
                        		    // Returning false leaves the event unconsumed.
                        		    return false;
                        	    }});
                        	TextView textView = (TextView)row.findViewById(R.id.nameTextView);
                        	textView.setText(c.name);
                        	
                        	textView = (TextView)row.findViewById(R.id.countTextView);
                        	// A count of zero, which the all-countries entry has, shows nothing;
                        	// otherwise 12, for example, shows as (12).
                        	if (c.count == 0)	textView.setText("");
                        	else textView.setText("("+c.count+")");
                        	
    						tableLayout.addView(row);
                    	}
                    	

                         progressBar.setVisibility(View.GONE);
                         tableLayout.setEnabled(true);
                    }
                });
    	     }
    	};

    	thread.start();	
    }	    
    
   
    
    
    @Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         boolean result = true;

         // The action-bar up arrow behaves like back and then finishes the activity.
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
	 * Pauses the banner and hides its container; it is called from onPause, and from showAds when
	 * ads are turned off.
	 */
	private void hideAds(){
		if (adView != null){       	
     	   adView.pause();
        }
		adsLinearLayout.setVisibility(View.GONE);		
     }
    private void showAds(){
    	
    	// The first visible call finds the banner and loads an ad; later calls only resume it,
    	// matching the pause in hideAds.
    	if(MainActivity.isHideAds) hideAds();
    	else {
    		
    		adsLinearLayout.setVisibility(View.VISIBLE);
    		if (adView == null){
    			adView = (AdView)findViewById(R.id.adView);
    			
    			AdRequest adRequest = new AdRequest.Builder()
    			.build();
    	        adView.loadAd(adRequest);
    	        
    		} else {
    			
    			adView.resume();
    		}
    	}
     }
    
    @Override
    public void onPause() {
    	hideAds();
        super.onPause();
        
    }
   
    @Override
    public void onResume() {
        super.onResume();
        
        showAds();
    }
    
/**
 * One country row: server id, display name and camera count; toString returns the name.
 */
public class Country {
		int id;
		String name;
		int count;
	    
	    public Country(int id, String name, int count) {
	        this.id = id;
	        this.name = name;
	        this.count = count;
	    }

	    @Override
	    public String toString() {
	        return name;
	    }
	}
    
}
