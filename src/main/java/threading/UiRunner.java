package threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a job on the main thread, where views may be touched.
 */
public class UiRunner {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable job) {
        handler.post(job);
    }
}
