package io.ixlatra.appfuse.file;

/**
 * Removes staged uploads that were never completed or persisted.
 */
public interface StagingCleanupTask {

    void run();
}
