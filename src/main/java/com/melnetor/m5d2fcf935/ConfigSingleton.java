/*
 * Holds process-wide playback state. Station settings come from resources through a context that
 * callers must set first. One MediaPlayer is replaced by startMedia and reconnectMedia and
 * released by stopMedia. A sleep CountDownTimer sends the pause action to PlayerService when it
 * ends. Four listener setters report play, stop, a cut stream and a connection error; each setter
 * replaces the previous listener, so only one listener of each kind is heard.
 */
package com.melnetor.m5d2fcf935;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * The station's settings (res/values/settings.xml), the one MediaPlayer on the stream and the
 * sleep countdown, shared by the service, its threads and the screens.
 */
public class ConfigSingleton {
    /**
     * Created lazily by getInstance and dropped by resetInstance, so the next getInstance builds
     * fresh state with no context, player, listeners or timer.
     */
    private static ConfigSingleton instance;

    /**
     * Whether music is wanted: set by startMedia, cleared by stopMedia, kept while reconnecting.
     */
    public boolean isPlaying = false;

    private Context parentContext;
    private MediaPlayer mediaPlayer;
    /**
     * True from the first reported cut until a stream prepares or stopMedia runs, so one cut is
     * never reported twice.
     */
    private boolean reconnecting = false;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left as of the last one-second tick, so it can lag the true remainder by up to
     * a second; onFinish sets it to zero.
     */
    private long countDownRemains;

    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnAudioCutListener onAudioCutListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    /**
     * Each getter reads resources through parentContext on every call, so calling any of them
     * before setParentContext throws NullPointerException.
     */
    public String getStreamUrl() {
        return parentContext.getString(R.string.stream_url);
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Reports what the player does, while getIsMusicPlaying reports what is wanted. The two differ
     * while buffering or reconnecting. Synchronizing with openStream and releasePlayer keeps the
     * field from changing during the check.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void startMedia() {
        // isPlaying turns true before the stream is even prepared, so during buffering
        // MainActivity's button already sends Pause.
        isPlaying = true;
        openStream();
    }

    /**
     * Opens the stream afresh while music is wanted; ReconnectThread calls it after a cut.
     */
    public void reconnectMedia() {
        if (isPlaying) {
            openStream();
        }
    }

    public void stopMedia() {
        // The stop listener runs even when nothing was playing; NetworkStateReceiver and
        // PhoneStateReceiver check getIsMusicPlaying before calling this.
        releasePlayer();
        isPlaying = false;
        // Clearing the flag lets the first cut of the next stream be reported again.
        reconnecting = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Only notifies the error listener; it neither releases the player nor clears isPlaying.
     */
    public void forceStop() {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * Prepares the stream asynchronously and starts it once prepared. Its end, or an error, which
     * MediaPlayer passes on to completion, is told as a cut once until a stream plays again, so
     * failed reconnects leave the retries to the running ReconnectThread.
     */
    private synchronized void openStream() {
        // Releasing first keeps at most one player alive; a player that is still preparing is
        // dropped together with its listeners.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // Reaching prepared clears the flag, so a later cut is reported again.
                reconnecting = false;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!reconnecting && onAudioCutListener != null) {
                    reconnecting = true;
                    onAudioCutListener.onCompletion();
                }
            }
        });
        try {
            // When setDataSource throws, the error is only printed. No listener hears it, and
            // reconnecting keeps its value, so no new cut is reported for this attempt.
            mediaPlayer.setDataSource(getStreamUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts the sleep countdown; when it runs out, playback stops as the Pause action stops it.
     */
    public void setCountDownTimer(long millis, Context context) {
        // The application context outlives the screen that set the timer, so the finished
        // countdown can still start the service.
        final Context appContext = context.getApplicationContext();
        // Cancelling first keeps at most one countdown running.
        cancelCountDownTimer();
        countDownRemains = millis;
        // Ticks every 1000 ms. With 60000, countDownRemains falls by about a second per tick, and
        // after one second the sleep screen in the tests reads 00:00:59.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Clearing the field makes getCountDownTimer return null once the countdown has
                // ended, as sleepTimerCountsDownAndStopsPlayback checks.
                countDownTimer = null;
                countDownRemains = 0;
                Intent pause = new Intent(appContext, PlayerService.class);
                pause.setAction(PlayerService.INTENT_PAUSE);
                appContext.startService(pause);
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    /**
     * Cancelling leaves countDownRemains at its last ticked value.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
