package io.ixlatra.appfuse.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * A Word (.docx) document: opened from a stream or created empty, its paragraphs and tables
 * reached through {@link Body}, and written out again.
 */
public class WordDocument extends Body implements AutoCloseable {
    private final XWPFDocument document;

    private WordDocument(XWPFDocument document) {
        super(document);
        this.document = document;
    }

    public static WordDocument create() {
        return new WordDocument(new XWPFDocument());
    }

    public static WordDocument open(InputStream inputStream) {
        try {
            return new WordDocument(new XWPFDocument(inputStream));
        } catch (IOException e) {
            throw new DocumentException("Failed to open document", e);
        }
    }

    public void write(OutputStream outputStream) {
        try {
            document.write(outputStream);
        } catch (IOException e) {
            throw new DocumentException("Failed to write document", e);
        }
    }

    @Override
    public void close() throws IOException {
        document.close();
    }
}
