/*
 * Line-chart spec: the builder collects ChartData and toFigure hands it to ChartSvg with the LINE
 * kind.
 */
package io.ixlatra.appfuse.report.chart;

import io.ixlatra.appfuse.report.node.Figure;

public final class LineChart implements ChartSpec {
  private final ChartData data;

  private LineChart(ChartData data) {
    this.data = data;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Figure toFigure(FigureFrame frame) {
    // Renders anew on each call, so one chart can yield figures at several frame sizes.
    return ChartSvg.figure(ChartSvg.Kind.LINE, data, frame);
  }

  public static final class Builder extends ChartBuilder<Builder, LineChart> {
    private Builder() {
    }

    @Override
    public LineChart build() {
      return new LineChart(data());
    }
  }
}
