/*
 * Static factory that returns the PDF ReportRenderer, passing the font catalog to PdfSupport to
 * build it.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.report.internal.PdfSupport;

/**
 * Factory for the PDF {@link ReportRenderer}.
 */
public final class PdfReportRenderer {

    private PdfReportRenderer() {
    }

    public static ReportRenderer create(ReportFonts fonts) {
        return PdfSupport.createRenderer(fonts);
    }
}
