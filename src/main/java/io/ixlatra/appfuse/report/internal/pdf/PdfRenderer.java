package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.report.RenderOptions;
import io.ixlatra.appfuse.report.RenderResult;
import io.ixlatra.appfuse.report.ReportArtifact;
import io.ixlatra.appfuse.report.ReportDocument;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.ReportRenderCancelledException;
import io.ixlatra.appfuse.report.ReportRenderer;
import io.ixlatra.appfuse.report.internal.layout.Box;
import io.ixlatra.appfuse.report.internal.layout.LayoutDiagnostics;
import io.ixlatra.appfuse.report.internal.layout.LayoutEngine;
import io.ixlatra.appfuse.report.internal.layout.PageSink;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.util.Version;

/**
 * A {@link ReportRenderer} turning the report model into a PDF: it orchestrates font loading
 * ({@link PdfFonts}), layout ({@code LayoutEngine}), and per-page PDFBox painting
 * ({@link PdfPageWriter}) into a temporary file that is handed out as an artifact or streamed
 * into the destination. Measurement and painting use the same loaded fonts.
 */
public final class PdfRenderer implements ReportRenderer {

    /** The PDF {@code /Creator} entry. */
    static final String CREATOR = "AppFuse report renderer";

    private final ReportFonts fonts;
    private final TempStorage storage;
    private final Runnable afterSerialization;

    public PdfRenderer(final ReportFonts fonts, final TempStorage storage) {
        // The default hook does nothing.
        this(fonts, storage, () -> {});
    }

    /** {@code afterSerialization} runs after the PDF is written and before the final cancellation check. */
    public PdfRenderer(
            final ReportFonts fonts,
            final TempStorage storage,
            final Runnable afterSerialization) {
        this.fonts = Objects.requireNonNull(fonts, "fonts");
        this.storage = Objects.requireNonNull(storage, "storage");
        this.afterSerialization = Objects.requireNonNull(afterSerialization, "afterSerialization");
    }

    private record Produced(Path temp, int pages, LayoutDiagnostics diagnostics, Instant createdAt) {}

    /** Copies the rendered temp file into {@code out}; the temp file is deleted afterwards, also on failure. */
    @Override
    public RenderResult render(
            final ReportDocument document, final OutputStream out, final RenderOptions options) {
        // Checked before generating, so a null stream never creates a temp file.
        Objects.requireNonNull(out, "out");
        final var produced = generate(document, options);
        final var temp = produced.temp();
        final long bytes;
        try (var in = Files.newInputStream(temp)) {
            // transferTo returns the byte count reported in RenderResult.
            bytes = in.transferTo(out);
        } catch (final IOException e) {
            // The copy may already have written part of the report into out before failing.
            final var failure = new UncheckedIOException(
                    "Writing the report failed; discard any partial output", e);
            deleteAfterFailure(temp, failure);
            throw failure;
        } catch (final RuntimeException | Error failure) {
            deleteAfterFailure(temp, failure);
            throw failure;
        }
        // The copy succeeded; the temp file is no longer needed.
        try {
            storage.delete(temp);
        } catch (final IOException | RuntimeException e) {
            // The report was already delivered; a leftover temp file is only reported.
            produced.diagnostics().warn("report.resource.cleanup-failed",
                    "Temporary file could not be deleted: " + e.getMessage(), null);
        }
        return new RenderResult(
                produced.pages(), bytes, produced.diagnostics().list());
    }

    /** The temp file becomes the artifact; on any failure the file is removed again. */
    @Override
    public ReportArtifact render(final ReportDocument document, final RenderOptions options) {
        final var produced = generate(document, options);
        final var temp = produced.temp();
        try {
            // After a successful return the artifact owns the temp file and its deletion.
            return new TempFileArtifact(
                    temp,
                    storage,
                    filename(document, options),
                    Files.size(temp),
                    produced.pages(),
                    produced.createdAt(),
                    document.metadata(),
                    produced.diagnostics().list());
        } catch (final IOException e) {
            final var failure = new UncheckedIOException("Cannot read the rendered report", e);
            deleteAfterFailure(temp, failure);
            throw failure;
        } catch (final RuntimeException | Error failure) {
            deleteAfterFailure(temp, failure);
            throw failure;
        }
    }

    /** Owns the temp file until success is handed out; rethrows the original failure after cleanup. */
    private Produced generate(final ReportDocument document, final RenderOptions options) {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(options, "options");
        final var diagnostics = new LayoutDiagnostics();
        final Runnable cancellation = () -> {
            // Cancellation is either the caller's flag or an interrupt on the rendering thread.
            if (options.cancelRequested().getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new ReportRenderCancelledException("Report rendering was cancelled");
            }
        };
        // Checked before the temp file exists, so an early cancel needs no cleanup.
        cancellation.run();
        // A creation date from the metadata keeps the dates written into the PDF independent of
        // the clock.
        final var createdAt = document.metadata().createdAt() != null
                ? document.metadata().createdAt()
                : options.clock().instant();
        final Path temp;
        try {
            temp = storage.createTempFile();
        } catch (final IOException e) {
            throw new UncheckedIOException("Cannot create a temporary file for the report", e);
        }
        try {
            final var pages = produce(document, options, createdAt, diagnostics, cancellation, temp);
            // Runs before the last check, so a cancellation requested during the hook still aborts
            // and deletes the file.
            afterSerialization.run();
            cancellation.run();
            return new Produced(temp, pages, diagnostics, createdAt);
        } catch (final UncheckedIOException failure) {
            deleteAfterFailure(temp, failure);
            if (Thread.currentThread().isInterrupted()) {
                // I/O failing on an interrupted thread is reported as cancellation.
                throw new ReportRenderCancelledException("Report rendering was cancelled", failure);
            }
            throw failure;
        } catch (final RuntimeException | Error failure) {
            deleteAfterFailure(temp, failure);
            throw failure;
        }
    }

