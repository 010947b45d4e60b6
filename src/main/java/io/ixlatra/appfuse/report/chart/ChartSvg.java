/*
 * Renders a bar or line chart from ChartData into one SVG string and wraps it in a Figure sized by
 * a FigureFrame. figure builds a fresh instance per call, because the output buffer and the
 * resolved text style are instance fields. render lays out top-down: the title and legend shrink
 * the vertical space, tick labels claim a left column, and the remaining rectangle becomes the
 * Plot. Grid, zero axis, category labels and then bars or line paths are appended in that order,
 * so later marks paint over earlier ones. Text widths are estimated, not measured, and a plot area
 * that is too small throws instead of drawing.
 */
package io.ixlatra.appfuse.report.chart;

import io.ixlatra.appfuse.report.node.Figure;
import io.ixlatra.appfuse.report.node.FigureContent;
import io.ixlatra.appfuse.report.node.FontWeight;
import io.ixlatra.appfuse.report.node.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

final class ChartSvg {
  enum Kind { BAR, LINE }

  /** 依變數序排色 — blue / orange / green / vermillion / purple / sky blue / yellow / black。 */
  static final int[] PALETTE = {
    0x72B2, 0xE69F00, 0x9E73, 0xD55E00, 0xCC79A7, 0x56B4E9, 0xF0E442, 0x000000
  };

  static final double PADDING = 8.0;
  /**
   * Lower bounds checked by plotCheck; if the area left after title, legend and labels falls below
   * either bound, rendering throws IllegalArgumentException.
   */
  static final double MIN_PLOT_WIDTH = 40.0;
  static final double MIN_PLOT_HEIGHT = 30.0;
  /**
   * Point size used when the data's text style gives no size.
   */
  static final double DEFAULT_SIZE = 9.0;
  private static final double LINE = 1.25;
  private static final double TICK_GAP = 4.0;     // 刻度文字與軸的間距
  private static final double SWATCH = 8.0;       // 圖例色塊邊長
  private static final double LEGEND_GAP = 12.0;  // 圖例項目間距
  private static final int LEGEND_ROWS = 2;       // 圖例最多佔用列數
  /** 估寬時視為窄字元(0.65em)的數字 / 標點。 */
  private static final String NARROW = "0123456789.,:-/+() ";

  /**
   * Default text color when the style gives none; MUTED, GRID and AXIS are fixed and ignore the
   * style.
   */
  private static final int TEXT = 0x1F2328;
  private static final int MUTED = 0x57606A;  // 刻度文字 / 類別標籤
  private static final int GRID = 0xE1E4E8;
  private static final int AXIS = 0x8C959F;

  private final Kind kind;
  private final ChartData data;
  private final double width;
  private final double height;
  private final double size;
  private final String family;
  private final int textColor;
  private final boolean boldLabels;
  /**
   * Only ever appended to, so figure creates a new instance for every render.
   */
  private final StringBuilder svg = new StringBuilder();

  /**
   * Size, family and color each fall back on their own when the style or that attribute is null;
   * labels are bold only for an explicit BOLD weight.
   */
  private ChartSvg(Kind kind, ChartData data, double widthPt, double heightPt) {
    this.kind = kind;
    this.data = data;
    this.width = widthPt;
    this.height = heightPt;
    var style = data.textStyle();
    this.size = style != null && style.size() != null ? style.size().toPoint() : DEFAULT_SIZE;
    this.family = style != null && style.fontFamily() != null ? style.fontFamily() : "sans-serif";
    this.textColor = style != null && style.color() != null ? style.color().rgb() : TEXT;
    this.boldLabels = style != null && style.weight() == FontWeight.BOLD;
  }

  /**
   * Layout works in points converted from the frame, while the Figure keeps the frame's own Length
   * values, id, alt text and caption.
   */
  static Figure figure(Kind kind, ChartData data, FigureFrame frame) {
    var chart = new ChartSvg(kind, data, frame.width().toPoint(), frame.height().toPoint());
    String svgText = chart.render();
    return new Figure(
        frame.id(), FigureContent.svg(svgText), frame.width(), frame.height(),
        frame.altText(), frame.caption());
  }

