package com.lorlero.RuakRuakPikatanmp3;

/**
 * Formats a playback position or duration for the controls.
 */
public class TimeFormatter {

    /**
     * millis as "m:ss", minutes unbounded (an hour and a half is "90:00"). Negative values,
     * which mean no position, give "0:00".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int rest = seconds % 60;
        return (seconds / 60) + ":" + (rest < 10 ? "0" : "") + rest;
    }
}
