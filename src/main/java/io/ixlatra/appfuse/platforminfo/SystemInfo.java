/*
 * Record of build metadata whose constructor turns a null or blank version or commit into
 * "unknown", turns a null env into "", and keeps a blank env as given.
 */
package io.ixlatra.appfuse.platforminfo;

/**
 * System build info: version, environment and commit.
 */
public record SystemInfo(String version, String env, String commit) {

    private static final String UNKNOWN = "unknown";

    public SystemInfo {
        version = knownOrUnknown(version);
        env = env == null ? "" : env;
        commit = knownOrUnknown(commit);
    }

    private static String knownOrUnknown(String value) {
        return (value == null || value.isBlank()) ? UNKNOWN : value;
    }
}
