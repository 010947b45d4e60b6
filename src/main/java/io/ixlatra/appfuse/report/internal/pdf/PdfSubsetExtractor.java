/*
 * Copies a stored PDF into a local temporary file, loads it with PDFBox using file-backed scratch
 * buffers, and writes a new PDF holding only the requested pages, returned as a temporary
 * artifact. Between loading and saving it rejects encrypted PDFs and dynamic XFA forms, flattens
 * AcroForm fields after checking that filled widgets on the selected pages have a visible
 * appearance, cuts each page dictionary down to an allowed key set, and keeps only markup
 * annotations, their popups and links to http, https or mailto URIs. Document information is
 * reduced to a fixed set of fields, and page labels keep the original page numbers. Temporary
 * files still owned here are deleted when any step fails.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.exception.NotFoundException;
import io.ixlatra.appfuse.file.FileStorage;
import io.ixlatra.appfuse.report.ReportArtifact;
import io.ixlatra.appfuse.report.ReportMetadata;
import io.ixlatra.appfuse.report.ReportPages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/**
 * PDF page extractor with selected retention and privacy rules.
 */
public final class PdfSubsetExtractor {
    /**
     * These codes start the message of each IllegalStateException thrown here, followed by a colon
     * and a readable description, so one failure kind can be told from another by its message
     * prefix.
     */
    static final String ENCRYPTED = "report.subset.encrypted";
    static final String INVALID_PDF = "report.subset.invalid-pdf";
    static final String UNSUPPORTED_FORM = "report.subset.unsupported-form";
    static final String FORM_APPEARANCE_MISSING = "report.subset.form-appearance-missing";

    /**
     * Annotation subtypes kept as key-filtered copies; Link and Popup are handled separately, and
     * every other subtype, including flattened widgets, is dropped from the subset.
     */
    private static final Set<String> MARKUP = Set.of(
            "Text", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine",
            "Highlight", "Underline", "Squiggly", "StrikeOut", "Caret", "Ink",
            "Stamp", "Watermark");
    /**
     * Compared against the lowercased, stripped text before the first colon in allowedScheme.
     */
    private static final Set<String> URI_SCHEMES = Set.of("http", "https", "mailto");
    /**
     * The only entries carried into a rebuilt link besides P and a fresh URI action; Dest, other
     * action entries and anything else on the source link are left behind.
     */
    private static final List<COSName> LINK_KEYS = List.of(
            COSName.RECT, COSName.getPDFName("QuadPoints"), COSName.BORDER, COSName.BS, COSName.C);
    /**
     * Keys kept on an imported page dictionary; all others are removed after import, and Annots is
     * then replaced with the sanitized list.
     */
    private static final Set<COSName> PAGE_KEYS = names(
            "Type", "Parent", "MediaBox", "CropBox", "BleedBox", "TrimBox", "ArtBox",
            "BoxColorInfo", "Rotate", "Resources", "Contents", "Group", "UserUnit", "Tabs",
            "Annots");
    /**
     * Keys copied onto a kept markup annotation; P is set separately to the imported page, and the
     * Popup value is repointed or removed later in keepPopups.
     */
    private static final Set<COSName> MARKUP_KEYS = names(
            "Type", "Subtype", "Rect", "Contents", "NM", "M", "F", "AP", "AS", "Border", "C",
            "CA", "T", "Popup", "CreationDate", "Subj", "RC", "IT", "Open", "Name", "QuadPoints",
            "InkList", "Vertices", "L", "LE", "LL", "LLE", "LLO", "Cap", "CP", "CO", "IC",
            "RD", "BE", "BS", "DA", "Q", "DS", "CL");
    /**
     * Popup copies get only these keys plus P and Parent, which are set to the imported page and
     * the new markup.
     */
    private static final Set<COSName> POPUP_KEYS = names(
            "Type", "Subtype", "Rect", "Contents", "NM", "M", "F", "C", "Open");
    private static final COSName POPUP = COSName.getPDFName("Popup");
    /**
     * Names longer than this fall back to the base name plus "-pages.pdf", without the page list.
     */
    private static final int MAX_FILENAME_LENGTH = 120;

