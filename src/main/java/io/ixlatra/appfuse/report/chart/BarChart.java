package io.ixlatra.appfuse.report.chart;

import io.ixlatra.appfuse.report.node.Figure;

/**
 * An immutable bar chart spec: each toFigure call renders fresh SVG sized to the given frame.
 */
public final class BarChart implements ChartSpec {
  private final ChartData data;

  private BarChart(ChartData data) {
    this.data = data;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Figure toFigure(FigureFrame frame) {
    return ChartSvg.figure(ChartSvg.Kind.BAR, data, frame);
  }

  public static final class Builder extends ChartBuilder<Builder, BarChart> {
    private Builder() {
    }

    @Override
    public BarChart build() {
      return new BarChart(data());
    }
  }
}
