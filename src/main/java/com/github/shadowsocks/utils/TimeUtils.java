/*
 * Runs a once-per-second countdown on a Handler bound to the looper of the thread that builds the
 * instance. startTime seeds the shared remaining-seconds counter and posts an UpdateTimeRunnable,
 * which decrements that counter on each tick and writes hours, minutes and seconds into up to
 * three TextViews through formatTime. stopTime removes pending ticks and resets the counter. One
 * optional listener is told when a countdown starts, on ticks and when it ends. Calling startTime
 * again replaces the running countdown rather than adding a second one.
 */
package com.github.shadowsocks.utils;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class TimeUtils {


    /**
     * Remaining seconds. The runnable reads and decrements it on every tick, so it is state shared
     * by startTime, stopTime and the runnable.
     */
    private long time = 0;

    private final long pd_time;
    private final Handler handler = new Handler();
    private UpdateTimeRunnable updateTimeRunnable;
    private String hour;
    private String minute;
    private String second;
    private long promote_duration;

    /**
     * Checks for null outside the class lock and again inside it, so only the first caller creates
     * the shared instance. The constructor is still public, so other instances can be made.
     */
    public static TimeUtils getInstance(){
        if(instance == null){
            synchronized (TimeUtils.class){
                if(instance == null){
                    instance = new TimeUtils();
                }
            }
        }
        return instance;
    }
    public TimeUtils() {
        pd_time=0;
    }


    private static TimeUtils instance;
    /**
     * Only sets the counter. Nothing is posted, so no ticks come from this call.
     */
    public void startTime(long time){
        this.time=time;
    }

    public void startTime(final long time, TextView hour_tv, TextView minute_tv, TextView second_tv, TextView ss2, long promote_duration) {
        try {
            this.time = time;
            this.hour = hour;
            this.minute = minute;
            this.second = second;

            this.promote_duration = promote_duration;

            // Removing the old runnable first keeps two runnables from decrementing the same
            // counter twice per second.
            if (updateTimeRunnable != null) {
                handler.removeCallbacks(updateTimeRunnable);
            }
            if (hour_tv != null) {
                hour_tv.setVisibility(View.VISIBLE);
            }
            if (minute_tv != null) {
                minute_tv.setVisibility(View.VISIBLE);
            }
            if (second_tv != null) {
                second_tv.setVisibility(View.VISIBLE);
            }
            updateTimeRunnable = new UpdateTimeRunnable(hour_tv, minute_tv, second_tv, ss2, time);
            // The first run happens at once and decrements before displaying. For example,
            // starting at 90 shows 00, 01, 29 right away, because 89 / 3600 = 0, 89 % 3600 / 60 =
            // 1 and 89 % 60 = 29.
            handler.post(updateTimeRunnable);
            if(null != listener) {
                listener.onVideoCallStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears everything queued on this handler, but only if a
     * countdown was ever started. onVideoCallEnd fires on every call, even when nothing is
     * running.
     */
    public void stopTime() {
        if (updateTimeRunnable != null) {
            handler.removeCallbacks(updateTimeRunnable);
            handler.removeCallbacksAndMessages(null);
        }
        if(null != listener) {
            listener.onVideoCallEnd();
        }
        if (time >= 0) {
            time = 0;
        }
    }


    /**
     * Splits a seconds count by index. Index 1 gives whole hours, 2 the minutes within the hour
     * and 3 the seconds within the minute, each padded to two digits. Index 4 gives the raw
     * number, and any other index gives "00". For example, 3725 gives "01", "02" and "05".
     */
    public String formatTime(long time, int index) {
        if (index == 1) {//时
            long h = time / 3600;
            return h > 9 ? h + "" : "0" + h;
        } else if (index == 2) {//分
            long m = time % 3600 / 60;
            return m > 9 ? m + "" : "0" + m;
        } else if (index == 3) {//秒
            long s = time % 3600 % 60;
            return s > 9 ? s + "" : "0" + s;
        } else if (index == 4) {
            return time + "";
        }
        return "00";
    }


    /**
     * Each run decrements the shared counter once. It re-posts itself after 1000 ms only while the
     * counter is zero or more; once the counter drops below zero it writes "00" to every view and
     * stops.
     */
    private class UpdateTimeRunnable implements Runnable {
        private final TextView hour_tv;
        private final TextView minute_tv;
        private final TextView second_tv;

        /**
         * startTime passes its own time argument here, so the -1 (listener) branch is taken only
         * when the runnable was built with -1.
         */
        private long startTime = -1;

        public UpdateTimeRunnable(TextView hour_tv, TextView minute_tv, TextView second_tv, TextView ss2, long startTime) {
            this.hour_tv = hour_tv;
            this.minute_tv = minute_tv;
            this.second_tv = second_tv;
            this.startTime = startTime;
        }

        @Override
        public void run() {
            // Both branches update the views in the same way and differ only in whether
            // onVideoCalling is reported.
            if (startTime != -1) {
                time--;
                if (time < 0) {
                    if (hour_tv != null) {
                        hour_tv.setText("00");
                    }
                    if (minute_tv != null) {
                        minute_tv.setText("00");
                    }
                    if (second_tv != null) {
                        second_tv.setText("00");
                    }
                } else {
                    if (hour_tv != null) {
                        hour_tv.setText(formatTime(time, 1));
                    }
                    if (minute_tv != null) {
                        minute_tv.setText(formatTime(time, 2));
                    }
                    if (second_tv != null) {
                        second_tv.setText(formatTime(time, 3));
                    }
                    handler.postDelayed(this, 1000);
                }
            } else {
                time--;
                if (time < 0) {
                    if (hour_tv != null) {
                        hour_tv.setText("00");
                    }
                    if (minute_tv != null) {
                        minute_tv.setText("00");
                    }
                    if (second_tv != null) {
                        second_tv.setText("00");
                    }
                } else {
                    if (hour_tv != null) {
                        hour_tv.setText(formatTime(time, 1));
                    }
                    if (minute_tv != null) {
                        minute_tv.setText(formatTime(time, 2));
                    }
                    if (second_tv != null) {
                        second_tv.setText(formatTime(time, 3));
                    }
                    if(null != listener && time >= 0) {
                        listener.onVideoCalling(time);
                    }
                    handler.postDelayed(this, 1000);
                }
            }
        }
    }


    public void setOnVideoCallTimeListener(OnVideoCallTimeListener listener) {
        this.listener = listener;
    }

    /**
     * Single listener slot. Setting a new one replaces the old one, and null silences callbacks
     * because every call checks for null first.
     */
    OnVideoCallTimeListener listener;

    public interface OnVideoCallTimeListener{
        void onVideoCallStart();
        /**
         * Receives the remaining seconds after that tick's decrement, not the elapsed time.
         */
        void onVideoCalling(long duration);
        void onVideoCallEnd();
    }
}
