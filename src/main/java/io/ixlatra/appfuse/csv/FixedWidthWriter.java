package io.ixlatra.appfuse.csv;

import io.ixlatra.appfuse.bean.PropertyMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.lang.NonNull;

/**
 * Writer for fixed-width format files.
 * Converts data into fixed-width formatted text lines.
 * 
 */
public class FixedWidthWriter implements AutoCloseable {

    private final BufferedWriter writer;
    private final FixedWidthWriterSettings settings;
    private List<String> headers = new ArrayList<>();
    /**
     * Lets write(List) emit the header line exactly once, before the first data row.
     */
    private boolean headerWritten = false;

    /**
     * Settings are checked before the stream is wrapped. The object is kept by reference, and
     * writeRow reads it on every row, so later changes to it affect this writer.
     */
    public FixedWidthWriter(OutputStream outputStream, FixedWidthWriterSettings settings, Charset charset) {
        this.settings = settings;
        this.settings.validate();
        this.writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
    }

    public FixedWidthWriter(OutputStream outputStream, FixedWidthWriterSettings settings) {
        this(outputStream, settings, StandardCharsets.UTF_8);
    }

    /**
     * Writes headers as the first line.
     * 
     * @param headers column headers
     * @throws IOException if writing fails
     */
    public void writeHeaders(String... headers) throws IOException {
        writeHeaders(Arrays.asList(headers));
    }

    /**
     * Writes headers as the first line.
     * 
     * @param headers column headers
     * @throws IOException if writing fails
     */
    public void writeHeaders(List<String> headers) throws IOException {
        // Headers are stored before writeRow checks their count. If that check throws, they stay
        // set and headerWritten stays false, so the next write() tries to emit them again.
        setHeaders(headers);
        writeRow(headers);
        headerWritten = true;
    }

    /**
     * Sets the headers for writing (without writing them).
     * 
     * @param headers column headers
     */
    public void setHeaders(String... headers) {
        this.headers = new ArrayList<>(Arrays.asList(headers));
    }

    /**
     * Sets the headers for writing (without writing them).
     * 
     * @param headers column headers
     */
    public void setHeaders(List<String> headers) {
        this.headers = new ArrayList<>(headers);
    }

    /**
     * Returns the current headers.
     * 
     * @return list of headers
     */
    public List<String> getHeaders() {
        return new ArrayList<>(headers);
    }

    /**
     * Writes a single data line.
     * Automatically writes headers first if not already written.
     * 
     * @param dataRow list of objects to write as fields
     * @throws IOException if writing fails
     */
    public void write(List<?> dataRow) throws IOException {
        // Auto-write headers on first write if headers are set but not written
        if (!headerWritten && !headers.isEmpty()) {
            writeRow(headers);
            headerWritten = true;
        }

        // The column count comes from the headers, not from dataRow, so data cannot be written
        // until headers exist.
        if (headers.isEmpty()) {
            throw new IllegalStateException("Headers must be set before writing data");
        }

        List<String> values = new ArrayList<>();
        // Each row is fitted to the header count. With 3 headers and a 2-element row, the third
        // field is empty. Extra values are dropped, and nulls become "".
        for (int i = 0; i < headers.size(); i++) {
            Object obj = i < dataRow.size() ? dataRow.get(i) : null;
            values.add(obj != null ? obj.toString() : "");
        }

        writeRow(values);
    }

    /**
     * Writes a single data line.
     * Automatically writes headers first if not already written.
     * 
     * @param object object to write as fields
     * @throws IOException if writing fails
     */
    public void write(@NonNull Object object) throws IOException {
        PropertyMap bean = new PropertyMap(object);
        List<String> keys;

        // Determine headers
        if (!headers.isEmpty()) {
            keys = headers;
        } else {
            // Keys are sorted so the column order is stable. Field lengths must then be given in
            // the same alphabetical order.
            keys = bean.keySet().stream().sorted().toList();
            setHeaders(keys);
        }

        // Extract values in the proper order
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            values.add(bean.get(key));
        }

        // Goes through write(List) so headers are emitted before the first row.
        write(values);
    }

    /**
     * Flushes the writer buffer.
     * 
     * @throws IOException if flush fails
     */
    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Closes the writer and underlying resources.
     */
    @Override
    public void close() throws Exception {
        if (writer != null) {
            writer.flush();
            // Closing the BufferedWriter also closes the wrapped OutputStream.
            writer.close();
        }
    }

    private void writeRow(List<String> values) throws IOException {
        int[] fieldLengths = settings.getFieldLengths();

        // Every row, the header row included, needs exactly one value per field length.
        if (values.size() != fieldLengths.length) {
            throw new IllegalArgumentException(
                    "Number of values (" + values.size() + ") does not match number of field lengths ("
                            + fieldLengths.length + ")");
        }

        StringBuilder line = new StringBuilder();

        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            int length = fieldLengths[i];
            String formatted = formatField(value, length);
            line.append(formatted);
        }

        // Fields are written with no separator between them; padding alone fixes each column's
        // width. Every row, including the last, ends with the separator.
        writer.write(line.toString());
        writer.write(settings.getLineSeparator());
    }

    private String formatField(String value, int length) {
        // Handle null
        if (value == null) {
            value = "";
        }

        // Check length
        if (value.length() > length) {
            if (!settings.isTruncateOnOverflow()) {
                throw new IllegalArgumentException(
                        "Value exceeds field length: '" + value + "' (length=" + value.length() + ", max=" + length
                                + ")");
            }
            // Truncate
            value = value.substring(0, length);
        }

        // Pad
        int paddingNeeded = length - value.length();
        if (paddingNeeded <= 0) {
            return value;
        }

        // With value "42", length 5 and pad '0', RIGHT gives "00042" and LEFT gives "42000".
        String padding = String.valueOf(settings.getPadChar()).repeat(paddingNeeded);

        // Any alignment other than LEFT pads on the left.
        if (settings.getAlignment() == FixedWidthWriterSettings.Alignment.LEFT) {
            return value + padding;
        } else { // RIGHT
            return padding + value;
        }
    }
}