  /**
   * left/right/top/bottom start as the frame inset by PADDING and are narrowed as each band is
   * placed; the viewBox equals the frame size in points.
   */
  private String render() {
    double left = PADDING;
    double right = width - PADDING;
    double top = PADDING;
    double bottom = height - PADDING;
    double titleSize = size + 2;

    svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ")
        .append(n(width)).append(' ').append(n(height))
        .append("\" font-family=\"").append(escape(family))
        .append("\" font-size=\"").append(n(size)).append("\">\n");

    // 標題
    if (data.title() != null && !data.title().isBlank()) {
      // Title is bold at size+2 and cut to the inner width; its baseline sits 0.8 of its size
      // below top, then top drops by 1.25 lines plus 2pt.
      String t = truncate(data.title(), right - left, titleSize, true);
      text(left, top + titleSize * 0.8, t, titleSize, true, "start", "auto", textColor);
      top += titleSize * 1.25 + 2;
    }

    // 圖例: 最多兩列, 放不下的項目併入末列的「+N」計數。
    List<List<Entry>> legendRows = legendRows(right - left);
    if (!legendRows.isEmpty()) {
      double big = size * 1.4;     // 圖例列行高
      // Legend rows stack upward from the bottom edge at 1.4em each, e.g. 9pt text and two rows
      // take 25.2pt plus a 4pt gap.
      double y = bottom - legendRows.size() * big;
      for (List<Entry> row : legendRows) {
        legendRow(row, left, y, big);
        y += big;
      }
      bottom -= legendRows.size() * big + 4;
    }

    // 無資料: 保留區框、以文字代替繪圖。
    if (data.noData()) {
      // The space is checked here too, so a frame that is too small fails the same way with or
      // without data.
      plotCheck(right - left, bottom - top);
      text((left + right) / 2, (top + bottom) / 2, truncate(data.noDataText(), right - left, size,
          boldLabels), size, boldLabels, "middle", "central", MUTED);
      return svg.append("</svg>").toString();
    }

    AxisRange range = AxisRange.of(data);
    DoubleFunction<String> format = data.axis().formatter();

    // Y 軸標題佔一行; 刻度字串放進軸左側(佔寬上限 40%)。
    if (data.axis().title() != null && !data.axis().title().isBlank()) {
      // Only the room is reserved here; the title is drawn later, 0.35em above this new top.
      top += size * 1.25;
    }
    // The tick column is the widest formatted tick, capped at 40% of the width minus TICK_GAP,
    // e.g. width 200 caps it at 76pt, so a 90pt label is truncated.
    double tickColumn = width * 0.40;
    double labelWidth = 0;
    var tickTexts = new ArrayList<String>();
    for (var tick : range.ticks()) {
      String s = format.apply(tick);
      tickTexts.add(s);
      labelWidth = Math.max(labelWidth, estimate(s, size, boldLabels));
    }
    double tickRoom = Math.min(labelWidth, tickColumn - TICK_GAP);
    double plotLeft = left + tickRoom + 4;

    // 底部預留類別標籤列; 折線圖右緣預留末類別標籤的半寬。
    double labelLineH = size * 1.3;
    double plotBottom = bottom - labelLineH - 4;  // 底緣軸線, 其下為類別標籤
    double plotTop = top + size * 0.5;
    double plotRight = right;
    // A line chart's last point sits on the right axis, so half its label would spill; this
    // reserve is capped at 10% of the width.
    if (kind == Kind.LINE && data.categories().size() > 1) {
      double last = estimate(data.categories().getLast(), size, boldLabels);
      plotRight -= Math.min(last / 2, width * 0.10);
    }
    plotCheck(plotRight - plotLeft, plotBottom - plotTop);

    if (data.axis().title() != null && !data.axis().title().isBlank()) {
      text(left, top - size * 0.35, truncate(data.axis().title(), right - left, size, boldLabels),
          size, boldLabels, "start", "auto", MUTED);
    }
    var plot = new Plot(plotLeft, plotTop, plotRight, plotBottom, range);

    // 刻度網格 + 刻度字串(刻度較密時抽列不畫、避免重疊)
    double tickPitch = (plot.bottom - plot.top) * range.step() / (range.upper() - range.lower());
    int every = Math.max(1, (int) Math.ceil((size * 1.4) / tickPitch));
    for (int i = 0; i < range.ticks().size(); i++) {
      double y = plot.y(range.ticks().get(i));
      line(plot.left, y, plot.right, y, GRID, 0.5);
      if (i % every == 0) {
        text(plot.left - TICK_GAP, y,
            truncate(tickTexts.get(i), tickRoom, size, boldLabels), size, boldLabels, "end", "central",
            MUTED);
      }
    }
    // Zero is clamped into the range, so a range that excludes zero gets its axis line at the
    // nearer bound.
    double zeroY = plot.y(Math.max(range.lower(), Math.min(range.upper(), 0)));
    line(plot.left, zeroY, plot.right, zeroY, AXIS, 0.8);

    categories(plot);
    if (kind == Kind.BAR) {
      bars(plot);
    } else {
      lines(plot);
    }
    return svg.append("</svg>").toString();
  }

