/*
 * A sleep-timer screen in which two pickers set hours and minutes, and the button switches between
 * starting and stopping the timer. The real timer is held by ConfigSingleton; this fragment only
 * runs a matching CountDownTimer that shows the remaining time once a second. When the view is
 * created while config already holds a timer, the pickers are hidden and the display resumes from
 * config's remaining milliseconds.
 */
package com.melnetor.m5d2fcf935;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

public class SleepFragment extends Fragment {
    NumberPicker hours, minutes;
    CountDownTimer countDownTimer;
    TextView sleepTimer, hourText, minuteText;
    Button timerBtn;
    View v;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        // The ranges allow timers of 0:00 to 23:59, and with wrapping off the wheels stop at their
        // ends.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer already held in config means one is running from an earlier view, so the
        // countdown resumes instead of showing the pickers.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        }
        else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label doubles as the timer state: hidePickers sets "Stop" and
                // showPickers sets "Start".
                if("Stop".equals(timerBtn.getText().toString())) {
                    showPickers();
                    // cancel timer
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }
                else {
                    hidePickers();
                    showMsg();
                    // set timer on config singleton

                    config.setCountDownTimer(HOURS.toMillis(hours.getValue()) + MINUTES.toMillis(minutes.getValue()), getContext());

                    // start timer
                    startTimer(HOURS.toMillis(hours.getValue()) + MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long millis) {
        // Ticks come once per second, and each tick only rewrites the on-screen text.
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                // For example, 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3,725 − 3,720 =
                // 5 seconds, which shows as "01:02:05".
                String sleepTime = String.format("%02d:%02d:%02d", MILLISECONDS.toHours(millisUntilFinished),
                        MILLISECONDS.toMinutes(millisUntilFinished) - HOURS.toMinutes(MILLISECONDS.toHours(millisUntilFinished)),
                        MILLISECONDS.toSeconds(millisUntilFinished) - MINUTES.toSeconds(MILLISECONDS.toMinutes(millisUntilFinished)));

                sleepTimer.setText(sleepTime);
            }

            public void onFinish() {
                // When the countdown ends, the field is cleared and the pickers return with the
                // button back on "Start".
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle("Sleep Timer Set");
        dialogBuilder.setMessage("Your sleep timer has been set.");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The OK button only closes the dialog.
                return;
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * The display copy ends with its views; onCreateView starts it again from config's timer.
     */
    @Override
    public void onDestroyView() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
