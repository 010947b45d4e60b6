package io.ixlatra.appfuse.workbook;

import io.ixlatra.appfuse.internal.html.InlineFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 工作簿对象
 * <p>
 * 本框架将 Apache POI 中常见的重要接口封装为 {@code workbook} 包下的轻量级访问层：
 * </p>
 *
 * <ul>
 *     <li>{@link Workbook}：工作簿，对应整个 Excel 文件，是最顶层的结构对象</li>
 *     <li>{@link Worksheet}：工作表，是工作簿内部的具体表页</li>
 *     <li>{@link Row}：行，是某个工作表内部的数据记录承载体</li>
 *     <li>{@link Cell}：单元格，是构成数据表的最小数据单元</li>
 *     <li>{@link CellStyle}：单元格样式，用于定义对齐、边框、背景和字体等外观属性</li>
 *     <li>{@link WorkbookReader} / {@link WorkbookWriter}：行级读写模型，使工作簿数据能够按照与数据库记录类似的方式进行处理</li>
 * </ul>
 *
 * <p>每个类都围绕 workbook 中的一个核心概念展开。
 * 它们之间存在自然的包含关系，从最外层的工作簿一直嵌套到最内层的单元格。
 * </p>
 * <p>
 * 这些抽象通过对底层 Apache POI 接口的适当封装，
 * 使工作簿数据的处理逻辑更加清晰，并提供稳定一致的使用方式。
 * </p>
 * <pre>{@code
 * // 1. 通过输入流读取
 * try(Workbook wb = Workbook.open(inputStream)){
 *     Worksheet ws = wb.getSheetAt(0);
 *
 *     Row row1 = ws.getRow(0);
 *     System.out.println(row1.size());
 *     row1 = ws.getRow(2);
 *     System.out.println(row1.size());
 *
 *     row1 = ws.createRow();
 *     row1.createCell();
 *     row1.createCell().setValue("test");
 *
 *     System.out.print("Write to workbook: ");
 *
 *     wb.write( outputStream );
 * }...
 *
 * }</pre>
 */
public class Workbook implements AutoCloseable {
    /**
     * 内部 Apache POI 工作簿实例
     */
    private final org.apache.poi.ss.usermodel.Workbook workbook;
    /**
     * Rich-text fonts are cached per workbook so identical inline runs share one font instead of
     * adding a new font for every run.
     */
    private final Map<RichTextFontKey, Font> richTextFonts = new HashMap<>();

