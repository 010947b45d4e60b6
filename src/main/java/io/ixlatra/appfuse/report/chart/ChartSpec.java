package io.ixlatra.appfuse.report.chart;

import io.ixlatra.appfuse.report.node.Figure;

/** 圖表規格: 依呈現框產生報表中的 SVG 圖形。 */
public interface ChartSpec {

  Figure toFigure(FigureFrame frame);
}
