/*
 * Handles connectivity broadcasts by asking ConnectivityManager for the active network. When there
 * is none, or it is not connected, and music is wanted, it calls stopMedia, which releases the
 * player and notifies the stop listener.
 */
package com.melnetor.m5d2fcf935;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when a connectivity change leaves no connected network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no default network at all, which counts as
        // disconnected.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        if ((network == null || !network.isConnected()) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
