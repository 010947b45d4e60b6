/*
 * Immutable size and labelling for one chart figure: width and height are required, and each
 * with-style method returns a new frame, leaving the original unchanged.
 */
package io.ixlatra.appfuse.report.chart;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.node.Inline;
import io.ixlatra.appfuse.report.node.Text;

import java.util.List;
import java.util.Objects;

/**
 * 圖表文件中的呈現框。
 *
 * <p>{@code width} / {@code height} 為必填, 決定圖表的繪製尺寸。
 */
public record FigureFrame(String id, Length width, Length height,
                          String altText, List<Inline> caption) {

  public FigureFrame {
    Objects.requireNonNull(width, "width");
    Objects.requireNonNull(height, "height");
    // A null caption becomes empty; otherwise List.copyOf copies it, so later edits to the
    // caller's list don't reach the frame.
    caption = caption == null ? List.of() : List.copyOf(caption);
  }

  public static FigureFrame of(String id, Length width, Length height) {
    return new FigureFrame(id, width, height, null, List.of());
  }

  public FigureFrame altText(String altText) {
    return new FigureFrame(id, width, height, altText, caption);
  }

  /**
   * Wraps plain text as a single Text inline, replacing any earlier caption.
   */
  public FigureFrame caption(String caption) {
    return new FigureFrame(id, width, height, altText, List.of(Text.of(caption)));
  }

  public FigureFrame caption(List<Inline> caption) {
    return new FigureFrame(id, width, height, altText, caption);
  }
}