    /**
     * Supplies the temporary files, the PDFBox scratch directory and deletion, both for cleanup
     * here and for the returned artifact.
     */
    private final TempStorage temp;

    public PdfSubsetExtractor(TempStorage temp) {
        this.temp = Objects.requireNonNull(temp, "temp");
    }

    /** Copies the stored file to local scratch, extracts the selected pages and returns them as a temporary artifact. */
    public ReportArtifact extract(
            FileStorage storage, String partition, String fileId, ReportPages pages) {
        Objects.requireNonNull(storage, "storage");
        Objects.requireNonNull(partition, "partition");
        Objects.requireNonNull(fileId, "fileId");
        Objects.requireNonNull(pages, "pages");
        // Metadata is looked up before any temporary file exists, so a missing file fails with
        // NotFoundException and nothing needs cleaning up.
        FileStorage.FileMetadata metadata = storage.getMetadata(partition, fileId).orElseThrow(PdfSubsetExtractor::notFound);
        // Each path stays non-null only while this method owns the file; it is reset once the file
        // is deleted or handed to the artifact, so deleteAfterFailure removes only files still
        // owned here.
        Path source = null;
        Path target = null;
        try {
            source = temp.createTempFile();
            copy(storage, partition, fileId, source);
            target = temp.createTempFile();
            Produced produced = produce(source, target, pages);
            // The source copy goes as soon as the subset is saved; if deleting it fails, the
            // IOException branch below also deletes the target.
            delete(source);
            source = null;
            // Size is read from the saved target, and the page count is narrowed to int from the
            // confirmed page set.
            TempFileArtifact artifact = new TempFileArtifact(
                    target, temp, filename(metadata.name(), produced.pages()), Files.size(target),
                    (int) produced.pages().size(), produced.createdAt(), produced.metadata(), List.of());
            // The artifact now owns the target file, so failure cleanup must not delete it.
            target = null;
            return artifact;
        } catch (IOException e) {
            // Cleanup failures are attached as suppressed exceptions so the extraction error is
            // the one that reaches the caller.
            UncheckedIOException failure = new UncheckedIOException("Cannot extract the report pages", e);
            deleteAfterFailure(failure, source, target);
            throw failure;
        } catch (RuntimeException | Error failure) {
            deleteAfterFailure(failure, source, target);
            throw failure;
        }
    }

    /**
     * Carries the validated page set, the creation instant and the report metadata from produce
     * back to extract.
     */
    private record Produced(ReportPages pages, Instant createdAt, ReportMetadata metadata) {
    }

    private static NotFoundException notFound() {
        return new NotFoundException("The report file was not found.");
    }

    /**
     * REPLACE_EXISTING lets the copy overwrite a file already at source; without it Files.copy
     * fails when the path exists. A FileNotFoundException while opening or reading becomes the
     * same NotFoundException as a missing metadata entry.
     */
    private static void copy(FileStorage storage, String partition, String fileId, Path source) throws IOException {
        try (InputStream in = storage.getInputStream(partition, fileId)) {
            Files.copy(in, source, StandardCopyOption.REPLACE_EXISTING);
        } catch (FileNotFoundException e) {
            throw notFound();
        }
    }