    /** The filename hint: the explicit option, else the title, sanitized, with a {@code .pdf} extension. */
    static String filename(final ReportDocument document, final RenderOptions options) {
        var name = options.filename();
        if (name == null || name.isBlank()) {
            name = document.metadata().title();
        }
        if (name == null || name.isBlank()) {
            name = "report";
        }
        // Control characters, slashes, backslashes and double quotes become _; e.g. Q1/Q2 "Sales"
        // becomes Q1_Q2 _Sales_.
        name = name.replaceAll("[\\p{Cntrl}/\\\\\"]", "_").strip();
        // A name made only of _ and . (such as ".." or a lone "/") falls back to report.
        if (name.isEmpty() || name.chars().allMatch(c -> c == '_' || c == '.')) {
            name = "report";
        }
        // Locale.ROOT keeps the case check locale-independent; "Summary.PDF" keeps its extension,
        // "Summary" becomes "Summary.pdf".
        return name.toLowerCase(Locale.ROOT).endsWith(".pdf") ? name : name + ".pdf";
    }

    /** Fonts, layout and page writing into a PDF saved to the temp file. */
    private int produce(
            final ReportDocument document,
            final RenderOptions options,
            final Instant createdAt,
            final LayoutDiagnostics diagnostics,
            final Runnable cancellation,
            final Path temp) {
        // PDFBox buffers document data in temp files under the storage's scratch directory instead
        // of main memory.
        final var scratch = MemoryUsageSetting.setupTempFileOnly()
                .setTempDir(storage.scratchDirectory().toFile());
        // Resources close in reverse order, so the fonts close before the document.
        try (var pdf = new PDDocument(() -> new ScratchFile(scratch));
                var pdfFonts = new PdfFonts(fonts, pdf, diagnostics)) {
            final var images = new PdfImages(pdf);
            final var writer = new PdfPageWriter(pdf, document.page(), images);
            // Wraps the writer so onPage fires once per new page, after it is written; appends to
            // existing pages do not fire it.
            final PageSink sink = new PageSink() {
                @Override
                public void page(final int number, final List<Box> boxes) {
                    writer.page(number, boxes);
                    options.onPage().accept(number);
                }

                @Override
                public void append(final int number, final List<Box> boxes) {
                    writer.append(number, boxes);
                }
            };
            final var measurer = new PdfTextMeasurer(pdfFonts, diagnostics);
            final var pages =
                    new LayoutEngine(document, measurer, images, sink, diagnostics, cancellation).run();
            metadata(pdf, document, createdAt);
            cancellation.run();
            // Pass 1: save with a fixed placeholder ID so the hashed bytes do not depend on an ID.
            documentId(pdf, new byte[32]);
            pdf.save(temp.toFile());
            // Content hash over the saved file.
            final var digest = sha256();
            try (var in = Files.newInputStream(temp)) {
                final var buffer = new byte[8192];
                // Cancellation is checked per 8 KiB chunk, so hashing a large file can still be
                // aborted.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    cancellation.run();
                    digest.update(buffer, 0, read);
                }
            }
            // Pass 2: use the hash as the trailer ID and save again over the temp file.
            documentId(pdf, digest.digest());
            cancellation.run();
            // newOutputStream truncates the existing file, so the second save fully replaces the
            // first.
            try (var output = Files.newOutputStream(temp)) {
                pdf.save(output);
            }
            return pages;
        } catch (final IOException e) {
            throw new UncheckedIOException("Producing the PDF failed", e);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not reached on a conforming
            // runtime.
            throw new AssertionError("SHA-256 is required by the Java platform", e);
        }
    }

    /** Sets both trailer identifiers to the given bytes, written as a hex string. */
    private static void documentId(final PDDocument pdf, final byte[] digest) {
        // Both trailer entries get the same value.
        final var id = new COSString(digest, /* ascii hex */ true);
        final var ids = new COSArray();
        ids.add(id);
        ids.add(id);
        pdf.getDocument().getTrailer().setItem(COSName.ID, ids);
    }

    private static void metadata(
            final PDDocument pdf, final ReportDocument document, final Instant createdAt) {
        final var meta = document.metadata();
        final var info = new PDDocumentInformation();
        info.setTitle(meta.title());
        info.setAuthor(meta.author());
        info.setSubject(meta.subject());
        // An empty keyword list leaves the Keywords entry unset rather than empty.
        if (!meta.keywords().isEmpty()) {
            info.setKeywords(String.join(", ", meta.keywords()));
        }
        info.setCreator(CREATOR);
        info.setProducer("Apache PDFBox " + Version.getVersion());
        final var created = calendar(createdAt);
        info.setCreationDate(created);
        info.setModificationDate(created);
        pdf.setDocumentInformation(info);
        if (meta.language() != null) {
            pdf.getDocumentCatalog().setLanguage(meta.language().toLanguageTag());
        }
    }

    private static Calendar calendar(final Instant instant) {
        // UTC fixes the time-zone offset stored in the PDF dates regardless of the host zone.
        final var c = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(instant.toEpochMilli());
        return c;
    }

    private void deleteAfterFailure(final Path temp, final Throwable failure) {
        try {
            storage.delete(temp);
        } catch (final IOException | RuntimeException e) {
            // Preserve the original failure and keep the cleanup failure attached.
            failure.addSuppressed(e);
        }
    }
}
