package com.norsano.randomcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends StandInTest {
    @Test
    public void launchLoadsCamerasIntoThePager() throws Exception {
        MainActivity main = startMain().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(10, pager.getAdapter().getCount());
        Camera first = MainActivity.itemsMap.get(MainActivity.itemsList.get(0));
        waitFor(() -> first.infoTextView != null);
        assertEquals(first.country + ", " + first.city, first.infoTextView.getText().toString());
    }
}
