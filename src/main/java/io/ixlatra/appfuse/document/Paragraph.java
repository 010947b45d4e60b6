/*
 * Wraps a POI paragraph so callers can read its text, list or add runs, and replace all of its
 * text with one run.
 */
package io.ixlatra.appfuse.document;

import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Handle for a paragraph and its runs.
 */
public class Paragraph {
    private final XWPFParagraph paragraph;

    Paragraph(XWPFParagraph paragraph) {
        this.paragraph = paragraph;
    }

    /**
     * Replaces the paragraph's runs with one run holding the text.
     */
    public void setText(String text) {
        // Runs are removed from the last index down, so each removal leaves the indexes still to
        // be visited unchanged.
        for (int i = paragraph.getRuns().size() - 1; i >= 0; i--) {
            paragraph.removeRun(i);
        }
        paragraph.createRun().setText(text);
    }

    public void setText(String text, String styleName) {
        setText(text);
        paragraph.setStyle(styleName);
    }

    public String getText() {
        return paragraph.getText();
    }

    public List<Run> runs() {
        return paragraph.getRuns().stream().map(Run::new).toList();
    }

    public Run addRun() {
        return new Run(paragraph.createRun());
    }
}
