/*
 * Main screen. On creation it gives ConfigSingleton the application context, asks PlayerService to
 * start when no music is wanted, wires three buttons, and listens for the service's buffering,
 * play and stop broadcasts. Every player command goes out as a startService intent carrying an
 * action, so the service, not this screen, changes playback. The sleep and history screens replace
 * each other in one fragment container and are chosen by a button or by the launching intent's
 * action.
 */
package com.melnetor.m5d2fcf935;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher: starts PlayerService, plays and pauses through it, and shows the sleep timer and
 * the song history, also when the notification's actions open it.
 */
public class MainActivity extends AppCompatActivity {
    private Button playButton;
    private ConfigSingleton config;

    /**
     * The Play/Pause label follows the service's local broadcasts.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            }
            else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            }
            else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        config = ConfigSingleton.getInstance();
        // Must come before any settings getter runs; the application context lives as long as the
        // singleton does.
        config.setParentContext(getApplicationContext());
        // INTENT_START puts the notification in its stopped state, so it is not sent while the
        // service plays.
        if (!config.getIsMusicPlaying()) {
            sendToPlayer(PlayerService.INTENT_START);
        }
        // PhoneStateReceiver hears calls only with this permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);

        playButton = findViewById(R.id.playButton);
        // The first label comes from the wanted state, because broadcasts sent before the receiver
        // is registered are not replayed.
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice follows the wanted state, so a click while "Buffering..." shows sends
                // Pause.
                sendToPlayer(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        // Registered only after playButton is assigned, so onReceive never finds it null.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        // Only on first creation: after a recreation, the fragment manager restores the fragment
        // that was shown, and showing one here would replace it.
        if (savedInstanceState == null) {
            if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
                showFragment(new SleepFragment());
            }
            else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
                showFragment(new SongHistoryContentFragment());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so a destroyed activity's button stops receiving
        // updates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        // startService hands the action to the service's onStartCommand and creates the service
        // first if it is not running.
        startService(intent);
    }

    private void showFragment(Fragment fragment) {
        // replace drops whatever the container holds. The commit runs later on the main looper,
        // which is why the tests idle it before looking.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
