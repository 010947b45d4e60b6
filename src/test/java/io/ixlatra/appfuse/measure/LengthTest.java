/*
 * Checks Length unit conversions and arithmetic, and the area, perimeter, fit and rectangle views
 * of a paper-sized PhysicalRectangle.
 */
package io.ixlatra.appfuse.measure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;

class LengthTest {

    @Test
    void lengthsConvertAndCombineAcrossUnits() {
        // Conversions rest on 25.4 mm, 72 points and 1440 twips per inch, so 1440 twips also
        // equals 72 points.
        assertThat(Length.ofInch(1).toMillimeter()).isCloseTo(25.4, within(1e-9));
        assertThat(Length.ofPoint(72).toInch()).isCloseTo(1, within(1e-9));
        assertThat(Length.ofCentimeter(1).add(Length.ofMillimeter(5)).toMillimeter()).isCloseTo(15, within(1e-9));
        // (10 − 4) mm × 2 ÷ 3 = 4 mm, with the calls applied left to right.
        assertThat(Length.ofMillimeter(10).subtract(Length.ofMillimeter(4)).multiply(2).divide(3).toMillimeter()).isCloseTo(4, within(1e-9));
        assertThat(Length.ofTwip(1440).toPoint()).isCloseTo(72, within(1e-9));
        // toPixel takes dots per inch: 1 inch at 96 dpi is 96 pixels.
        assertThat(Length.ofInch(1).toPixel(96)).isEqualTo(96);
        assertThat(Length.ofInch(1).compareTo(Length.ofMillimeter(25))).isPositive();
    }

    @Test
    void rectanglesMeasureAndFitPaper() {
        PhysicalRectangle a4 = PhysicalRectangle.ofPaper(Paper.A4);
        // 210 × 297 mm gives 62370 mm²; the tolerances allow for rounding in the stored size.
        assertThat(a4.getArea(Length.Unit.MILLIMETER)).isCloseTo(210 * 297, within(0.5));
        assertThat(a4.getPerimeter(Length.Unit.MILLIMETER)).isCloseTo(2 * (210 + 297), within(0.01));
        assertThat(a4.fits(Paper.A4)).isTrue();
        // A 10 mm margin on the same paper leaves A4 no longer fitting.
        assertThat(a4.fits(Paper.A4, Length.ofMillimeter(10))).isFalse();
        Rectangle<Double> inMm = a4.toRectangle(Length.Unit.MILLIMETER);
        assertThat(inMm.x()).isZero();
        assertThat(inMm.width()).isCloseTo(210, within(0.01));
        assertThat(inMm.height()).isCloseTo(297, within(0.01));
    }
}
