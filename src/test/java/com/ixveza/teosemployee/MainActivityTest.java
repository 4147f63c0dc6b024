package com.ixveza.teosemployee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheConnectBox() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.connectBox.getVisibility());
        assertEquals(View.GONE, activity.signInBox.getVisibility());
        assertEquals(View.GONE, activity.signingInBox.getVisibility());
    }

    @Test
    public void keepsTheDeepLinksIds() {
        // id maps to ReceivedDeviceGroupId and deskid to ReceivedDeskId, and both are kept as
        // strings.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("teosemployee://desk?id=5&deskid=12"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("5", MainActivity.ReceivedDeviceGroupId);
        assertEquals("12", MainActivity.ReceivedDeskId);
    }
}
