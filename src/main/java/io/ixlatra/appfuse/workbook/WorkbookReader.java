package io.ixlatra.appfuse.workbook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * 工作表读取器
 * <p>
 * 用于从工作表中读取记录，并输出统一的 {@link WorkbookRecord} 记录对象。
 *
 * <p>
 * 该读取器支持从表头中读取并建立字段名称映射（与
 * {@link WorkbookRecord#getValue(String)} 一起使用时提供类似 JDBCRecord 的“按字段名访问”能力），
 * 支持逐行读取或直接获取记录流。
 * </p>
 */
public class WorkbookReader {
    /**
     * 当前读取的工作表对象
     */
    private final Worksheet worksheet;

    /**
     * 记录读取游标（下一条要读取的行索引）
     */
    private int cursor;

    /**
     * 字段名称列表，用于将列顺序映射为字段名称
     */
    private List<String> headers=new ArrayList<>();

    /**
     * 是否已完成表头读取
     */
    private boolean headersRead = false;

    /**
     * 创建工作表读取器。
     * <p>
     * 初始化游标时会将起始位置设置为工作表第一行，以便从首条数据开始读取。
     *
     * @param worksheet 要读取的工作表
     */
    public WorkbookReader(Worksheet worksheet) {
        this.worksheet = worksheet;

        int firstRowNum=worksheet.firstRowNum();

        // An empty sheet reports -1, so reading starts at row 0.
        this.cursor = firstRowNum < 0 ? 0 : firstRowNum;
    }

    /**
     * 读取表头并将字段顺序缓存起来供后续记录映射使用。
     * <p>
     * 读取完成后游标会指向第一条数据行。
     * 重复调用本方法时直接返回已缓存的表头，不会再移动游标。
     *
     * @return 表头字段名称列表
     */
    public List<String> readHeaders() {
        if (headersRead) return headers;

        // The header row is the first existing row. If it is missing, headers stay empty and the
        // cursor does not move, but headers still count as read.
        Row row = worksheet.getRow( cursor );
        if (row != null) {
            // Header position i names the value at sheet column i, so a table that starts right of
            // column A begins with "" headers. Empty header cells become "". The resulting list
            // cannot be modified.
            headers = IntStream.rangeClosed(0, row.lastCellNum()).mapToObj(row::getValue)
                    .map(t -> t == null ? "" : String.valueOf(t)).toList();
            cursor++;
        }

        headersRead = true;
        return headers;
    }

    /**
     * 手动设置字段名称列表（用于未从文件头读取映射或自定义字段映射场景）。
     *
     * @param headers 字段名称列表
     */
    public void setHeaders(List<String> headers) {
        this.headers=new ArrayList<>(headers);

        headersRead = true;
    }

    /**
     * 获取当前已设置或已读取的字段名称列表。
     *
     * @return 字段名称列表
     */
    public List<String> getHeaders() {
        return new ArrayList<>(headers);
    }

    /**
     * 从工作表中读取下一条记录并返回 {@link WorkbookRecord}。
     * <p>
     * 若已到达最后一行并且不存在更多数据，则返回 {@code null}。
     * 方法会跳过既没有逻辑数据也不包含实际单元格的空白行。
     *
     * @return 下一条记录；若已经没有数据则为 {@code null}
     */
    public WorkbookRecord read() {
        int lastRowNum = worksheet.lastRowNum();

        // The last row is captured once, so rows appended during this call are not reached.
        while (cursor <= lastRowNum) {
            Row row = worksheet.getRow(cursor++);

            // Missing and cell-less rows are skipped, and the cursor still moves past them.
            if (row != null && row.size() != 0) {
                WorkbookRecord record=new WorkbookRecord( row );

                // read() never reads headers itself. Without readHeaders or setHeaders first, the
                // header row comes back as a data record with empty headers.
                record.setHeaders(headers);

                return record;
            }
        }
        return null;
    }

    /**
     * 读取当前工作表中剩余的所有可用记录，并作为列表返回。
     * <p>
     * 已经读取过的记录不会再次读取，
     * 多次调用本方法也不会造成重复读取。
     *
     * @return 当前剩余记录列表
     */
    public List<WorkbookRecord> readAll() {
        return stream().toList();
    }

    /**
     * 以流的形式读取当前剩余记录。
     * <p>
     * 当内部迭代器发现下一条记录不可用时，流将会终止。
     *
     * @return 顺序流 {@link WorkbookRecord}
     */
    public Stream<WorkbookRecord> stream() {
        Iterable<WorkbookRecord> iterable = () -> new Iterator<>() {
            // The first record is read as soon as the stream is created, even if the stream is
            // never consumed; that record is then gone from this reader.
            private WorkbookRecord next = read();

            public boolean hasNext() {
                return next != null;
            }

            public WorkbookRecord next() {
                WorkbookRecord current = next;
                next = read();
                return current;
            }
        };

        return StreamSupport.stream(iterable.spliterator(), false);
    }
}
