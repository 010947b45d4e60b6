/*
 * Wraps one POI text run so callers can set its text, character formatting, shading and inline
 * pictures without touching POI types. Each setter writes straight into the wrapped run, so later
 * calls overwrite earlier ones. Picture bytes are read whole, sniffed for a format and then handed
 * to POI, and a BufferedImage is first encoded to PNG and sent down the same path. Colours are
 * turned into six-digit hex strings by one shared helper.
 */
package io.ixlatra.appfuse.document;

import io.ixlatra.appfuse.measure.Length;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.VerticalAlign;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

/**
 * Handle for a single text run (style container) within a paragraph.
 */
public class Run {
    private final XWPFRun run;

    Run(XWPFRun run) {
        this.run = run;
    }

    /**
     * Position 0 replaces the run's first text element instead of appending, so calling this twice
     * leaves only the second text.
     */
    public void setText(String text) {
        run.setText(text, 0);
    }

    public void setBold(boolean bold) {
        run.setBold(bold);
    }

    public void setItalic(boolean italic) {
        run.setItalic(italic);
    }

    public void setUnderline(boolean underline) {
        run.setUnderline(underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
    }

    public void setStrikeThrough(boolean strikeThrough) {
        run.setStrikeThrough(strikeThrough);
    }

    /**
     * Superscript and subscript share one vertical-alignment property, so whichever setter runs
     * last wins, and passing false resets to baseline even if the other mode was on.
     */
    public void setSuperscript(boolean superscript) {
        run.setSubscript(superscript ? VerticalAlign.SUPERSCRIPT : VerticalAlign.BASELINE);
    }

    public void setSubscript(boolean subscript) {
        run.setSubscript(subscript ? VerticalAlign.SUBSCRIPT : VerticalAlign.BASELINE);
    }

    public void setFontSize(double points) {
        run.setFontSize(points);
    }

    public void setColor(Color color) {
        run.setColor(toHex(color));
    }

    public void setBackground(Color color) {
        // Reuses the existing run properties and first shading element when present, so repeated
        // calls update one shading entry rather than stacking new ones.
        CTRPr rpr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
        CTShd shd = rpr.sizeOfShdArray() > 0 ? rpr.getShdArray(0) : rpr.addNewShd();
        // A CLEAR pattern with "auto" colour makes only the fill show, so the run gets a solid
        // background of the given colour.
        shd.setVal(STShd.CLEAR);
        shd.setColor("auto");
        shd.setFill(toHex(color));
    }

    public void setStyle(String styleName) {
        run.setStyle(styleName);
    }

    public Image addImage(InputStream image, Length width, Length height) {
        try {
            // The stream is read fully because the bytes are needed twice: once to sniff the
            // format and once for POI; any failure, including an unreadable stream, surfaces as
            // DocumentException.
            byte[] bytes = image.readAllBytes();
            int type = detectPictureType(bytes);
            XWPFPicture picture = run.addPicture(
                    new ByteArrayInputStream(bytes),
                    type,
                    "image",
                    Units.toEMU(width.toPoint()),
                    Units.toEMU(height.toPoint()));
            return new Image(picture);
        } catch (Exception e) {
            throw new DocumentException("Failed to add image", e);
        }
    }

    public Image addImage(BufferedImage image, Length width, Length height) {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Encoding to PNG means the delegated call always sniffs PNG; a DocumentException from
            // the delegate is not an IOException and passes through unwrapped.
            ImageIO.write(image, "png", os);
            return addImage(new ByteArrayInputStream(os.toByteArray()), width, height);
        } catch (IOException e) {
            throw new DocumentException("Failed to encode image", e);
        }
    }

    XWPFRun poi() {
        return run;
    }

    private String toHex(Color color) {
        // Alpha is dropped; for example Color(255, 128, 0) becomes "FF8000".
        return String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Checks the first bytes for PNG, JPEG, GIF and BMP in that order, with each length guard
     * keeping short arrays from indexing past the end; an empty or unrecognised array is labelled
     * PNG.
     */
    private int detectPictureType(byte[] bytes) {
        // Minimal magic-number sniffing. Apache POI accepts int constants.
        if (bytes.length >= 4 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P') {
            return org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_PNG;
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            return org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_JPEG;
        }
        if (bytes.length >= 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_GIF;
        }
        if (bytes.length >= 2 && bytes[0] == 'B' && bytes[1] == 'M') {
            return org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_BMP;
        }

        // Default to PNG for unknown/unsupported formats.
        return org.apache.poi.xwpf.usermodel.Document.PICTURE_TYPE_PNG;
    }
}
