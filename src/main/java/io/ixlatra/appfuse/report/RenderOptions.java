/*
 * Holds render-time settings as an immutable record whose withers each return a new copy with one
 * component replaced. The shared DEFAULTS instance can be handed out and then customised without
 * ever being changed.
 */
package io.ixlatra.appfuse.report;

import java.time.Clock;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Immutable render options. Defaults: never cancelled, UTC system clock,
 * no progress listener.
 */
public record RenderOptions(BooleanSupplier cancelRequested, Clock clock, IntConsumer onPage,
                            String filename) {

    /**
     * A shared do-nothing listener for the defaults, so code calling onPage never needs a null
     * check.
     */
    private static final IntConsumer NO_PROGRESS = pages -> {
    };
    private static final RenderOptions DEFAULTS =
            new RenderOptions(() -> false, Clock.systemUTC(), NO_PROGRESS, null);

    /**
     * filename is the only component allowed to be null. cancelWhen, clock and onPage therefore
     * throw NullPointerException when given null, because each goes through this constructor.
     */
    public RenderOptions {
        Objects.requireNonNull(cancelRequested, "cancelRequested");
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(onPage, "onPage");
    }

    public static RenderOptions defaults() {
        return DEFAULTS;
    }

    public RenderOptions cancelWhen(BooleanSupplier cancelRequested) {
        return new RenderOptions(cancelRequested, clock, onPage, filename);
    }

    public RenderOptions clock(Clock clock) {
        return new RenderOptions(cancelRequested, clock, onPage, filename);
    }

    public RenderOptions onPage(IntConsumer onPage) {
        return new RenderOptions(cancelRequested, clock, onPage, filename);
    }

    public RenderOptions filename(String filename) {
        return new RenderOptions(cancelRequested, clock, onPage, filename);
    }
}
