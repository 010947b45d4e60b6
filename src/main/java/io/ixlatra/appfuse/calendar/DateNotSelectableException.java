package io.ixlatra.appfuse.calendar;

import io.ixlatra.appfuse.exception.InvalidDataException;

/**
 * Thrown when an operation is attempted on a non-selectable date.
 *
 * <p>Carries the resolved {@link DayStatus}, so a boundary can format a
 * localized, situation-specific message such as "the Dragon Boat Festival holiday."</p>
 */
public class DateNotSelectableException extends InvalidDataException {

    /**
     * ${0} is the date and ${1} the reason code, matching the argument order passed to super.
     */
    private static final String MESSAGE = "The date ${0} is not selectable (${1}).";

    /** The resolved status that caused this exception. */
    private final transient DayStatus status;


    public DateNotSelectableException(DayStatus status) {

        // status must be non-null; it is dereferenced before the field is set.
        super(MESSAGE, status.date(), status.reasonCode());
        this.status = status;
    }


    /**
     * Returns the resolved status that caused this exception.
     * @return the status.
     */
    public DayStatus getStatus() {
        return this.status;
    }
}
