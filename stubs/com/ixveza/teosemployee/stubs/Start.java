/*
 * The host's part for the README's start command, with Robolectric standing in for the phone: it starts the
 * TEOS Manage server stand-in on this machine (port from the teos.port setting, 8443 if unset), launches
 * MainActivity as Android's launcher does, and prints what the screen shows. It is not part of the tests.
 */
package com.ixveza.teosemployee.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixveza.teosemployee.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        try (TeosManageServer server = new TeosManageServer(Integer.getInteger("teos.port", 8443))) {
            AndroidKeyStoreStandIn.install();
            BackCameraStandIn.install(RuntimeEnvironment.getApplication());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // In Robolectric's paused looper mode, tasks posted to the main thread wait until
            // idle() runs them, whereas on a phone the main looper runs them by itself; without
            // this call, text set by posted work would not appear in the printout.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("TEOS Manage server stand-in at " + server.url());
            print(activity.findViewById(android.R.id.content), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName() + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + name + ": " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else {
            System.out.println(indent + name);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
