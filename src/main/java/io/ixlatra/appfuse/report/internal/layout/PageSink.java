/*
 * Receives finished pages' boxes and later additions to already emitted pages.
 */
package io.ixlatra.appfuse.report.internal.layout;

import java.util.List;

public interface PageSink {

    void page(int number, List<Box> boxes);

    void append(int page, List<Box> boxes);
}
