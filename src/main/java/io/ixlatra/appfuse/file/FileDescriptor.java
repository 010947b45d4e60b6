package io.ixlatra.appfuse.file;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.Size;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Serializable file descriptor for API contracts and database storage.
 * <p>
 * Supports two states:
 * <ul>
 *   <li><b>Staging (temp)</b>: fileId has two path segments, the second being a UUID</li>
 *   <li><b>Permanent</b>: any other non-null fileId</li>
 * </ul>
 * <p>
 * Supports full JSON serialization (Jackson) and database persistence (JPA).
 * The {@code @Transient url} field is computed at runtime and not persisted.
 */
@Getter
@Setter
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileDescriptor {

    /**
     * File identifier.
     */
    @Column(name = "file_id", length = 200)
    @Size(max = 200)
    private String fileId;

    /**
     * Original filename.
     */
    @Column(name = "file_name", length = 500)
    @Size(max = 500)
    private String filename;

    /**
     * File size in bytes.
     */
    @Column(name = "file_size")
    private Long size;

    /**
     * MIME type.
     */
    @Column(name = "file_mime_type", length = 100)
    @Size(max = 100)
    private String mimeType;

    /**
     * Computed download URL (not persisted).
     */
    @Transient
    private String url;

    /**
     * Creates a FileDescriptor for a staging (temp) file.
     *
     * @param tempId   temp file identifier
     * @param filename original filename
     * @param size     file size in bytes
     * @param mimeType MIME type
     * @return new FileDescriptor instance
     */
    public static FileDescriptor ofStaging(final String tempId, final String filename,
                                           final Long size, final String mimeType) {
        // Gives the same result as ofPermanent. Staging or permanent is decided only by the shape
        // of fileId, never by which factory built the descriptor.
        final FileDescriptor fd = new FileDescriptor();
        fd.setFileId(tempId);
        fd.setFilename(filename);
        fd.setSize(size);
        fd.setMimeType(mimeType);
        return fd;
    }

    /**
     * Creates a FileDescriptor for a staging (temp) file with URL.
     *
     * @param tempId   temp file identifier
     * @param filename original filename
     * @param size     file size in bytes
     * @param mimeType MIME type
     * @param url      download URL
     * @return new FileDescriptor instance
     */
    public static FileDescriptor ofStaging(final String tempId, final String filename,
                                           final Long size, final String mimeType, final String url) {
        final FileDescriptor fd = new FileDescriptor();
        fd.setFileId(tempId);
        fd.setFilename(filename);
        fd.setSize(size);
        fd.setMimeType(mimeType);
        fd.setUrl(url);
        return fd;
    }

    /**
     * Creates a FileDescriptor for a permanent file.
     *
     * @param fileId   permanent file identifier
     * @param filename original filename
     * @param size     file size in bytes
     * @param mimeType MIME type
     * @return new FileDescriptor instance
     */
    public static FileDescriptor ofPermanent(final String fileId, final String filename,
                                             final Long size, final String mimeType) {
        final FileDescriptor fd = new FileDescriptor();
        fd.setFileId(fileId);
        fd.setFilename(filename);
        fd.setSize(size);
        fd.setMimeType(mimeType);
        return fd;
    }

    /**
     * Creates a FileDescriptor for a permanent file with URL.
     *
     * @param fileId   permanent file identifier
     * @param filename original filename
     * @param size     file size in bytes
     * @param mimeType MIME type
     * @param url      download URL
     * @return new FileDescriptor instance
     */
    public static FileDescriptor ofPermanent(final String fileId, final String filename,
                                             final Long size, final String mimeType,
                                             final String url) {
        final FileDescriptor fd = ofPermanent(fileId, filename, size, mimeType);
        fd.setUrl(url);
        return fd;
    }

    /**
     * Checks if this is a staging (temp) file.
     *
     * @return {@code true} if fileId has two segments and the second looks like a UUID
     */
    @JsonIgnore
    public boolean isStaging() {
        // A 36-char UUID plus the slash is 37 chars, so the 40-char floor also requires a first
        // segment of at least three chars.
        if (fileId == null || fileId.length() < 40) {
            return false;
        }
        // Staging format: <segment>/<uuid>
        final String[] parts = fileId.split("/");
        // A single segment, or more than two because of any extra "/", is not staging. The UUID
        // test only checks for length 36 and a hyphen, not hex digits.
        if (parts.length != 2) {
            return false;
        }
        // UUID is 36 chars
        return parts[1].length() == 36 && parts[1].contains("-");
    }

    /**
     * Checks if this is a permanent (non-temp) file.
     *
     * @return {@code true} if this is a permanent file reference
     */
    @JsonIgnore
    public boolean isPermanent() {
        // A null fileId is neither staging nor permanent. @JsonIgnore on these derived getters
        // keeps staging, permanent, empty and tempId out of the JSON.
        return fileId != null && !isStaging();
    }

    /**
     * Checks if this descriptor is empty (no file attached).
     *
     * @return {@code true} if fileId is null or blank
     */
    @JsonIgnore
    public boolean isEmpty() {
        // A whitespace-only id counts as empty here.
        return fileId == null || fileId.isBlank();
    }

    /**
     * Gets the temp file ID.
     * Only valid for staging files.
     *
     * @return the file ID if staging, or null otherwise
     */
    @JsonIgnore
    public String getTempId() {
        // Returns null for every id that isStaging rejects, including null.
        return isStaging() ? fileId : null;
    }

    /**
     * Sets the computed URL and returns this instance for chaining.
     *
     * @param url the URL
     * @return this instance
     */
    public FileDescriptor withUrl(final String url) {
        // Mutates and returns this instance. Use copyWithUrl to leave the original unchanged.
        this.url = url;
        return this;
    }

    /**
     * Creates a copy without URL (for storage).
     *
     * @return new FileDescriptor with same data but no URL
     */
    public FileDescriptor copy() {
        // The url is runtime-only (@Transient), so the stored copy drops it.
        return new FileDescriptor(fileId, filename, size, mimeType, null);
    }

    /**
     * Creates a copy with a new URL.
     *
     * @param url new URL
     * @return new FileDescriptor with same data and specified URL
     */
    public FileDescriptor copyWithUrl(final String url) {
        return new FileDescriptor(fileId, filename, size, mimeType, url);
    }

    /**
     * Equality and hash use fileId only. Descriptors that differ in filename, size, mimeType or
     * url collapse into one in sets and maps, and two null fileIds are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // FileDescriptor.
        if (o == null || getClass() != o.getClass()) return false;
        final FileDescriptor that = (FileDescriptor) o;
        // Identity is based on fileId only
        return Objects.equals(fileId, that.fileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileId);
    }

    @Override
    public String toString() {
        // The url is left out of the text.
        return "FileDescriptor{" +
                "fileId='" + fileId + '\'' +
                ", filename='" + filename + '\'' +
                ", size=" + size +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }
}
