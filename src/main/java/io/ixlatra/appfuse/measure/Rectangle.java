package io.ixlatra.appfuse.measure;

/**
 * A rectangle given by its origin and size, in whatever numbers T holds.
 */
public record Rectangle<T>(T x, T y, T width, T height) {
}
