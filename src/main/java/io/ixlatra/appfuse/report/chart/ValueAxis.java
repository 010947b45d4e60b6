/*
 * Immutable value-axis settings; each with-method returns a copy, and formatter supplies the
 * tick-label function that ChartSvg applies to every tick.
 */
package io.ixlatra.appfuse.report.chart;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.DoubleFunction;

/** 值軸設定。{@code min} / {@code max} 為 null 表由資料推算。 */
public record ValueAxis(String title, DoubleFunction<String> format, Double min, Double max) {

  public static ValueAxis auto() {
    return new ValueAxis(null, null, null, null);
  }

  public ValueAxis title(String title) {
    return new ValueAxis(title, format, min, max);
  }

  public ValueAxis format(DoubleFunction<String> format) {
    return new ValueAxis(title, format, min, max);
  }

  public ValueAxis min(double min) {
    return new ValueAxis(title, format, min, max);
  }

  public ValueAxis max(double max) {
    return new ValueAxis(title, format, min, max);
  }

  DoubleFunction<String> formatter() {
    if (format != null) {
      return format;
    }
    // With no custom format, ticks use grouping commas and at most two decimals under Locale.ROOT,
    // e.g. 1234.5 gives "1,234.5" and 3.456 gives "3.46".
    DecimalFormat decimal = new DecimalFormat(
        "#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    return decimal::format;
  }
}
