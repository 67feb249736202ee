package threading;

/**
 * Runs a job off the calling thread.
 */
public class BackgroundTask {

    public void execute(Runnable job) {
        new Thread(job).start();
    }
}
