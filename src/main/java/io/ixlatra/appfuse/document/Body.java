package io.ixlatra.appfuse.document;

import java.util.List;

import org.apache.poi.xwpf.usermodel.IBody;

/**
 * Content that holds paragraphs and tables: the document itself, or a table cell.
 */
public abstract class Body {
    private final IBody body;

    Body(IBody body) {
        this.body = body;
    }

    public List<Paragraph> paragraphs() {
        return body.getParagraphs().stream().map(Paragraph::new).toList();
    }

    public List<Table> tables() {
        return body.getTables().stream().map(Table::new).toList();
    }

    public Table table(int index) {
        return new Table(body.getTableArray(index));
    }
}
