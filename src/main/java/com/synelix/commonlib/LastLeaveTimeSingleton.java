package com.synelix.commonlib;

import java.util.Date;

/**
 * The time the app was last left, kept for the process.
 */
public class LastLeaveTimeSingleton {
    private static final LastLeaveTimeSingleton instance = new LastLeaveTimeSingleton();
    private Date lastLeaveTime;

    public static LastLeaveTimeSingleton getInstance() {
        return instance;
    }

    public void updateCurrentTimeAsLeaveTime() {
        lastLeaveTime = new Date();
    }

    /**
     * True when no leave time is recorded yet, or when now is more than millis after it.
     */
    public boolean isDateLater(Date now, int millis) {
        return lastLeaveTime == null || now.getTime() - lastLeaveTime.getTime() > millis;
    }
}
