package io.ixlatra.appfuse.measure;

/**
 * the length
 *
 */
public class Length implements Comparable<Length> {
    
    private static final double CM2MM = 10d;
    private static final double INCH2MM = 25.4d;
    private static final int DPI = 72;
    /**
     * Derived as 25.4 mm per inch over 72 points per inch. TWIP2MM is one twentieth of that, so 1
     * inch converts to 72 points and 1440 twips.
     */
    private static final double PT2MM = 0.35277777777777775;
    private static final double TWIP2MM = 0.017638888888888888;

    public static enum Unit {
        CENTIMETER(CM2MM), INCH(INCH2MM), MILLIMETER(1), POINT(PT2MM), TWIP(TWIP2MM);
        
        public final double rate;
                
        private Unit(double rate) {
            this.rate = rate;
        }
    }

    public static Length ofCentimeter(double value) {
        return new Length(value, Unit.CENTIMETER);
    }

    public static Length ofMillimeter(double value) {
        return new Length(value, Unit.MILLIMETER);
    }

    public static Length ofInch(double value) {
        return new Length(value, Unit.INCH);
    }

    public static Length ofPoint(double value) {
        return new Length(value, Unit.POINT);
    }

    public static Length ofTwip(double value) {
        return new Length(value, Unit.TWIP);
    }

    private Unit unit;
    private double value;

    /**
     * Every Length has a non-null unit and a finite, non-negative value. Every arithmetic result
     * passes through this constructor, so the same checks apply to sums, differences, products and
     * quotients.
     */
    public Length(double value, Unit unit) {
        if (unit == null) {
            throw new IllegalArgumentException("Unit cannot be null");
        }
        
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Value cannot be NaN or Infinite");
        }
        
        if (value < 0) {
            throw new IllegalArgumentException("Length value cannot be negative");
        }
        
        this.unit = unit;
        this.value = value;
    }
    
    /**
     * get the value
     * 
     * @return the value
     */
    public double getValue() {
        return value;
    }
    
    /**
     * get the unit
     * 
     * @return the unit
     */
    public Unit getUnit() {
        return unit;
    }
    
    /**
     * convert to point
     * 
     * @return the point
     */
    public double toPoint() {
        // The rate is millimetres per source unit over millimetres per target unit. For 2 cm to
        // inch this is 2 * 10 / 25.4 ≈ 0.787.
        double rate = unit.rate / Unit.POINT.rate;
        return value * rate;
    }
    
    /**
     * convert to twip
     * 
     * @return the twip
     */
    public double toTwip() {
        double rate = unit.rate / Unit.TWIP.rate;
        return value * rate;
    }
    
    /**
     * convert to millimeter
     * 
     * @return the millimeter
     */
    public double toMillimeter() {
        double rate = unit.rate / Unit.MILLIMETER.rate;
        return value * rate;
    }
    
    /**
     * convert to inch
     * 
     * @return the inch
     */
    public double toInch() {
        double rate = unit.rate / Unit.INCH.rate;
        return value * rate;
    }
    
    /**
     * convert to centimeter
     * 
     * @return the centimeter
     */
    public double toCentimeter() {
        double rate = unit.rate / Unit.CENTIMETER.rate;
        return value * rate;
    }
    
    /**
     * convert to pixel
     * 
     * @param ppi the ppi
     * @return the pixel
     */
    public int toPixel(int ppi) {
        double inch = toInch();
        // The cast truncates toward zero: 5 mm at 96 ppi is about 18.9, giving 18.
        return (int) (inch * ppi);
    }

    /**
     * convert to other Length
     * 
     * @param unit the unit
     * @return the Length
     */
    public Length toLength(Unit unit) {
        double rate = this.unit.rate / unit.rate;
        double convertedValue = value * rate;
        return new Length(convertedValue, unit);
    }
    
    /**
     * add two Length
     * 
     * @param augend the augend
     * @return the sum
     */
    public Length add(Length augend) {
        // The sum keeps this length's unit, so 1 cm plus 5 mm is 1.5 cm.
        double rate = augend.unit.rate / this.unit.rate;
        double augendValue = augend.getValue() * rate;
        return new Length(this.value + augendValue, getUnit());
    }
    
    /**
     * subtract two Length
     * 
     * @param subtrahend the subtrahend
     * @return the difference
     */
    public Length subtract(Length subtrahend) {
        double rate = subtrahend.unit.rate / this.unit.rate;
        double subtrahendValue = subtrahend.getValue() * rate;
        // A subtrahend longer than this length gives a negative value, which throws
        // IllegalArgumentException.
        return new Length(this.value - subtrahendValue, getUnit());
    }
    
    /**
     * multiply
     * 
     * @param multiplicand the multiplicand
     * @return the product
     */
    public Length multiply(double multiplicand) {
        return new Length(this.value * multiplicand, getUnit());
    }
    
    /**
     * divide
     * 
     * @param divisor the divisor
     * @return the quotient
     */
    public Length divide(double divisor) {
        // Dividing by zero gives Infinity and throws. A negative divisor or multiplicand also
        // throws through the negative check.
        return new Length(this.value / divisor, getUnit());
    }

    @Override
    public int compareTo(Length length) {
        double one = this.toMillimeter();
        double another = length.toMillimeter();
        
        if (one > another) {
            return 1;
        } else if (one < another) {
            return -1;
        } else {
            return 0;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        Length other = (Length) obj;
        // Equality is by millimetre value, so 1 cm equals 10 mm whatever the unit. hashCode uses
        // the same value to stay consistent.
        return Double.compare(this.toMillimeter(), other.toMillimeter()) == 0;
    }
    
    @Override
    public int hashCode() {
        return Double.hashCode(this.toMillimeter());
    }
}
