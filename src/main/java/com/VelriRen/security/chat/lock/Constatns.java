/*
 * Holds the timing values in one place: a one-second tick and a ladder of longer windows, 3 s and
 * then 1 to 60 minutes.
 */
package com.VelriRen.security.chat.lock;

/**
 * Times in milliseconds. MonitorService ticks every MONITOR_MAIN_PERIODIC_TIME and slides the
 * verified window on each tick while the app is on top, so IMMEDIATE_AFTER_0_TIME must be longer
 * than one period.
 */
public class Constatns {
    public static final int MONITOR_MAIN_PERIODIC_TIME = 1000;

    public static final int IMMEDIATE_AFTER_0_TIME = 3000;
    /**
     * The values are int milliseconds; the largest, 60 * 60 * 1000 = 3,600,000, is far below
     * Integer.MAX_VALUE, so none of them overflow.
     */
    public static final int IMMEDIATE_AFTER_1_TIME = 60 * 1000;
    public static final int IMMEDIATE_AFTER_2_TIME = 2 * 60 * 1000;
    public static final int IMMEDIATE_AFTER_5_TIME = 5 * 60 * 1000;
    public static final int IMMEDIATE_AFTER_10_TIME = 10 * 60 * 1000;
    public static final int IMMEDIATE_AFTER_15_TIME = 15 * 60 * 1000;
    public static final int IMMEDIATE_AFTER_30_TIME = 30 * 60 * 1000;
    public static final int IMMEDIATE_AFTER_60_TIME = 60 * 60 * 1000;
}
