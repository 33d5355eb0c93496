/*
 * Stand-in for the Fabric Answers analytics service, which no registry serves: each custom event is
 * written to the log with its attributes.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
