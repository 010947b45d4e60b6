package io.ixlatra.appfuse.csv;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings for fixed-width reading.
 * Defines field lengths, trimming behavior, and parsing options.
 * 
 */
@Getter
@Setter
public class FixedWidthReaderSettings {

    private int[] fieldLengths = new int[0];
    private boolean skipEmptyLines = true;
    private boolean trimValues = true;
    private boolean emptyStringsAsNull = false;
    private String lineSeparator = System.lineSeparator();

    /**
     * Creates default settings with empty field lengths.
     */
    public FixedWidthReaderSettings() {
    }

    /**
     * Creates a copy of the specified settings.
     * 
     * @param other settings to copy from
     */
    public FixedWidthReaderSettings(FixedWidthReaderSettings other) {
        // Arrays.copyOf gives this copy its own array, so later edits to either object's field
        // lengths don't affect the other.
        this.fieldLengths = Arrays.copyOf(other.fieldLengths, other.fieldLengths.length);
        this.skipEmptyLines = other.skipEmptyLines;
        this.trimValues = other.trimValues;
        this.emptyStringsAsNull = other.emptyStringsAsNull;
        this.lineSeparator = other.lineSeparator;
    }

    /**
     * Validates the settings and throws IllegalStateException if invalid.
     */
    public void validate() {
        // Null is checked because the setter accepts it. The default empty array also fails here
        // until lengths are set.
        if (fieldLengths == null || fieldLengths.length == 0) {
            throw new IllegalStateException("Field lengths must be specified");
        }

        for (int i = 0; i < fieldLengths.length; i++) {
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
        // The total is the width of one record without the line separator. For example, lengths
        // {5, 10, 3} give 18.
        int total = 0;
        for (int length : fieldLengths) {
            total += length;
        }
        return total;
    }
}
