package app.di;

public final class N {
    private N() {
    }

    /** A provider of one object. */
    public interface a_2 {
        Object get();
    }
}
