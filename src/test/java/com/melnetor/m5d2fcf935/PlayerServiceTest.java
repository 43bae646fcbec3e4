/*
 * Robolectric tests of PlayerService and of the receivers that stop playback, all driven through
 * PlayerHost. Each test starts the service and plays the simulated stream, then sends an action, a
 * broadcast, a stream cut or an API answer. It then checks the notification's actions and text,
 * the recorded broadcasts and the shared ConfigSingleton.
 */
package com.melnetor.m5d2fcf935;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final PlayerHost host = new PlayerHost();

    @After
    public void tearDown() {
        host.tearDown();
    }

    @Test
    public void pauseStopsPlaybackAndDropsForeground() {
        host.play();
        host.send(PlayerService.INTENT_PAUSE);

        assertEquals("Alarm, Play, Song History", host.actions());
        assertEquals("Stopped", host.text(Notification.EXTRA_INFO_TEXT));
        // Pause keeps the notification but takes the service out of the foreground.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertTrue(host.broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void quitStopsTheServiceAndTaskRemovalTearsDown() {
        host.play();
        host.send(PlayerService.INTENT_QUIT);

        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        // Destroying through the controller and clearing host.service makes the next delivered
        // intent create a fresh service.
        host.service.destroy();
        host.service = null;
        // After five more seconds, the notification must be gone and the app must have no
        // receivers registered.
        host.passTime(5);
        assertNull(host.notification());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());

        // A new service plays again. Removing the task must then cancel the notification and leave
        // the player not playing.
        host.send(PlayerService.INTENT_PLAY);
        host.passTime(1);
        ConfigSingleton playing = ConfigSingleton.getInstance();
        host.service.get().onTaskRemoved(null);

        assertNull(host.notification());
        assertFalse(playing.getMediaPlayerPlaying());
    }

    @Test
    public void cutStreamIsRetriedFiveTimesThenStops() throws Exception {
        String stream = host.app.getString(R.string.stream_url);
        // A stream that plays for a second, then stays down.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.play();
        // Added after play, so the first open succeeds and every reopen's setDataSource throws,
        // which openStream only prints.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("stream down"));
        host.passTime(1);

        // The cut is reported once, and the service's last broadcast announces buffering.
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, host.broadcasts.get(host.broadcasts.size() - 1));

        // 1 + 25 = 26 seconds after play began, music is still wanted and Pause is offered.
        host.passTime(25);
        assertEquals("Alarm, Pause, Song History", host.actions());

        // By 26 + 5 = 31 seconds, the retries have given up: the notification is stopped and
        // isPlaying is false.
        host.passTime(5);
        assertEquals("Alarm, Play, Song History", host.actions());
        assertEquals("Stopped", host.text(Notification.EXTRA_INFO_TEXT));
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        // Every ReconnectThread must end within a second once the retries are over.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReconnectThread) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void nowPlayingShowsTitleAndArtist() throws Exception {
        host.play();
        // The served title splits at " - " into artist and song. The second check shows that a
        // later poll replaces the notification's text, with an empty song when nothing follows the
        // separator.
        assertNowPlaying("The Artist - The Song", "The Song", "The Artist");
        assertTrue(host.broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        assertNowPlaying("The Artist - ", "", "The Artist");
    }

    private void assertNowPlaying(String served, String title, String artist) throws IOException {
        HttpServer server = PlayerHost.serve("NowPlaying", "{\"current_track\": {\"title\": \"" + served + "\","
                + " \"artwork_url\": \"\", \"artwork_url_large\": \"http://localhost:1/none.png\"}}");
        try {
            // The server answers only during these five simulated seconds and is stopped before
            // the notification is read.
            host.passTime(5);
        } finally {
            server.stop(0);
        }
        assertEquals(title, host.text(Notification.EXTRA_TITLE));
        assertEquals(artist, host.text(Notification.EXTRA_TEXT));
    }

    @Test
    public void stationApiAnswersNullWhenDownOrNotJson() throws Exception {
        host.send(PlayerService.INTENT_START);
        // No server listens on the API port yet, so the connection fails and null comes back.
        assertNull(APIManager.getDataFromServer("NowPlaying"));

        HttpServer server = PlayerHost.serve("NowPlaying", "<html>maintenance</html>");
        try {
            // The HTML body fails JSONObject parsing, which also yields null.
            assertNull(APIManager.getDataFromServer("NowPlaying"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void lostConnectionStopsPlayback() {
        host.play();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkStateReceiver treats the device as disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The broadcast runs on the main looper, which deliver idles, so playback has stopped
        // before the check.
        host.deliver();

        assertEquals("Alarm, Play, Song History", host.actions());
    }

    @Test
    public void ringingStopsPlaybackButIdleDoesNot() {
        host.play();
        host.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        host.deliver();
        assertEquals("Alarm, Pause, Song History", host.actions());

        host.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        host.deliver();
        assertEquals("Alarm, Play, Song History", host.actions());
    }
}
