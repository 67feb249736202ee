// Stand-in for Firebase Performance's Trace: measures the time from start to stop and logs it
// to Logcat (tag "Performance").
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long startMs;

    /** A trace started now. */
    public Trace(String name) {
        this.name = name;
        startMs = SystemClock.elapsedRealtime();
    }

    /** Logs the trace once; a second stop logs nothing. */
    public synchronized void stop() {
        if (startMs >= 0) {
            Log.i("Performance", name + ": " + (SystemClock.elapsedRealtime() - startMs) + " ms");
            startMs = -1;
        }
    }
}
