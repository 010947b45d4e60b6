package io.ixlatra.appfuse.report.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * 值軸範圍: 由資料(含 0)與軸設定推算的上下限、刻度間距與刻度值。
 */
public record AxisRange(double lower, double upper, double step, List<Double> ticks) {

  /** About this many intervals between the lower and upper bound. */
  private static final int TARGET_TICKS = 5;

  public AxisRange {
    ticks = List.copyOf(ticks);
  }

  /**
   * The data range widened to include 0 and rounded out to a 1, 2, 2.5 or 5 step; a bound set on
   * the axis is kept as given.
   */
  public static AxisRange of(ChartData data) {
    double min = 0;
    double max = 0;
    for (ChartData.Series series : data.series()) {
      for (Double value : series.values()) {
        if (value != null) {
          min = Math.min(min, value);
          max = Math.max(max, value);
        }
      }
    }
    ValueAxis axis = data.axis();
    Double fixedMin = axis.min();
    Double fixedMax = axis.max();
    double lower = fixedMin != null ? fixedMin : min;
    double upper = fixedMax != null ? fixedMax : max;
    if (!(upper > lower)) {
      upper = lower + 1;
    }
    double step = niceStep((upper - lower) / TARGET_TICKS);
    if (fixedMin == null) {
      lower = Math.floor(lower / step) * step;
    }
    if (fixedMax == null) {
      upper = Math.ceil(upper / step) * step;
    }
    List<Double> ticks = new ArrayList<>();
    double first = Math.ceil(lower / step - 1e-9) * step;
    for (int i = 0; first + i * step <= upper + step * 1e-9; i++) {
      // Rounding keeps ticks such as 0.30000000000000004 at 0.3.
      ticks.add(Math.rint((first + i * step) * 1e9) / 1e9);
    }
    return new AxisRange(lower, upper, step, ticks);
  }

  private static double niceStep(double raw) {
    double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
    double fraction = raw / magnitude;
    double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 2.5 ? 2.5 : fraction <= 5 ? 5 : 10;
    return nice * magnitude;
  }

  /** Where a value lies between lower (0) and upper (1). */
  public double ratio(double value) {
    return (value - lower) / (upper - lower);
  }
}
