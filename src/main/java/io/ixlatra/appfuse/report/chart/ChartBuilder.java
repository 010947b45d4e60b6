/*
 * Collects chart settings through chained setters that every chart builder shares. A subclass's
 * build call turns the current state into a ChartData through data() and wraps it in its own chart
 * type. The builder stays mutable. Each data() call copies its current state, because ChartData
 * copies its lists.
 */
package io.ixlatra.appfuse.report.chart;

import io.ixlatra.appfuse.report.node.ReportColor;
import io.ixlatra.appfuse.report.node.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 圖表建構器的共同部分; 子類別以 {@link #data()} 取得累積的資料並建立圖表。
 *
 * @param <B> 建構器型別 (流式介面回傳自身)
 * @param <C> 產生的圖表型別
 */
public abstract class ChartBuilder<B extends ChartBuilder<B, C>, C extends ChartSpec> {
  private String title;
  private final List<String> categories = new ArrayList<>();
  private final List<ChartData.Series> series = new ArrayList<>();
  /**
   * By default the axis is automatic and the legend is shown. Title, noDataText and textStyle stay
   * null until they are set, and ChartData replaces a null noDataText with its default text.
   */
  private ValueAxis axis = ValueAxis.auto();
  private boolean legend = true;
  private String noDataText;
  private TextStyle textStyle;

  protected ChartBuilder() {
  }

  @SuppressWarnings("unchecked")
  private B self() {
    // The unchecked cast holds only when a subclass passes itself as B, as BarChart.Builder does.
    return (B) this;
  }

  public B title(String title) {
    this.title = title;
    return self();
  }

  public B categories(String... categories) {
    return categories(Arrays.asList(categories));
  }

  public B categories(List<String> categories) {
    // Each call replaces the categories instead of appending to them, unlike series, which adds
    // one series per call.
    this.categories.clear();
    this.categories.addAll(categories);
    return self();
  }

  /** 新增數列; null 值代表該類別無資料。 */
  public B series(String name, Double... values) {
    // The null color makes the series take its color from the palette.
    return series(name, Arrays.asList(values), null);
  }

  public B series(String name, List<Double> values, ReportColor color) {
    this.series.add(new ChartData.Series(name, values, color));
    return self();
  }

  public B axis(ValueAxis axis) {
    this.axis = axis;
    return self();
  }

  public B legend(boolean legend) {
    this.legend = legend;
    return self();
  }

  public B noDataText(String noDataText) {
    this.noDataText = noDataText;
    return self();
  }

  public B textStyle(TextStyle textStyle) {
    this.textStyle = textStyle;
    return self();
  }

  protected ChartData data() {
    // ChartData checks that every series has one value per category, so a mismatch throws
    // IllegalArgumentException at build time, not when series is called.
    return new ChartData(title, categories, series, axis, legend, noDataText, textStyle);
  }

  public abstract C build();
}
