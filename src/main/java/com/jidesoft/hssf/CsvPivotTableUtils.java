package com.jidesoft.hssf;

import com.jidesoft.grid.ValueStringAdjustProvider;
import com.jidesoft.pivot.HeaderTable;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * Helper class to export PivotTable to CSV files.
 */
@Deprecated
public class CsvPivotTableUtils {
    /**
     * Exports the PivotTable to a CSV file.
     *
     * @param table     the PivotTable
     * @param file      the destination file name
     * @return true if the operation succeeds.
     * @throws IOException if any errors occur.
     */
    public static boolean export(PivotTablePane table, String file) throws IOException {
        return export(table, file, null);
    }

    /**
     * Exports the PivotTable to a CSV file.
     * <p/>
     * The converter is a callback of the developer to do custom cell value conversion.
     *
     * @param table     the PivotTable
     * @param file      the destination file name
     * @param converter a given CellValueConverter
     * @return true if the operation succeeds.
     * @throws IOException if any errors occur.
     */
    public static boolean export(PivotTablePane table, String file, HssfTableUtils.CellValueConverter converter) throws IOException {
        return export(table, file, converter, ',');
    }

    /**
     * Exports the PivotTable to a CSV file.
     * <p/>
     * The converter is a callback of the developer to do custom cell value conversion.
     *
     * @param table     the PivotTable
     * @param file      the destination file name
     * @param converter a given CellValueConverter
     * @param separatorChar the delimeter to separate column
     * @return true if the operation succeeds.
     * @throws IOException if any errors occur.
     */
    public static boolean export(PivotTablePane table,
            String file, HssfTableUtils.CellValueConverter converter, char separatorChar)  throws IOException{
        // FileOutputStream creates the file, or truncates it if it already exists.
        OutputStream out = new FileOutputStream(file);
        try {
            writeCsv(table, out, converter, separatorChar);
        }
        finally {
            out.close();
        }
        return true;
    }

    /**
     * The value is read through the header table's string form, or through getValueAt for other
     * tables when a license key is set.
     */
    private static Object getCellValue(JTable columnHeaderTable, int row, int column) {
        if (HssfPivotTableUtils.getLicenseKey() == null || columnHeaderTable instanceof HeaderTable) {
            return ((HeaderTable) columnHeaderTable).getValueAtInString(row, column, null);
        }
        else {
            return columnHeaderTable.getValueAt(row, column);
        }
    }

