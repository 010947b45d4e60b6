package io.ixlatra.appfuse.report.chart;

import io.ixlatra.appfuse.report.node.ReportColor;
import io.ixlatra.appfuse.report.node.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 圖表資料: 標題、類別、數列(值可為 null, 代表無資料)、值軸、圖例開關、無資料時的提示文字與文字樣式。
 */
public record ChartData(String title, List<String> categories, List<Series> series, ValueAxis axis,
                        boolean legend, String noDataText, TextStyle textStyle) {

  public static final String DEFAULT_NO_DATA_TEXT = "No data";

  /**
   * 一個數列; {@code values} 與類別一一對應, null 值表示該類別無資料。{@code color} 為 null 時使用調色盤。
   */
  public record Series(String name, List<Double> values, ReportColor color) {
    public Series {
      Objects.requireNonNull(name, "name");
      // Collections.unmodifiableList keeps null values, which List.copyOf would reject.
      values = Collections.unmodifiableList(new ArrayList<>(values));
    }
  }

  /** Every series must have one value per category. */
  public ChartData {
    categories = List.copyOf(categories);
    series = List.copyOf(series);
    axis = axis == null ? ValueAxis.auto() : axis;
    noDataText = noDataText == null ? DEFAULT_NO_DATA_TEXT : noDataText;
    for (Series s : series) {
      if (s.values().size() != categories.size()) {
        throw new IllegalArgumentException("Series '" + s.name() + "' has " + s.values().size()
            + " values for " + categories.size() + " categories");
      }
    }
  }

  /** True when there is no category, no series, or no non-null value to draw. */
  public boolean noData() {
    return categories.isEmpty()
        || series.stream().allMatch(s -> s.values().stream().allMatch(Objects::isNull));
  }
}
