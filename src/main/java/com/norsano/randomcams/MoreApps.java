/*
 * Shows a dialog listing other apps. The list is fetched as JSON from a web service into the
 * static items map on a background thread and then drawn on the UI thread by createDialog. Each
 * entry row loads its icon on its own thread. An entry with one install link opens that link
 * directly, while an entry with several reveals a hidden table of per-store rows built by
 * addShopRow and hides the main list. appExit and the dialog's buttons share a SharedPreferences
 * flag, and items serves as a cache that cancelling or the non-exit button clears, so the next
 * showDialog fetches again.
 */
package com.norsano.randomcams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreApps
{
    /**
     * Preference that decides whether appExit shows the dialog; it reads as true when never
     * written.
     */
    private static final String KEY_IS_SHOW = "isShow";
    private static final String PREF_KEY = "MoreApps"; 
    private static final String TAG = "___MoreApps";
    
    /**
     * Store codes serve both as the view ids of store rows and as the switch cases in their click
     * handler, so a row's id alone tells which link it opens.
     */
    private static final int SHOP_GOOGLE_PLAY = 1;
    private static final int SHOP_AMAZON_APPSTORE = 2;    
    private static final int SHOP_DIRECT_DOWNLOAD = 3;
    private static final int SHOP_APPLE_APPSTORE = 4;
    private static final int SHOP_WINDOWS_STORE = 5;
    
    /**
     * Main list of the dialog most recently built by createDialog; icon loaders and entry click
     * handlers reach it through this field when they run.
     */
    private static TableLayout tableLayout;
    /**
     * Chooses the dialog's buttons; showDialog sets it before the dialog is built.
     */
    private static boolean isExit = false;
    /**
     * Entries keyed by id in the order first received; a repeated id replaces the earlier entry
     * but keeps its place.
     */
    public static Map<Integer, MoreApp> items = new LinkedHashMap<>();

    /**
     * With the flag false, meaning never remind was chosen, the process is killed at once;
     * otherwise the dialog opens in exit mode.
     */
    public static void appExit(final Activity mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        boolean isShow = prefs.getBoolean(KEY_IS_SHOW, true);

        if (isShow == false)
        {
        	Process.killProcess(Process.myPid());
        	System.exit(1);
        }
        else
        {
        	showDialog(mContext, true); 
        }
    }
    
    public static void showDialog(final Activity mContext, boolean exit)
    {
        // Kept in a static field because createDialog may run later on the UI thread, after the
        // fetch.
        isExit = exit;
        
        // An empty map starts a network fetch; otherwise the cached entries are shown without one.
        if (items.size() == 0)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String sUrl = "http://api.publisher.example/more-apps.php?app_uid=randomcams&os_uid=android"; 
            
                        URL url = new URL(sUrl);
    
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("Cache-Control", "no-cache");
                        urlConnection.setRequestProperty("Pragma", "no-cache");
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();
                        
                        InputStream contentStream = urlConnection.getInputStream();
                                
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
            
                        byte[] buffer = new byte[10000];
                        int readData = 0;
            
                        // Reads the whole response into memory, up to 10000 bytes per read.
                        while (-1 != (readData = contentStream.read(buffer)))
                        {
                            output.write(buffer, 0, readData);
                        }
                        contentStream.close();
            
                        // Decoded with the platform default charset.
                        String result = output.toString();
            
                        try
                        {
                            // The body must be an object with an items array; each element needs
                            // id, name, icon and os_uid, while the five install links are
                            // optional.
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
        
                            if (jsonArray != null)
                            {
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                                    
                                    MoreApp item = new MoreApp();
                                    
                                    // A missing required field throws and ends the loop; entries
                                    // parsed before it stay in items, and the error is only
                                    // logged.
                                    item.id = jsonItem.getInt("id");
                                    item.name = jsonItem.getString("name");
                                    item.icon = jsonItem.getString("icon");
                                    item.os = jsonItem.getString("os_uid");
                                    
                                    if (jsonItem.has("install_google_play"))
                                        item.install_google_play = jsonItem.getString("install_google_play");
                                    if (jsonItem.has("install_amazon_appstore"))
                                        item.install_amazon_appstore = jsonItem.getString("install_amazon_appstore");
                                    if (jsonItem.has("install_direct"))
                                        item.install_direct = jsonItem.getString("install_direct");
                                    if (jsonItem.has("install_apple_appstore"))
                                        item.install_apple_appstore = jsonItem.getString("install_apple_appstore");
                                    if (jsonItem.has("install_windows_store"))
                                        item.install_windows_store = jsonItem.getString("install_windows_store");
                                    
                                    MoreApps.items.put(item.id, item);
                                }
                            }
                        }
                    	catch (Exception e)
                        {
				            Log.e(TAG, "Exception", e);
                        }
                    }
                	catch (Exception e)
                    {
			            // Network and parse failures are only logged; the dialog still opens below
			            // with whatever entries were parsed.
			            Log.e(TAG, "Exception", e);
                    }
                    
                    // This runs after a failure too, since it follows both catches; view work is
                    // posted back to the UI thread.
                    mContext.runOnUiThread(new Runnable()
	                {
		                @Override
		                public void run()
		                {
		                    createDialog(mContext);
		                }
	                });
                }
            }.start();
        }
        else
        {
            createDialog(mContext);
        }
    }
    
    /**
     * Counts the five link fields that are non-null and non-empty, giving 0 to 5; createDialog
     * uses it to choose between opening a link and showing the store table.
     */
    public static int linksCount(MoreApp item)
    {
        int count = 0;
        
        if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
            count++;
        if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
            count++;
        if (item.install_direct != null && item.install_direct.length() > 0)
            count++;
        if (item.install_google_play != null && item.install_google_play.length() > 0)
            count++;
        if (item.install_windows_store != null && item.install_windows_store.length() > 0)
            count++;
        
        return count;
    }
    
    /**
     * Builds one store row for item and appends it to item.tableLayout, which must already exist;
     * the row's id is the store code.
     */
    public static void addShopRow(final MoreApp item, final Context mContext, int shop)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        LinearLayout row_shop = (LinearLayout) inflater.inflate(R.layout.more_apps_row, null);
        row_shop.setClickable(true);
        row_shop.setFocusable(true);
        
        TextView tv = (TextView) row_shop.findViewById(R.id.appName);
        TextView tv2 = (TextView) row_shop.findViewById(R.id.appOS);
        
        tv.setText(item.name);
        
        ImageView iv2 = (ImageView) row_shop.findViewById(R.id.imageViewPreview);
        iv2.setVisibility(View.VISIBLE);
        
        ProgressBar pb2 = (ProgressBar) row_shop.findViewById(R.id.ImageProgressIcon);
        pb2.setVisibility(View.GONE);
        
        // The click handler reads this id to pick which link to open.
        row_shop.setId(shop);
        
        if (shop == SHOP_GOOGLE_PLAY)
        {
            tv2.setText("Google Play");
            iv2.setImageResource(R.mipmap.shop_googleplay);
        }

        if (shop == SHOP_AMAZON_APPSTORE)
        {
            tv2.setText("Amazon AppStore");
            iv2.setImageResource(R.mipmap.shop_amazon_appstore);
        }
    
        if (shop == SHOP_DIRECT_DOWNLOAD)
        {
            tv2.setText(mContext.getResources().getString(R.string.more_apps_direct_download) + " (*.apk)");
            iv2.setImageResource(R.mipmap.shop_direct_download);
        }
        
        if (shop == SHOP_APPLE_APPSTORE)
        {
            tv2.setText("Apple AppStore");
            iv2.setImageResource(R.mipmap.shop_apple_appstore);
        }
        
        if (shop == SHOP_WINDOWS_STORE)
        {
            tv2.setText("Windows Store");
            iv2.setImageResource(R.mipmap.shop_windows_store);
        }

        row_shop.setOnClickListener(new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
                // The entry is found through the parent table's id, which createDialog sets to
                // item.id, so the lookup goes through the static items map rather than the
                // captured item.
                TableLayout table = (TableLayout)v.getParent();
                MoreApp item = MoreApps.items.get(table.getId());
                
                String url = "";
                
	        	switch (v.getId())
                {
                    case SHOP_GOOGLE_PLAY:
                        url = item.install_google_play;
                        break;
                    case SHOP_AMAZON_APPSTORE:
                        url = item.install_amazon_appstore;
                        break;
                    case SHOP_DIRECT_DOWNLOAD:
                        url = item.install_direct;
                        break;
                    case SHOP_APPLE_APPSTORE:
                        url = item.install_apple_appstore;
                        break;
                    case SHOP_WINDOWS_STORE:
                        url = item.install_windows_store;
                        break;
                }
                
                // Hands the link to whichever activity handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(url));
                mContext.startActivity(i);
            }
	    });
        
        item.tableLayout.addView(row_shop);
    }
    
    /**
     * Builds and shows the dialog from items; it creates views, so it has to run on the UI thread.
     */
    public static void createDialog(final Activity mContext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.more_apps_title);
        
        // In exit mode both buttons record the preference and kill the process: exit keeps the
        // dialog for next time, and never remind turns it off.
        if (isExit)
        {
            builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener()
	        {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
                    SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_IS_SHOW, true);
                    // commit writes synchronously, so the value is stored before the process is
                    // killed on the next lines.
                    editor.commit();
                    
        			Process.killProcess(Process.myPid());
        			System.exit(1);
                }
            });
            builder.setNegativeButton(R.string.more_apps_never_remind, new DialogInterface.OnClickListener()
	        {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
                    SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_IS_SHOW, false);
                    editor.commit();
                    
        			Process.killProcess(Process.myPid());
        			System.exit(1);
                }
            });
        }
        else
        {
            // Outside exit mode the only button keeps the preference on and clears items, so the
            // next showDialog fetches again.
            builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener()
	        {
		        @Override
		        public void onClick(DialogInterface dialog, int which)
		        {
                    SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_IS_SHOW, true);
                    editor.commit();
                    
				    items.clear();
                }
            });
        }
        
        // Cancelling also clears items, which forces a fresh fetch next time.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
    			items.clear();
            }
	    });
        
        
        // A ScrollView holds one vertical LinearLayout; the per-entry store tables are added to it
        // inside the loop and the main list after the loop, so the store tables come first.
        ScrollView scrollView = new ScrollView(mContext);
        ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        scrollView.setLayoutParams(scrollViewParams);
            
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        
        scrollView.addView(layout);
        
        // Replaces the static reference that icon loaders and entry click handlers read when they
        // run.
        tableLayout = new TableLayout(mContext);
        
        // 1-based position, used to find the last row.
        int i = 1;

        for (Integer key : items.keySet())
        {
            MoreApp item = items.get(key);
            
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.more_apps_row, null);
            row.setClickable(true);
            row.setFocusable(true);
            // The row id is the entry id, which the click handler and the icon loader use to find
            // the entry and the row again.
            row.setId(item.id);
            
            // Only entries with two or more links get a hidden store table; its id is also item.id
            // so that addShopRow's click handler can find the entry.
            if (linksCount(item) > 1)
            {
            	item.tableLayout = new TableLayout(mContext);
            	item.tableLayout.setVisibility(View.GONE);
            	item.tableLayout.setId(item.id);

	            if (item.install_google_play != null && item.install_google_play.length() > 0)
	            	addShopRow(item, mContext, SHOP_GOOGLE_PLAY);
	            
	            if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
	            	addShopRow(item, mContext, SHOP_AMAZON_APPSTORE);
	            
	            if (item.install_direct != null && item.install_direct.length() > 0)
	            	addShopRow(item, mContext, SHOP_DIRECT_DOWNLOAD);
	            
	            if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
	            	addShopRow(item, mContext, SHOP_APPLE_APPSTORE);
	            
	            if (item.install_windows_store != null && item.install_windows_store.length() > 0)
	            	addShopRow(item, mContext, SHOP_WINDOWS_STORE);
                
                layout.addView(item.tableLayout);
            }
        	
	        row.setOnClickListener(new View.OnClickListener()
	        {
		        @Override
		        public void onClick(View v)
		        {
		            // Looks the entry up in items by the row id.
		            MoreApp item = MoreApps.items.get(v.getId());
		        	
		        	// With one link, the first non-empty field in the chain below is opened; with
		        	// several, the entry's store table is shown in place of the main list; with
		        	// none, the click does nothing.
		        	if (linksCount(item) == 1)
	                {
	                    String url = "";
	                    
	                    if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
	                        url = item.install_amazon_appstore;
	                    else if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
	                        url = item.install_apple_appstore;
	                    else if (item.install_direct != null && item.install_direct.length() > 0)
	                        url = item.install_direct;
	                    else if (item.install_google_play != null && item.install_google_play.length() > 0)
	                        url = item.install_google_play;
	                    else if (item.install_windows_store != null && item.install_windows_store.length() > 0)
	                        url = item.install_windows_store;
	                    
	                    Intent i = new Intent(Intent.ACTION_VIEW);
			            i.setData(Uri.parse(url));
		                mContext.startActivity(i);
	                }
	                else if (linksCount(item) > 1)
	                {
			        	item.tableLayout.setVisibility(View.VISIBLE);
			        	MoreApps.tableLayout.setVisibility(View.GONE);
	                }
		        }
	        });
        	
            TextView tv = (TextView) row.findViewById(R.id.appName);
            tv.setText(item.name);
            
            TextView tv2 = (TextView) row.findViewById(R.id.appOS);
            
            // Only android, ios and wp get a label; any other value leaves the text from the
            // layout.
            if (item.os != null && item.os.equals("android"))
            	tv2.setText(mContext.getResources().getString(R.string.more_apps_for) + " Android");
            
            if (item.os != null && item.os.equals("ios"))
            	tv2.setText(mContext.getResources().getString(R.string.more_apps_for) + " iPhone / iPad (iOS)");
            
            if (item.os != null && item.os.equals("wp"))
            	tv2.setText(mContext.getResources().getString(R.string.more_apps_for) + " Windows Phone / Windows");
            
            // Each entry loads its icon on a separate thread, so N entries start N threads.
            new Thread()
            {
                @Override
                public void run()
                {
                    final int id = item.id;
                    
                    // null on any load failure, in which case the row keeps its progress bar.
                    final Drawable result = LoadImageFromWebOperations(item.icon);
                    
                    mContext.runOnUiThread(new Runnable()
				    {
					    @Override
					    public void run()
					    {
                            if (result != null)
                            {
                                // Finds the row by entry id in the main list as it stands when the
                                // icon arrives.
                                for (int i = 0; i < tableLayout.getChildCount(); i++)
                                {
                                    LinearLayout tmp_row = (LinearLayout) tableLayout.getChildAt(i);
                                    
                                    if (tmp_row.getId() == id)
                                    {
                                        ImageView iv = (ImageView) tmp_row.findViewById(R.id.imageViewPreview);
                                        iv.setImageDrawable(result);
                                        iv.setVisibility(View.VISIBLE);
                                        
                                        ProgressBar pb = (ProgressBar) tmp_row.findViewById(R.id.ImageProgressIcon);
                                        pb.setVisibility(View.GONE);
                                        
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }.start();
            
            // Example: with three entries the third row has i == 3 and loses its bottom divider.
            if (i == items.size())
            {
                View bottomLine = row.findViewById(R.id.bottomLine);
                bottomLine.setVisibility(View.GONE);
            }
            
            tableLayout.addView(row);
            
            i++;
        }
    
        tableLayout.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        layout.setBackgroundColor(Color.TRANSPARENT);
        
        layout.addView(tableLayout);
        
        builder.setView(scrollView);
        
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The URL's content is cast to InputStream and decoded into a Drawable; any exception,
     * including a failed cast, is logged and gives null.
     */
    private static Drawable LoadImageFromWebOperations(String url)
    {
        Drawable d;
        
        try
        {
            InputStream is = (InputStream) new URL(url).getContent();
            d = Drawable.createFromStream(is, "src name");
            is.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception", e);
            d = null;
        }
        
        return d;
    }
}
