/*
 * Checks DoubleCheckProvider's memoizing wrapper: a null result is cached like any other value,
 * wrapping an already wrapped provider returns the same object, and a re-entrant get that produces
 * a different value fails with a circular-dependency error. It also checks the message
 * Preconditions.checkBuilderRequirement gives for a missing value.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Provider;
import org.junit.Test;

public class DoubleCheckProviderTest {
    @Test
    public void memoizesTheFirstResultEvenNull() {
        AtomicInteger calls = new AtomicInteger();
        Provider provider = DoubleCheckProvider.provider(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertEquals(null, provider.get());
        assertEquals(null, provider.get());
        // The factory ran once for two gets, so a null result counts as already computed.
        assertEquals(1, calls.get());
        assertSame(provider, DoubleCheckProvider.provider(provider));
    }

    @Test
    public void recursiveCallReturningAnotherValueFails() {
        Provider[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        self[0] = DoubleCheckProvider.provider(() -> {
            // Only the outer call recurses; the inner call returns one new Object and the outer
            // call then returns a different one, which the provider rejects.
            if (depth.getAndIncrement() == 0) {
                self[0].get();
            }
            return new Object();
        });
        try {
            self[0].get();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("circular dependency"));
        }
        try {
            Preconditions.checkBuilderRequirement(null, String.class);
            fail();
        } catch (IllegalStateException e) {
            // The message is the class name followed by " must be set".
            assertEquals("java.lang.String must be set", e.getMessage());
        }
    }
}
