/*
 * Holds fixed byte sequences for a printer: reset, line feed, text mode, barcode, alignment,
 * spacing, paper feed and cut, and status queries. Each field is a ready-made command that a
 * caller writes as it stands; nothing here sends or combines them.
 */
package com.jalralin.driver.util;

public class PrinterCommands {
    public static final  byte[] INIT = {27, 64};
    /**
     * Fields without final can be reassigned by any class, and the contents of final arrays can
     * still be changed, so a change made anywhere affects every later print.
     */
    public static byte[] LINE_FEED = {0x0A};
    public static byte[] PRINT_MODE = {0x1B, 0x21, 0x00};// 标准   /[倍宽]
    public static byte[] BARCODE_HEIGHT = {0x1D, 0x68, 0x64};// 条形码高度
    public static byte[] BARCODE_TYPE = {0x1D, 0x6B, 0x02};// 条形码码制
    public static byte[] NULL_BYTE = {0x00};// 空
    public static byte[] PANEL_DISABLE = {0x1b, 0x63, 0x30, 0x02};// 选择按键的开关:禁用
    public static byte[] PAPER_CUT = {0x1D, 0x56, 0x42, 0x00};// 走纸并切纸
    public static byte[] CODE_PAGE = {0x1b, 0x74, 0x11};// 打印代码页
    public static byte[] BITMAP_MODE = {0x1B, 0x2A, 0x21, (byte) 0x80, (byte) 0x00};//图像模式
    public static byte[] LINE_SPACING = {0x1B, 0x33, 0x18};// 设置行间距
    public static byte[] LINE_SPACING_ALT = {0x1B, 0x33, 0x1E};
    // 状态信息
    public static byte[] STATUS_PRINTER = {0x10, 0x04, 0x01};// 打印机状态
    /**
     * The four status queries share their first two bytes and differ only in the last one, which
     * picks the status being asked for.
     */
    public static byte[] STATUS_OFFLINE = {0x10, 0x04, 0x02};// 离线状态
    public static byte[] STATUS_ERROR = {0x10, 0x04, 0x03};// 错误状态
    public static byte[] STATUS_PAPER = {0x10, 0x04, 0x04};// 纸传感器状态
    // 打印设置参数
    public static final byte[] PAPER_SOURCE = {0x1B, 0x72, 0x00};
    /**
     * Two three-byte commands are packed together, so one write sends both.
     */
    public static final byte[] FONT_RESET = {0x1c, 0x21, 0x01, 0x1b, 0x21, 0x01}; // 重置字体为默认
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00}; // 左对齐
    public static final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02}; // 右对齐
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01}; // 居中对齐
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00}; // 取消粗体
    public static final byte[] TAB_POSITIONS = {0x1B, 0x44, 0x14, 0x1C, 0x00}; // 设置标签位置
    public static final byte[] TAB_CLEAR = {0x1B, 0x44, 0x00}; // 清除标签
    public static final byte[] FEED_PAPER = {0x1B, 0x4A, 0x40}; // 进纸
    public static final byte[] FUNCTION_A = {(byte) 0x1D, (byte) 0x28, (byte) 0x41};
}