  /** 繪圖區小於最小尺寸時拋出可理解的錯誤。 */
  private void plotCheck(double plotWidth, double plotHeight) {
    if (plotWidth < MIN_PLOT_WIDTH || plotHeight < MIN_PLOT_HEIGHT) {
      // Negative sizes are reported as 0 in the message.
      throw new IllegalArgumentException(("Figure %s x %spt is too small for the chart; "
          + "plot area would be %s x %spt (minimum %s x %spt)")
          .formatted(n(width), n(height), n(Math.max(0, plotWidth)), n(Math.max(0, plotHeight)),
              n(MIN_PLOT_WIDTH), n(MIN_PLOT_HEIGHT)));
    }
  }

  /** 繪圖區(左 / 上 / 右 / 下 為軸線座標)與值域的對應。 */
  private record Plot(double left, double top, double right, double bottom, AxisRange range) {
    /**
     * SVG y grows downward, so ratio 0 lands on bottom and ratio 1 on top.
     */
    double y(double value) {
      return bottom - range.ratio(value) * (bottom - top);
    }

    double width() {
      return right - left;
    }
  }

  /** 第 index 個類別的 X: 長條置中於區間、折線首尾貼軸(撐滿繪圖區)。 */
  private double categoryX(Plot plot, int index) {
    // E.g. 4 categories over 300pt: a bar's index 0 is centred at left+37.5; a line's index 1 is
    // at left+100 and index 3 on the right axis.
    int n = data.categories().size();
    if (kind == Kind.BAR) {
      double band = plot.width() / n;
      return plot.left + band * (index + 0.5);
    }
    return n == 1 ? (plot.left + plot.right) / 2 : plot.left + plot.width() * index / (n - 1);
  }