    /**
     * 基于已有 Apache POI 工作簿对象创建封装对象。
     *
     * @param workbook 内部工作簿对象
     */
    private Workbook(org.apache.poi.ss.usermodel.Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * The record's value equality is what makes cache hits work. Two keys match only when the base
     * index is equal and InlineFormat's equals treats the two formats as equal.
     */
    private record RichTextFontKey(int baseFontIndex, InlineFormat format) {
    }

    /**
     * 创建新的工作簿对象。
     * <p>
     * 默认创建 XLSX 格式工作簿。
     * </p>
     *
     * @return 新建工作簿对象
     */
    public static Workbook create() {
        return create(WorkbookFormat.XLSX);
    }

    /**
     * 按指定格式创建工作簿对象。
     *
     * @param format 工作簿格式
     * @return 新建工作簿对象
     */
    public static Workbook create(WorkbookFormat format) {
        // The switch covers both formats without a default. A null format throws
        // NullPointerException.
        org.apache.poi.ss.usermodel.Workbook poiWorkbook = switch (format) {
            case XLSX -> new XSSFWorkbook();
            case XLS -> new HSSFWorkbook();
        };
        return new Workbook(poiWorkbook);
    }

    /**
     * 从输入流打开已有工作簿。
     * <p>
     * 该方法会根据实际内容自动识别 XLSX 或 XLS 格式。
     * </p>
     *
     * @param inputStream 工作簿输入流
     * @return 工作簿对象
     * @throws IOException 读取失败时抛出
     */
    public static Workbook open(InputStream inputStream) throws IOException {
        // The format comes from the stream content, not from a file name.
        return new Workbook(WorkbookFactory.create(inputStream));
    }

    /**
     * 获取工作簿格式。
     *
     * @return 工作簿格式
     */
    public WorkbookFormat format() {
        // Any workbook that is not HSSF is reported as XLSX.
        return workbook instanceof HSSFWorkbook ? WorkbookFormat.XLS : WorkbookFormat.XLSX;
    }

    /**
     * 创建具名工作表对象。
     *
     * @param name 工作表名称
     * @return 工作表对象
     */
    public Worksheet createSheet(String name) {
        return new Worksheet(workbook.createSheet(name), this);
    }

    /**
     * 创建默认工作表对象。
     *
     * @return 工作表对象
     */
    public Worksheet createSheet() {
        return new Worksheet(workbook.createSheet(), this);
    }

    /**
     * 根据工作表索引获取 {@link Worksheet} 对象。
     * <p>
     * 若指定索引不存在，则返回 {@code null}。
     * </p>
     *
     * @param index 工作表索引
     * @return 指定工作表；若不存在则返回 {@code null}
     */
    public Worksheet getSheetAt(int index) {
        // Out-of-range indexes return null here instead of letting POI throw.
        if (index >= 0 && index < workbook.getNumberOfSheets())
            return new Worksheet(workbook.getSheetAt(index), this);
        else return null;
    }

    /**
     * 根据工作表名称获取 {@link Worksheet} 对象。
     * <p>
     * 若未找到对应名称的工作表，则返回 {@code null}。
     * </p>
     *
     * @param name 工作表名称
     * @return 指定工作表；若不存在则返回 {@code null}
     */
    public Worksheet getSheet(String name) {
        Sheet sheet=workbook.getSheet(name);

        return sheet==null ? null : new Worksheet(sheet, this);
    }

    /**
     * 获取工作簿中包含的工作表数量。
     * <p>
     * 返回值与底层 Apache POI 工作簿结果保持一致。
     * </p>
     *
     * @return 工作表数量
     */
    public int numberOfSheets() {
        return workbook.getNumberOfSheets();
    }

    /**
     * 对工作簿中的所有列执行自适应宽度调整。
     * <p>
     * 该方法会依次遍历所有工作表，并调用每个工作表自身的
     * {@link Worksheet#autoSizeColumns()} 方法进行宽度调整。
     * </p>
     */
    public void autoSizeColumns() {

        for (int i = 0; i < numberOfSheets(); i++) {
            // getSheetAt cannot return null here, because i always stays within the sheet count.
            getSheetAt(i).autoSizeColumns();
        }
    }

    /**
     * 为当前工作簿创建新的单元格样式对象。
     * <p>
     * 新样式会附带一个新建的字体，适合在不修改原有样式的情况下，
     * 作为新单元格或新文档内容的统一格式来源。
     * </p>
     *
     * @return 新创建的单元格样式对象
     */
    public CellStyle createCellStyle() {
        // Each call adds both a style and a font to the workbook. Reuse the returned style across
        // cells rather than creating one per cell.
        org.apache.poi.ss.usermodel.CellStyle style = workbook.createCellStyle();
        Font font=workbook.createFont();

        return new CellStyle(style, font, this);
    }

    /**
     * 按富文本基础字体和格式请求复用或创建 inline run 字体。
     *
     * @param baseFontIndex 单元格或文档默认字体的 POI 字体索引
     * @param format        当前 inline run 的字符级格式
     * @return 可复用的 inline run 字体
     */
    Font richTextFont(int baseFontIndex, InlineFormat format) {
        // deriveFont must not call back into richTextFont, because HashMap.computeIfAbsent rejects
        // changes to the map made from inside its mapping function.
        return richTextFonts.computeIfAbsent(new RichTextFontKey(baseFontIndex, format),
                key -> RichTextRenderer.deriveFont(this, key.baseFontIndex(), key.format()));
    }

    /**
     * 将工作簿内容写入输出流。
     *
     * @param outputStream 输出流
     * @throws IOException 写入失败时抛出
     */
    public void write(OutputStream outputStream) throws IOException {
        workbook.write(outputStream);
    }

    /**
     * 关闭底层工作簿资源。
     *
     * @throws IOException 关闭失败时抛出
     */
    @Override
    public void close() throws IOException {
        workbook.close();
    }

    /**
     * Package-level access to the POI workbook for helpers such as WorkbookColors.
     */
    org.apache.poi.ss.usermodel.Workbook poi() {
        return workbook;
    }

}