    private static void writeCsv(PivotTablePane pivotTablePane, OutputStream out, HssfTableUtils.CellValueConverter converter, char separatorChar) throws IOException {
        StringBuffer sb = new StringBuffer();

        JTable columnHeaderTable = pivotTablePane.getColumnHeaderTable();
        JTable rowHeaderTable = pivotTablePane.getRowHeaderTable();
        JTable dataTable = pivotTablePane.getDataTable();

        String licenseKey = HssfPivotTableUtils.getLicenseKey();
        // Header cells ignore the value read from the model and are read again through
        // getCellValue. A data format of -1 applies to every header cell.
        HssfTableUtils.CellValueConverter headerConverter = new HssfTableUtils.DefaultCellValueConverter() {
            public Object convert(JTable table, Object originalValue, int row, int column) {
                return getCellValue(table, row, column);
            }

            public int getDataFormat(JTable table, Object originalValue, int row, int column) {
                return -1;
            }
        };

        Set<Integer> hiddenColumns = new HashSet<Integer>();
        TableColumnModel cm = columnHeaderTable.getColumnModel();
        for (int i = columnHeaderTable.getColumnCount() - 1; i >= 0; i--) {
            int width = cm.getColumn(i).getWidth();
            // Hidden columns are only collected when a license key is set. Without one the set
            // stays empty and zero-width columns are written as usual.
            if (licenseKey != null && width == 0) {
                hiddenColumns.add(i);
            }
        }

        Set<Integer> hiddenRowColumns = new HashSet<Integer>();
        TableColumnModel rowColumnModel = rowHeaderTable.getColumnModel();
        for (int i = rowColumnModel.getColumnCount() - 1; i >= 0; i--) {
            int width = rowColumnModel.getColumn(i).getWidth();
            if (licenseKey != null && width == 0) {
                hiddenRowColumns.add(i);
            }
        }
        // Zero-width row header columns are skipped in the data rows, so they are left out of the
        // prefix too; this keeps header lines lined up with data rows. Three row header columns
        // with one of width 0 give a prefix of two separators.
        int rowHeaderColumnCount = rowHeaderTable.getColumnCount() - hiddenRowColumns.size();
        String prefix = "";
        // A hidden row header adds no leading separators, so header lines start right at the
        // column header cells.
        if (rowHeaderTable.isVisible()) {
            for (int i = 0; i < rowHeaderColumnCount; i++) {
                prefix += separatorChar;
            }
        }
        int prefixWidth = prefix.length();
        if (prefixWidth > 0) {
            // The data field title goes in the top-left corner only when there is exactly one data
            // field and at least one leading separator.
            if (pivotTablePane.getPivotDataModel().getDataFields().length == 1) {
                CsvTableUtils.addCellValue(sb, pivotTablePane.getPivotDataModel().getDataFields()[0].getTitle(), separatorChar);
                // Removes the last character addCellValue appended, so the single data field title
                // shares the first cell with the prefix instead of adding a column. With two
                // visible row header columns and a title "Sales", the line starts "Sales,," and
                // the column field titles follow from the third cell.
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        sb.append(prefix);
        PivotField[] columnFields = pivotTablePane.getPivotDataModel().getColumnFields();
        if (columnFields.length > 0) {
            for (PivotField pivotField: columnFields) {
                CsvTableUtils.addCellValue(sb, pivotField.getTitle(), separatorChar);
            }
        }
        CsvTableUtils.addLineBreak(sb);

        boolean isColumnHeaderVisible = columnHeaderTable.isVisible();
        // When the column header is hidden, only the column field title line is written above the
        // data rows.
        if (isColumnHeaderVisible) {
            for (int row = 0; row < columnHeaderTable.getRowCount(); row++) {
                sb.append(prefix);
                for (int column = 0; column < columnHeaderTable.getColumnCount(); column++) {
                    int originalColumn = columnHeaderTable.convertColumnIndexToModel(column);
                    if (licenseKey != null) {
                        if (originalColumn == -1) {
                            continue;
                        }
                        if (hiddenColumns.contains(column)) {
                            continue;
                        }
                    }

                    Object value = null;
                    // The model value is used unless a license key is set and the table is a
                    // ValueStringAdjustProvider that asks for this cell to be adjusted. In that
                    // case the table supplies the string itself, using the caller's converter.
                    if (!(licenseKey != null && columnHeaderTable instanceof ValueStringAdjustProvider) || !((ValueStringAdjustProvider) columnHeaderTable).needAdjustCellValueString(row, column)) {
                        value = columnHeaderTable.getModel().getValueAt(row, originalColumn);
                        value = headerConverter.convert(columnHeaderTable, value, row, column);
                    }
                    else {
                        value = ((ValueStringAdjustProvider) columnHeaderTable).getValueAtInString(row, column, converter);
                    }
                    String s;
                    // Null values become empty cells, so every row keeps the same number of
                    // separators.
                    if (value == null) {
                        s = "";
                    }
                    else {
                        s = value.toString();
                    }
                    CsvTableUtils.addCellValue(sb, s, separatorChar);
                }
                CsvTableUtils.addLineBreak(sb);
            }
        }

        for (int row = 0; row < rowHeaderTable.getRowCount(); row++) {
            boolean isRowHeaderVisible = rowHeaderTable.isVisible();
            // A hidden row header gives zero columns here, so each line holds only the data cells.
            int columnCount = isRowHeaderVisible ? rowHeaderTable.getColumnCount() : 0;
            for (int column = 0; column < columnCount; column++) {
                int originalColumn = rowHeaderTable.convertColumnIndexToModel(column);
                if (licenseKey != null) {
                    if (originalColumn == -1) {
                        continue;
                    }

                    if (hiddenRowColumns.contains(column)) {
                        continue;
                    }
                }

                Object value = null;
                if (!(licenseKey != null && rowHeaderTable instanceof ValueStringAdjustProvider) || !((ValueStringAdjustProvider) rowHeaderTable).needAdjustCellValueString(row, column)) {
                    value = rowHeaderTable.getModel().getValueAt(row, originalColumn);
                    value = headerConverter.convert(rowHeaderTable, value, row, column);
                }
                else {
                    value = ((ValueStringAdjustProvider) rowHeaderTable).getValueAtInString(row, column, converter);
                }
                String s;
                if (value == null) {
                    s = "";
                }
                else {
                    s = value.toString();
                }
                CsvTableUtils.addCellValue(sb, s, separatorChar);
            }

            for (int column = 0; column < dataTable.getColumnCount(); column++) {
                int originalColumn = dataTable.convertColumnIndexToModel(column);
                if (licenseKey != null) {
                    if (originalColumn == -1) {
                        continue;
                    }
                    // The data table is filtered with the widths of the column header table, so
                    // both tables must share the same view column indexes.
                    if (hiddenColumns.contains(column)) {
                        continue;
                    }
                }

                Object value = null;
                if (!(licenseKey != null && dataTable instanceof ValueStringAdjustProvider) || !((ValueStringAdjustProvider) dataTable).needAdjustCellValueString(row, column)) {
                    value = dataTable.getModel().getValueAt(row, originalColumn);
                    // Data cells go through the caller's converter only, and only when it is
                    // non-null. Header cells always use headerConverter instead.
                    if (converter != null) {
                        value = converter.convert(dataTable, value, row, column);
                    }
                }
                else {
                    value = ((ValueStringAdjustProvider) dataTable).getValueAtInString(row, column, converter);
                }
                String s;
                if (value == null) {
                    s = "";
                }
                else {
                    s = value.toString();
                }
                CsvTableUtils.addCellValue(sb, s, separatorChar);
            }
            CsvTableUtils.addLineBreak(sb);
        }

        // getBytes uses the platform default charset, so the file encoding follows the running
        // JVM. A write failure is passed on to the caller.
        out.write(sb.toString().getBytes());
        out.flush();
    }

    /**
     * Exports the PivotTable to a CSV OutputStream.
     *
     * @param table     the PivotTable
     * @param stream    the stream. Note that caller will close the output stream.
     * @return true if the operation succeeds.
     * @throws IOException if any errors occur.
     */
    public static boolean export(PivotTablePane table, OutputStream stream) throws IOException {
        return export(table, stream, null);
    }

    /**
     * Exports the PivotTable to a CSV OutputStream.
     * <p/>
     * The converter is a callback of the developer to do custom cell value conversion.
     *
     * @param table     the PivotTable
     * @param stream    the stream. Note that caller will close the output stream.
     * @param converter a given CellValueConverter
     * @return true if the operation succeeds.
     * @throws IOException if any errors occur.
     */
    public static boolean export(PivotTablePane table, OutputStream stream, HssfTableUtils.CellValueConverter converter) throws IOException {
        return export(table, stream, converter, ',');
    }

    /**
     * Exports the PivotTable to a CSV OutputStream.
     * <p/>
     * The converter is a callback of the developer to do custom cell value conversion.
     *
     * @param table     the PivotTable
     * @param stream    the stream. Note that caller will close the output stream.
     * @param converter a given CellValueConverter
     * @param separatorChar the delimeter to separate column
     * @return true if the operation succeeds.
     * @throws IOException if any errors occur.
     */
    public static boolean export(PivotTablePane table,
            OutputStream stream, HssfTableUtils.CellValueConverter converter, char separatorChar) throws IOException {
        // The stream is flushed but not closed here; the caller closes it.
        writeCsv(table, stream, converter, separatorChar);
        return true;
    }
}
