// Stand-in for the outside component library: checks for the spreadsheet library.
package com.jidesoft.hssf;

public final class HssfUtils {
    /**
     * True if the Apache POI workbook classes can be loaded.
     */
    public static boolean isHssfInstalled() {
        try {
            Class.forName("org.apache.poi.hssf.usermodel.HSSFWorkbook", false, HssfUtils.class.getClassLoader());
            return true;
        }
        catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
