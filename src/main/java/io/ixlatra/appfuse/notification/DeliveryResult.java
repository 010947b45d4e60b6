package io.ixlatra.appfuse.notification;

/** Outcome of a single channel send attempt. */
public record DeliveryResult(boolean delivered, boolean suppressed, String detail) {

    /**
     * Success means delivered is true, suppressed is false and there is no detail.
     */
    public static DeliveryResult ok() {
        return new DeliveryResult(true, false, null);
    }

    /** Delivery failed. */
    public static DeliveryResult failed(String detail) {
        return new DeliveryResult(false, false, detail);
    }

    /** Delivery was deliberately suppressed. */
    public static DeliveryResult suppressed(String detail) {
        // Suppressed differs from failed only by its flag; delivered is false in both.
        return new DeliveryResult(false, true, detail);
    }
}
