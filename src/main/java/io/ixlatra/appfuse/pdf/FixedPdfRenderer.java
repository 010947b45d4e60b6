/*
 * Entry point for rendering a FixedDocument to PDF, either streamed to the caller's output or into
 * a PdfArtifact, together with the value types that go in and come out. A renderer comes from
 * create, which hands the fonts to FixedRenderer. Options carries the calibration offset, clock,
 * cancellation check, per-page callback and layout policy. Its convenience constructors and copy
 * methods all funnel through the validating canonical constructor.
 */
package io.ixlatra.appfuse.pdf;

import io.ixlatra.appfuse.annotation.ExperimentalApi;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.internal.PdfSupport;
import io.ixlatra.appfuse.report.internal.pdf.FixedRenderer;

import java.io.OutputStream;
import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/** Renders the fixed-form layout model. */
@ExperimentalApi
public interface FixedPdfRenderer {

    /** Creates a renderer. */
    static FixedPdfRenderer create(ReportFonts fonts) {
        // The PdfBox requirement check runs before the renderer is built.
        PdfSupport.requirePdfBox();
        return new FixedRenderer(Objects.requireNonNull(fonts));
    }

    /** Streams a fixed-form PDF with rendering options. */
    Result render(FixedDocument document, OutputStream output, Options options);

    /** Streams a fixed-form PDF into a temporary artifact. */
    PdfArtifact render(FixedDocument document, Options options, String filename);

    /** Descriptive rendering result. */
    record Result(int pages, long bytes, List<PdfDiagnostic> diagnostics) {
        /**
         * Diagnostics are copied into an unmodifiable list; a null list is rejected.
         */
        public Result {
            diagnostics = List.copyOf(diagnostics);
        }
        /**
         * Result without diagnostics.
         */
        public Result(int pages, long bytes) { this(pages, bytes, List.of()); }
    }

    /** Controls whether layout diagnostics are recorded or upgraded to failures. */
    enum LayoutPolicy { STRICT, OUTPUT_WITH_WARNINGS }

    record Options(boolean overlayOnly, double offsetXmm, double offsetYmm,
                   Clock clock, BooleanSupplier cancelled, IntConsumer onPage,
                   LayoutPolicy layoutPolicy) {
        /**
         * Each offset must be finite and within ±100 mm, so 2.5 passes and -150 fails; every
         * reference component must be non-null, and overlayOnly has no constraint.
         */
        public Options {
            if (!Double.isFinite(offsetXmm) || !Double.isFinite(offsetYmm)
                    || Math.abs(offsetXmm) > 100 || Math.abs(offsetYmm) > 100) {
                throw new IllegalArgumentException("Calibration offset must be finite and within 100 mm");
            }
            Objects.requireNonNull(clock); Objects.requireNonNull(cancelled);
            Objects.requireNonNull(onPage); Objects.requireNonNull(layoutPolicy);
        }
        /**
         * Defaults the policy to OUTPUT_WITH_WARNINGS.
         */
        public Options(boolean overlayOnly, double offsetXmm, double offsetYmm,
                       Clock clock, BooleanSupplier cancelled, IntConsumer onPage) {
            this(overlayOnly, offsetXmm, offsetYmm, clock, cancelled, onPage,
                    LayoutPolicy.OUTPUT_WITH_WARNINGS);
        }
        public Options(boolean overlayOnly, double offsetXmm, double offsetYmm,
                       Clock clock, BooleanSupplier cancelled) {
            // Supplies a page callback that does nothing.
            this(overlayOnly, offsetXmm, offsetYmm, clock, cancelled, page -> {});
        }

        /**
         * Copy with a new callback, revalidated so a null callback is rejected.
         */
        public Options onPage(IntConsumer callback) {
            return new Options(overlayOnly, offsetXmm, offsetYmm, clock, cancelled,
                    callback, layoutPolicy);
        }

        /** Returns a copy using the given layout policy. */
        public Options layoutPolicy(LayoutPolicy policy) {
            return new Options(overlayOnly, offsetXmm, offsetYmm, clock, cancelled,
                    onPage, policy);
        }

        /**
         * No overlay, zero offset, the UTC system clock, never cancelled, a no-op page callback
         * and OUTPUT_WITH_WARNINGS.
         */
        public static Options defaults() {
            return new Options(false, 0, 0, Clock.systemUTC(), () -> false);
        }
    }
}
