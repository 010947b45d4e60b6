package io.ixlatra.appfuse.file;

/**
 * Whether a storage backend can read a byte range without reading the whole file.
 */
public enum RangeSupport {
    NONE,
    NATIVE
}
