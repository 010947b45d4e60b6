package io.ixlatra.appfuse.calendar;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * Resolved status of one calendar day.
 *
 * <p>Carries enough to decide booking permission ({@link #selectable}) and to
 * drive a consuming UI without a second lookup. A UI should key its styling on
 * {@link #selectable} and treat the strings as opaque.</p>
 * @param date the day.
 * @param selectable the booking-permission decision.
 * @param reasonCode the machine-readable reason, or {@code null} when
 *        {@code selectable} is {@code true}.
 * @param description a short human-readable note for a UI tooltip, such as
 *        {@code "Dragon Boat Festival"} - taken from the government calendar
 *        day when one is attached, {@code null} for weekly closures and rules.
 */
public record DayStatus(LocalDate date, boolean selectable, String reasonCode, String description)
        implements Serializable {

    /**
     * Records serialize by component name, so renaming a component drops its value from earlier
     * serialized forms even with this ID unchanged.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Creates a selectable status.
     * @param date the day.
     * @return the status.
     */
    public static DayStatus selectable(LocalDate date) {

        // A selectable status never carries a reason code.
        return new DayStatus(date, true, null, null);
    }


    /**
     * Creates a selectable status that still carries a day note, such as the
     * description of a government calendar day that is not a holiday.
     * @param date the day.
     * @param description the day note.
     * @return the status.
     */
    public static DayStatus selectable(LocalDate date, String description) {

        // The reason code stays null; only the note is kept.
        return new DayStatus(date, true, null, description);
    }


    /**
     * Creates a non-selectable status.
     * @param date the day.
     * @param reasonCode the reason code.
     * @param description the human-readable note.
     * @return the status.
     */
    public static DayStatus closed(LocalDate date, String reasonCode, String description) {

        // Any non-null string is accepted as a reason, including application-defined codes.
        return new DayStatus(date, false, reasonCode, description);
    }
}
