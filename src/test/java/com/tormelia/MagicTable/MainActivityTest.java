package com.tormelia.MagicTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndFindsItsViews() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(new MainActivity().permissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.cameraView);
        assertNotNull(MainActivity.txtName);
        assertNotNull(activity.relativeInfo);
        assertEquals(View.GONE, activity.linearFunction.getVisibility());
    }
}
