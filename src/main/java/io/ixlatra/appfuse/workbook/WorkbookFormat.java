package io.ixlatra.appfuse.workbook;

/**
 * 工作簿格式。
 * <p>
 * 用于标识当前工作簿所采用的具体文件格式，
 * 从而决定读取、创建或写入时应使用的处理方式。
 */
public enum WorkbookFormat {
    /**
     * XLSX。
     * <p>
     * 基于 Office Open XML 标准，是创建工作簿时的默认格式。
     */
    XLSX,
    /**
     * XLS。
     * <p>
     * Excel 97-2003 工作簿格式。
     */
    XLS
}
