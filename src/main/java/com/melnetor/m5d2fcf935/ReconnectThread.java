/*
 * A Looper thread that tries to restore a dropped stream. Every 5 seconds it asks the singleton to
 * reconnect, for at most five tries, and ends as soon as the player reports playing. If nothing is
 * playing on the sixth check, 30 seconds after the start, it stops and force-stops the media.
 */
package com.melnetor.m5d2fcf935;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        final Handler h = new Handler();
        // A one-element array lets the anonymous Runnable change the counter.
        final int[] timesTried = {0};

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once playback is back, the thread is flagged interrupted, so the check below
                // posts no further retry.
                if(config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }

                // Tries run with the counter at 0 through 4, giving five reconnects; at the next
                // check the counter is 5, and playback is given up.
                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }

                if(!ReconnectThread.this.isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                }
            }
        }, 5000);
        Looper.loop();
    }
}
