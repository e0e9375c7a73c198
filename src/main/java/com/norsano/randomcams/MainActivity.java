/*
 * Shows a swipeable pager of network cameras. Worker threads fetch pages of cameras as JSON from a
 * remote API into the shared itemsList and itemsMap, and one MjpegStreamParser plays the selected
 * page's MJPEG stream. The adapter's finishUpdate is the hub: when the visible page changes, it
 * restarts the stream, resets the action buttons, requests camera info and counts page views for
 * interstitial ads. Stream callbacks post view updates to the UI thread, using views bound onto
 * each Camera in instantiateItem and released in destroyItem. Thumbnails load through a Handler
 * and an AsyncTask, and snapshots through a one-shot flag that the next drawn frame consumes.
 */
package com.norsano.randomcams;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.norsano.utils.Device;
import com.norsano.utils.Net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the drawer's item listener, the stream parser's frame listener and the click listener
 * for both action buttons.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
                                                               MjpegStreamParserListener, View.OnClickListener {
    private final static String TAG = "___MainActivity";
    /**
     * Request code for the storage permission prompt that the snapshot button raises;
     * onRequestPermissionsResult matches it to turn the user's answer into a pending snapshot.
     */
    private static final int REQUEST_CODE_SNAPSHOT = 17;

    /**
     * Counts page changes handled by finishUpdate; an interstitial is due when counter % interval
     * equals interval - 1. Both fields are static, so the count carries over to a new activity
     * instance in the same process.
     */
    public static int interstitialCounter = 0;
    /**
     * Starts at 7 and grows by 5 after each closed interstitial while it is below 25, giving 7,
     * 12, 17, 22 and then 27, where it stops.
     */
    public static int interstitialInterval = 7;

    /**
     * Set while a list request is in flight so that loadItems ignores further calls; the worker
     * thread clears it when the request ends.
     */
    boolean isLoading = false;
    /**
     * Number of cameras asked for in each list request.
     */
    int page_length = 10;
    /**
     * True while the liked-cameras list is shown; it switches the request to offset paging with
     * the device id and changes how instantiateItem asks for the next page.
     */
    boolean isLike = false;
    /**
     * Camera ids in pager order. A pager position indexes this list, and the id at that position
     * keys itemsMap. Both are static, so they outlive the activity and other classes can reach
     * them; the history screen receives only a position.
     */
    public static List<Long> itemsList = new ArrayList<Long>();
    /**
     * Holds one Camera per id, including its bound page views, like state and history fields.
     */
    public static Map<Long, Camera> itemsMap = new HashMap<Long, Camera>();
    private CamsPagerAdapter camsPagerAdapter;
    private ViewPager viewPager;

    ProgressBar progressBar;
    LinearLayout actionsLinearLayout;
    Button snapshotButton;
    Button likeButton;

    /**
     * The single stream decoder shared by all pages; each page change stops it, points it at the
     * new camera's URL and starts it again.
     */
    MjpegStreamParser mjpegStream = new MjpegStreamParser();

    private AdView mAdView;
    InterstitialAd mInterstitialAd;

    /**
     * Filled in onCreate and sent with every API request; packageName also names the snapshot
     * folder in getRecordingsPath.
     */
    public static String packageName = null;
    /**
     * Identifies this device to the API for likes. It is set once per process from the Android ID,
     * with Device.getDeviceUID as the fallback when that is null.
     */
    public static String device_uid = null;
    public static String versionName = "";
    public static int versionCode = 0;

    /**
     * Pager index whose stream finishUpdate last started; -1 means none, which makes finishUpdate
     * start a stream on its next pass.
     */
    int currentPosition = -1;
    /**
     * Copied from currentPosition after each stream start. onNextFrame draws only when both equal
     * the pager's current item, so frames from a stream that is being replaced are dropped.
     */
    int selPosition = -1;
    /**
     * Start time of the frame now loading and the last percent reported, used by onFrameProgress
     * to decide when to show a percentage.
     */
    long loadingTime = 0;
    int prevPercent = 0;
    /**
     * isFirstFrame is true from a stream start until that stream's first frame is drawn.
     * saveSnapshot is a one-shot request that the next accepted frame consumes.
     */
    boolean isFirstFrame = true, saveSnapshot = false;

    /**
     * Both storage permissions are requested together when a snapshot is taken without them;
     * onRequestPermissionsResult checks the first result only.
     */
    String[] permissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean isHideAds = false;

    /**
     * Captured once when the class loads, so HOSTNAME_VERIFIER keeps delegating to this instance
     * even if the default is replaced later.
     */
    private final static HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Accepts a host exactly when the captured platform verifier does and adds no checks of its
     * own.
     */
    public final static HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    /**
     * Builds the drawer, ads, buttons and pager, then asks for the first page of cameras. Both
     * action buttons start disabled, and finishUpdate enables them once a camera page is current.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        AppRate.appLaunched(this);

        // set app version
        try {
            // If the package lookup fails, the error is only logged; versionName then stays empty
            // and versionCode stays 0 in the requests.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName = pInfo.versionName;
            // The manifest's versionName can be null, and the empty string keeps a non-null value
            // for the query string.
            if (versionName == null) {
                versionName = "";
            }

            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "onCreate e " + e);
        }

        // ADS
        if (mAdView == null) {
            // The banner loads its first ad here. onPause, onResume and orientation changes pause
            // and resume it, and onDestroy releases it.
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // INTERSTITIAL AD
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // After each closed interstitial, the interval widens by 5 (up to 27) and the
                    // count restarts, so the next ad needs more page changes. A new ad is
                    // requested at once so that it can be ready by then.
                    if (interstitialInterval < 25) {
                        interstitialInterval += 5;
                    }
                    interstitialCounter = 0;

                    AdRequest adReq = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adReq);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });
            // Preloads the first interstitial; finishUpdate shows it only if isLoaded() is true
            // when one is due.
            AdRequest adReq = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adReq);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        snapshotButton = (Button) findViewById(R.id.snapshotButton);
        snapshotButton.setOnClickListener(this);
        snapshotButton.setEnabled(false);

        likeButton = (Button) findViewById(R.id.likeButton);
        likeButton.setOnClickListener(this);
        likeButton.setEnabled(false);

        // packageName and device_uid are static and set only while still null, so a recreated
        // activity keeps the values found by the first one.
        if (packageName == null) {
            packageName = getApplicationContext().getPackageName();
        }

        if (device_uid == null) {
            device_uid = Device.getAndroidID(this);
            if (device_uid == null) {
                device_uid = Device.getDeviceUID(this);
            }
        }

        // items data
        actionsLinearLayout = (LinearLayout)findViewById(R.id.actionsLinearLayout);
        // loadItems works in the background, and the pager shows no pages until its callback fills
        // itemsList and notifies this adapter.
        camsPagerAdapter = new CamsPagerAdapter(this);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(camsPagerAdapter);
        loadItems(0, page_length);

        // detect orientation
        Configuration config = getResources().getConfiguration();
        // Starting in landscape gets the same full-screen treatment as onConfigurationChanged,
        // because that callback fires only on a change.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Hide ActionBar
            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Hide actions layout
            actionsLinearLayout.setVisibility(View.GONE);

            // Hide Ad layout
            if (null != mAdView) {
                mAdView.pause();
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between a full-screen landscape view, with no action bar, buttons, banner or
     * caption, and the normal portrait layout. The banner is paused while hidden and resumed when
     * shown again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Hide ActionBar
            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Hide camera info
            if (selPosition != -1) {
                // selPosition != -1 means a stream was started, and finishUpdate then set
                // currentPosition to the same index, so this is the page whose caption is toggled.
                // The size check skips this while the list is empty after a reset.
                if (itemsList.size() > 0) {
                    Long id = itemsList.get(currentPosition);
                    Camera camera = itemsMap.get(id);
                    camera.infoTextView.setVisibility(View.GONE);
                }
            }

            // Hide actions layout
            actionsLinearLayout.setVisibility(View.GONE);

            // Hide Ad layout
            if (null != mAdView) {
                mAdView.pause();
                mAdView.setVisibility(View.GONE);
            }
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Show ActionBar
            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Show camera info
            if (selPosition != -1) {
                if (itemsList.size() > 0) {
                    Long id = itemsList.get(currentPosition);
                    Camera camera = itemsMap.get(id);
                    camera.infoTextView.setVisibility(View.VISIBLE);
                }
            }

            // Show actions layout
            actionsLinearLayout.setVisibility(View.VISIBLE);

            // Show Ad layout
            if (null != mAdView) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.resume();
            }
        }
    }

    /**
     * Stops the stream while the activity is not in front; onResume starts it again for the same
     * page.
     */
    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        mjpegStream.stop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }

        // tryLoad runs first. If the filter changed while the activity was away, for example in
        // SearchActivity, it rebuilds the list, and resetList leaves currentPosition at -1. The
        // restart below is then skipped, and finishUpdate starts the new first page instead.
        boolean reloaded = tryLoad();

        if (currentPosition != -1) {
            if (reloaded == false) {
                // restart stream
                Long id = itemsList.get(currentPosition);
                Camera camera = itemsMap.get(id);

                progressBar.setVisibility(View.VISIBLE);

                mjpegStream.stop();
                // isFirstFrame is reset so that the connecting text shows again until the
                // restarted stream delivers a frame; the listener is set before start so that no
                // callback is missed.
                isFirstFrame = true;
                mjpegStream.setSource(camera.url_mjpeg);
                mjpegStream.setHandlerListener(this);
                mjpegStream.start();

                selPosition = currentPosition;
            }
        }
    }

    /**
     * Releases the banner and stops the stream; the static camera lists stay in memory for the
     * rest of the process.
     */
    @Override
    public void onDestroy() {
        if (null != mAdView) {
            mAdView.destroy();
            mAdView = null;
        }

        mjpegStream.stop();
        super.onDestroy();
    }

    /**
     * Back closes an open drawer first. Otherwise it asks whether to quit, and Yes finishes the
     * activity and ends the whole process, which also drops the static lists and counters.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.exit_title);
            alert.setMessage(R.string.exit_message);
            alert.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
            alert.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The history item needs a current camera. It opens HistoryActivity with the pager
        // position only when loadCamera found history entries, and it is consumed either way.
        if ((item.getItemId() == R.id.action_history) && (currentPosition != -1)) {
            Camera camera = itemsMap.get(itemsList.get(currentPosition));
            if (camera.hasHistory == true) {
                Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
                intent.putExtra("position", currentPosition);
                startActivity(intent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties the shared lists and rebinds the adapter so that the pager drops all pages. The
     * stream is stopped first so that no frame callback reaches into the cleared lists.
     */
    void resetList() {
        mjpegStream.stop();

        itemsList.clear();
        itemsMap.clear(); // garbage collector will release data from memory
        // No page is shown now, so finishUpdate starts the stream of the new list's first page.
        currentPosition = -1;
        camsPagerAdapter.notifyDataSetChanged();
        // Setting the adapter again makes the pager discard its pages and current item;
        // notifyDataSetChanged alone keeps existing pages, because getItemPosition is not
        // overridden and defaults to POSITION_UNCHANGED.
        viewPager.setAdapter(camsPagerAdapter);
    }

    /**
     * Each drawer choice either rebuilds the list in place (all cameras or likes) or opens another
     * screen, and the drawer is closed afterwards in every case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_webcams) {
            // country
            SearchActivity.country_id = 0;
            SearchActivity.country_name = getResources().getString(R.string.all_countries);

            isLike = false;
            resetList();
            loadItems(0, page_length);
        } else if (id == R.id.nav_search) {
            // filter
            isLike = false;

            // open new activity
            Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            // The search screen sets the country filter, and tryLoad rebuilds the list when this
            // activity resumes.
            startActivity(intent);
        } else if (id == R.id.nav_likes) {
            // likes
            SearchActivity.country_id = 0;
            SearchActivity.country_name = getResources().getString(R.string.all_countries);

            isLike = true;
            resetList();
            // resetList has just emptied the list, so this asks for liked cameras from offset 0.
            loadItems(itemsList.size(), page_length);
        } else if (id == R.id.nav_settings) {
            // settings
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            // exit
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

            alert.setTitle(R.string.exit_title);
            alert.setMessage(R.string.exit_message);
            alert.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
            alert.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Installs a TLS socket factory built with null key and trust managers, which makes SSLContext
     * use the platform's default managers, as the default for later HttpsURLConnection instances.
     * A failure is only logged and leaves the previous factory in place.
     */
    public static void useDefaultTrust() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Log.e(MainActivity.TAG, "useDefaultTrust Exception", e);
        }
    }

    /**
     * Builds a key such as "false|12" from the likes mode and the country filter and compares it
     * with SearchActivity.old_select, which must not be null. On a difference, it stores the new
     * key, rebuilds the list from offset 0 and returns true; otherwise it changes nothing and
     * returns false.
     */
    private boolean tryLoad() {
        boolean changed = false;
        String cur_select = "" + isLike + "|" + SearchActivity.country_id;
        if (SearchActivity.old_select.equals(cur_select) == false) {
            SearchActivity.old_select = cur_select;

            // reloading list
            resetList();
            loadItems(0, page_length);

            changed = true;
        }
        return changed;
    }

    /**
     * Requests len cameras on a new thread and appends them on the UI thread. The likes list is
     * paged by the pos offset with the device id; the random list sends "&random" and an optional
     * country filter. Calls made while a request is in flight are dropped.
     */
    private void loadItems(int pos, final int len) {
        if (isLoading == false) {
            isLoading = true;
            progressBar.setVisibility(View.VISIBLE);

            String sUrl = "https://api.webcams.example/cameras/cameras.php?pos=" + pos + "&len=" + len + "&protocol=mjpeg";
            sUrl += "&appVersionCode=" + versionCode;
            sUrl += "&appVersionName=" + Net.urlEncode(versionName);
            sUrl += "&appSKU=" + Net.urlEncode(packageName);
            if (isLike == true) {
                sUrl += "&device_uid=" + Net.urlEncode(device_uid);
            }
            else {
                sUrl += "&random";
                if (SearchActivity.country_id > 0) {
                    sUrl += "&country_id=" + SearchActivity.country_id;
                }
            }
            // API 24 and later expose a locale list whose first entry is the primary one; only the
            // language code, such as "en", is sent.
            Locale locale;
            if (Build.VERSION.SDK_INT >= 24) {
                locale = getResources().getConfiguration().getLocales().get(0);
            }
            else {
                locale = getResources().getConfiguration().locale;
            }
            sUrl += "&locale=" + Net.urlEncode(locale.getLanguage());
            final String fUrl = sUrl;

            Runnable runnable = new Runnable() {
                public void run() {
                    // The blocking fetch runs on this worker thread, and the reply must be JSON
                    // with an "items" array.
                    String result = Net.getHttpContent(fUrl, Net.Encoding.AES);
                    try {
                        // A null or empty reply is turned into an exception so that it takes the
                        // same path as a parse error: the connection dialog, whose only button
                        // ends the process.
                        if ((result == null) || (result.length() == 0)) {
                            throw new NullPointerException("demo");
                        }

                        JSONObject json = new JSONObject(result);
                        final JSONArray cams = json.getJSONArray("items");
                        // The list and map change on the UI thread, followed by
                        // notifyDataSetChanged, because ViewPager expects its adapter's count to
                        // change only together with that notification.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                for (int i = 0; i < cams.length(); i ++) {
                                    // A malformed item is logged and skipped, and the rest of the
                                    // page is still added.
                                    try {
                                        JSONObject item = cams.getJSONObject(i);

                                        Camera camera = new Camera();
                                        camera.id = item.getLong("id");
                                        camera.country = item.getString("country");
                                        camera.name = item.getString("name");
                                        camera.city = item.getString("city");
                                        camera.likes = item.getInt("likes");
                                        camera.thumbnail = item.getString("thumbnail");
                                        camera.url_mjpeg = item.getString("url_mjpeg");
                                        camera.last_snapshot = item.getString("last_snapshot");
                                        // insert item to map and list
                                        if (itemsMap.containsKey(camera.id) == false) {
                                            // A random page can repeat cameras already listed; the
                                            // check above drops them so that each id appears in
                                            // itemsList only once.
                                            itemsMap.put(camera.id, camera);
                                            itemsList.add(camera.id);
                                        }
                                    }
                                    catch (Exception e) {
                                        Log.e(MainActivity.TAG, "loadItems Exception", e);
                                    }
                                }
                                progressBar.setVisibility(View.GONE);
                                camsPagerAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                                alert.setTitle(R.string.connection_title);
                                alert.setMessage(R.string.connection_message);
                                alert.setNeutralButton(R.string.connection_done, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                        System.exit(1);
                                    }
                                });
                                alert.show();
                            }
                        });
                    }
                    // Cleared on both success and failure so that later loadItems calls are
                    // accepted again.
                    isLoading = false;
                }
            };

            new Thread(runnable).start();
        }
    }

    /**
     * On a stream error, the spinner hides and the current page's progress text is cleared. The
     * null checks cover a page whose views destroyItem has already released.
     */
    @Override
    public void onFrameError() {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);

                // reset progress
                if (itemsList.size() > 0) {
                    Long id = itemsList.get(currentPosition);
                    if (id != null) {
                        Camera camera = itemsMap.get(id);
                        if (camera != null) {
                            if (camera.progressTextView != null) {
                                camera.progressTextView.setText("");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a percentage only for frames that take at least 2 seconds. Percent 0 marks a new frame
     * and restarts the timer. For example, a report of 40 arriving 2.5 s later shows "40%", while
     * one at 1 s, or a report of 100, shows nothing. A percent lower than the previous one also
     * restarts the timer without touching the text.
     */
    @Override
    public void onFrameProgress(final int percent) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (selPosition != -1) {
                    if (itemsList.size() > 0) {
                        Long id = itemsList.get(currentPosition);
                        Camera camera = itemsMap.get(id);

                        // progress
                        if (percent == 0) {
                            loadingTime = System.currentTimeMillis();

                            // Only the first frame of a stream shows the connecting text; frames
                            // after it start blank.
                            if (isFirstFrame == false) {
                                camera.progressTextView.setText("");
                            }
                            else {
                                camera.progressTextView.setText(getResources().getString(R.string.camera_connecting));
                            }
                        }
                        else if (prevPercent <= percent) {
                            // Integer division in seconds: 1999 ms gives 1 and keeps the text
                            // blank, while 2000 ms gives 2.
                            long time = (System.currentTimeMillis()-loadingTime)/1000;
                            if ((time >= 2) && (percent < 100)) {
                                camera.progressTextView.setText(percent + "%");
                            }
                            else {
                                camera.progressTextView.setText("");
                            }
                        }
                        else {
                            loadingTime = System.currentTimeMillis();
                        }
                        prevPercent = percent;
                    }
                }
            }
        });
    }

    /**
     * Draws a decoded frame only if it belongs to the page on screen. This is checked once before
     * any work and again on the UI thread, since the user may have swiped in between. A pending
     * snapshot is written on the calling thread before the draw is posted.
     */
    @Override
    public void onNextFrame(final Bitmap img) {
        if ((currentPosition == viewPager.getCurrentItem()) && (currentPosition == selPosition)) {
            if (itemsList.size() != 0) {
                if (saveSnapshot == true) {
                    saveSnapshot(img);
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        if ((currentPosition == viewPager.getCurrentItem()) && (currentPosition == selPosition)) {
                            if (itemsList.size() != 0) {
                                if (isFirstFrame == true) {
                                    isFirstFrame = false;
                                }
                                progressBar.setVisibility(View.GONE);

                                // Looked up by the pager's current item, which the check above
                                // made equal to currentPosition.
                                Long id = itemsList.get(viewPager.getCurrentItem());
                                Camera camera = itemsMap.get(id);
                                if (camera.imageView != null) {
                                    camera.imageView.setImageBitmap(img);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns a per-package folder path ending in "/". It uses the SECONDARY_STORAGE directory
     * when that variable names a directory and the folder can be made there, and otherwise
     * EXTERNAL_STORAGE. It relies on the static packageName, so onCreate must have run first.
     */
    public static String getRecordingsPath() {
        String resPath = null;

        String storage = System.getenv("SECONDARY_STORAGE");
        if (storage != null) {
            File storageDir = new File(storage);
            if (storageDir.isDirectory()) {
                resPath = storage + "/" + packageName + "/";
                try {
                    File storagePath = new File(resPath);
                    storagePath.mkdirs();

                    // mkdirs can fail without throwing, so the folder is checked and the secondary
                    // choice is dropped on failure.
                    if (!storagePath.isDirectory()) {
                        resPath = null;
                    }
                }
                catch (Exception e) {
                    Log.e(MainActivity.TAG, "getRecordingsPath", e);
                    resPath = null;
                }
            }
        }

        // The fallback path is returned whether or not mkdirs created it; only an exception makes
        // the result null.
        if (resPath == null) {
            resPath = System.getenv("EXTERNAL_STORAGE") + "/" + packageName + "/";
            try {
                File storagePath = new File(resPath);
                storagePath.mkdirs();
            }
            catch (Exception e) {
                Log.e(MainActivity.TAG, "getRecordingsPath", e);
                resPath = null;
            }
        }

        return resPath;
    }

    /**
     * Writes the frame as a PNG named "RandomCam - " plus the local time in yyyy-MM-dd_HH-mm-ss
     * format, in a "Random IP Webcams" folder under getRecordingsPath, and adds a MediaStore
     * images row for it. A toast appears only when compress reports success. Every path, including
     * an exception, clears the request and re-enables the snapshot button.
     */
    private void saveSnapshot(Bitmap img) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String currentDateandTime = sdf.format(new Date());
            String imageName = "RandomCam - " + currentDateandTime;

            boolean imageSaved = false;
            // A null or recycled bitmap cannot be compressed, so nothing is written or recorded
            // for it.
            if (img != null && !img.isRecycled()) {
                String storage = getRecordingsPath();
                File storagePath = new File(storage + "/Random IP Webcams/");
                storagePath.mkdirs();

                File imageFile = new File(storagePath, String.format("%s.png", imageName));
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    imageSaved = img.compress(Bitmap.CompressFormat.PNG, 100, out);
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (Exception writeException) {
                    Log.e(getClass().getName(), "Unable to write the image to gallery", writeException);
                }

                // The "_data" column holds the file's absolute path, which ties the MediaStore row
                // to the file just written.
                ContentValues values = new ContentValues(3);
                values.put(MediaStore.Images.ImageColumns.TITLE, imageName);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                values.put("_data", imageFile.getAbsolutePath());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            if (imageSaved) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.title_snapshot), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "saveSnapshot", e);
        }
        saveSnapshot = false;
        runOnUiThread(new Runnable() {
            public void run() {
                snapshotButton.setEnabled(true);
            }
        });
    }

    /**
     * For the snapshot request, only the first result is read, which belongs to
     * READ_EXTERNAL_STORAGE, the first entry in the permissions array. A grant queues a snapshot
     * for the next frame, and the button is re-enabled either way. For request code 18, the grant
     * result decides which Device method supplies device_uid.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_SNAPSHOT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveSnapshot = true;
            }
            snapshotButton.setEnabled(true);
        }
        else if (requestCode == 18) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                device_uid = Device.getDeviceUID(this);
            }
            else {
                device_uid = Device.getAndroidID(this);
            }
        }
    }

    /**
     * Like sends "&like" through loadCamera, whose reply refreshes the count and the button.
     * Snapshot only sets a flag, and onNextFrame saves the next accepted frame. Each button stays
     * disabled until its action completes.
     */
    @Override
    public void onClick(@NonNull View src) {
        switch (src.getId()) {
            case R.id.likeButton:
            {
                likeButton.setEnabled(false);
                // selPosition is the page whose stream is running, which is the camera on screen.
                loadCamera(selPosition, "&like");
            }
            break;

            case R.id.snapshotButton:
            {
                snapshotButton.setEnabled(false);

                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    saveSnapshot = true;
                }
                else {
                    // Request needed permissions
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_SNAPSHOT);
                }
            }
            break;
        }
    }

    /**
     * Fetches likes, this device's like state and up to 24 history entries for the camera at pos,
     * on a new thread; uri adds an action such as "&like". The Camera is marked LOADING first so
     * that finishUpdate does not request it again. Only a non-null reply sets DONE and updates and
     * re-enables the like button on the UI thread. An empty list makes the call do nothing.
     */
    void loadCamera(int pos, String uri) {
        if (itemsList.isEmpty() == false) {
            final Long id = itemsList.get(pos);
            final Camera camera = itemsMap.get(id);
            camera.infoState = Camera.State.LOADING;

            String url = "https://api.webcams.example/cameras/camera.php?id=" + id;
            url += "&appVersionCode=" + versionCode;
            url += "&appVersionName=" + Net.urlEncode(versionName);
            url += "&appSKU=" + Net.urlEncode(packageName);
            url += uri;
            url += "&device_uid=" + Net.urlEncode(device_uid);
            // Unlike loadItems, this reads the language from the single-locale configuration field
            // on every API level.
            url += "&locale=" + Net.urlEncode(getResources().getConfiguration().locale.getLanguage());
            final String sUrl = url;

            new Thread() {
                public void run() {
                    try {
                        String result = Net.getHttpContent(sUrl, Net.Encoding.AES);
                        if (result != null) {
                            JSONObject json = new JSONObject(result);
                            if (json.has("likes")) {
                                camera.likes = json.getInt("likes");
                            }
                            // Reset before reading so that a reply without "is_like" counts as not
                            // liked.
                            camera.isLike = false;
                            if (json.has("is_like")) {
                                if (json.getInt("is_like") == 1) {
                                    camera.isLike = true;
                                }
                            }
                            camera.infoState = Camera.State.DONE;

                            // hasHistory becomes true if any history key is present, and
                            // onOptionsItemSelected needs it to open HistoryActivity. Keys missing
                            // from a reply leave earlier values in place.
                            if (json.has("history_utc_0")) {
                                camera.history_utc_0 = json.getString("history_utc_0");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_1")) {
                                camera.history_utc_1 = json.getString("history_utc_1");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_2")) {
                                camera.history_utc_2 = json.getString("history_utc_2");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_3")) {
                                camera.history_utc_3 = json.getString("history_utc_3");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_4")) {
                                camera.history_utc_4 = json.getString("history_utc_4");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_5")) {
                                camera.history_utc_5 = json.getString("history_utc_5");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_6")) {
                                camera.history_utc_6 = json.getString("history_utc_6");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_7")) {
                                camera.history_utc_7 = json.getString("history_utc_7");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_8")) {
                                camera.history_utc_8 = json.getString("history_utc_8");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_9")) {
                                camera.history_utc_9 = json.getString("history_utc_9");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_10")) {
                                camera.history_utc_10 = json.getString("history_utc_10");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_11")) {
                                camera.history_utc_11 = json.getString("history_utc_11");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_12")) {
                                camera.history_utc_12 = json.getString("history_utc_12");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_13")) {
                                camera.history_utc_13 = json.getString("history_utc_13");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_14")) {
                                camera.history_utc_14 = json.getString("history_utc_14");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_15")) {
                                camera.history_utc_15 = json.getString("history_utc_15");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_16")) {
                                camera.history_utc_16 = json.getString("history_utc_16");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_17")) {
                                camera.history_utc_17 = json.getString("history_utc_17");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_18")) {
                                camera.history_utc_18 = json.getString("history_utc_18");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_19")) {
                                camera.history_utc_19 = json.getString("history_utc_19");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_20")) {
                                camera.history_utc_20 = json.getString("history_utc_20");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_21")) {
                                camera.history_utc_21 = json.getString("history_utc_21");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_22")) {
                                camera.history_utc_22 = json.getString("history_utc_22");
                                camera.hasHistory = true;
                            }

                            if (json.has("history_utc_23")) {
                                camera.history_utc_23 = json.getString("history_utc_23");
                                camera.hasHistory = true;
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // update ui
                                    if (camera.isLike == true) {
                                        // Liked cameras get the filled icon and green text, and
                                        // other cameras get the plain icon and white text.
                                        likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.btn_like_my, 0, 0);
                                        likeButton.setTextColor(0xFF00CE7D);
                                    }
                                    else {
                                        likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.btn_like, 0, 0);
                                        likeButton.setTextColor(Color.WHITE);
                                    }

                                    // A zero count shows the localized like label instead of "0".
                                    if (camera.likes > 0) {
                                        likeButton.setText("" + camera.likes);
                                    }
                                    else {
                                        likeButton.setText(getResources().getString(R.string.camera_action_like));
                                    }
                                    likeButton.setEnabled(true);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Network and JSON failures are only logged; infoState then stays LOADING
                        // and the like button stays disabled.
                        Log.e(MainActivity.TAG, "Exception", e);
                    }
                }
            }.start();
        }
    }

    // pager

    private class CamsPagerAdapter extends PagerAdapter {
        /**
         * Used to reach the activity's thumbnailHandler when pages are built.
         */
        MainActivity mainActivity;

        /**
         * Also sets the calling thread's StrictMode policy to permit all operations; because the
         * adapter is built in onCreate, this applies to the UI thread.
         */
        public CamsPagerAdapter(MainActivity context) {
            super();

            mainActivity = context;
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }

        /**
         * Pages are identified by their root view, since instantiateItem returns the row itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * No pager state is saved, and pages are rebuilt from the static lists.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Inflates a page and binds its views onto the Camera so that stream callbacks and the
         * thumbnail loader can reach them. It then sets the location caption, queues a thumbnail
         * download and may ask for the next list page.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout row = (LinearLayout)inflater.inflate(R.layout.camera_view, null);

            Long id = itemsList.get(position);
            Camera camera = itemsMap.get(id);
            camera.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
            camera.imageView = (ImageView)row.findViewById(R.id.imageView);
            camera.infoTextView = (TextView)row.findViewById(R.id.infoTextView);
            camera.progressTextView = (TextView)row.findViewById(R.id.progressTextView);
            camera.progressTextView.setText("");

            // header
            String location = "";
            // The caption is "country, city"; for example, "Norway" and "Oslo" give "Norway,
            // Oslo". With neither value, the caption is hidden.
            if ((camera.country != null) && (camera.country.length() > 0)) {
                location = camera.country;
            }
            if ((camera.city != null) && (camera.city.length() > 0)) {
                location += ", " + camera.city;
            }
            if (location.length() > 0) {
                camera.infoTextView.setText(location);
            }
            else {
                camera.infoTextView.setText("");
                camera.infoTextView.setVisibility(View.GONE);
            }

            // load camera's thumbnail
            if (camera.isLoadingThumbnail == false) {
                // Makes each bound page ask for its thumbnail once; destroyItem clears the flag so
                // that a re-created page asks again.
                camera.isLoadingThumbnail = true;

                // load the first thumbnail
                Message msg = Message.obtain();
                // The position travels in the message, and thumbnailHandler handles it on its
                // looper after this method has returned.
                msg.obj = position;
                msg.setTarget(mainActivity.thumbnailHandler);
                msg.sendToTarget();
            }

            row.setTag(position);
            collection.addView(row, 0);

            // load the next page when nearing the end of the list
            if ((position + 2) == itemsList.size()) {
                // The next page is requested when the page two before the end is built, such as
                // position 8 of 10. Liked cameras continue with the current size as the offset;
                // random cameras ask again from 0 and rely on the duplicate check in loadItems.
                if (isLike == true) {
                    loadItems(itemsList.size(), page_length);
                }
                else {
                    loadItems(0, page_length);
                }
            }

            return row;
        }

        @Override
        public void startUpdate(ViewGroup container) {}

        /**
         * Runs after every pager transaction and acts only when the current item differs from
         * currentPosition. That makes it the one place where a newly shown page starts its stream,
         * resets the buttons, loads or applies camera info and counts toward an interstitial.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            ViewPager viewPager = (ViewPager) container;
            if (itemsList.isEmpty() == false) {
                if (currentPosition != viewPager.getCurrentItem()) {
                    currentPosition = viewPager.getCurrentItem();

                    Long id = itemsList.get(currentPosition);
                    final Camera camera = itemsMap.get(id);

                    progressBar.setVisibility(View.VISIBLE);

                    mjpegStream.stop();
                    isFirstFrame = true;
                    mjpegStream.setSource(camera.url_mjpeg);
                    mjpegStream.setHandlerListener(MainActivity.this);
                    mjpegStream.start();

                    selPosition = currentPosition;

                    // show camera info
                    Configuration config = getResources().getConfiguration();
                    // In landscape, the caption shows for 2 seconds after each page change; the
                    // delayed hide checks for null because destroyItem may have released the view
                    // by then.
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // show info and hide after 2s
                        camera.infoTextView.setVisibility(View.VISIBLE);

                        // new Handler() binds to this thread's looper, which is the UI thread
                        // here, so the runOnUiThread wrapper runs its task at once.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (camera.infoTextView != null) {
                                            camera.infoTextView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }, 2000);
                    }

                    // activate buttons
                    snapshotButton.setEnabled(true);

                    // reset buttons
                    likeButton.setEnabled(false);

                    // load info
                    if (camera.infoState == Camera.State.NONE) {
                        // NONE means nothing has been requested yet. LOADING is left alone to wait
                        // for the running request, and DONE applies the cached values without a
                        // network call.
                        loadCamera(selPosition, "");
                    }
                    else if (camera.infoState == Camera.State.DONE) {
                        likeButton.setEnabled(true);
                        if (camera.isLike == true) {
                            likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.btn_like_my, 0, 0);
                            likeButton.setTextColor(0xFF00CE7D);
                        }
                        else {
                            likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.btn_like, 0, 0);
                            likeButton.setTextColor(Color.WHITE);
                        }

                        if (camera.likes > 0) {
                            likeButton.setText("" + camera.likes);
                        }
                        else {
                            likeButton.setText(getResources().getString(R.string.camera_action_like));
                        }
                    }

                    // show interstitial ad
                    if ((interstitialCounter % interstitialInterval) == (interstitialInterval-1)) {
                        // With interval 7, the check passes at counter 6, 13, 20 and so on, the
                        // 7th, 14th and 21st page changes. An ad that has not loaded is skipped,
                        // and the counter still advances.
                        if (null != mInterstitialAd && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                    interstitialCounter++;
                }
            }
        }

        /**
         * Detaches the Camera from the views of the page being removed so that callbacks no longer
         * touch them. After a reset the list is empty and the position maps to no camera, so only
         * the view is removed.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            if (itemsList.size() > 0) {
                Long id = itemsList.get(position);
                Camera camera = itemsMap.get(id);
                camera.isLoadingThumbnail = false;
                camera.imageView = null;
                camera.progressBar = null;
                camera.infoTextView = null;
                camera.progressTextView = null;
            }

            // release object
            collection.removeView((LinearLayout) view);
        }

        @Override
        public int getCount() {
            return itemsList.size();
        }
    }

    // ROW LOADER CLASSES

    public class ImageLoaderResult {
        /**
         * drawable stays null when the download fails; pos and id let onPostExecute check that the
         * page still holds the same camera.
         */
        public Drawable drawable = null;
        public int pos = 0;
        public int id = 0;
    }

    /**
     * Downloads a thumbnail from params[0] in the background; params[1] and params[2] carry the
     * page position and camera id as strings, which are parsed into the result.
     */
    private class ImageLoader extends AsyncTask<String, Void, ImageLoaderResult> {
        @Override
        protected ImageLoaderResult doInBackground(String... params) {
            ImageLoaderResult result = new ImageLoaderResult();
            try {
                result.pos = Integer.parseInt(params[1]);
                result.id = Integer.parseInt(params[2]);
                // For an image URL, getContent() returns an InputStream, which the cast needs. Any
                // failure, including the parsing above, yields a null drawable.
                InputStream contentStream = (InputStream) new URL(params[0]).getContent();
                result.drawable = Drawable.createFromStream(contentStream, null);
                contentStream.close();
            }
            catch (Exception e) {
                Log.e(MainActivity.TAG, "LoadImageFromWebOperations", e);
                result.drawable = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ImageLoaderResult result) {
            if (itemsList.size() != 0) {
                // The list may have been reset or reloaded while the thumbnail downloaded, so the
                // position must still be in range and hold the camera the thumbnail is of.
                if ((result.pos <= itemsList.size()-1) && (itemsList.get(result.pos) == result.id)) {
                    Long id = itemsList.get(result.pos);
                    Camera camera = itemsMap.get(id);

                    if (camera.progressBar != null) {
                        camera.progressBar.setVisibility(View.GONE);
                    }

                    // The thumbnail is only a placeholder: once the current stream has drawn a
                    // frame, it is not painted over.
                    if (isFirstFrame == true) {
                        if (camera.imageView != null) {
                            camera.imageView.setImageDrawable(result.drawable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created along with the activity, so it handles messages on the UI thread's looper; each
     * message starts one ImageLoader for the camera's last_snapshot URL.
     */
    public final Handler thumbnailHandler = new Handler() {
        public void handleMessage(Message msg) {
            int position = (Integer)msg.obj;

            // The message is handled after instantiateItem returns, so the position is looked up
            // in the list as it stands at that moment.
            Long id = itemsList.get(position);
            Camera camera = itemsMap.get(id);

            ImageLoader task = new ImageLoader();
            task.execute(camera.last_snapshot, "" + position, "" + camera.id);
        }
    };
}
