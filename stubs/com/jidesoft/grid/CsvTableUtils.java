// Stand-in for the outside component library.
package com.jidesoft.grid;

public class CsvTableUtils {
    /**
     * Appends the value, quoted when it holds the separator, a quote or a line break, then the
     * separator.
     */
    public static void addCellValue(StringBuffer sb, String value, char separator) {
        if (value != null) {
            if (value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                sb.append('"').append(value.replace("\"", "\"\"")).append('"');
            }
            else {
                sb.append(value);
            }
        }
        sb.append(separator);
    }

    /**
     * Ends the line.
     */
    public static void addLineBreak(StringBuffer sb) {
        sb.append("\r\n");
    }
}
