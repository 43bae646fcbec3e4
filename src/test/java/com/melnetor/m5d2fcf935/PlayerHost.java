/*
 * Test host for PlayerService. The constructor records four local broadcast actions and registers
 * the stream with ShadowMediaPlayer. deliver drains the services started on the application and
 * runs each through one ServiceController, creating the service when first needed. passTime
 * advances the main looper one second at a time and idles every other looper. tearDown quits the
 * background loopers and resets ConfigSingleton, and must run after each test.
 */
package com.melnetor.m5d2fcf935;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in the tests and the start example: registers the stream with the MediaPlayer
 * shadow, hands the intents that the app starts to PlayerService as the system would, lets time
 * pass on every looper, and records the service's local broadcasts.
 */
class PlayerHost {
    /**
     * Must equal the id under which PlayerService posts its foreground notification;
     * notification() looks it up by this id.
     */
    static final int NOTIFICATION_ID = 1337;

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    /**
     * Null until deliver meets the first started intent. A test that destroys the service sets it
     * back to null, so the next intent builds a new one.
     */
    ServiceController<PlayerService> service;
    /**
     * Counts up with each delivered intent and is passed as the start id, as the system numbers
     * start commands.
     */
    private int startId;

    PlayerHost() {
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The stream prepares in 100 ms and plays for an hour.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
    }

    /** Runs each intent that the app started a service with through PlayerService. */
    void deliver() {
        // The first idle runs main-thread work that may start services, such as fragment commits
        // or finished timers; the second runs what the commands posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, so intents started while a command runs are delivered
        // too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class).create();
            }
            // Every intent goes to the same controller and so reaches one service instance, as it
            // would on a device while the service runs.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(String action) {
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        deliver();
    }

    /** Starts the service and plays the stream until it is prepared. */
    void play() {
        send(PlayerService.INTENT_START);
        send(PlayerService.INTENT_PLAY);
        // One second covers the 100 ms preparation set in the constructor, so the stream is
        // playing afterwards.
        passTime(1);
    }

    /** Lets the seconds pass one at a time, running what falls due on each looper. */
    void passTime(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Idling the main looper for a second also moves the simulated clock that
            // CountDownTimer and delayed posts read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The other loopers belong to the app's threads; idling them after the clock moves
            // runs their work that has come due.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper != Looper.getMainLooper()) {
                        shadowOf(looper).idle();
                    }
                } catch (RuntimeException e) {
                    // The app's threads end their loopers; one that has ended has nothing to run.
                    joinQuietly(looper.getThread());
                    // Only a looper whose thread is still alive after the join counts as a real
                    // failure.
                    if (looper.getThread().isAlive()) {
                        throw e;
                    }
                }
            }
            // Intents started during this second, such as the timer's Pause, reach the service
            // before the next second begins.
            deliver();
        }
    }

    private static void joinQuietly(Thread thread) {
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    String text(String extra) {
        // String.valueOf turns a missing extra into the text "null", so an absent value fails the
        // equality check instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(extra));
    }

    String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            // No separator goes before the first title, giving for example "Alarm, Play, Song
            // History".
            titles.append(titles.length() == 0 ? "" : ", ").append(action.title);
        }
        return titles.toString();
    }

    /** Ends the service's threads and the shared state, so that no test sees another's. */
    void tearDown() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                // Quitting the background loopers lets the app's threads end, so none carries into
                // the next test.
                looper.quit();
            }
        }
        // The next getInstance then builds a fresh singleton without the previous test's context,
        // listeners or timer.
        ConfigSingleton.resetInstance();
    }

    /** Serves the station API's name with body on the API URL's port. */
    static HttpServer serve(String name, final String body) throws IOException {
        URI api = URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        // Listens on localhost at the API URL's port and serves only the API path plus name,
        // matching how getDataFromServer builds its URL; any other path gets the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", api.getPort()), 0);
        server.createContext(api.getPath() + name, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // A positive length fixes the body size. An empty body would send 0, which
                // HttpServer takes to mean a chunked response.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        return server;
    }
}
