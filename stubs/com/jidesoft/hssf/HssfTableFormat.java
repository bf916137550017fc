// Stand-in for the outside component library: settings for exporting a JTable to a sheet.
package com.jidesoft.hssf;

/**
 * Where and how a table goes into a sheet. By default the table goes to cell (0, 0) with its
 * header row and all its rows, values as they are.
 */
public class HssfTableFormat implements Cloneable {
    private HssfTableUtils.CellValueConverter _cellValueConverter;
    private boolean _freezePanes;
    private int _startRow;
    private int _startColumn;
    private boolean _includeTableHeader = true;
    private int _firstRow;
    private int _numberOfRows = -1;
    private boolean _printLandscape;
    private boolean _printFitToPage;
    private boolean _includePageNumbers;
    private String _header = "";
    private boolean _groupExpandable;

    public HssfTableFormat() {
    }

    /**
     * A copy whose changes leave this format alone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public HssfTableUtils.CellValueConverter getCellValueConverter() {
        return _cellValueConverter;
    }

    public void setCellValueConverter(HssfTableUtils.CellValueConverter cellValueConverter) {
        _cellValueConverter = cellValueConverter;
    }

    public boolean isFreezePanes() {
        return _freezePanes;
    }

    public void setFreezePanes(boolean freezePanes) {
        _freezePanes = freezePanes;
    }

    /**
     * The sheet row of the first exported row (the header row when it is included).
     */
    public int getStartRow() {
        return _startRow;
    }

    public void setStartRow(int startRow) {
        _startRow = startRow;
    }

    /**
     * The sheet column of the first exported column.
     */
    public int getStartColumn() {
        return _startColumn;
    }

    public void setStartColumn(int startColumn) {
        _startColumn = startColumn;
    }

    public boolean isIncludeTableHeader() {
        return _includeTableHeader;
    }

    public void setIncludeTableHeader(boolean includeTableHeader) {
        _includeTableHeader = includeTableHeader;
    }

    /**
     * The first table row to export.
     */
    public int getFirstRow() {
        return _firstRow;
    }

    public void setFirstRow(int firstRow) {
        _firstRow = firstRow;
    }

    /**
     * How many table rows to export; -1 means all rows from the first row on.
     */
    public int getNumberOfRows() {
        return _numberOfRows;
    }

    public void setNumberOfRows(int numberOfRows) {
        _numberOfRows = numberOfRows;
    }

    public boolean isPrintLandscape() {
        return _printLandscape;
    }

    public void setPrintLandscape(boolean printLandscape) { _printLandscape = printLandscape; }

    public boolean isPrintFitToPage() {
        return _printFitToPage;
    }

    public void setPrintFitToPage(boolean printFitToPage) { _printFitToPage = printFitToPage; }

    public boolean isIncludePageNumbers() {
        return _includePageNumbers;
    }

    public void setIncludePageNumbers(boolean includePageNumbers) { _includePageNumbers = includePageNumbers; }

    /**
     * The printed page header text, never null.
     */
    public String getHeader() {
        return _header;
    }

    public void setHeader(String header) { _header = header == null ? "" : header; }

    /**
     * Whether expanded row groups become outline groups in the sheet.
     */
    public boolean isGroupExpandable() {
        return _groupExpandable;
    }

    public void setGroupExpandable(boolean groupExpandable) { _groupExpandable = groupExpandable; }
}