  /** 類別標籤單軌等距(不旋轉): 標籤比軌距寬時以級距抽樣保留, 相鄰不重疊。 */
  private void categories(Plot plot) {
    int n = data.categories().size();
    // Matches categoryX spacing; a single line category gets the whole width.
    double pitch = kind == Kind.BAR ? plot.width() / n
        : (n == 1 ? plot.width() : plot.width() / (n - 1));
    double widestLabel = 0;
    for (var category : data.categories()) {
      widestLabel = Math.max(widestLabel, estimate(category, size, boldLabels));
    }
    // Labels are sampled every step categories, e.g. a 30pt pitch and a 50pt widest label give
    // ceil(54/30)=2, so every other label shows, each truncated to min(60, width)-4=56pt.
    int step = Math.max(1, (int) Math.ceil((widestLabel + 4) / pitch));
    step = Math.min(step, n);
    // 抽樣後每個標籤可用 step 個軌距的寬度截斷。
    double room = Math.min(step * pitch, plot.width()) - 4;
    double textY = plot.bottom + TICK_GAP + size;
    double prevRight = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < n; i += step) {
      String label = truncate(data.categories().get(i), room, size, boldLabels);
      double half = estimate(label, size, boldLabels) / 2;
      // 夾在圖面邊距內; 與前一標籤重疊者略過。
      double cx = Math.max(PADDING + half, Math.min(width - PADDING - half, categoryX(plot, i)));
      if (cx - half < prevRight + 4) {
        continue;
      }
      text(cx, textY, label, size, boldLabels, "middle", "auto", MUTED);
      prevRight = cx + half;
    }
  }

  private int color(int seriesIndex) {
    var series = data.series().get(seriesIndex);
    // Series without their own color cycle through the palette, so series 9 reuses PALETTE[1].
    return series.color() != null ? series.color().rgb() : PALETTE[seriesIndex % PALETTE.length];
  }

  private void bars(Plot plot) {
    int n = data.categories().size();
    int m = data.series().size();
    double band = plot.width() / n;
    // 70% of each band is shared by the m bars, leaving 15% on each side; e.g. band 100 and 2
    // series give 35pt slots, a 1pt gap and 34pt bars.
    double barGap = Math.min(1.0, band * 0.7 / m * 0.15);  // 群內長條之間 ≤1pt
    double barW = band * 0.7 / m - barGap;
    var range = plot.range();
    double zero = Math.max(range.lower(), Math.min(range.upper(), 0));
    for (int c = 0; c < n; c++) {
      double groupLeft = plot.left + c * band + band * 0.15;
      for (int s = 0; s < m; s++) {
        var v = data.series().get(s).values().get(c);
        if (v == null) {
          continue;
        }
        // Values are clamped into the range, and each bar spans from the clamped zero to the
        // value, so negative bars hang below the axis.
        double value = Math.max(range.lower(), Math.min(range.upper(), v));
        double yTop = plot.y(Math.max(value, zero));
        double yBottom = plot.y(Math.min(value, zero));
        // Zero-height bars, such as a value equal to zero, emit nothing.
        if (yBottom - yTop <= 0) {
          continue;
        }
        double x = groupLeft + s * (barW + barGap);
        svg.append("<rect x=\"").append(n(x)).append("\" y=\"").append(n(yTop))
            .append("\" width=\"").append(n(barW))
            .append("\" height=\"").append(n(yBottom - yTop))
            .append("\" fill=\"").append(hex(color(s))).append("\"/>\n");
      }
    }
  }

  /** 折線: 相鄰兩點各自裁切於繪圖區再連線, 超出上下範圍的資料不外溢。 */
  private void lines(Plot plot) {
    int n = data.categories().size();
    for (int s = 0; s < data.series().size(); s++) {
      var values = data.series().get(s).values();
      String colorCss = hex(color(s));
      var path = new StringBuilder();
      // open is true while the path's pen already sits at the start of the next segment.
      boolean open = false;
      for (int c = 0; c + 1 < n; c++) {
        var a = values.get(c);
        var b = values.get(c + 1);
        if (a == null || b == null) {
          open = false;
          continue;  // null 斷開連線, 絕不以 0 補
        }
        double[] clipped = clip(
            categoryX(plot, c), plot.y(a), categoryX(plot, c + 1), plot.y(b),
            plot.left, plot.top, plot.right, plot.bottom);
        if (clipped == null) {
          open = false;
          continue;
        }
        // A new subpath starts after a gap or when the segment's start was clipped, since the pen
        // is not at that point.
        if (!open || clipped[4] != 0) {
          path.append('M').append(n(clipped[0])).append(' ').append(n(clipped[1]));
        }
        path.append('L').append(n(clipped[2])).append(' ').append(n(clipped[3]));
        // A clipped end means the data left the plot, so the next segment must begin with M,
        // leaving a gap instead of a line along the edge.
        open = clipped[5] == 0;  // 終點未被裁切才與下一段相接
      }
      if (!path.isEmpty()) {
        svg.append("<path d=\"").append(path).append("\" fill=\"none\" stroke=\"").append(colorCss)
            .append("\" stroke-width=\"1.6\" stroke-linejoin=\"round\"/>\n");
      }
      // 點標記: 只畫值域內的點。
      for (int c = 0; c < n; c++) {
        var v = values.get(c);
        // E.g. with a 0–100 range, a value of 120 gets its line clipped at the top edge and no
        // marker.
        if (v == null || v < plot.range().lower() || v > plot.range().upper()) {
          continue;
        }
        svg.append("<circle cx=\"").append(n(categoryX(plot, c)))
            .append("\" cy=\"").append(n(plot.y(v))).append("\" r=\"2.2\" fill=\"")
            .append(colorCss).append("\"/>\n");
      }
    }
  }

  /** Liang-Barsky 線段裁切至矩形; 完全在外回 null。回傳 {x1,y1,x2,y2,裁切起點?,裁切終點?}。 */
  static double[] clip(
      double x1, double y1, double x2, double y2,
      double left, double top, double right, double bottom) {
    // t0 and t1 bound the visible part of the segment as parameters from 0 (x1,y1) to 1 (x2,y2).
    double t0 = 0;
    double t1 = 1;
    double dx = x2 - x1;
    double dy = y2 - y1;
    // Entries run left, right, top, bottom: where p<0 the line enters across that edge and raises
    // t0; where p>0 it leaves and lowers t1.
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {x1 - left, right - x1, y1 - top, bottom - y1};
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        // The 1e-9 tolerance keeps segments lying exactly on an edge, such as a value at the range
        // bound.
        if (q[i] < -1e-9) {
          return null;  // 平行於裁切邊且在外
        }
      } else {
        double t = q[i] / p[i];
        if (p[i] < 0) {
          t0 = Math.max(t0, t);
        } else {
          t1 = Math.min(t1, t);
        }
      }
    }
    if (t0 > t1) {
      return null;
    }
    // Flags are 1 when an end moved, e.g. a segment starting above the top edge returns flag[4]=1.
    return new double[] {
      x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy, t0 > 0 ? 1 : 0, t1 < 1 ? 1 : 0
    };
  }

  /** 圖例項目; index 為 -1 表「+N」聚合項。 */
  private record Entry(int index, String name, double width) {}

  /**
   * 圖例依序填入列: 每列寬度 available, 最多兩列; 第二列放不下的項目併入「+N」。
   * 列數為 0 表不畫圖例(單系列、off 或無資料)。
   */
  private List<List<Entry>> legendRows(double available) {
    var rows = new ArrayList<List<Entry>>();
    // Only two or more series get a legend.
    if (!data.legend() || data.series().size() < 2 || data.noData()) {
      return rows;
    }
    var entries = new ArrayList<Entry>();
    for (int i = 0; i < data.series().size(); i++) {
      // Names are cut so that any single entry fits a row.
      String name = truncate(data.series().get(i).name(), available - SWATCH - 4, size, boldLabels);
      double w = SWATCH + 4 + estimate(name, size, boldLabels);
      entries.add(new Entry(i, name, w));
    }
    var row = new ArrayList<Entry>();
    double rowWidth = 0;
    for (int i = 0; i < entries.size(); i++) {
      var e = entries.get(i);
      double w = row.isEmpty() ? e.width() : e.width() + LEGEND_GAP;
      // Greedy fill: an entry opens a new row only when the row already has items, so an oversized
      // first entry still sits alone.
      if (!row.isEmpty() && rowWidth + w > available) {
        // Overflow on the last allowed row: with 40pt entries in 100pt, the row of e3 and e4 meets
        // e5 with hidden=1; "+1" (11.7pt) doesn't fit after 92pt, so e4 is removed, hidden becomes
        // 2 and the row ends e3, "+2".
        if (rows.size() == LEGEND_ROWS - 1) {
          // 第二列放不下 → 折入「+N」, 為放下計數而撤出的項目一併計入。
          int hidden = entries.size() - i;
          while (!row.isEmpty()) {
            String more = "+" + hidden;
            if (rowWidth + LEGEND_GAP + estimate(more, size, boldLabels) <= available) {
              break;
            }
            hidden++;
            var removed = row.removeLast();
            rowWidth -= removed.width() + (row.isEmpty() ? 0 : LEGEND_GAP);
          }
          String more = "+" + hidden;
          row.add(new Entry(-1, more, estimate(more, size, boldLabels)));
          rows.add(row);
          return rows;
        }
        // Rows before the last one simply close and the entry starts the next row.
        rows.add(row);
        row = new ArrayList<>();
        rowWidth = 0;
        w = e.width();
      }
      row.add(e);
      rowWidth += w;
    }
    rows.add(row);
    return rows;
  }

  private void legendRow(List<Entry> row, double left, double y, double big) {
    double x = left;
    double midY = y + big / 2;
    for (var item : row) {
      if (item.index() >= 0) {
        svg.append("<rect x=\"").append(n(x)).append("\" y=\"").append(n(midY - SWATCH / 2))
            .append("\" width=\"").append(n(SWATCH)).append("\" height=\"").append(n(SWATCH))
            .append("\" fill=\"").append(hex(color(item.index()))).append("\"/>\n");
        text(x + SWATCH + 4, midY, item.name(), size, boldLabels, "start", "central", textColor);
      } else {
        // The "+N" entry has no swatch; its width is just the text.
        text(x, midY, item.name(), size, boldLabels, "start", "central", MUTED);
      }
      // Entry widths already include the swatch and its 4pt gap, so x advances to the next entry's
      // start.
      x += item.width() + LEGEND_GAP;
    }
  }

  /** 量測文字寬(pt): 數字 / 標點窄字元 0.65em, 一般寬字元 1em。粗體一律視寬。 */
  static double estimate(String text, double size, boolean bold) {
    double em = 0;
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      // Counts code points, so a surrogate pair is one wide character; e.g. "12.5" at 9pt is
      // 4×0.65×9=23.4pt, or 36pt in bold.
      boolean narrow = !bold && cp < 128 && NARROW.indexOf(cp) >= 0;
      em += narrow ? 0.65 : 1.0;
    }
    return em * size;
  }

  /** 截斷至寬度 room 內並於末尾加「…」; 放得下回原字串。 */
  static String truncate(String text, double room, double size, boolean bold) {
    if (estimate(text, size, bold) <= room) {
      return text;
    }
    var out = new StringBuilder();
    // The ellipsis reserve can leave nothing, so a tiny room yields just "…"; e.g. "Revenue" in
    // 30pt at 9pt keeps R and e (9+9+9=27) then stops at v (36) and returns "Re…".
    double reserve = size;  // 預留「…」寬(1em 保守)
    double used = 0;
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      double cw = estimate(new String(Character.toChars(cp)), size, bold);
      if (used + cw + reserve > room) {
        break;
      }
      out.appendCodePoint(cp);
      used += cw;
    }
    return out.append('…').toString();
  }

  private void text(
      double x, double y, String content, double fontSize, boolean bold,
      String anchor, String baseline, int color) {
    svg.append("<text x=\"").append(n(x)).append("\" y=\"").append(n(y)).append('"');
    // Attributes equal to the root defaults or to SVG's start/auto are omitted to keep the output
    // short.
    if (fontSize != size) {
      svg.append(" font-size=\"").append(n(fontSize)).append('"');
    }
    if (bold) {
      svg.append(" font-weight=\"bold\"");
    }
    if (!anchor.equals("start")) {
      svg.append(" text-anchor=\"").append(anchor).append('"');
    }
    if (!baseline.equals("auto")) {
      svg.append(" dominant-baseline=\"").append(baseline).append('"');
    }
    // Content is escaped; the x and y values come from n and need no escaping.
    svg.append(" fill=\"").append(hex(color)).append("\">")
        .append(escape(content)).append("</text>\n");
  }

  private void line(double x1, double y1, double x2, double y2, int color, double strokeWidth) {
    svg.append("<line x1=\"").append(n(x1)).append("\" y1=\"").append(n(y1))
        .append("\" x2=\"").append(n(x2)).append("\" y2=\"").append(n(y2))
        .append("\" stroke=\"").append(hex(color))
        .append("\" stroke-width=\"").append(n(strokeWidth)).append("\"/>\n");
  }

  /** 浮點數格式化: Locale.ROOT 保小數點、去尾零(平台無關)。 */
  static String n(double value) {
    // Three decimals with trailing zeros trimmed, e.g. 1.500 gives "1.5" and 10.000 gives "10"; a
    // tiny negative such as -0.0001 becomes "-0", which is mapped to "0".
    String s = String.format(Locale.ROOT, "%.3f", value);
    if (s.contains(".")) {
      s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
    return s.equals("-0") ? "0" : s;
  }

  private static String hex(int rgb) {
    // Masking drops any alpha or higher bits, and %06x zero-pads, so 0x72B2 prints as #0072b2.
    return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
  }

  private static String escape(String text) {
    var out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '&' -> out.append("&amp;");
        case '"' -> out.append("&quot;");
        case '\'' -> out.append("&apos;");
        // Control characters other than tab, newline and CR become spaces, since XML 1.0 forbids
        // them in text.
        default -> out.append(c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? ' ' : c);
      }
    }
    return out.toString();
  }
}
