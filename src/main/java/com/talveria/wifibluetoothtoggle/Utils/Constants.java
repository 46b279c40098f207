/*
 * Delays of 60,000, 900,000 and 3,600,000 ms, each built from ONE_MINUTE.
 */
package com.talveria.wifibluetoothtoggle.Utils;

/**
 * Alarm delays in milliseconds, added to wall-clock time by ForegroundService.setupAlarm.
 */
public class Constants {
    public static final int ONE_MINUTE = 60 * 1000;
    public static final int FIFTEEN_MINUTE = 15 * ONE_MINUTE;
    public static final int SIXTY_MINUTES = 60 * ONE_MINUTE;
}
