package io.ixlatra.appfuse.workbook;

/**
 * 单元格内容的垂直对齐方式。
 * <p>
 * 用于控制单元格中文字在垂直方向上的显示位置，
 * 包括贴顶、居中、贴底，以及分散或两端对齐等表现形式。
 */

public enum VerticalAlignment {
    /**
     * 顶端对齐。
     */
    TOP,
    /**
     * 底端对齐。
     */
    BOTTOM,
    /**
     * 居中对齐。
     */
    MIDDLE,
    /**
     * 两端对齐。
     */
    JUSTIFY,
    /**
     * 分散对齐。
     */
    DISTRIBUTED
}
