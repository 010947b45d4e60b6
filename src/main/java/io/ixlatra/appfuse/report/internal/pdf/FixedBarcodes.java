/*
 * Turns a report barcode into a row-major grid of dark and light modules. It maps the barcode type
 * to a ZXing format, then encodes the payload with no margin, UTF-8 text and medium error
 * correction. The resulting bit matrix is copied into a Pattern, and any encoding failure becomes
 * a layout error tagged with the caller's location.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.ixlatra.appfuse.pdf.FixedDocument;
import io.ixlatra.appfuse.pdf.FixedLayoutException;

import java.util.Map;

final class FixedBarcodes {

    static Pattern encode(FixedDocument.Barcode barcode, String location) {
        try {
            BarcodeFormat format = switch (barcode.type()) {
                case CODE_39 -> BarcodeFormat.CODE_39;
                case CODE_128 -> BarcodeFormat.CODE_128;
                case QR -> BarcodeFormat.QR_CODE;
            };
            // Passing 0 for width and height asks the writer for its smallest matrix, one cell per
            // module, rather than a scaled pixel image.
            BitMatrix matrix = new MultiFormatWriter().encode(barcode.payload(), format, 0, 0,
                    Map.of(EncodeHintType.MARGIN, 0, EncodeHintType.CHARACTER_SET, "UTF-8",
                            EncodeHintType.ERROR_CORRECTION, "M"));
            // Cells are stored at y * width + x; in a matrix 21 modules wide, cell (3, 2) lands at
            // 2 * 21 + 3 = 45.
            boolean[] modules = new boolean[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    modules[y * matrix.getWidth() + x] = matrix.get(x, y);
            return new Pattern(matrix.getWidth(), matrix.getHeight(), modules);
        } catch (WriterException | IllegalArgumentException exception) {
            throw new FixedLayoutException("pdf.fixed.barcode", location,
                    "Barcode payload cannot be encoded");
        }
    }

    record Pattern(int width, int height, boolean[] bits) {

        /**
         * Reads the module at column x, row y with the same row-major layout encode fills, so x
         * must lie in [0, width) and y in [0, height).
         */
        boolean get(int x, int y) {
            return bits[y * width + x];
        }
    }
}
