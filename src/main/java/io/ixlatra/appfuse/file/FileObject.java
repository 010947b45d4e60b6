/*
 * Mutable contract for a file whose content bytes travel with descriptive fields, each exposed
 * through a getter and setter pair.
 */
package io.ixlatra.appfuse.file;

public interface FileObject {
    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    byte[] getBytes();

    void setBytes(byte[] bytes);

    long getLength();

    void setLength(long length);

    String getPath();

    void setPath(String path);
}
