package io.ixlatra.appfuse.notification;

/** Delivery channels the notification facade can route to. */
public enum ChannelType {
    /** E-mail. */
    EMAIL,
    /** In-application notification. */
    IN_APP,
    /** Short message. */
    SMS,
    /** LINE messaging. */
    LINE
}
