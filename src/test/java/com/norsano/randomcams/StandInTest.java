package com.norsano.randomcams;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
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

    private static final List<MainActivity> started = new ArrayList<>();

    /** Stops the streams of this test's activities, which would else go on into the next test. */
    @After
    public void stopStreams() {
        for (MainActivity main : started) {
            main.mjpegStream.stop();
        }
        started.clear();
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller.get());
        return controller;
    }

    /** MainActivity started, with its first page's stream started. */
    static ActivityController<MainActivity> startMain() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        waitFor(() -> main.selPosition == 0);
        return controller;
    }

    static Camera camera(int position) {
        return MainActivity.itemsMap.get(MainActivity.itemsList.get(position));
    }

    /** The stand-in's data row of a camera: id, country id, country, city, name, width, height, ... */
    static String[] serverCamera(long id) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/server/cameras.tsv"))) {
            if (line.startsWith(id + "\t")) {
                return line.split("\t");
            }
        }
        throw new AssertionError("no camera " + id);
    }
}
