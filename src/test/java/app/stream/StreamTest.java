/*
 * Checks how Stream operators are built: map wraps its source in a MapOperator, subscribeOn and
 * Sequence.from pass their result through PluginHooks, observeOn reads its default buffer size
 * from a system property, and bad arguments fail with fixed messages. clearHooks resets the static
 * hooks and the property after each test, so later tests see the defaults.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.operators.MapOperator;
import app.operators.ObserveOnOperator;
import app.plugins.PluginHooks;
import org.junit.After;
import org.junit.Test;

public class StreamTest {
    /**
     * An empty scheduler; these tests only pass it along and never run anything on it.
     */
    private final Scheduler scheduler = new Scheduler() { };

    @After
    public void clearHooks() {
        PluginHooks.onStream = null;
        PluginHooks.onSequence = null;
        System.clearProperty("app.stream.buffer-size");
    }

    @Test
    public void operatorsWrapTheirSourceAndPassThroughTheHook() {
        Stream source = Stream.from(new Producer() { });
        MapOperator mapped = (MapOperator) source.map(v -> v);
        assertSame(source, mapped.source);
        assertEquals(false, mapped.delayErrors);

        Stream replaced = Stream.from(new Producer() { });
        PluginHooks.onStream = s -> replaced;
        // Whatever the hook returns replaces the operator, so the caller gets the hook's stream.
        assertSame(replaced, source.subscribeOn(scheduler));
        PluginHooks.onSequence = s -> null;
        // A hook that returns null makes from return null, because nothing checks the hook's
        // result.
        assertEquals(null, Sequence.from(new Source() { }));
    }

    @Test
    public void observeOnTakesTheCurrentBufferSizeAndRejectsNonPositive() {
        Stream source = Stream.from(new Producer() { });
        // Setting the property here, after the class has loaded, shows that the size is read on
        // each observeOn call.
        System.setProperty("app.stream.buffer-size", "16");
        assertEquals(16, ((ObserveOnOperator) source.observeOn(scheduler)).bufferSize);
        try {
            // A buffer size of 0 is rejected with exactly this message.
            source.observeOn(scheduler, false, 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("bufferSize > 0 required but it was 0", e.getMessage());
        }
        try {
            source.map(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("mapper is null", e.getMessage());
        }
        try {
            Deferred.fromCallable(null);
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("callable"));
        }
    }
}
