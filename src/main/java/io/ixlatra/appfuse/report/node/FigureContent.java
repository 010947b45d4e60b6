package io.ixlatra.appfuse.report.node;

import java.util.Objects;

/**
 * What a {@link Figure} draws: SVG markup or a raster image.
 */
public sealed interface FigureContent permits FigureContent.Svg, FigureContent.Raster {

    /**
     * SVG markup.
     *
     * @param markup the SVG document text, non-{@code null}
     */
    record Svg(String markup) implements FigureContent {
        /**
         * Markup is only checked for null here; it is not parsed at construction.
         */
        public Svg {
            Objects.requireNonNull(markup, "markup");
        }
    }

    /**
     * A raster image.
     *
     * @param image the raster data, non-{@code null}
     */
    record Raster(ImageData image) implements FigureContent {
        public Raster {
            Objects.requireNonNull(image, "image");
        }
    }

    /**
     * Vector content.
     *
     * @param markup the SVG document text, non-{@code null}
     * @return the content wrapping {@code markup}
     */
    static FigureContent svg(String markup) {
        // Interface static methods are implicitly public, so these factories are part of the API.
        return new Svg(markup);
    }

    /**
     * Raster content.
     *
     * @param image the raster data, non-{@code null}
     * @return the content wrapping {@code image}
     */
    static FigureContent raster(ImageData image) {
        return new Raster(image);
    }
}
