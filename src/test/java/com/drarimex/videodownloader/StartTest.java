package com.drarimex.videodownloader;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainScreenOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.isActive);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingBar).getVisibility());
    }
}
