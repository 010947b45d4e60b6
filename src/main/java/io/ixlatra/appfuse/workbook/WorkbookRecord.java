package io.ixlatra.appfuse.workbook;

import io.ixlatra.appfuse.record.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 工作表数据记录对象
 * <p>
 * 表示从工作表中读取出来的一条逻辑记录（一行数据），在外观上与数据库查询返回的记录类似，
 * 提供按列索引访问和按字段名访问的能力。
 *
 * <p>
 * 该类封装底层 {@link Row}，并维护字段名称列表以支持基于名称的访问。
 * 字段按列顺序排列，首行通常作为字段名称读取到 {@code headers} 中。
 * </p>
 *
 *  <p><strong>WorkbookRecord</strong> 是
 * {@link io.ixlatra.appfuse.record.Record} 接口的一种实现，意味着不论数据从何处而来，
 * 上层代码均可使用统一的数据访问模型处理。
 * </p>
 * <pre>{@code
 * try (Workbook wb = Workbook.open( inputStream )) {
 *     WorkbookReader reader = new WorkbookReader( wb.getSheetAt(0) );
 *     reader.readHeaders();
 *     WorkbookRecord record = reader.read();
 *     while (record != null) {
 *         System.out.println(record.getValue(0));
 *         System.out.println(record.getValue("username"));
 *
 *         record = reader.read();
 *     }
 * }
 * }</pre>
 */
public class WorkbookRecord implements Record {
    /**
     * 内部底层行对象
     */
    private final Row row;

    /**
     * 字段名称列表，用于将列索引映射为字段名称
     */
    private List<String> headers = new ArrayList<>();

    /**
     * 基于指定行对象创建记录。
     *
     * @param row 内部工作表行对象
     */
    WorkbookRecord(Row row) {
        // The row is held directly, so every value is read live from the sheet on each call.
        this.row = row;
    }

    /**
     * 设置字段名称列表（按列顺序）。
     *
     * @param headers 字段名称列表
     */
    public void setHeaders(List<String> headers) {
        // The list is copied, so later changes to the caller's list do not reach this record.
        this.headers=new ArrayList<>(headers);
    }

    /**
     * 获取当前记录的字段名称列表（按列顺序）。
     *
     * @return 字段名称列表
     */
    public List<String> getHeaders() {
        return new ArrayList<>(headers);
    }

    /**
     * 获取当前记录中的字段数量。
     *
     * @return 字段数量
     */
    public int size() {
        // This is the span from the first to the last cell, so missing cells in between count too.
        return row.size();
    }

    /**
     * 获取当前记录中所有按列顺序的字段值列表。
     *
     * @return 字段值列表（固定长度）
     */
    public List<?> getValues() {
        // The returned list has a fixed size: set works, but add and remove throw.
        return Arrays.asList(row.getValues());
    }

    /**
     * 根据列索引获取对应字段的值。
     *
     * @param index 列索引（从 0 开始）
     * @return 对应字段的值
     */
    @Override
    public Object getValue(int index) {
        // The index goes straight to the row as a sheet column index, with no offset by the row's
        // first cell.
        return row.getValue(index);
    }

    /**
     * 根据列索引获取对应字段的值并按指定类型返回。
     * <p>
     * 通过 {@link Record#converters} 转换器进行类型转换。
     *
     * @param <S>  期望的返回类型
     * @param index 列索引（从 0 开始）
     * @param type 期望返回的类型
     * @return 转换后的值
     */
    @Override
    public <S> S getValue(int index, Class<S> type) {
        return Record.converters.convert(getValue(index), type);
    }

    /**
     * 根据字段名称获取对应列索引；若字段未注册则返回 {@code -1}。
     *
     * @param name 字段名称
     * @return 列索引；未找到返回 {@code -1}
     */
    @Override
    public int indexOf(String name) {
        // With duplicate names, the first match wins. A header's position is its sheet column,
        // so it is returned unchanged as the column index.
        return headers.indexOf(name);
    }
}
