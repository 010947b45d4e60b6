/*
 * Keeps font families by name, plus the name of the default family, in a map that cannot be
 * modified. Families are registered through Builder, and each gets its faces from a FamilyBuilder.
 * build() requires at least one family, settles the default to a registered name and requires a
 * regular face for every family. It then hands the catalog to PdfSupport.inspectFonts, so any
 * exception raised there aborts the build.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.report.internal.PdfSupport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Immutable catalog of font families with a default family.
 */
public final class ReportFonts {

    private final Map<String, Family> families;
    private final String defaultFamily;

    /**
     * Copying into a LinkedHashMap keeps registration order, which familyNames exposes and which
     * decides the implicit default.
     */
    private ReportFonts(Map<String, Family> families, String defaultFamily) {
        this.families = Collections.unmodifiableMap(new LinkedHashMap<>(families));
        this.defaultFamily = defaultFamily;
    }

    /** The face availability of one family; only the regular style is mandatory. */
    public record Family(String name, List<FontSource> regular, List<FontSource> bold,
                         List<FontSource> italic, List<FontSource> boldItalic) {

        /**
         * List.copyOf makes each face list immutable and rejects null lists and null sources.
         */
        public Family {
            Objects.requireNonNull(name, "name");
            regular = List.copyOf(regular);
            bold = List.copyOf(bold);
            italic = List.copyOf(italic);
            boldItalic = List.copyOf(boldItalic);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Empty for a name that was never registered.
     */
    public Optional<Family> family(String name) {
        return Optional.ofNullable(families.get(name));
    }

    /**
     * Never null for an instance made by build(), since build rejects a default that is not
     * registered.
     */
    public Family defaultFamily() {
        return families.get(defaultFamily);
    }

    public Set<String> familyNames() {
        return families.keySet();
    }

    public static final class Builder {
        private final Map<String, Family> families = new LinkedHashMap<>();
        private String defaultFamily;

        private Builder() {
        }

        /**
         * Registering the same name again replaces the earlier family but keeps its original
         * position in the order. Faces not set in the consumer stay empty lists.
         */
        public Builder family(String name, Consumer<FamilyBuilder> c) {
            FamilyBuilder fb = new FamilyBuilder();
            c.accept(fb);
            families.put(name, new Family(name, fb.regular, fb.bold, fb.italic, fb.boldItalic));
            return this;
        }

        /** The default family; if not set, the first registered family is used. */
        public Builder defaultFamily(String name) {
            this.defaultFamily = name;
            return this;
        }

        public ReportFonts build() {
            if (families.isEmpty()) {
                throw new IllegalArgumentException("At least one font family is required");
            }
            // With no explicit default, the first family registered wins. For example, registering
            // "Serif" then "Sans" makes "Serif" the default.
            if (defaultFamily == null) {
                defaultFamily = families.keySet().iterator().next();
            }
            if (!families.containsKey(defaultFamily)) {
                throw new IllegalArgumentException("Default font family '" + defaultFamily + "' is not registered");
            }
            // This runs after the default check, so an unknown default is reported before a
            // missing regular face.
            for (Family f : families.values()) {
                if (f.regular().isEmpty()) {
                    throw new IllegalArgumentException("Font family '" + f.name() + "' has no regular face");
                }
            }
            ReportFonts fonts = new ReportFonts(families, defaultFamily);
            PdfSupport.inspectFonts(fonts);
            return fonts;
        }
    }

    public static final class FamilyBuilder {
        private List<FontSource> regular = List.of();
        private List<FontSource> bold = List.of();
        private List<FontSource> italic = List.of();
        private List<FontSource> boldItalic = List.of();

        private FamilyBuilder() {
        }

        /**
         * Each face setter replaces rather than appends, and calling regular() with no sources
         * leaves it empty, which build() rejects.
         */
        public FamilyBuilder regular(FontSource... sources) {
            this.regular = List.of(sources);
            return this;
        }

        public FamilyBuilder bold(FontSource... sources) {
            this.bold = List.of(sources);
            return this;
        }

        public FamilyBuilder italic(FontSource... sources) {
            this.italic = List.of(sources);
            return this;
        }

        public FamilyBuilder boldItalic(FontSource... sources) {
            this.boldItalic = List.of(sources);
            return this;
        }
    }
}
