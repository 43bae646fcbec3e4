/*
 * Drives one launch-and-play run through a single PlayerHost, which is created before the
 * activity, used between every step and for every read-out, and torn down only at the end, so all
 * of them share its state.
 */
package com.melnetor.m5d2fcf935;

import android.app.Notification;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric is the app's host here. With the station stand-in running, this
 * launches MainActivity, presses Play, lets the app run and prints what the screen and the
 * notification show. It asserts nothing; only the start command runs it, by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        PlayerHost host = new PlayerHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.deliver();
        Button play = activity.findViewById(R.id.playButton);
        play.performClick();
        host.deliver();
        host.passTime(12);

        // The label is read only after the time has passed, so it shows the button as it stands at
        // the end of the run, not just after the click.
        System.out.println("Button:       " + play.getText());
        System.out.println("Title:        " + host.text(Notification.EXTRA_TITLE));
        System.out.println("Text:         " + host.text(Notification.EXTRA_TEXT));
        System.out.println("Info:         " + host.text(Notification.EXTRA_INFO_TEXT));
        System.out.println("Actions:      " + host.actions());
        // A missing large icon prints "none" instead of failing, so the report always completes.
        System.out.println("Artwork:      " + (host.notification().getLargeIcon() != null ? "shown" : "none"));
        // Runs after every read-out, since each line above still queries the host.
        host.tearDown();
    }
}
