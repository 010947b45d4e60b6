/*
 * Fixed paper sizes, each holding a width and height as Length, which PhysicalRectangle reads to
 * build an origin-based rectangle or to check whether one fits.
 */
package io.ixlatra.appfuse.measure;

/**
 * the paper size
 * 
 */
public enum Paper {
    LETTER(Length.ofInch(8.5), Length.ofInch(11)),
    /**
     * Each _WIDE constant swaps its base size's width and height, so LETTER_WIDE is 11 by 8.5
     * inches.
     */
    LETTER_WIDE(Length.ofInch(11), Length.ofInch(8.5)),
    LEGAL(Length.ofInch(8.5), Length.ofInch(14)),
    LEGAL_WIDE(Length.ofInch(14), Length.ofInch(8.5)),
    A3(Length.ofMillimeter(297), Length.ofMillimeter(420)),
    A4(Length.ofMillimeter(210), Length.ofMillimeter(297)),
    A4_WIDE(Length.ofMillimeter(297), Length.ofMillimeter(210)),
    A5(Length.ofMillimeter(148), Length.ofMillimeter(210)),
    B4(Length.ofMillimeter(257), Length.ofMillimeter(364)),
    B4_WIDE(Length.ofMillimeter(364), Length.ofMillimeter(257)),
    B5(Length.ofMillimeter(182), Length.ofMillimeter(257));

    public final Length width;
    public final Length height;
    
    private Paper(Length width, Length height) {
        this.width = width;
        this.height = height;
    }

}
