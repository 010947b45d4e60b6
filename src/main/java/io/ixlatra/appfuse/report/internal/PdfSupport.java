package io.ixlatra.appfuse.report.internal;

import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.report.ReportArtifact;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.ReportPages;
import io.ixlatra.appfuse.report.ReportRenderer;
import io.ixlatra.appfuse.report.internal.pdf.FontInspector;
import io.ixlatra.appfuse.report.internal.pdf.PdfRenderer;
import io.ixlatra.appfuse.report.internal.pdf.PdfSubsetExtractor;
import io.ixlatra.appfuse.report.internal.pdf.TempStorage;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry points to the optional PDFBox-based renderer.
 */
public final class PdfSupport {

  /**
   * The version range in this message matches what supported() accepts.
   */
  static final String REQUIREMENT =
      "PDF rendering requires org.apache.pdfbox:pdfbox [3.0.8,4.0.0) on the classpath";

  /**
   * Compared element by element with the parsed version.
   */
  private static final int[] MINIMUM = {3, 0, 8};
  /**
   * Anchored at the start, so trailing text after the third number is ignored; for example,
   * "3.0.8-beta" parses as 3.0.8.
   */
  private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)");

  private PdfSupport() {
  }

  /**
   * Fail fast when PDF rendering is used without the renderer dependencies.
   *
   * @throws IllegalStateException if PDFBox or FontBox are unavailable or the PDFBox version is unsupported
   */
  public static void requirePdfBox() {
    ClassLoader loader = PdfSupport.class.getClassLoader();
    String version;
    try {
      // Passing false loads the class without running static initializers. Version is initialized
      // because its method is invoked.
      Class.forName("org.apache.pdfbox.pdmodel.PDDocument", false, loader);
      Class.forName("org.apache.fontbox.ttf.TTFParser", false, loader);
      version = (String) Class.forName("org.apache.pdfbox.util.Version", true, loader)
          .getMethod("getVersion")
          .invoke(null);
    } catch (ClassNotFoundException e) {
      // A missing class fails fast, keeping the cause.
      throw new IllegalStateException(REQUIREMENT, e);
    } catch (ReflectiveOperationException | ClassCastException e) {
      // A reflective failure or a non-String result leaves the version unknown, and supported()
      // then accepts it.
      version = null;
    }
    if (!supported(version)) {
      throw new IllegalStateException(REQUIREMENT + "; found " + version);
    }
  }

  /** Accept an unknown or unparseable version; otherwise require major version 3 at 3.0.8 or later. */
  static boolean supported(String version) {
    if (version == null) {
      return true;
    }
    Matcher matcher = VERSION.matcher(version.strip());
    if (!matcher.find()) {
      return true;
    }
    int[] actual = {
      Integer.parseInt(matcher.group(1)),
      Integer.parseInt(matcher.group(2)),
      Integer.parseInt(matcher.group(3))
    };
    // The major version must be exactly 3, so both 2.x and 4.x are rejected.
    if (actual[0] != MINIMUM[0]) {
      return false;
    }
    // Lexicographic integer comparison: 3.0.10 passes because 10 > 8, while 3.0.7 fails.
    return Arrays.compare(actual, MINIMUM) >= 0;
  }

  /**
   * Check that PDFBox is available and inspect the given fonts.
   *
   * @throws IllegalStateException if PDFBox is absent
   */
  public static void inspectFonts(ReportFonts fonts) {
    // The dependency check runs before any class from the pdf package is touched.
    requirePdfBox();
    FontInspector.inspect(fonts);
  }

  /**
   * Create a PDF renderer backed by system temporary storage.
   *
   * @throws IllegalStateException if the optional PDFBox classes are absent
   */
  public static ReportRenderer createRenderer(ReportFonts fonts) {
    requirePdfBox();
    return new PdfRenderer(fonts, TempStorage.system());
  }

  /**
   * Create a new PDF artifact containing only the requested pages of a stored file.
   *
   * @throws IllegalStateException if the optional PDFBox classes are absent
   */
  public static ReportArtifact extractSubset(FileStorage storage, String partition, String fileId, ReportPages pages) {
    requirePdfBox();
    return new PdfSubsetExtractor(TempStorage.system()).extract(storage, partition, fileId, pages);
  }
}
