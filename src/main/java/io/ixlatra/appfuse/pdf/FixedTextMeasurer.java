package io.ixlatra.appfuse.pdf;

import io.ixlatra.appfuse.annotation.ExperimentalApi;
import io.ixlatra.appfuse.report.FontSource;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.internal.PdfSupport;
import io.ixlatra.appfuse.report.internal.pdf.FixedMeasurer;

import java.util.List;
import java.util.Objects;

/** Measures text for fixed-form layouts. */
@ExperimentalApi
public interface FixedTextMeasurer extends AutoCloseable {

    /**
     * The fonts are required. The returned measurer is AutoCloseable and should be closed after
     * use.
     */
    static FixedTextMeasurer create(ReportFonts fonts) {
        PdfSupport.requirePdfBox();
        return new FixedMeasurer(Objects.requireNonNull(fonts));
    }

    /** Measures text with the given font family, size, weight and letter spacing. */
    Measurement measure(String text, String family, double sizePt, boolean bold, double letterSpacingPt);

    /** Equivalent to {@link #measure(String, String, double, boolean, double)} with zero spacing. */
    default Measurement measure(String text, String family, double sizePt, boolean bold) {
        return measure(text, family, sizePt, bold, 0);
    }

    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override void close();

    /** Text metrics in points. */
    record Measurement(double widthPt, double ascentPt, double descentPt, List<Run> runs) {
        /**
         * Runs are copied, and a null list is rejected.
         */
        public Measurement { runs = List.copyOf(runs); }
    }

    /** A contiguous text run set in one font. */
    record Run(String text, FontSource font, double widthPt) {
        /**
         * Text and font are required; widthPt is not checked.
         */
        public Run {
            Objects.requireNonNull(text);
            Objects.requireNonNull(font);
        }
    }
}
