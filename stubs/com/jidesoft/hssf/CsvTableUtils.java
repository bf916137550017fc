// Stand-in for the outside component library: CSV helpers of the hssf package.
package com.jidesoft.hssf;

/**
 * The same helpers as {@link com.jidesoft.grid.CsvTableUtils}, for this package's callers.
 */
public class CsvTableUtils {
    /**
     * Appends the value, CSV-quoted where needed, then the separator.
     */
    public static void addCellValue(StringBuffer sb, String value, char separator) {
        com.jidesoft.grid.CsvTableUtils.addCellValue(sb, value, separator);
    }

    public static void addLineBreak(StringBuffer sb) {
        com.jidesoft.grid.CsvTableUtils.addLineBreak(sb);
    }
}
