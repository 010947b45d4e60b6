package io.ixlatra.appfuse.report;

import java.io.OutputStream;

/**
 * Renders a {@link ReportDocument}, either into a stream or into a temporary artifact.
 */
public interface ReportRenderer {

    RenderResult render(ReportDocument document, OutputStream out, RenderOptions options);

    ReportArtifact render(ReportDocument document, RenderOptions options);
}
