/*
 * Renders figures and charts through the report pipeline into PDF and checks them in two ways.
 * Extracted text proves that labels were drawn as text, and inkedPixels counts the non-white
 * pixels of page 1 at 60 DPI to prove that shapes were drawn. The SVG test also feeds markup that
 * ReportDocument.builder().build() must refuse with a specific diagnostic code. The chart test
 * checks ChartData and AxisRange values directly. render() uses default options and the shared
 * DejaVu fonts from ReportFixtures.
 */
package io.ixlatra.appfuse.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.report.chart.AxisRange;
import io.ixlatra.appfuse.report.chart.BarChart;
import io.ixlatra.appfuse.report.chart.ChartData;
import io.ixlatra.appfuse.report.chart.FigureFrame;
import io.ixlatra.appfuse.report.chart.LineChart;
import io.ixlatra.appfuse.report.chart.ValueAxis;
import io.ixlatra.appfuse.report.node.Figure;
import io.ixlatra.appfuse.report.node.FigureContent;
import io.ixlatra.appfuse.report.node.Text;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;

class FiguresAndChartsTest {

    /**
     * The markup covers a rounded rect, a group with a transform and inline style, a path using
     * line, arc, cubic and quadratic commands, a circle, a dashed ellipse, a line, a polyline, a
     * polygon and text with a nested tspan, so one render covers all of them.
     */
    static final String SVG = """
            <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 200 100" preserveAspectRatio="xMidYMid meet">
              <title>demo</title>
              <rect x="5" y="5" width="190" height="90" rx="8" fill="#eef" stroke="navy" stroke-width="2"/>
              <g transform="translate(20 10) rotate(10)" style="fill: rgb(200, 30, 30); opacity: 0.8">
                <path d="M0 0 L30 0 A15 15 0 0 1 30 30 C20 40 10 40 0 30 Q-10 15 0 0 Z"/>
                <circle cx="60" cy="20" r="10"/>
              </g>
              <ellipse cx="140" cy="40" rx="30" ry="15" fill="none" stroke="green" stroke-dasharray="4 2"/>
              <line x1="10" y1="90" x2="190" y2="90" stroke="black"/>
              <polyline points="100,80 120,60 140,80" fill="none" stroke="orange"/>
              <polygon points="160,80 175,60 190,80" fill="purple"/>
              <text x="100" y="75" font-size="12" text-anchor="middle" font-weight="bold">Hello <tspan fill="red">SVG</tspan></text>
            </svg>""";

