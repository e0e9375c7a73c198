/*
 * Robolectric tests of the smaller screens and dialogs: the search row and country chooser, the
 * settings rows, the MoreApps dialogs and the rate prompt MainActivity shows at launch. Dialogs
 * are awaited through ShadowAlertDialog. The rate prompt's state is written straight into the
 * RateApp shared preferences before each launch.
 */
package com.norsano.randomcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends StandInTest {
    /**
     * Takes the latest alert dialog, so an earlier dialog from the same test would satisfy it too.
     */
    static AlertDialog waitForAlertDialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchRowOpensCountriesAndShowsTheChoice() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = controller.get();
        // With no country chosen the row shows the all-countries text.
        assertEquals(search.getString(R.string.all_countries), search.countryTextView.getText().toString());

        search.findViewById(R.id.countryLinearLayout).performClick();
        assertEquals(CountryActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // Setting the static name and then pausing and resuming mimics a return from the chooser,
        // since onResume rereads the name.
        SearchActivity.country_name = "Japan";
        controller.pause().resume();
        assertEquals("Japan", search.countryTextView.getText().toString());
    }

    @Test
    public void countriesShowTheirAdsOnResumeAndListEachCountryOnceAfterAReturn() throws Exception {
        ActivityController<CountryActivity> controller = Robolectric.buildActivity(CountryActivity.class).setup();
        CountryActivity countries = controller.get();
        // The ads row is visible only while the screen is resumed: hidden on pause, shown again on
        // resume.
        assertEquals(View.VISIBLE, countries.adsLinearLayout.getVisibility());
        controller.pause();
        assertEquals(View.GONE, countries.adsLinearLayout.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, countries.adsLinearLayout.getVisibility());
        waitFor(() -> countries.tableLayout.getChildCount() == 4);

        // leaving and coming back loads the list again, in place of the old rows
        View first = countries.tableLayout.getChildAt(0);
        // A full stop and restart reloads the list. A new first row with the count still four
        // shows the old rows were replaced, not added to.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> countries.tableLayout.getChildAt(0) != first);
        assertEquals(4, countries.tableLayout.getChildCount());
    }

    @Test
    public void settingsRateRowShowsTheRatePrompt() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rateTextView).performClick();
        AlertDialog rate = waitForAlertDialog();
        assertEquals(settings.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
    }

    @Test
    public void settingsMoreAppsListsTheAppsAndOpensTheirLinks() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.moreAppsTextView).performClick();
        AlertDialog dialog = waitForAlertDialog();
        assertEquals(settings.getString(R.string.more_apps_title), shadowOf(dialog).getTitle().toString());
        // The dialog's view is a ScrollView holding a LinearLayout whose last child is the table
        // of four app rows.
        LinearLayout layout = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        TableLayout apps = (TableLayout) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(4, apps.getChildCount());
        View skyRadar = apps.getChildAt(0);
        assertEquals("Sky Radar", text(skyRadar, R.id.appName));
        // The OS text is the more_apps_for string followed by the platform name.
        assertEquals(settings.getString(R.string.more_apps_for) + " Android", text(skyRadar, R.id.appOS));
        waitFor(() -> ((ImageView) skyRadar.findViewById(R.id.imageViewPreview)).getDrawable() != null);

        // one link: the row opens it
        skyRadar.performClick();
        assertEquals("https://play.example/sky-radar", shadowOf(settings).getNextStartedActivity().getDataString());

        // no link yet: the row opens nothing
        apps.getChildAt(3).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());

        // several links: the row shows a store row for each, and a store row opens its link
        apps.getChildAt(1).performClick();
        // The store rows come from MoreApps.items entry 2. While they show, the app table is
        // hidden; there are three rows, and the one at index 1 is the Amazon AppStore.
        TableLayout stores = MoreApps.items.get(2).tableLayout;
        assertEquals(View.VISIBLE, stores.getVisibility());
        assertEquals(View.GONE, apps.getVisibility());
        assertEquals(3, stores.getChildCount());
        assertEquals("Amazon AppStore", text(stores.getChildAt(1), R.id.appOS));
        stores.getChildAt(1).performClick();
        assertEquals("https://amazon.example/tide-times", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppsOnExitOffersExitAndNeverRemind() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // appExit shows the exit-time dialog with Exit as its positive button and never-remind as
        // its negative one.
        MoreApps.appExit(settings);
        AlertDialog dialog = waitForAlertDialog();
        assertEquals(settings.getString(R.string.more_apps_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(settings.getString(R.string.more_apps_never_remind), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    /** Launches MainActivity, which counts the launch, and waits for its list so no reply outlives the test. */
    static MainActivity launchMain() throws Exception {
        // Calling create() alone is enough to count the launch and run the rate check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        waitFor(() -> !main.isLoading);
        return main;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets the click handler and the dialog dismissal finish before the
        // prefs are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void ratePromptAtTheTenthLaunchOnceSevenDaysHavePassed() throws Exception {
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("RateApp", 0);
        long day = 24 * 60 * 60 * 1000L;
        // Launches 8, started 8 days ago: this launch makes 9, fewer than ten, so no prompt. Next,
        // at 6 days, the count reaches 10 but fewer than seven days have passed. Finally Launches
        // 9 at 8 days makes the tenth launch, and the prompt shows.
        prefs.edit().putLong("Launches", 8).putLong("startTimestamp", System.currentTimeMillis() - 8 * day).commit();
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putLong("startTimestamp", System.currentTimeMillis() - 6 * day).commit();
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putLong("Launches", 9).putLong("startTimestamp", System.currentTimeMillis() - 8 * day).commit();
        MainActivity main = launchMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());

        // "No" ends the prompts for good; "Later" starts the count again; "Rate" opens the store
        click(rate, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("isRated", false));
        AppRate.showRateDialog(main);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs.getLong("Launches", 0));
        // Removing isRated also undoes the earlier No, so the prompts can come back.
        assertFalse(prefs.contains("isRated"));
        AppRate.showRateDialog(main);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Rate opens the store page for this package and marks the app as rated.
        assertEquals("market://details?id=com.norsano.randomcams", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("isRated", false));
    }
}
