package app.stream;

/** The default buffer size of the stream operators, read from the system property on every call. */
public final class BufferConfig {
    private BufferConfig() {
    }

    public static int bufferSize() {
        return Math.max(1, Integer.getInteger("app.stream.buffer-size", 128));
    }
}
