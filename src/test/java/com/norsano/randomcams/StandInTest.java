package com.norsano.randomcams;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Server;

/** Starts the stand-in server of stubs/server and resets the app's static state before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    @Before
    public void startServerAndReset() throws Exception {
        Server.start();
        MainActivity.itemsList.clear();
        MainActivity.itemsMap.clear();
        MainActivity.interstitialCounter = 0;
        MainActivity.interstitialInterval = 7;
        // a new device for each test, so likes made by one test are not seen by another
        MainActivity.device_uid = "test-" + UUID.randomUUID();
        SearchActivity.country_id = 0;
        SearchActivity.country_name = null;
        SearchActivity.old_select = "false|0";
        MoreApps.items.clear();
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }

    /** MainActivity started and showing its first page of cameras. */
    static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        waitFor(() -> main.selPosition == 0 && !main.mjpegStream.isRunning == false);
        return controller;
    }
}
