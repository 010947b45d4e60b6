package io.ixlatra.appfuse.measure;

import java.util.Objects;

/**
 * A physical rectangle with Length-based measurements.
 * All coordinate and size values use Length objects for unit safety.
 */
public class PhysicalRectangle {
    
    private final Length x;
    private final Length y;
    private final Length width;
    private final Length height;
    
    /**
     * Constructs a PhysicalRectangle with the specified coordinates and dimensions
     * 
     * @param x the X coordinate
     * @param y the Y coordinate
     * @param width the width
     * @param height the height
     * @throws IllegalArgumentException if any parameter is null, or width or height is not positive
     */
    public PhysicalRectangle(Length x, Length y, Length width, Length height) {
        if (x == null || y == null || width == null || height == null) {
            throw new IllegalArgumentException("PhysicalRectangle parameters cannot be null");
        }
        // Length already rejects negatives, so this check only adds the rejection of zero. x and y
        // may be zero but never negative.
        if (width.getValue() <= 0) {
            throw new IllegalArgumentException("Width must be positive");
        }
        if (height.getValue() <= 0) {
            throw new IllegalArgumentException("Height must be positive");
        }
        
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Creates a PhysicalRectangle representing a paper size starting at origin (0, 0)
     * 
     * @param paper the paper size
     * @return the PhysicalRectangle
     */
    public static PhysicalRectangle ofPaper(Paper paper) {
        // The origin is given in millimetres. Because Length equality ignores the unit, it equals
        // an origin given in any unit.
        return new PhysicalRectangle(
            Length.ofMillimeter(0),
            Length.ofMillimeter(0),
            paper.width,
            paper.height
        );
    }
    
    /**
     * Gets the X coordinate
     * 
     * @return the X coordinate as Length
     */
    public Length getX() {
        return x;
    }
    
    /**
     * Gets the Y coordinate
     * 
     * @return the Y coordinate as Length
     */
    public Length getY() {
        return y;
    }
    
    /**
     * Gets the width
     * 
     * @return the width as Length
     */
    public Length getWidth() {
        return width;
    }
    
    /**
     * Gets the height
     * 
     * @return the height as Length
     */
    public Length getHeight() {
        return height;
    }
    
    /**
     * Calculates the area of the rectangle
     * 
     * @param unit the unit for calculation
     * @return the area in the specified unit
     */
    public double getArea(Length.Unit unit) {
        // The result is in square units of the given unit. A4 in CENTIMETER gives 21 * 29.7 =
        // 623.7.
        double w = width.toLength(unit).getValue();
        double h = height.toLength(unit).getValue();
        return w * h;
    }
    
    /**
     * Calculates the perimeter of the rectangle
     * 
     * @param unit the unit for calculation
     * @return the perimeter in the specified unit
     */
    public double getPerimeter(Length.Unit unit) {
        double w = width.toLength(unit).getValue();
        double h = height.toLength(unit).getValue();
        return 2 * (w + h);
    }
    
    /**
     * Checks if this rectangle fits within a paper
     * 
     * @param paper the paper size
     * @return true if this rectangle fits within the paper
     */
    public boolean fits(Paper paper) {
        // Position is ignored and the rectangle is not rotated: 297 x 210 mm fits A4_WIDE but not
        // A4.
        return width.compareTo(paper.width) <= 0 && height.compareTo(paper.height) <= 0;
    }
    
    /**
     * Checks if this rectangle fits within a paper with margins
     * 
     * @param paper the paper size
     * @param margin the margin size
     * @return true if this rectangle fits within the margined paper
     */
    public boolean fits(Paper paper, Length margin) {
        // If twice the margin exceeds either paper side, subtract throws IllegalArgumentException
        // instead of this method returning false.
        Length marginDouble = margin.multiply(2);
        
        Length availableWidth = paper.width.subtract(marginDouble);
        Length availableHeight = paper.height.subtract(marginDouble);
        
        return width.compareTo(availableWidth) <= 0 && 
               height.compareTo(availableHeight) <= 0;
    }
    
    /**
     * Converts this rectangle to a Rectangle<Double> in the specified unit
     * 
     * @param unit the target unit
     * @return the converted Rectangle<Double>
     */
    public Rectangle<Double> toRectangle(Length.Unit unit) {
        return new Rectangle<>(
            x.toLength(unit).getValue(),
            y.toLength(unit).getValue(),
            width.toLength(unit).getValue(),
            height.toLength(unit).getValue()
        );
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        
        PhysicalRectangle other = (PhysicalRectangle) obj;
        // Length.equals compares millimetre values, so rectangles given in different units can be
        // equal. hashCode relies on Length.hashCode for the same reason.
        return Objects.equals(x, other.x) &&
               Objects.equals(y, other.y) &&
               Objects.equals(width, other.width) &&
               Objects.equals(height, other.height);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(x, y, width, height);
    }
    
    @Override
    public String toString() {
        // Each value is printed with its own unit name appended and is not converted, for example
        // 210.0MILLIMETER.
        return String.format("PhysicalRectangle[x=%s, y=%s, width=%s, height=%s]",
            x.getValue() + x.getUnit().name(),
            y.getValue() + y.getUnit().name(),
            width.getValue() + width.getUnit().name(),
            height.getValue() + height.getUnit().name()
        );
    }
}
