/*
 * Robolectric tests of MainActivity against the local Server that StandInTest starts. They cover
 * the drawer and back handling, loading cameras into the pager, the thumbnail then live frames,
 * likes, snapshots, orientation, interstitial spacing, the likes list, the country search and the
 * history screen. Frame sizes are checked against the width and height columns of the camera's
 * Server row. Most tests begin with startMain so the first page's stream is running, then poll
 * with waitFor, which steps the main looper, because loads and streams finish asynchronously.
 */
package com.norsano.randomcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

public class MainActivityTest extends StandInTest {
    /**
     * Current bitmap of an image view, or null when it has no drawable or a drawable that is not a
     * BitmapDrawable.
     */
    static Bitmap bitmap(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Compares a decoded image with columns 5 and 6, width and height, of the camera's Server row,
     * tying the image to that camera's data.
     */
    static void assertServerSize(Camera camera, Bitmap bitmap) throws Exception {
        String[] row = serverCamera(camera.id);
        assertEquals(Integer.parseInt(row[5]), bitmap.getWidth());
        assertEquals(Integer.parseInt(row[6]), bitmap.getHeight());
    }

    /**
     * Fires a drawer item through its menu, which reaches the item listener as a tap would,
     * without opening the drawer.
     */
    static void select(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void startsWithDrawerToolbarAndEmptyPager() throws Exception {
        // Only create() is called, so only onCreate's setup is checked: five drawer entries, the
        // toolbar shown, and an adapter with no pages before the list arrives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(5, drawer.size());
        for (int id : new int[] {R.id.nav_webcams, R.id.nav_search, R.id.nav_likes, R.id.nav_settings, R.id.nav_exit}) {
            assertNotNull(drawer.findItem(id).getTitle());
        }
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        // Waits out the first load so its reply does not land in a later test.
        waitFor(() -> !main.isLoading);
    }

    @Test
    public void backClosesTheDrawerThenAsksToExit() throws Exception {
        MainActivity main = launch().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once. Closing is
        // animated, hence computeScroll inside the wait to step it.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // The first Back only closes the drawer and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(main.getString(R.string.exit_message), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.dismiss();

        // The exit item in the drawer builds a new exit dialog, not the one just dismissed.
        select(main, R.id.nav_exit);
        assertNotSame(exit, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launchLoadsCamerasIntoThePager() throws Exception {
        MainActivity main = startMain().get();
        // The first load fills the pager with ten cameras, and each info line reads "country,
        // city".
        assertEquals(10, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        Camera first = camera(0);
        assertEquals(first.country + ", " + first.city, first.infoTextView.getText().toString());
    }

    @Test
    public void firstPageShowsThumbnailThenLiveFrames() throws Exception {
        MainActivity main = startMain().get();
        Camera first = camera(0);
        // the thumbnail comes first (the stand-in's streams wait 100 ms before their first frame)
        waitFor(() -> first.progressBar.getVisibility() == View.GONE);
        // The progress bar is hidden once the thumbnail is set, and the thumbnail must have the
        // camera's size.
        assertServerSize(first, bitmap(first.imageView));

        // isFirstFrame clears when the first stream frame arrives. A later, different Bitmap
        // object then proves frames keep coming.
        waitFor(() -> !main.isFirstFrame);
        Bitmap frame = bitmap(first.imageView);
        waitFor(() -> bitmap(first.imageView) != frame);
        assertServerSize(first, bitmap(first.imageView));
    }

    @Test
    public void swipingStartsTheNextStreamAndTheEndLoadsMore() throws Exception {
        MainActivity main = startMain().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        waitFor(() -> !main.isFirstFrame);

        // Selecting page 1 updates selPosition at once and sets isFirstFrame again, as the stream
        // restarts for camera 1.
        pager.setCurrentItem(1);
        assertEquals(1, main.selPosition);
        assertTrue(main.isFirstFrame);
        waitFor(() -> !main.isFirstFrame && bitmap(camera(1).imageView) != null);
        assertServerSize(camera(1), bitmap(camera(1).imageView));

        // Reaching page 8 of 10 makes the list grow past ten, as more cameras are fetched.
        pager.setCurrentItem(8);
        waitFor(() -> MainActivity.itemsList.size() > 10);
    }

    @Test
    public void likeShowsTheCountAndASecondLikeTakesItBack() throws Exception {
        MainActivity main = startMain().get();
        Button like = main.likeButton;
        // The like button is enabled only after the first camera's data is in place.
        waitFor(like::isEnabled);
        int likes = camera(0).likes;

        // A click disables the button until the reply comes. The count then shows the old count
        // plus one, in the liked text color.
        like.performClick();
        assertFalse(like.isEnabled());
        waitFor(like::isEnabled);
        assertTrue(camera(0).isLike);
        assertEquals("" + (likes + 1), like.getText().toString());
        assertEquals(0xFF00CE7D, like.getCurrentTextColor());

        like.performClick();
        waitFor(like::isEnabled);
        assertFalse(camera(0).isLike);
        // Taking the like back restores the old count, or the plain Like label when that count was
        // zero, in white.
        assertEquals(likes > 0 ? "" + likes : main.getString(R.string.camera_action_like), like.getText().toString());
        assertEquals(0xFFFFFFFF, like.getCurrentTextColor());
    }

    @Test
    public void snapshotAsksForStorageThenSavesTheNextFrameAsPng() throws Exception {
        MainActivity main = startMain().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A two-second margin so the file saved below is not missed through timestamp rounding.
        long start = System.currentTimeMillis() - 2000;

        main.snapshotButton.performClick();
        // Without storage permission the click only requests it with code 17. A denial fed back
        // with that code leaves saveSnapshot false and the button usable.
        assertEquals(17, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(17, storage, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(main.saveSnapshot);
        assertTrue(main.snapshotButton.isEnabled());

        shadowOf(main.getApplication()).grantPermissions(storage);
        // With the permissions granted the click sets saveSnapshot. The next frame is then written
        // and announced by the snapshot toast, and the button becomes usable again.
        main.snapshotButton.performClick();
        assertTrue(main.saveSnapshot);
        waitFor(() -> main.getString(R.string.title_snapshot).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.snapshotButton.isEnabled());

        // Looks in the app's folder under the recordings path and takes the first PNG no older
        // than start.
        File[] saved = new File(MainActivity.getRecordingsPath() + "/Random IP Webcams/").listFiles((dir, name) -> name.endsWith(".png"));
        File newest = Arrays.stream(saved).filter(f -> f.lastModified() >= start).findFirst().get();
        byte[] png = Files.readAllBytes(newest.toPath());
        // Bytes 1 to 3 of every PNG file are the ASCII letters PNG of its signature.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertTrue(newest.getPath().startsWith(System.getenv("EXTERNAL_STORAGE")));
        // The saved file is also registered through the content resolver, with its absolute path
        // in the _data column.
        ContentValues entry = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(newest.getAbsolutePath(), entry.getAsString("_data"));
    }

    @Test
    public void connectionDialogWhenTheServerIsDown() throws Exception {
        // With the Server stopped the first load fails, a connection dialog shows and the list
        // stays empty.
        Server.stop();
        MainActivity main = launch().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.connection_message), message.getText().toString());
        assertEquals(0, MainActivity.itemsList.size());
    }

    @Test
    public void landscapeHidesBarsAndPortraitBringsThemBack() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        LinearLayout actions = (LinearLayout) main.findViewById(R.id.actionsLinearLayout);
        View ad = main.findViewById(R.id.adView);

        // Adding the land qualifier and replaying the configuration change hides the toolbar,
        // action row, ad and info line. The port qualifier brings them all back.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.GONE, actions.getVisibility());
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.GONE, camera(0).infoTextView.getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, camera(0).infoTextView.getVisibility());
    }

    @Test
    public void interstitialAfterSevenPageChangesStretchesTheGap() throws Exception {
        MainActivity main = startMain().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // The waited-for first selection of page 0 counts as one change and pages 1 to 5 bring the
        // count to six. Page 6 is the seventh, which reaches the interval of 7, so the interval
        // grows by 5 to 12 and the counter restarts at 1.
        for (int page = 1; page <= 5; page++) {
            pager.setCurrentItem(page);
        }
        assertEquals(7, MainActivity.interstitialInterval);
        pager.setCurrentItem(6);
        assertEquals(12, MainActivity.interstitialInterval);
        assertEquals(1, MainActivity.interstitialCounter);

        // the gap stops growing at 27
        MainActivity.interstitialInterval = 22;
        // With counter 21 and interval 22, the next change reaches 22 and the gap grows by 5 to
        // 27. With counter 26 the next change reaches 27, but the gap stays at 27 and the counter
        // restarts at 1.
        MainActivity.interstitialCounter = 21;
        pager.setCurrentItem(7);
        assertEquals(27, MainActivity.interstitialInterval);
        MainActivity.interstitialCounter = 26;
        pager.setCurrentItem(6);
        assertEquals(27, MainActivity.interstitialInterval);
        assertEquals(1, MainActivity.interstitialCounter);
    }

    @Test
    public void likesShowOnlyThisDevicesCamerasAndWebcamsGoesBackToRandom() throws Exception {
        MainActivity main = startMain().get();
        waitFor(main.likeButton::isEnabled);
        long liked = camera(0).id;
        main.likeButton.performClick();
        waitFor(() -> camera(0).isLike);

        // Switching to likes stops the running stream at once. The list then reloads with only the
        // camera this device_uid liked, and its stream starts.
        select(main, R.id.nav_likes);
        assertFalse(main.mjpegStream.isRunning);
        waitFor(() -> MainActivity.itemsList.size() == 1 && main.mjpegStream.isRunning);
        assertEquals(liked, camera(0).id);
        waitFor(() -> !main.isFirstFrame);

        // Webcams returns to the random list of ten cameras.
        select(main, R.id.nav_webcams);
        waitFor(() -> MainActivity.itemsList.size() == 10);
    }

    @Test
    public void searchAfterAnEmptyLikesListReloadsTheListWithTheChosenCountry() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // device_uid is new in each test, so the likes list is empty and the pager has no pages
        // once the main looper is idle.
        waitFor(() -> !main.isLoading);
        select(main, R.id.nav_likes);
        waitFor(() -> !main.isLoading);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The search item starts SearchActivity. Pausing the controller reproduces leaving
        // MainActivity while the chooser is in use.
        select(main, R.id.nav_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause();

        CountryActivity countries = Robolectric.buildActivity(CountryActivity.class).setup().get();
        // The chooser shows four country rows. Each row's view id is its country id, so id 2 finds
        // Italy, whose count of cameras reads (5).
        waitFor(() -> countries.tableLayout.getChildCount() == 4);
        View italy = countries.tableLayout.findViewById(2);
        assertEquals("Italy", ((TextView) italy.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("(5)", ((TextView) italy.findViewById(R.id.countTextView)).getText().toString());
        // An ACTION_UP touch on the row picks it: the filter becomes country 2 and the chooser
        // finishes.
        italy.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(2, SearchActivity.country_id);
        assertTrue(countries.isFinishing());

        // On resume MainActivity sees the new selection key and reloads: five cameras, all in
        // Italy, from page 0 with the stream running.
        controller.resume();
        waitFor(() -> MainActivity.itemsList.size() == 5 && main.selPosition == 0 && main.mjpegStream.isRunning);
        for (Long id : MainActivity.itemsList) {
            assertEquals("Italy", MainActivity.itemsMap.get(id).country);
        }
    }

    @Test
    public void historyShowsThePastHoursSnapshotsNewestFirst() throws Exception {
        MainActivity main = startMain().get();
        waitFor(main.likeButton::isEnabled);
        // The history menu item passes the shown page's position in the intent, 0 here.
        shadowOf(main).clickMenuItem(R.id.action_history);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("position", -1));

        // Column 8 of the camera's row is a comma list of hours, matched against the current UTC
        // hour.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) history.findViewById(R.id.historyLinearLayout);
        // Commas around the list and around each probe keep 1 from matching inside 11 or 21.
        String hours = "," + serverCamera(camera(0).id)[8] + ",";
        int row = 0;
        for (int ago = 1; ago < 24; ago++) {
            // Each past hour found in the list must be the next row, newest first. (hour - ago +
            // 24) % 24 wraps past midnight: at hour 2 with ago 3 it gives 23.
            if (hours.contains("," + ((hour - ago + 24) % 24) + ",")) {
                View view = rows.getChildAt(row++);
                String text = history.getResources().getQuantityString(R.plurals.history_hours_ago, ago, ago);
                assertEquals(text, ((TextView) view.findViewById(R.id.hoursAgoTextView)).getText().toString());
                ImageView image = (ImageView) view.findViewById(R.id.imageView);
                waitFor(() -> image.getDrawable() != null);
            }
        }
        // There must be at least one row and no extra rows, and the spinner hides once the list is
        // built.
        assertTrue(row > 0);
        assertEquals(row, rows.getChildCount());
        assertEquals(View.GONE, history.progressBar.getVisibility());
    }
}
