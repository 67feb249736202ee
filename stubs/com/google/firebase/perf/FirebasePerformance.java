// Stand-in for Firebase Performance Monitoring: traces are timed locally and logged to Logcat.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    public static Trace startTrace(String name) {
        return new Trace(name);
    }
}
