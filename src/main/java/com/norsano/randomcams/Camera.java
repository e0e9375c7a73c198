/*
 * Holds one camera's data as public mutable fields, plus references to four row views, with no
 * behaviour of its own.
 */
package com.norsano.randomcams;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Camera {
		public long id = 0;
		public boolean isLoadingThumbnail = false;
		public State infoState = State.NONE;
		public String thumbnail;
		public String url_mjpeg;
	    public String city;
	    public String country;
	    public String name;
	    public String last_snapshot;
	    /**
	     * One snapshot URL per UTC hour from 0 to 23; HistoryActivity reads the slot for each past
	     * hour and skips empty strings.
	     */
	    public String history_utc_0;
	    public String history_utc_1;
	    public String history_utc_2;
	    public String history_utc_3;
	    public String history_utc_4;
	    public String history_utc_5;
	    public String history_utc_6;
	    public String history_utc_7;
	    public String history_utc_8;
	    public String history_utc_9;
	    public String history_utc_10;
	    public String history_utc_11;
	    public String history_utc_12;
	    public String history_utc_13;
	    public String history_utc_14;
	    public String history_utc_15;
	    public String history_utc_16;
	    public String history_utc_17;
	    public String history_utc_18;
	    public String history_utc_19;
	    public String history_utc_20;
	    public String history_utc_21;
	    public String history_utc_22;
	    public String history_utc_23;
	    public int likes;
	    public boolean isLike = false;
	    public boolean hasHistory = false;
	    
	    ImageView imageView;
	    ProgressBar progressBar;
	    TextView infoTextView;
	    TextView progressTextView;
	    
	    /**
	     * Values for infoState, which starts at NONE.
	     */
	    public enum State
	    {
	        NONE,
	       LOADING,
	       DONE
	    }
	}