    private Produced produce(Path source, Path target, ReportPages pages) throws IOException {
        // Temp-file-only scratch keeps PDFBox buffers for both the loaded and the new document on
        // disk in the scratch directory instead of on the heap.
        MemoryUsageSetting scratch = MemoryUsageSetting.setupTempFileOnly().setTempDir(temp.scratchDirectory().toFile());
        try (PDDocument original = load(source, scratch)) {
            // Catches encrypted files that opened without a password; files that need one fail
            // earlier in load with InvalidPasswordException.
            if (original.isEncrypted()) {
                throw new IllegalStateException(ENCRYPTED + ": encrypted PDFs cannot be extracted");
            }
            // The confirmed page set returned by requireWithin, checked against the real page
            // count, is used from here on instead of the argument.
            ReportPages confirmed = pages.requireWithin(original.getNumberOfPages());
            List<PDPage> selected = selectedPages(original, confirmed);
            // Flattening runs on the original before import, so the imported pages already carry
            // field appearances in their content.
            flattenForms(original, selected);
            // The subset is built and saved inside the original's try block because imported pages
            // still refer to the original's resource and annotation objects.
            try (PDDocument subset = new PDDocument(() -> new ScratchFile(scratch))) {
                for (PDPage page : selected) {
                    importPage(subset, page);
                }
                // Only the fields copied in copyInformation carry over; custom entries and the
                // modification date are not copied.
                PDDocumentInformation info = original.getDocumentInformation();
                subset.setDocumentInformation(copyInformation(info));
                String language = original.getDocumentCatalog().getLanguage();
                if (language != null) {
                    subset.getDocumentCatalog().setLanguage(language);
                }
                // Page labels make subset pages show their original numbers in viewers.
                subset.getDocumentCatalog().setPageLabels(pageLabels(subset, confirmed));
                subset.save(target.toFile());
                // createdAt falls back to the current time when the PDF has no creation date,
                // while metadata leaves that date null.
                return new Produced(confirmed, createdAt(info), metadata(info, language));
            }
        }
    }

    /**
     * InvalidPasswordException is a subclass of IOException, so it must be caught first or an
     * encrypted file would be reported as an invalid PDF.
     */
    private static PDDocument load(Path source, MemoryUsageSetting scratch) throws IOException {
        try {
            return Loader.loadPDF(source.toFile(), () -> new ScratchFile(scratch));
        } catch (InvalidPasswordException e) {
            throw new IllegalStateException(ENCRYPTED + ": encrypted PDFs cannot be extracted", e);
        } catch (IOException e) {
            throw new IllegalStateException(INVALID_PDF + ": the stored file is not a readable PDF", e);
        }
    }

    /**
     * ReportPages numbers pages from 1 while getPage counts from 0, so page 3 becomes getPage(2);
     * the list follows forEachPage order.
     */
    private static List<PDPage> selectedPages(PDDocument original, ReportPages pages) {
        ArrayList<PDPage> selected = new ArrayList<>((int) pages.size());
        pages.forEachPage(page -> selected.add(original.getPage(page - 1)));
        return selected;
    }

    private static void flattenForms(PDDocument original, List<PDPage> selected) {
        PDAcroForm acroForm = original.getDocumentCatalog().getAcroForm(null);
        if (acroForm == null) {
            return;
        }
        // Dynamic XFA cannot be flattened to AcroForm content, so it is rejected; a static XFA
        // packet is removed so that only the flattened AcroForm remains.
        if (acroForm.xfaIsDynamic()) {
            throw new IllegalStateException(UNSUPPORTED_FORM + ": dynamic XFA forms cannot be extracted");
        }
        if (acroForm.hasXFA()) {
            acroForm.setXFA(null);
        }
        ArrayList<PDField> fields = new ArrayList<>();
        // The field tree includes non-terminal fields, and every field in the document is
        // flattened, not only those on the selected pages.
        acroForm.getFieldTree().forEach(fields::add);
        if (fields.isEmpty()) {
            return;
        }
        try {
            // Appearances are regenerated first, then checked on the selected pages, and flatten
            // is told not to regenerate them again.
            acroForm.refreshAppearances();
            requireAppearances(fields, selected);
            acroForm.flatten(fields, false);
        } catch (IOException e) {
            throw new IllegalStateException(
                    FORM_APPEARANCE_MISSING + ": form field appearances could not be generated", e);
        }
    }

