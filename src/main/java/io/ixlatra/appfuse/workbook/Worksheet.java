package io.ixlatra.appfuse.workbook;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * 工作簿中的“工作表”对象
 * <p>
 * 工作表用于组织和承载一组相关的行数据。
 * 它通常代表工作簿中的一个独立区域，并可在其中创建和访问行。
 *
 * <p>在工作簿的逻辑结构中：</p>
 * <ul>
 *     <li>{@link Workbook}：工作簿，最顶层的结构，相当于整个文件本身</li>
 *     <li>{@link Worksheet}：工作表，是工作簿中的一个具体页面</li>
 *     <li>{@link Row}：行，位于工作表内部，是横向方向上的一条数据记录</li>
 *     <li>{@link Cell}：单元格，是构成一行的最小数据单元</li>
 * </ul>
 *
 * <p>
 * 工作表对象负责维护当前工作表所关联的底层 Apache POI 实例，
 * 提供对行的读取、新建和定位能力，并支持一些常用的辅助处理方法。
 * </p>
 * <p>
 * 工作表不会直接保存数据本身，而是通过包含关系辅助访问其子对象。
 * 因此它是连接工作簿与行之间的重要的组成部分。
 * </p>
 */
public class Worksheet {
    /**
     * 内部 Apache POI 工作表对象
     */
    private final Sheet sheet;

    /**
     * 所属工作簿对象
     */
    private final Workbook workbook;

    /**
     * 创建工作表对象并绑定其所属工作簿。
     * <p>
     * 该工作表实例负责封装底层 {@link Sheet}，
     * 并在需要继续操作行对象时，将父工作簿传递给其子对象，
     * 以便后续能够访问该工作簿中的其他内容，而无需额外传递工作簿实例。
     * </p>
     *
     * @param sheet    内部工作表对象
     * @param workbook 当前工作表所属的工作簿对象
     */
    Worksheet(Sheet sheet, Workbook workbook) {
        this.sheet = sheet;
        this.workbook = workbook;
    }

    /**
     * 在当前工作表末尾新建一行。
     * <p>
     * 新建行总是位于当前已存在的最后一行之后；
     * 若当前工作表尚无数据行，则从第 0 行开始创建。
     *
     * @return 新创建的行对象
     */
    public Row createRow() {
        // An empty sheet reports -1, so the first row created is row 0.
        int index = lastRowNum() + 1;

        return new Row(sheet.createRow(index), this);
    }

    /**
     * 在指定位置创建一行。
     * <p>
     * 该方法是对底层 Apache POI {@code createRow(int)} 的封装，
     * 返回结果为本框架中的 {@link Row} 对象。
     * </p>
     *
     * @param rowIndex 要创建的行索引
     * @return 新创建的行对象
     */
    public Row createRow(int rowIndex) {
        return new Row(sheet.createRow(rowIndex), this);
    }

    /**
     * 根据行索引获取行对象。
     * <p>
     * 若指定位置的行尚不存在，则返回 {@code null}。
     * </p>
     *
     * @param rowIndex 要查找的行索引
     * @return 对应的 {@link Row} 对象；若不存在则返回 {@code null}
     */
    public Row getRow(int rowIndex) {
        org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex);

        return row == null ? null : new Row(row, this);
    }

    /**
     * 获取当前工作表中最后一个有效行的索引。
     * <p>
     * 当工作表为空且不存在首行时返回 {@code -1}。
     * </p>
     *
     * @return 最后一个有效行的索引；若工作表为空则返回 {@code -1}
     */
    public int lastRowNum() {
        int lastRowNum = sheet.getLastRowNum();

        // POI may report 0 both for an empty sheet and for a sheet whose only row is 0. Checking
        // whether row 0 exists tells the two apart.
        if (lastRowNum == 0 && sheet.getRow(0) == null) return -1;

        return lastRowNum;
    }

    /**
     * 获取当前工作表中第一个有效行的索引。
     * <p>
     * 当工作表为空且不存在首行时，本方法返回 {@code -1}。
     * </p>
     *
     * @return 第一个有效行的索引；若工作表为空则返回 {@code -1}
     */
    public int firstRowNum(){
        int firstRowNum = sheet.getFirstRowNum();

        // Same ambiguity as lastRowNum: a reported 0 counts only when row 0 really exists.
        if (firstRowNum == 0 && sheet.getRow(0) == null) return -1;

        return firstRowNum;
    }

    /**
     * 获取当前工作表中包含数据的行数量。
     * <p>
     * 该方法与底层 Apache POI 返回的物理行数保持一致。
     *
     * @return 当前工作表中的行数量
     */
    public int size() {
        // This counts rows that exist, not the span between the first and last row. Rows 0 and 9
        // alone give 2.
        return sheet.getPhysicalNumberOfRows();
    }

    /**
     * 对当前工作表中的所有列执行自适应宽度调整。
     * <p>
     * 方法会先在所有行中找到列数最多的那一行作为基准行，
     * 然后遍历该行中的所有列，并调用 {@link #autoSizeColumn(int)} 对每一列执行宽度自适应。
     */
    public void autoSizeColumns() {
        // Past this check the sheet has at least one row, so the first row exists and wideRow
        // starts non-null.
        if (size() == 0) return;

        Row wideRow = getRow( firstRowNum() );

        for (int i = firstRowNum(); i <= lastRowNum(); i++) {
            Row nextRow = getRow(i);

            // Rows are compared by last cell index, not by cell count. Only columns from the
            // chosen row's first to last cell are sized.
            if (nextRow != null && nextRow.lastCellNum() > wideRow.lastCellNum())
                wideRow = nextRow;
        }

        for (int i = wideRow.firstCellNum(); i <= wideRow.lastCellNum(); i++) autoSizeColumn(i);
    }

    /**
     * 对指定列执行自适应宽度调整。
     *
     * @param columnIndex 列索引
     */
    public void autoSizeColumn(int columnIndex) {
        sheet.autoSizeColumn(columnIndex);
    }

    /**
     * 设置指定列宽度。
     * <p>
     * 宽度将按“字符数”转换为 POI 使用的内部长度单位。
     * </p>
     *
     * @param columnIndex   列索引
     * @param widthInChars  列宽，单位为字符
     */
    public void setColumnWidth(int columnIndex, double widthInChars) {
        // POI measures width in 1/256 of a character, so 12.5 characters become 3200. POI rejects
        // widths above 255 characters.
        sheet.setColumnWidth(columnIndex, (int) Math.round(widthInChars * 256.0d));
    }

    /**
     * 添加单元格合并区域。
     *
     * @param firstRow 起始行索引
     * @param lastRow  结束行索引
     * @param firstCol 起始列索引
     * @param lastCol  结束列索引
     * @return 合并区域索引
     */
    public int addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        return sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    /**
     * 获取当前工作表中合并区域数量。
     *
     * @return 合并区域数量
     */
    public int numberOfMergedRegions() {
        return sheet.getNumMergedRegions();
    }

    /**
     * 设置工作表网格线显示状态。
     *
     * @param visible true 表示显示网格线，false 表示隐藏网格线
     */
    public void setGridlines(boolean visible) {
        // One flag controls both on-screen and printed gridlines.
        sheet.setDisplayGridlines(visible);
        sheet.setPrintGridlines(visible);
    }

    /**
     * 获取当前工作表所属的工作簿对象。
     * <p>
     * 通过该方法，可以继续访问同一工作簿中的其他工作表或相关对象，
     * 而无需额外传递工作簿实例。
     * </p>
     *
     * @return 当前工作表所属的 {@link Workbook} 对象
     */
    public Workbook workbook() {
        return workbook;
    }
}