    static byte[] render(ReportDocument document) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfReportRenderer.create(ReportFixtures.fonts()).render(document, out, RenderOptions.defaults());
        return out.toByteArray();
    }

    /** Renders page 1 to an image (kept under target/ for a look) and counts non-white pixels. */
    static long inkedPixels(byte[] pdf, String name) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 60);
            ImageIO.write(image, "png", Path.of("target", name + ".png").toFile());
            long inked = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Masking with 0xffffff drops the alpha byte so that only the colour decides,
                    // and any pixel that is not pure white counts as ink.
                    if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                        inked++;
                    }
                }
            }
            return inked;
        }
    }

    @Test
    void svgFiguresRenderAsVectorsAndBadMarkupIsRefused() throws Exception {
        Figure figure = new Figure("f1", FigureContent.svg(SVG), Length.ofMillimeter(120), Length.ofMillimeter(60), "Demo figure", List.of(Text.of("Figure 1")));
        byte[] pdf = render(ReportDocument.builder().paragraph("Figure below").add(figure).build());
        // "Hello" and "SVG" come from the text and tspan elements, so SVG text must end up as
        // extractable PDF text and not only as pixels.
        assertThat(ReportFixtures.text(pdf)).contains("Figure below", "Hello", "SVG");
        assertThat(inkedPixels(pdf, "svg-figure")).isGreaterThan(2000);

        // A DOCTYPE that declares an external entity must be rejected at build(), before any
        // rendering, under the code report.svg.invalid.
        String doctype = "<!DOCTYPE svg [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 1 1\"><text>&x;</text></svg>";
        assertThatThrownBy(() -> ReportDocument.builder()
                .add(new Figure("bad", FigureContent.svg(doctype), Length.ofMillimeter(10), Length.ofMillimeter(10), "x", List.of(Text.of("x")))).build())
                .isInstanceOfSatisfying(ReportValidationException.class,
                        e -> assertThat(e.getDiagnostics()).anyMatch(d -> d.code().equals("report.svg.invalid")));
        // Forty nested g elements around a single rect are refused as report.svg.too-complex, even
        // though the drawing itself is tiny.
        String huge = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 10 10\">" + "<g>".repeat(40) + "<rect width=\"1\" height=\"1\"/>" + "</g>".repeat(40) + "</svg>";
        assertThatThrownBy(() -> ReportDocument.builder()
                .add(new Figure("deep", FigureContent.svg(huge), Length.ofMillimeter(10), Length.ofMillimeter(10), "x", List.of(Text.of("x")))).build())
                .isInstanceOfSatisfying(ReportValidationException.class,
                        e -> assertThat(e.getDiagnostics()).anyMatch(d -> d.code().equals("report.svg.too-complex")));
        // A width of 1e9 user units inside a 10 by 10 viewBox is refused as
        // report.svg.out-of-range instead of being drawn.
        String far = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 10 10\"><rect width=\"1e9\" height=\"1\"/></svg>";
        assertThatThrownBy(() -> ReportDocument.builder()
                .add(new Figure("far", FigureContent.svg(far), Length.ofMillimeter(10), Length.ofMillimeter(10), "x", List.of(Text.of("x")))).build())
                .isInstanceOfSatisfying(ReportValidationException.class,
                        e -> assertThat(e.getDiagnostics()).anyMatch(d -> d.code().equals("report.svg.out-of-range")));
    }

    @Test
    void lineAndBarChartsRenderIntoReports() throws Exception {
        // One frame supplies the size, alt text and caption for both charts. toFigure turns each
        // chart into an ordinary Figure, which the report builder accepts like any other.
        FigureFrame frame = FigureFrame.of("sales", Length.ofMillimeter(150), Length.ofMillimeter(80))
                .altText("Monthly sales").caption("Sales by month");
        // The null in the North series leaves March without a value. The test only requires that
        // the chart still renders, not how the gap is drawn.
        Figure line = LineChart.builder().title("Sales").categories("Jan", "Feb", "Mar", "Apr")
                .series("North", 10.0, 14.0, null, 18.0).series("South", 8.0, 9.5, 12.0, 11.0)
                .axis(ValueAxis.auto().title("kUSD")).build().toFigure(frame);
        // The -1.0 for 2025 puts a negative value into the bar chart, so rendering must cope with
        // a bar below zero.
        Figure bars = BarChart.builder().title("Units").categories("A", "B", "C").series("2024", 3.0, 5.0, 2.0)
                .series("2025", 4.0, -1.0, 6.0).build().toFigure(frame);

        byte[] linePdf = render(ReportDocument.builder().add(line).build());
        assertThat(ReportFixtures.text(linePdf)).contains("Sales", "Jan", "Apr", "North", "South", "kUSD");
        assertThat(inkedPixels(linePdf, "line-chart")).isGreaterThan(2000);
        byte[] barPdf = render(ReportDocument.builder().add(bars).build());
        assertThat(ReportFixtures.text(barPdf)).contains("Units", "2024", "2025");
        assertThat(inkedPixels(barPdf, "bar-chart")).isGreaterThan(2000);

        // A series whose single value is null leaves the chart with no data at all, which noData
        // reports as true.
        ChartData empty = new ChartData(null, List.of("x"), List.of(new ChartData.Series("s", java.util.Arrays.asList((Double) null), null)),
                null, true, "Nothing yet", null);
        assertThat(empty.noData()).isTrue();
        // Values 3 and 47 are rounded out to a 0 to 50 axis with a tick every 10, which gives six
        // ticks. ratio maps a value to its fraction of that span: (25 - 0) / (50 - 0) = 0.5.
        AxisRange range = AxisRange.of(new ChartData(null, List.of("a", "b"),
                List.of(new ChartData.Series("s", List.of(3.0, 47.0), null)), null, false, null, null));
        assertThat(range.lower()).isZero();
        assertThat(range.upper()).isEqualTo(50.0);
        assertThat(range.ticks()).containsExactly(0.0, 10.0, 20.0, 30.0, 40.0, 50.0);
        assertThat(range.ratio(25)).isEqualTo(0.5);
        // One value for two categories is a length mismatch, which build() refuses with
        // IllegalArgumentException.
        assertThatThrownBy(() -> LineChart.builder().categories("a", "b").series("s", 1.0).build())
                .isInstanceOf(IllegalArgumentException.class);
    }
}
