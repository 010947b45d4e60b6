package io.ixlatra.appfuse.workbook;

import io.ixlatra.appfuse.bean.PropertyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * 工作表写入器
 * <p>
 * 将记录写入到指定的工作表中，支持写入表头和逐行写入数据。
 * 本类以行为单位写入工作表，适合用于批量导出或生成报表。
 *
 * <p>支持两类输入：
 * <ul>
 *   <li>直接写入行值列表（{@code List<?>}）</li>
 *   <li>写入域对象（JavaBean），通过属性映射生成对应的行数据</li>
 * </ul>
 * </p>
 * <pre>{@code
 * String[] headers = new String[] { "first", "second", "third", "fourth" };
 * try (Workbook wb = Workbook.create()) {
 *     Worksheet sheet = wb.createSheet("sheet1");
 *
 *     WorkbookWriter writer = new WorkbookWriter( sheet );
 *     writer.writeHeaders( headers );
 *     writer.write(List.of("1", "2", "3", "4"));
 *
 *     try (OutputStream out = Files.newOutputStream( file.toPath())) {
 *         wb.write( out );
 *     }
 * }
 * }</pre>
 */
public class WorkbookWriter {
    /** 目标工作表对象 */
    private final Worksheet worksheet;

    /** 写入顺序的字段名称列表 */
    private List<String> headers=new ArrayList<>();

    /**
     * 创建工作表写入器。
     * <p>
     * 若未指定字段名称，则在首次使用域对象写入时会根据对象属性推导字段顺序。
     *
     * @param worksheet 目标工作表对象
     */
    public WorkbookWriter(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    /**
     * 写入首部（表头）字段名称，并追加到工作表末尾。
     *
     * @param headers 字段名称数组
     */
    public void writeHeaders(String... headers) {
        writeHeaders( Arrays.asList(headers));
    }

    /**
     * 写入首部（表头）字段名称，并追加到工作表末尾。
     *
     * @param headers 字段名称列表
     */
    public void writeHeaders(List<String> headers) {
        // The order is stored before the header row is written, so later bean writes follow it.
        setHeaders( headers );

        // The header row is appended after the sheet's current last row, like any data row.
        write(headers);
    }

    /**
     * 设置字段名称顺序，但不立即写入工作表。
     *
     * @param headers 字段名称集合
     */
    public void setHeaders(List<String> headers) {
        this.headers=new ArrayList<>(headers);
    }

    /**
     * 获取当前写入顺序的字段名称列表。
     *
     * @return 字段名称列表
     */
    public List<String> getHeaders() {
        return new ArrayList<>(headers);
    }

    /**
     * 将一行值写入工作表末尾。
     * <p>
     * 方法会在工作表当前最后一行之后创建新的一行，
     * 并按给定顺序写入 {@code values} 中的每个值。
     *
     * @param values 一行值
     */
    public void write(List<?> values) {
        Row row = worksheet.createRow();

        for (Object each : values) {
            // The new row is empty, so cells fill columns 0, 1, 2... Every value, including null,
            // gets its own cell so positions line up with the headers.
            row.createCell().setValue(each);
        }
    }

    /**
     * 将域对象作为一行写入工作表。
     * <p>
     * 若尚未设置字段名称，会根据对象的属性名称按字母升序作为字段顺序，
     * 并将属性值按此顺序写入该行。
     *
     * @param data 域对象，属性名称将映射为字段名称（按字母顺序写入）
     */
    public void write(@NonNull Object data) {
        PropertyMap item = new PropertyMap(data);
        List<String> keys;

        // Once headers exist, every later object is written in that order. Properties not named in
        // the headers are not written.
        if (!headers.isEmpty()) {
            keys = headers;
        } else {
            // Natural String order, which is case-sensitive: "Zip" sorts before "age".
            keys=item.keySet().stream().sorted().toList();

            // This only fixes the column order. No header row is written to the sheet.
            setHeaders(keys);
        }

        List<Object> values = new ArrayList<>();
        for (String key:keys ) values.add( item.get(key) );

        write(values);
    }
}
