package io.ixlatra.appfuse.workbook;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作表中的“行”对象
 * <p>
 * 行用于组织和承载同一逻辑记录下的一组相关单元格数据。
 * 它通常表示表格中的一条业务数据或一条出现在文档中的结构化信息。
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
 * 行对象负责访问指定索引位置的单元格、获取当前行中所有单元格的值、
 * 创建和管理单元格，以及计算行的尺寸和高度等属性。
 * </p>
 */
public class Row {
    /**
     * 内部行对象
     */
    private final org.apache.poi.ss.usermodel.Row row;

    /**
     * 所属工作表对象
     */
    private final Worksheet worksheet;

    /**
     * 创建行对象并绑定其所属工作表。
     * <p>
     * 该行对象由工作表创建，并维护对父工作表的引用，
     * 以便能够继续在同一工作表中创建单元格、访问相邻行或调整整体布局。
     * </p>
     *
     * @param row        内部行对象
     * @param worksheet  当前行所属的工作表对象
     */
    Row(org.apache.poi.ss.usermodel.Row row, Worksheet worksheet) {
        this.row = row;
        this.worksheet = worksheet;
    }

    /**
     * 根据列索引获取单元格对象。
     * <p>
     * 该方法返回封装后的 {@link Cell} 实例。
     * 若指定列当前尚未创建单元格，则返回 {@code null}。
     * </p>
     *
     * @param index 单元格列索引，从 0 开始
     * @return 对应位置的单元格对象；若该单元格不存在则返回 {@code null}
     */
    public Cell getCell(int index) {
        org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);

        // Each call wraps the POI cell in a new object, so two calls for the same column never
        // return the same instance.
        return cell == null ? null : new Cell(cell, this);
    }

    /**
     * 在当前行末尾新建一个单元格。
     * <p>
     * 新建单元格总是位于目前最后一个已存在单元格之后；
     * 若当前行尚无单元格，则从第 0 列开始创建。
     * </p>
     *
     * @return 新建成功的单元格对象
     */
    public Cell createCell() {
        int index;
        int lastCellNum=lastCellNum();

        // An empty row starts at column 0. Otherwise the new cell goes right after the last cell,
        // so gaps before it stay: cells at 2 and 5 make the next cell 6.
        if (lastCellNum == -1) index = 0;
        else index = lastCellNum + 1;

        return new Cell(row.createCell(index), this);
    }

    /**
     * 获取指定列索引对应单元格的值。
     * <p>
     * 若该位置存在单元格，则返回单元格中的值；
     * 若不存在，则返回 {@code null}。
     * </p>
     *
     * @param index 单元格列索引，从 0 开始
     * @return 对应位置单元格的值；若单元格不存在则返回 {@code null}
     */
    public Object getValue(int index) {
        Cell cell = getCell(index);
        return cell == null ? null : cell.getValue();
    }

    /**
     * 获取当前行中所有单元格对应的值。
     * <p>
     * 返回结果按逻辑列顺序组织，从第一个有效列开始，到最后一个有效列结束。
     * 即使某些列位置尚未创建单元格，也会在结果中以 {@code null} 占位。
     * </p>
     *
     * @return 当前行中各列单元格对应值组成的数组
     */
    public Object[] getValues() {
        List<Object> values=new ArrayList<>();

        // This guard keeps an empty row from looping over index -1, since both first and last cell
        // numbers are -1 then.
        if(size()>0){
            // Element 0 of the result is column firstCellNum(), not column 0. Cells at columns
            // 2..4 give a three-element array starting with column 2.
            for (int i=firstCellNum();i<=lastCellNum();i++){
                values.add(getValue(i));
            }
        }

        return values.toArray();
    }

    /**
     * 获取当前行中最后一个单元格的索引。
     * <p>
     * 如果当前行中没有任何单元格，则返回 {@code -1}，
     * 以此方式与 Apache POI 的底层实现保持一致。
     * </p>
     *
     * @return 最后一个单元格的列索引；若当前行为空则返回 {@code -1}
     */
    public int lastCellNum() {
        int lastCellNum=row.getLastCellNum();

        // POI reports the last cell index plus one, or -1 when the row has no cells. Cells at
        // columns 0..3 give 4 here, which becomes 3; an empty row stays -1.
        return lastCellNum == -1 ? -1 : lastCellNum - 1;
    }

    /**
     * 获取当前行中第一个单元格的索引。
     * <p>
     * 该索引基于底层 Apache POI 行对象返回，结果与其语义保持一致。
     * </p>
     *
     * @return 第一个单元格的列索引
     */
    public int firstCellNum() {
        return row.getFirstCellNum();
    }

    /**
     * 获取当前行中有效单元格数量。
     * <p>
     * 其值与 {@link #lastCellNum()} 及 {@link #firstCellNum()} 保持一致。
     * </p>
     *
     * @return 当前行中的单元格数量
     */
    public int size() {
        // This counts the span from first to last cell, including missing cells in between. Cells
        // only at columns 1 and 4 give 4 - 1 + 1 = 4.
        return lastCellNum() == -1 ? 0 : lastCellNum() - firstCellNum() + 1;
    }

    /**
     * 设置当前行的高度。
     * <p>
     * 行高单位为“点（point）”。
     * </p>
     *
     * @param height 行高，单位为点
     */
    public void setHeightInPoints(float height) {
        row.setHeightInPoints(height);
    }

    /**
     * 获取当前行的高度。
     * <p>
     * 返回值单位为“点（point）”，与底层 Apache POI 行对象保持一致。
     * </p>
     *
     * @return 当前行高度，单位为点
     */
    public float getHeightInPoints(){
        return row.getHeightInPoints();
    }

    /**
     * 获取当前行所属的工作表对象。
     * <p>
     * 通过该方法，可以继续访问同一工作表中的其他行及相关对象，
     * 而无需额外传递工作表实例。
     * </p>
     *
     * @return 当前行所属的 {@link Worksheet} 对象
     */
    public Worksheet worksheet() {
        return worksheet;
    }
}
