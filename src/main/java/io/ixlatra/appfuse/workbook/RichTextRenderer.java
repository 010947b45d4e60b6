/*
 * Turns an HTML fragment into a POI rich text string. render parses the fragment, and collect
 * walks it depth first to build the plain text and a list of runs with their inline formats.
 * render then applies a font to each formatted run. deriveFont builds a font from a base font and
 * a format.
 */
package io.ixlatra.appfuse.workbook;

import io.ixlatra.appfuse.internal.html.InlineFormat;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * 将 HTML 片段渲染为单元格富文本：每段文字使用由基础字体派生、按其 {@link InlineFormat} 调整的字体。
 */
final class RichTextRenderer {
    private RichTextRenderer() {
    }

    private record Run(int start, int end, InlineFormat format) {
    }

    /**
     * 复制基础字体（含颜色），再套用格式的粗体、斜体、下划线、删除线、上下标与颜色。
     */
    static Font deriveFont(Workbook workbook, int baseFontIndex, InlineFormat format) {
        org.apache.poi.ss.usermodel.Workbook poi = workbook.poi();
        Font base = poi.getFontAt(baseFontIndex);
        Font font = poi.createFont();
        font.setFontName(base.getFontName());
        font.setFontHeight(base.getFontHeight());
        font.setCharSet(base.getCharSet());
        WorkbookColors.copyFontColor(base, font, workbook);
        // Bold, italic and strikeout are ORed with the base, so a format can add them but never
        // remove them from a bold base font.
        font.setBold(base.getBold() || format.bold());
        font.setItalic(base.getItalic() || format.italic());
        font.setUnderline(format.underline() ? Font.U_SINGLE : base.getUnderline());
        font.setStrikeout(base.getStrikeout() || format.strike());
        // When both flags are set superscript wins; with neither, the base offset is kept.
        if (format.superscript()) {
            font.setTypeOffset(Font.SS_SUPER);
        } else if (format.subscript()) {
            font.setTypeOffset(Font.SS_SUB);
        } else {
            font.setTypeOffset(base.getTypeOffset());
        }
        // A format color replaces the color copied from the base above.
        if (format.color() != null) {
            WorkbookColors.applyFontColor(font, format.color(), workbook);
        }
        return font;
    }

    /**
     * 解析 HTML 片段，按各段文字的格式设置字体；无格式的文字保持单元格原字体。
     */
    static RichTextString render(Workbook workbook, int baseFontIndex, String html) {
        // Null html renders as empty text.
        Element body = Jsoup.parseBodyFragment(html == null ? "" : html).body();
        StringBuilder text = new StringBuilder();
        List<Run> runs = new ArrayList<>();
        collect(body, InlineFormat.none(), text, runs);

        RichTextString rich = workbook.poi().getCreationHelper().createRichTextString(text.toString());
        for (Run run : runs) {
            // Unformatted runs get no font, so they keep the cell's own font.
            if (!run.format().isNone()) {
                rich.applyFont(run.start(), run.end(), workbook.richTextFont(baseFontIndex, run.format()));
            }
        }
        return rich;
    }

    private static void collect(Element element, InlineFormat format, StringBuilder text, List<Run> runs) {
        for (Node child : element.childNodes()) {
            if (child instanceof TextNode textNode) {
                int start = text.length();
                text.append(textNode.text());
                // Empty text nodes add no run.
                if (text.length() > start) {
                    runs.add(new Run(start, text.length(), format));
                }
            } else if (child instanceof Element childElement) {
                // A br adds a newline that belongs to no run; for "a<br>b" the text is "a\nb" with
                // runs 0..1 and 2..3.
                if ("br".equals(childElement.normalName())) {
                    text.append('\n');
                } else {
                    // Each nested element recurses with format.extend(childElement), computed from
                    // the enclosing element's format.
                    collect(childElement, format.extend(childElement), text, runs);
                }
            }
        }
    }
}
