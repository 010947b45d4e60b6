/*
 * Immutable pair of a subject and a body, accepted without checks.
 */
package io.ixlatra.appfuse.notification;

public record RenderedTemplate(String subject, String body) {}
