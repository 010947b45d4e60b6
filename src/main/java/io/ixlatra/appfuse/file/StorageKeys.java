package io.ixlatra.appfuse.file;

/**
 * Checks partitions and file ids before they become storage paths or object keys. A key is
 * relative, uses '/' between non-empty segments, and has no '.' or '..' segment, no backslash and
 * no control character, so it cannot leave its partition.
 */
public final class StorageKeys {

    private StorageKeys() {
    }

    public static String requirePartition(String partition) {
        return require(partition, "partition");
    }

    /**
     * Accepts ids such as FileIdGenerator's {@code yyyy-MM-dd/HH/uuid} and staging ids.
     */
    public static String requireId(String id) {
        return require(id, "id");
    }

    private static String require(String key, String what) {
        if (key == null || key.isBlank()) {
            throw new InvalidStorageKeyException("Storage " + what + " must not be blank");
        }
        if (key.startsWith("/") || key.indexOf('\\') >= 0 || key.matches("^[A-Za-z]:.*")) {
            throw new InvalidStorageKeyException("Storage " + what + " must be a relative key: " + key);
        }
        if (key.chars().anyMatch(c -> c < 0x20 || c == 0x7f)) {
            throw new InvalidStorageKeyException("Storage " + what + " contains a control character");
        }
        for (String segment : key.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new InvalidStorageKeyException("Storage " + what + " has an empty, '.' or '..' segment: " + key);
            }
        }
        return key;
    }
}
