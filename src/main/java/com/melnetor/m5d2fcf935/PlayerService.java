/*
 * A started service that runs stream playback through ConfigSingleton and keeps a media-style
 * notification and a MediaSessionCompat in step with it. Intents reach onStartCommand, which
 * starts, buffers, pauses or quits the media. The listeners set in bindAudioEvents turn the
 * singleton's play, stop, error and cut events into a new notification action set, local
 * broadcasts and session playback state. A Looper thread polls the "NowPlaying" data every 5
 * seconds to refresh the title, artist and artwork, fetching images through a URL-keyed cache.
 * INTENT_START has to arrive first, because it puts the service in the foreground and binds those
 * listeners.
 */
package com.melnetor.m5d2fcf935;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    public static final String ACTION_MAIN = "com.melnetor.m5d2fcf935.player.action.main";
    public static final String INTENT_START = "com.melnetor.m5d2fcf935.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.m5d2fcf935.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.m5d2fcf935.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.m5d2fcf935.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.m5d2fcf935.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.m5d2fcf935.player.intent.history";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m5d2fcf935.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m5d2fcf935.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m5d2fcf935.player.broadcast.audio.stop";
    public static final String BROADCAST_UPDATE = "com.melnetor.m5d2fcf935.player.broadcast.update";

    /**
     * One id is used by startForeground and by every notify call, so each update replaces the same
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    private ConfigSingleton configSingleton;
    private NotificationManager notificationManager;
    /**
     * A single builder is shared by the main thread and the updater thread; the get*Notification
     * methods swap its actions, while updateNowPlaying sets title, artist and icon, and both kinds
     * of change persist into later builds.
     */
    private NotificationCompat.Builder builder;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Both are built once in onCreate and reused by every action set, so all three notification
     * states open the same Alarm and Song History screens.
     */
    private PendingIntent alarmIntent, historyIntent;
    private MediaSessionCompat mSession;

    /**
     * Keyed by image URL, so a track's artwork or the logo is fetched once rather than every 5
     * seconds by the updater.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * Only this reference is checked for interruption inside the updater's Runnable, so
     * interrupting it is what ends the polling loop.
     */
    private Thread thread = null;

    /**
     * Runs when the user removes the app's task: it stops playback, removes the notification and
     * ends the updater, then tears the service down and kills the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();

        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null) {
            thread.interrupt();
        }

        // The catch lets the rest of the shutdown still run if unregistering a receiver throws.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();

        // Resetting the singleton means a later start begins from a new ConfigSingleton instead of
        // this session's state.
        ConfigSingleton.resetInstance();

        super.onTaskRemoved(rootIntent);
        // Killing the process also ends every remaining Looper thread, including ReconnectThread
        // instances, which the service keeps no reference to.
        Process.killProcess(Process.myPid());
    }

    /**
     * Runs once stopSelf has ended the service, as after INTENT_QUIT: ends the updater threads and
     * releases the receivers and the media session.
     */
    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
        }
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        super.onDestroy();
    }

    /**
     * Android calls onCreate before the first onStartCommand, so the receivers, singleton, pending
     * intents, channel, session and builder all exist before any intent is handled.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // register receivers
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // Both receivers are registered here and unregistered in onTaskRemoved or onDestroy.
        this.registerReceiver(this.networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.registerReceiver(this.phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        configSingleton = ConfigSingleton.getInstance();

        // pending intents
        Intent mainAction = new Intent(this, MainActivity.class);
        mainAction.setAction(ACTION_MAIN);
        mainAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body opens MainActivity in a fresh task, clearing any existing
        // one.
        PendingIntent mainIntent = PendingIntent.getActivity(this, 0, mainAction, 0);

        Intent cancelAction = new Intent(this, PlayerService.class);
        cancelAction.setAction(INTENT_QUIT);
        // Sent by the MediaStyle cancel button, this reaches onStartCommand as INTENT_QUIT.
        PendingIntent cancelIntent = PendingIntent.getService(this, 0, cancelAction, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmAction = new Intent(this, MainActivity.class);
        alarmAction.setAction(INTENT_ALARM);
        alarmAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All these pending intents use request code 0; they stay separate because their actions
        // differ, and FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a
        // duplicate.
        alarmIntent = PendingIntent.getActivity(this, 0, alarmAction, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent songHistoryAction = new Intent(this, MainActivity.class);
        songHistoryAction.setAction(INTENT_HISTORY);
        songHistoryAction.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, songHistoryAction, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist from Android O on; the id here must match the one the
        // builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("media_playback_channel",
                    "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The session token goes into the MediaStyle below so the system can show media controls;
        // its playback state is set in onStartCommand and in the listeners.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // setShowActionsInCompactView(0, 1, 2) refers to the three actions each get*Notification
        // adds in the order Alarm, Play or Pause, Song History, so any change to that list has to
        // keep these indices valid.
        builder = new NotificationCompat.Builder(this,"media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(mainIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(cancelIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1,2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Idle state: Play sends INTENT_PLAY. These methods are synchronized with updateNowPlaying so
     * the updater thread and the main thread never edit the builder at the same time. Actions are
     * cleared first because addAction appends, and without the clear each call would add three
     * more.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent playAction = new Intent(this, PlayerService.class);
        playAction.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playAction, 0);
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Shown between INTENT_PLAY and the singleton's onPlay callback: Play stays the middle button,
     * and the info text reads bold "Buffering...".
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playAction = new Intent(this, PlayerService.class);
        playAction.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playAction,  0);
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle button becomes Pause, which sends INTENT_PAUSE.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent pauseAction = new Intent(this, PlayerService.class);
        pauseAction.setAction(INTENT_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this,0, pauseAction,  0);
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * This method takes no lock itself; its only caller, updateNowPlaying, holds the service lock
     * while it runs.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap bitmap) {
        builder.setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(bitmap);

        return builder;
    }

    /**
     * Called from the updater thread; the build includes whichever action set the last state
     * change left on the builder.
     */
    private synchronized void updateNowPlaying(String title, String artist, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, bitmap).build());
    }

    /**
     * A null intent, as after a sticky restart, skips every branch, and the method just returns
     * START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null) {
            // The singleton receives the context before any branch below makes it start or stop
            // media.
            configSingleton.setParentContext(getBaseContext());

            if (intent.getAction().equals(INTENT_START)) {
                // start foreground
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                // Each INTENT_START starts another updater thread; the thread field holds only the
                // latest, which is the one onTaskRemoved and onDestroy interrupt.
                startUpdaterThread();
                bindAudioEvents();
            }

            // Play first reports buffering to the activity and the session; the pause notification
            // and the playing state follow only when the singleton fires onPlay.
            if(intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder pBuilder = new PlaybackState.Builder();

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(pBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // Pause only stops the media; the onStop listener then restores the Play action,
            // leaves the foreground and broadcasts the stop.
            if(intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // stopSelf ends the service, after which onDestroy interrupts the updater and releases
            // the receivers and the session.
            if(intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * One PlaybackState builder is shared by the stop and play listeners; each of them overwrites
     * the state before building.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener(){
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Leaving the foreground while stopped keeps the notification shown but lets the
                // system treat the service as a background one.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener(){
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener(){
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // A connection error is handled like a stop for the notification, but it sends no
                // broadcast and does not change the session state.
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                // Each audio cut starts its own ReconnectThread, which retries the stream on its
                // own schedule.
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * The thread prepares its own Looper so that a Handler can reschedule the Runnable; the first
     * update runs 5 seconds after the start, and later ones run 5 seconds after the previous
     * update ends.
     */
    private void startUpdaterThread()
    {
        // start nowplaying updater
        thread = new Thread()
        {
            @Override
            public void run() {
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the thread has been interrupted, it ends its Looper instead of
                        // updating.
                        if(thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // Only while playing is the server asked for the current track; otherwise
                        // the notification is reset to blank text and the logo.
                        if(configSingleton.isPlaying) {
                            JSONObject file = APIManager.getDataFromServer("NowPlaying");
                            if (file != null) {
                                try {
                                    JSONObject currentTrack = file.getJSONObject("current_track");
                                    String title;
                                    String artist = "";

                                    // "Artist - Title" splits into artist and title at the first
                                    // " - ", so "A - B - C" gives the title "B - C"; text without
                                    // " - " is all title.
                                    if(!currentTrack.getString("title").contains(" - ")) {
                                        title = currentTrack.getString("title");
                                    }
                                    else {
                                        String[] titleArray = currentTrack.getString("title").split(" - ", 2);
                                        title = titleArray[1];
                                        artist = titleArray[0];
                                    }

                                    // Track artwork is shown only in live mode with an artwork
                                    // setting that is present and not "none"; in every other case
                                    // the configured logo is used.
                                    if(configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    }
                                    else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    // The broadcast goes out after the notification has been
                                    // updated, and only when the JSON parsed without an exception.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // The flag is checked again after the work because an interrupt can arrive
                        // during the network calls; in that case the Looper quits instead of
                        // posting the next run.
                        if(!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        }
                        else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * The image comes from the cache when present; otherwise it is downloaded, decoded, stored
     * under the URL and returned. An IOException, such as a malformed URL or a failed connection,
     * returns null and stores nothing.
     */
    private Bitmap getBitmapFromURL(String url) {
        try {
            Bitmap bitmap = cache.get(url);

            if (bitmap == null) {
                URL bitmapUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) bitmapUrl.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream input = urlConnection.getInputStream();
                Bitmap b = BitmapFactory.decodeStream(input);
                input.close();
                urlConnection.disconnect();
                cache.put(url, b);
                return b;
            }

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
