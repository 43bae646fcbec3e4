/*
 * Robolectric tests that drive MainActivity, with PlayerHost standing in for the system. launch
 * builds the activity and then delivers whatever service intents it started. Each check reads the
 * foreground notification, its actions and text, the recorded broadcasts, or the fragment in the
 * container. tearDown runs after every test, so each one starts with no player, timer or context
 * left in the singleton.
 */
package com.melnetor.m5d2fcf935;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final PlayerHost host = new PlayerHost();

    @After
    public void tearDown() {
        host.tearDown();
    }

    private MainActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume, so the INTENT_START that
        // onCreate queues is waiting for deliver.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host.deliver();
        return activity;
    }

    private SleepFragment openSleepTimer(MainActivity activity) {
        activity.findViewById(R.id.sleepButton).performClick();
        host.deliver();
        // The fragment is found by container id because deliver idled the main looper, which ran
        // the transaction commit.
        return (SleepFragment) shown(activity);
    }

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void launchStartsThePlayerInItsStoppedState() {
        launch(null);

        assertEquals(PlayerHost.NOTIFICATION_ID, shadowOf(host.service.get()).getLastForegroundNotificationId());
        // Action titles in order; notificationActionsOpenTheirScreens relies on the first being
        // the sleep timer and the third the history.
        assertEquals("Alarm, Play, Song History", host.actions());
        assertEquals("Stopped", host.text(Notification.EXTRA_INFO_TEXT));
    }

    @Test
    public void playBuffersThenPlaysAndTheButtonFollows() {
        MainActivity activity = launch(null);
        Button play = activity.findViewById(R.id.playButton);

        play.performClick();
        host.deliver();
        // The stream takes 100 ms to prepare and no time has passed yet, so only buffering has
        // been announced.
        assertEquals("Buffering...", play.getText().toString());
        assertEquals("Buffering...", host.text(Notification.EXTRA_INFO_TEXT));

        // One simulated second covers the preparation, so onPrepared has started the stream and
        // the play broadcast has arrived.
        host.passTime(1);
        assertEquals("Pause", play.getText().toString());
        assertEquals("Alarm, Pause, Song History", host.actions());
        assertEquals("Now Playing", host.text(Notification.EXTRA_INFO_TEXT));
        // The list holds exactly these two actions, so starting the service and the first second
        // of play broadcast nothing else the host listens for.
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), host.broadcasts);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // isPlaying is now true, so this click sends Pause.
        play.performClick();
        host.deliver();
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        launch(null);
        Notification.Action[] actions = host.notification().actions;

        // The saved intent is the one the PendingIntent would start, so launching with it mimics
        // tapping the action.
        MainActivity alarm = launch(shadowOf(actions[0].actionIntent).getSavedIntent());
        assertTrue(shown(alarm) instanceof SleepFragment);

        MainActivity history = launch(shadowOf(actions[2].actionIntent).getSavedIntent());
        assertTrue(shown(history) instanceof SongHistoryContentFragment);

        // The content intent carries neither the alarm nor the history action, so no fragment is
        // shown.
        MainActivity main = launch(shadowOf(host.notification().contentIntent).getSavedIntent());
        assertNull(shown(main));
    }

    @Test
    public void songHistoryListsTheStationsTracks() throws Exception {
        // The three titles cover "Artist - Song", a title with no separator, and an empty song
        // after the separator. The rows expect the title split at " - ", the whole title as the
        // song when there is no separator, and empty strings for missing parts.
        HttpServer server = PlayerHost.serve("History", "{\"tracks\": ["
                + "{\"title\": \"First Artist - First Song\", \"artwork_url\": \"\"},"
                + "{\"title\": \"Station Jingle\", \"artwork_url\": \"\"},"
                + "{\"title\": \"Third Artist - \", \"artwork_url\": \"\"}]}");
        ListAdapter adapter;
        try {
            MainActivity activity = launch(null);
            activity.findViewById(R.id.historyButton).performClick();
            host.deliver();

            adapter = ((ListView) activity.findViewById(R.id.lvMain)).getAdapter();
            // Waits up to 100 × 50 ms = 5 s for the background fetch to queue its result on the
            // main looper; isIdle turns false once work is queued.
            for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(50);
            }
        } finally {
            // The server may stop before the main looper runs, because the response has already
            // been read by the time the result is queued.
            server.stop(0);
        }
        // The loaded tracks reach the list on the UI thread only.
        assertEquals(0, adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, adapter.getCount());
        assertRow(adapter.getView(0, null, null), "First Song", "First Artist");
        assertRow(adapter.getView(1, null, null), "Station Jingle", "");
        assertRow(adapter.getView(2, null, null), "", "Third Artist");
    }

    private void assertRow(View row, String title, String artist) {
        assertEquals(title, ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(artist, ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlayback() {
        // Playback starts first so that the end of the countdown has something to stop.
        MainActivity activity = launch(null);
        activity.findViewById(R.id.playButton).performClick();
        host.passTime(1);
        SleepFragment sleep = openSleepTimer(activity);
        sleep.minutes.setValue(1);
        sleep.timerBtn.performClick();
        // After one second, the one-minute countdown reads 00:00:59.
        host.passTime(1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("00:00:59", sleep.sleepTimer.getText().toString());
        // The hours picker stays hidden while a countdown runs; the next test checks that Stop
        // shows it again.
        assertEquals(View.INVISIBLE, sleep.hours.getVisibility());

        // Sixty more seconds pass the end. onFinish starts the Pause intent, which passTime
        // delivers, so the notification offers Play again.
        host.passTime(60);

        assertEquals("Start", sleep.timerBtn.getText().toString());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Alarm, Play, Song History", host.actions());
    }

    @Test
    public void sleepTimerResumesWhenReopenedAndStopCancelsIt() {
        MainActivity activity = launch(null);
        SleepFragment sleep = openSleepTimer(activity);
        sleep.hours.setValue(1);
        sleep.timerBtn.performClick();
        host.passTime(10);

        SleepFragment reopened = openSleepTimer(activity);
        // The replaced fragment's text must freeze, while the reopened one picks up the
        // still-running countdown with Stop on its button.
        String gone = sleep.sleepTimer.getText().toString();
        host.passTime(1);
        assertEquals(gone, sleep.sleepTimer.getText().toString());
        assertEquals("Stop", reopened.timerBtn.getText().toString());
        assertEquals("00:59:49", reopened.sleepTimer.getText().toString());

        // Stop cancels the shared timer, so getCountDownTimer is null and the picker shows again.
        reopened.timerBtn.performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, reopened.hours.getVisibility());
    }
}
