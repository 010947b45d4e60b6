/*
 * Signals a rejected page selection and carries one of the four code constants, so callers can
 * tell the cause apart without parsing the message.
 */
package io.ixlatra.appfuse.report;

import io.ixlatra.appfuse.exception.InvalidDataException;

/**
 * Invalid page selection: bad format, invalid range, too long, or out of range.
 */
public class ReportPageSelectionException extends InvalidDataException {

    public static final String INVALID_FORMAT = "report.pages.invalid-format";
    public static final String INVALID_RANGE = "report.pages.invalid-range";
    public static final String TOO_LONG = "report.pages.too-long";
    public static final String OUT_OF_RANGE = "report.pages.out-of-range";

    private final String code;

    /**
     * code is stored as given, while message and params go to the parent.
     */
    public ReportPageSelectionException(String code, String message, Object... params) {
        super(message, params);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
