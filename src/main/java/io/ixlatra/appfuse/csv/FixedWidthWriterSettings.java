package io.ixlatra.appfuse.csv;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings for FixedWidthWriter configuration.
 * Defines field lengths, padding, and formatting options.
 * 
 */
@Getter
@Setter
public class FixedWidthWriterSettings {

    private int[] fieldLengths = new int[0];
    private char padChar = ' ';
    private Alignment alignment = Alignment.LEFT;
    private String lineSeparator = System.lineSeparator();
    /**
     * By default, overlong values are cut to fit rather than rejected.
     */
    private boolean truncateOnOverflow = true;

    /**
     * Creates default settings with empty field lengths.
     */
    public FixedWidthWriterSettings() {
    }

    /**
     * Creates a copy of the specified settings.
     * 
     * @param other settings to copy from
     */
    public FixedWidthWriterSettings(FixedWidthWriterSettings other) {
        // The copy gets its own array. A null fieldLengths in other throws NullPointerException
        // here.
        this.fieldLengths = Arrays.copyOf(other.fieldLengths, other.fieldLengths.length);
        this.padChar = other.padChar;
        this.alignment = other.alignment;
        this.lineSeparator = other.lineSeparator;
        this.truncateOnOverflow = other.truncateOnOverflow;
    }

    /**
     * Validates the settings and throws IllegalStateException if invalid.
     */
    public void validate() {
        // Null is checked because the setter accepts it. The default empty array fails until
        // lengths are set.
        if (fieldLengths == null || fieldLengths.length == 0) {
            throw new IllegalStateException("Field lengths must be specified");
        }

        for (int i = 0; i < fieldLengths.length; i++) {
            // Zero is rejected too, so every column is at least one character wide.
            if (fieldLengths[i] <= 0) {
                throw new IllegalStateException(
                        "Field length at index " + i + " must be positive, got: " + fieldLengths[i]);
            }
        }
    }

    /**
     * Returns the total width of all fields combined.
     * 
     * @return sum of all field lengths
     */
    public int getTotalWidth() {
        // This is the record width without the line separator. For example, {5, 10, 3} gives 18.
        int total = 0;
        for (int length : fieldLengths) {
            total += length;
        }
        return total;
    }

    /**
     * Alignment for field values within their allocated width.
     */
    public enum Alignment {
        LEFT, RIGHT
    }
}
