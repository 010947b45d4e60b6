/*
 * Immutable page geometry made of width, height and margins. It is created from a Paper with 20 mm
 * default margins, and every change returns a new instance.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.measure.Paper;

import java.util.Objects;

/**
 * Physical page geometry and text-area margins.
 */
public record PageSetup(Length width, Length height, Margins margins) {

    public static final Length DEFAULT_MARGIN = Length.ofMillimeter(20.0);

    public PageSetup {
        Objects.requireNonNull(width, "width");
        Objects.requireNonNull(height, "height");
        Objects.requireNonNull(margins, "margins");
    }

    public static PageSetup of(Paper paper) {
        // Margins.of receives the single default length.
        return new PageSetup(paper.width, paper.height, Margins.of(DEFAULT_MARGIN));
    }

    public PageSetup landscape() {
        // Swaps width and height without checking the current orientation, so applying it twice
        // restores the original; margins are kept unchanged.
        return new PageSetup(height, width, margins);
    }

    public PageSetup margins(Margins margins) {
        return new PageSetup(width, height, margins);
    }

    public PageSetup margins(Length top, Length right, Length bottom, Length left) {
        return new PageSetup(width, height, new Margins(top, right, bottom, left));
    }
}