    /**
     * Widget dictionaries are mapped to their terminal fields by identity, so a widget read from a
     * page matches the same object read from its field. Widgets with no field in the tree, or
     * whose field has no value, are skipped; a filled field without a drawable appearance fails
     * with FORM_APPEARANCE_MISSING.
     */
    private static void requireAppearances(List<PDField> fields, List<PDPage> selected) throws IOException {
        IdentityHashMap<COSDictionary, PDTerminalField> widgetFields = new IdentityHashMap<>();
        for (PDField field : fields) {
            if (field instanceof PDTerminalField terminal) {
                for (PDAnnotationWidget widget : terminal.getWidgets()) {
                    widgetFields.put(widget.getCOSObject(), terminal);
                }
            }
        }
        for (PDPage page : selected) {
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationWidget widget)) {
                    continue;
                }
                PDTerminalField field = widgetFields.get(widget.getCOSObject());
                if (field == null || !hasValue(field) || hasNormalAppearance(widget)) {
                    continue;
                }
                throw new IllegalStateException(FORM_APPEARANCE_MISSING
                        + ": field \"" + field.getFullyQualifiedName() + "\" has a value but no appearance");
            }
        }
    }

    /**
     * An empty string and "Off", the unchecked state of a checkbox or radio button, count as
     * having no value, so such widgets may lack an appearance.
     */
    private static boolean hasValue(PDTerminalField field) {
        String value = field.getValueAsString();
        return value != null && !value.isEmpty() && !"Off".equals(value);
    }

    /**
     * A normal appearance is either one stream or a subdictionary of streams keyed by state; for
     * the latter the widget's AS entry picks the stream, and a missing AS counts as no appearance.
     * Both the stream BBox and the widget Rect must have positive width and height, so a Rect 0
     * points wide counts as missing.
     */
    private static boolean hasNormalAppearance(PDAnnotationWidget widget) {
        PDAppearanceDictionary appearance = widget.getAppearance();
        PDAppearanceEntry normal = appearance == null ? null : appearance.getNormalAppearance();
        if (normal == null) {
            return false;
        }
        PDAppearanceStream stream;
        if (normal.isStream()) {
            stream = normal.getAppearanceStream();
        } else {
            COSName state = widget.getAppearanceState();
            stream = state == null ? null : normal.getSubDictionary().get(state);
        }
        return stream != null && hasArea(stream.getBBox()) && hasArea(widget.getRectangle());
    }

    private static boolean hasArea(PDRectangle rectangle) {
        return rectangle != null && rectangle.getWidth() > 0f && rectangle.getHeight() > 0f;
    }

    /**
     * The imported page's annotations are rebuilt from the original page's list, not from the
     * imported copy.
     */
    private static void importPage(PDDocument subset, PDPage page) throws IOException {
        PDPage imported = subset.importPage(page);
        // Resources may be inherited from the original page tree; setting them directly keeps them
        // once the page sits in the subset's tree.
        imported.setResources(page.getResources());
        COSDictionary dictionary = imported.getCOSObject();
        // The key set is copied first because removing entries while iterating the live key set
        // would change it during iteration.
        for (COSName key : List.copyOf(dictionary.keySet())) {
            if (!PAGE_KEYS.contains(key)) {
                dictionary.removeItem(key);
            }
        }
        imported.setAnnotations(sanitizeAnnotations(page.getAnnotations(), imported));
    }

    /**
     * Markups become key-filtered copies pointing at the imported page; links are rebuilt or
     * dropped, and everything else is left out. The markups map goes from each original dictionary
     * to its copy so popups can be relinked afterwards.
     */
    private static List<PDAnnotation> sanitizeAnnotations(
            List<PDAnnotation> annotations, PDPage imported) {
        ArrayList<PDAnnotation> kept = new ArrayList<>();
        IdentityHashMap<COSDictionary, PDAnnotation> markups = new IdentityHashMap<>();
        for (PDAnnotation annotation : annotations) {
            String subtype = annotation.getSubtype();
            if (MARKUP.contains(subtype)) {
                COSDictionary copy = allowed(annotation.getCOSObject(), MARKUP_KEYS);
                copy.setItem(COSName.P, imported);
                PDAnnotation markup = createAnnotation(copy);
                kept.add(markup);
                markups.put(annotation.getCOSObject(), markup);
            } else if (annotation instanceof PDAnnotationLink link) {
                PDAnnotationLink rebuilt = rebuildLink(link, imported);
                if (rebuilt != null) {
                    kept.add(rebuilt);
                }
            }
        }
        keepPopups(annotations, imported, kept, markups);
        return kept;
    }

    /**
     * A popup is kept only when its Parent is a markup kept from the same page; the copy's Parent
     * is set to the new markup. Each kept markup's Popup entry, still pointing at the original
     * popup dictionary, is then repointed to the new popup or removed when that popup was dropped.
     */
    private static void keepPopups(
            List<PDAnnotation> annotations, PDPage imported, List<PDAnnotation> kept,
            Map<COSDictionary, PDAnnotation> markups) {
        IdentityHashMap<COSDictionary, PDAnnotation> popups = new IdentityHashMap<>();
        for (PDAnnotation annotation : annotations) {
            if (!"Popup".equals(annotation.getSubtype())) {
                continue;
            }
            PDAnnotation parent = markups.get(annotation.getCOSObject().getCOSDictionary(COSName.PARENT));
            if (parent == null) {
                continue;
            }
            COSDictionary copy = allowed(annotation.getCOSObject(), POPUP_KEYS);
            copy.setItem(COSName.P, imported);
            copy.setItem(COSName.PARENT, parent);
            PDAnnotation popup = createAnnotation(copy);
            kept.add(popup);
            popups.put(annotation.getCOSObject(), popup);
        }
        for (PDAnnotation markup : markups.values()) {
            COSDictionary target = markup.getCOSObject().getCOSDictionary(POPUP);
            if (target == null) {
                continue;
            }
            PDAnnotation popup = popups.get(target);
            if (popup != null) {
                markup.getCOSObject().setItem(POPUP, popup);
            } else {
                markup.getCOSObject().removeItem(POPUP);
            }
        }
    }

    /**
     * Shallow copy: getItem returns values without resolving them, so indirect references stay
     * references and nested objects are shared with the source.
     */
    private static COSDictionary allowed(COSDictionary source, Set<COSName> keys) {
        COSDictionary copy = new COSDictionary();
        for (COSName key : source.keySet()) {
            if (keys.contains(key)) {
                copy.setItem(key, source.getItem(key));
            }
        }
        return copy;
    }

    private static Set<COSName> names(String... names) {
        return Arrays.stream(names)
                .map(COSName::getPDFName)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Wraps IOException as unchecked so annotation creation can be called from the sanitizing
     * loops without a checked exception.
     */
    private static PDAnnotation createAnnotation(COSDictionary dictionary) {
        try {
            return PDAnnotation.createAnnotation(dictionary);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Rebuilds a link only for an allowed URI action; removes internal/script/launch/other actions by omission. */
    static PDAnnotationLink rebuildLink(PDAnnotationLink link, PDPage imported) {
        COSDictionary source = link.getCOSObject();
        if (source.containsKey(COSName.DEST)) {
            return null;
        }
        COSDictionary action = source.getCOSDictionary(COSName.A);
        if (action == null || !"URI".equals(action.getNameAsString(COSName.S))) {
            return null;
        }
        String uri = action.getString(COSName.URI);
        if (uri == null || !allowedScheme(uri)) {
            return null;
        }
        PDAnnotationLink rebuilt = new PDAnnotationLink();
        for (COSName key : LINK_KEYS) {
            COSBase value = source.getDictionaryObject(key);
            if (value != null) {
                rebuilt.getCOSObject().setItem(key, value);
            }
        }
        rebuilt.getCOSObject().setItem(COSName.P, imported);
        PDActionURI target = new PDActionURI();
        target.setURI(uri);
        rebuilt.setAction(target);
        return rebuilt;
    }

    static boolean allowedScheme(String uri) {
        int colon = uri.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        return URI_SCHEMES.contains(uri.substring(0, colon).strip().toLowerCase(Locale.ROOT));
    }

    private static PDDocumentInformation copyInformation(PDDocumentInformation source) {
        PDDocumentInformation copy = new PDDocumentInformation();
        copy.setTitle(source.getTitle());
        copy.setAuthor(source.getAuthor());
        copy.setSubject(source.getSubject());
        copy.setKeywords(source.getKeywords());
        copy.setCreator(source.getCreator());
        copy.setProducer(source.getProducer());
        copy.setCreationDate(source.getCreationDate());
        return copy;
    }

    /**
     * One decimal label range per page range, starting at that range's first subset index and
     * numbered from its original first page; ranges 3-5 and 9 put a range starting at 3 on index 0
     * and one starting at 9 on index 3.
     */
    private static PDPageLabels pageLabels(PDDocument subset, ReportPages pages) {
        PDPageLabels labels = new PDPageLabels(subset);
        int index = 0;
        for (ReportPages.PageRange range : pages.ranges()) {
            PDPageLabelRange label = new PDPageLabelRange();
            label.setStyle(PDPageLabelRange.STYLE_DECIMAL);
            label.setStart(range.from());
            labels.setLabelItem(index, label);
            index += range.size();
        }
        return labels;
    }

    private static Instant createdAt(PDDocumentInformation info) {
        Calendar created = info.getCreationDate();
        return created == null ? Instant.now() : created.toInstant();
    }

    /**
     * Keywords are split on commas, stripped and emptied entries dropped, so "a, b,,c" gives a, b
     * and c.
     */
    private static ReportMetadata metadata(PDDocumentInformation info, String language) {
        List<String> keywords = info.getKeywords() == null ? List.of()
                : Arrays.stream(info.getKeywords().split(","))
                        .map(String::strip)
                        .filter(k -> !k.isEmpty())
                        .toList();
        return new ReportMetadata(
                info.getTitle(), info.getAuthor(), info.getSubject(), keywords,
                language == null ? null : Locale.forLanguageTag(language),
                info.getCreationDate() == null ? null : createdAt(info));
    }

    /**
     * Control characters, slashes, backslashes and double quotes become underscores, and a
     * trailing ".pdf" is removed case-insensitively; a base that is then empty or only underscores
     * and dots becomes "report". For "Q3/Plan.PDF" and a page set printed as 1,3 the name is
     * "Q3_Plan-pages-1_3.pdf".
     */
    static String filename(String original, ReportPages pages) {
        String base = original == null ? "" : original.replaceAll("[\\p{Cntrl}/\\\\\"]", "_").strip();
        if (base.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            base = base.substring(0, base.length() - 4);
        }
        if (base.isEmpty() || base.chars().allMatch(c -> c == '_' || c == '.')) {
            base = "report";
        }
        String name = base + "-pages-" + pages.toString().replace(',', '_') + ".pdf";
        return name.length() <= MAX_FILENAME_LENGTH ? name : base + "-pages.pdf";
    }

    private void delete(Path path) throws IOException {
        temp.delete(path);
    }

    /**
     * Null paths are skipped, and each deletion failure is added as suppressed to the original
     * failure so every path is tried and the original error is not masked.
     */
    private void deleteAfterFailure(Throwable failure, Path... paths) {
        for (Path path : paths) {
            if (path == null) {
                continue;
            }
            try {
                temp.delete(path);
            } catch (IOException | RuntimeException e) {
                failure.addSuppressed(e);
            }
        }
    }
}
