package com.jidesoft.grid;

import com.jidesoft.pivot.HeaderTable;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class CsvPivotTableUtils {

	/**
	 * Exports the pivot table pane to comma separated file.
	 *
	 * @param pivotTablePane the PivotTablePane used for exporting
	 * @param csvFileName    the file name of the exported CSV file
	 *
	 * @return if exporting is successful
	 *
	 * @throws IOException
	 */
	public static boolean export(PivotTablePane pivotTablePane, String csvFileName) throws IOException {
		return export(pivotTablePane, csvFileName, null);
	}

	/**
	 * Exports the pivot table pane to comma separated file.
	 *
	 * @param pivotTablePane the PivotTablePane used for exporting
	 * @param converter      the ValueConverter used to convert cell value into another object type
	 * @param csvFileName    the file name of the exported CSV file
	 *
	 * @return if exporting is successful
	 *
	 * @throws IOException
	 */
	public static boolean export(PivotTablePane pivotTablePane, String csvFileName, ValueConverter converter) throws IOException {
		return export(pivotTablePane, csvFileName, converter, ',');
	}

	/**
	 * Exports the pivot table pane to comma separated file.
	 *
	 * @param pivotTablePane the PivotTablePane used for exporting
	 * @param converter      the ValueConverter used to convert cell value into another object type
	 * @param csvFileName    the file name of the exported CSV file
	 * @param separator      the separator
	 *
	 * @return if exporting is successful
	 *
	 * @throws IOException
	 */
	public static boolean export(PivotTablePane pivotTablePane, String csvFileName, ValueConverter converter, char separator) throws IOException {
		// File export uses the platform default charset and closes the file after writing.
		FileOutputStream output = new FileOutputStream(csvFileName);
		try {
			writeCsv(pivotTablePane, output, converter, separator, Charset.defaultCharset().name());
		}
		finally {
			output.close();
		}
		return true;
	}

	/**
	 * HeaderTable cells are read as their display strings, with no converter.
	 */
	private static Object getTableValue(JTable table, int row, int column) {
		if (!(table instanceof HeaderTable)) {
			return table.getValueAt(row, column);
		}
		else {
			return ((HeaderTable) table).getValueAtInString(row, column, null);
		}
	}

	private static void writeCsv(PivotTablePane pivotTablePane, OutputStream out, ValueConverter converter, char separator, String encoding) throws IOException {

		StringBuffer resultBuffer = new StringBuffer();

		JTable columnHeaderTable = pivotTablePane.getColumnHeaderTable();
		JTable rowHeaderTable = pivotTablePane.getRowHeaderTable();
		JTable dataTable = pivotTablePane.getDataTable();
		final ValueConverter defaultValueConverter = new ValueConverter<JTable, Object>() {
			@Override
			public Object convert(JTable fromObj, Object oldValue, int row, int column) {
				return getTableValue(fromObj, row, column);
			}
		};

		Set<Integer> ignoreColumnHeaderColumnSet = new HashSet<Integer>();
		TableColumnModel columnHeaderColumnModel = columnHeaderTable.getColumnModel();
		// Columns of width zero count as hidden and are left out of the export. The set holds view
		// indexes, which the later loops compare against their view column.
		for (int i = columnHeaderTable.getColumnCount() - 1; i >= 0; i--) {
			int columnWidth = columnHeaderColumnModel.getColumn(i).getWidth();
			if (columnWidth == 0) {
				ignoreColumnHeaderColumnSet.add(i);
			}
		}

		Set<Integer> ignoreRowHeaderColumnSet = new HashSet<Integer>();
		TableColumnModel rowHeaderColumnModel = rowHeaderTable.getColumnModel();
		for (int i = rowHeaderColumnModel.getColumnCount() - 1; i >= 0; i--) {
			int columnWidth = rowHeaderColumnModel.getColumn(i).getWidth();
			boolean shouldIgnoreRowHeaderColumn = columnWidth == 0;
			if (shouldIgnoreRowHeaderColumn) {
				ignoreRowHeaderColumnSet.add(i);
			}
		}
		//calculate rowHeaderColumnCount
		int rowHeaderColumnCount = rowHeaderTable.getColumnCount() - ignoreRowHeaderColumnSet.size();

		String sep = "";
		boolean rowHeaderTableVisible = rowHeaderTable.isVisible();
		for (int i = 0; rowHeaderTableVisible && i < rowHeaderColumnCount; i++) {
			sep += separator;
		}
		// Example: with two visible row header columns and ',', sep is ",," and leftSpaceLen is 2.
		// A hidden row header table gives an empty sep and no corner title.
		int leftSpaceLen = sep.length();
		if (leftSpaceLen > 0) {
			// With exactly one data field, its title goes in the top-left corner. The last
			// character of the buffer is dropped so that the padding appended next keeps this line
			// aligned.
			if (pivotTablePane.getPivotDataModel().getDataFields().length == 1) {
				CsvTableUtils.addCellValue(resultBuffer, pivotTablePane.getPivotDataModel().getDataFields()[0].getTitle(), separator);
				resultBuffer.deleteCharAt(resultBuffer.length() - 1);
			}
		}
		resultBuffer.append(sep);

		// The column field titles follow the left padding on the first line.
		PivotField[] fields = pivotTablePane.getPivotDataModel().getColumnFields();
		if (fields.length > 0) {
			// write column fields
			for (PivotField field : fields) {
				CsvTableUtils.addCellValue(resultBuffer, field.getTitle(), separator);
			}
		}
		CsvTableUtils.addLineBreak(resultBuffer);

		if (columnHeaderTable.isVisible()) {
			// write column header table
			for (int row = 0; row < columnHeaderTable.getRowCount(); row++) {
				// the last header row carries the row field titles above the row header columns
				boolean writeRowFieldTitles = row == columnHeaderTable.getRowCount() - 1 && rowHeaderTable.isVisible();
				if (writeRowFieldTitles) {
					for (int column = 0; column < rowHeaderTable.getColumnCount(); column++) {
						int originColumn = rowHeaderTable.convertColumnIndexToModel(column);
						// A model index of -1 means the view column has no model column, so it is
						// skipped like a hidden one.
						boolean shouldIgnoreRowHeaderColumn = originColumn == -1 || ignoreRowHeaderColumnSet.contains(column);
						if (shouldIgnoreRowHeaderColumn) {
							continue;
						}
						PivotField[] rowfields = pivotTablePane.getPivotDataModel().getRowFields();
						// A row header column beyond the row fields still gets an empty cell, so
						// the following header cells stay in their columns.
						if (rowfields.length != 0 && originColumn < rowfields.length) {
							CsvTableUtils.addCellValue(resultBuffer, rowfields[originColumn].getTitle(), separator);
						}
						else {
							CsvTableUtils.addCellValue(resultBuffer, "", separator);
						}
					}
				}
				else {
					resultBuffer.append(sep);
				}

				for (int column = 0; column < columnHeaderTable.getColumnCount(); column++) {
					int originColumn = columnHeaderTable.convertColumnIndexToModel(column);
					boolean shouldIgnoreColumnHeaderColumn = originColumn == -1 || ignoreColumnHeaderColumnSet.contains(column);
					if (shouldIgnoreColumnHeaderColumn) {
						continue;
					}
					Object value;
					boolean needUseConversion = columnHeaderTable instanceof ValueStringAdjustProvider &&
							((ValueStringAdjustProvider) columnHeaderTable).needAdjustCellValueString(row, column);
					if (needUseConversion) {
						value = ((ValueStringAdjustProvider) columnHeaderTable).getValueAtInString(row, column, converter);
					}
					else {
						// The default converter ignores the model value passed in and reads the
						// cell through getTableValue. The caller's converter reaches header cells
						// only through the ValueStringAdjustProvider branch.
						value = defaultValueConverter.convert(columnHeaderTable, columnHeaderTable.getModel().getValueAt(row, originColumn), row, column);
					}

					// A null cell becomes an empty field rather than the text "null".
					value = value == null ? "" : value.toString();

					CsvTableUtils.addCellValue(resultBuffer, value.toString(), separator);
				}
				CsvTableUtils.addLineBreak(resultBuffer);
			}
		}

		// Each CSV line joins row header row i with data table row i; the number of lines comes
		// from the row header table's row count.
		for (int row = 0; row < rowHeaderTable.getRowCount(); row++) {
			if (rowHeaderTable.isVisible()) {
				for (int column = 0; column < rowHeaderTable.getColumnCount(); column++) {
					int originColumn = rowHeaderTable.convertColumnIndexToModel(column);
					boolean shouldHandleRowHeaderColumn = originColumn != -1 && !ignoreRowHeaderColumnSet.contains(column);
					if (!shouldHandleRowHeaderColumn) {
						continue;
					}

					Object value;
					boolean needUseConversion = rowHeaderTable instanceof ValueStringAdjustProvider &&
							((ValueStringAdjustProvider) rowHeaderTable).needAdjustCellValueString(row, column);
					if (needUseConversion) {
						value = ((ValueStringAdjustProvider) rowHeaderTable).getValueAtInString(row, column, converter);
					}
					else {
						value = defaultValueConverter.convert(rowHeaderTable, rowHeaderTable.getModel().getValueAt(row, originColumn), row, column);
					}

					value = value == null ? "" : value.toString();

					CsvTableUtils.addCellValue(resultBuffer, value.toString(), separator);
				}
			}

			for (int column = 0; column < dataTable.getColumnCount(); column++) {
				int originColumn = dataTable.convertColumnIndexToModel(column);
				// Data table columns are filtered with the column header's ignore set by view
				// index, so column i of the data table must line up with column i of the column
				// header table.
				boolean shouldIgnoreColumnHeaderColumn = originColumn == -1 || ignoreColumnHeaderColumnSet.contains(column);
				if (shouldIgnoreColumnHeaderColumn) {
					continue;
				}

				Object value;
				boolean needUseConversion = dataTable instanceof ValueStringAdjustProvider &&
						((ValueStringAdjustProvider) dataTable).needAdjustCellValueString(row, column);
				if (needUseConversion) {
					value = ((ValueStringAdjustProvider) dataTable).getValueAtInString(row, column, converter);
				}
				else {
					// Unlike the header cells, data cells take the raw model value and pass it to
					// the caller's converter when one is given.
					value = dataTable.getModel().getValueAt(row, originColumn);
					if (converter != null) {
						value = converter.convert(dataTable, value, row, column);
					}
				}

				value = value == null ? "" : value.toString();

				CsvTableUtils.addCellValue(resultBuffer, value.toString(), separator);
			}

			CsvTableUtils.addLineBreak(resultBuffer);
		}

		// The whole export is built in memory and encoded once with the given charset name. A
		// write failure, or an unknown charset name, is passed on to the caller.
		out.write(resultBuffer.toString().getBytes(encoding));
		out.flush();
	}

	/**
	 * Exports the pivot table pane to comma separated file.
	 * <p/>
	 * The stream will not be closed when return.
	 *
	 * @param pivotTablePane the PivotTablePane to be exported
	 * @param stream         the target OutputStream used to hold exported data.
	 *
	 * @return if exporting is successful
	 *
	 * @throws IOException
	 */
	public static boolean export(PivotTablePane pivotTablePane, OutputStream stream) throws IOException {
		// A fresh config means no converter, a comma separator and the platform default charset.
		return export(pivotTablePane, stream, new CsvPivotTableExportConfig());
	}

	/**
	 * Exports the pivot table pane to comma separated file.
	 * <p/>
	 * The stream will not be closed when return.
	 *
	 * @param pivotTablePane the PivotTablePane to be exported
	 * @param stream         the target OutputStream used to hold exported data.
	 * @param converter      the ValueConverter used to convert cell value into another object type
	 *
	 * @return if exporting is successful
	 *
	 * @throws IOException
	 */
	public static boolean export(PivotTablePane pivotTablePane, OutputStream stream, ValueConverter converter) throws IOException {
		return export(pivotTablePane, stream, converter, ',');
	}

	/**
	 * Exports the pivot table pane to comma separated file.
	 * <p/>
	 * The stream will not be closed when return.
	 *
	 * @param pivotTablePane the PivotTablePane to be exported
	 * @param stream         the target OutputStream used to hold exported data.
	 * @param converter      the ValueConverter used to convert cell value into another object type
	 * @param separator      the separator
	 *
	 * @return if exporting is successful
	 *
	 * @throws IOException
	 */
	public static boolean export(PivotTablePane pivotTablePane, OutputStream stream, ValueConverter converter, char separator) throws IOException {
		// The caller keeps ownership of the stream; it is flushed but not closed.
		writeCsv(pivotTablePane, stream, converter, separator, Charset.defaultCharset().name());
		return true;
	}

	/**
	 * Exports the pivot table pane to comma separated file with the specified export configuration.
	 * The stream will not be closed when return.
	 *
	 * @param pivotTablePane       the PivotTablePane to be exported
	 * @param out                  the target OutputStream used to hold exported data.
	 * @param csvExportConfig export configuration
	 *
	 * @return if exporting is successful
	 *
	 * @throws IOException
	 */
	public static boolean export(PivotTablePane pivotTablePane, OutputStream out, CsvPivotTableExportConfig csvExportConfig) throws IOException {
		writeCsvWithConfig(pivotTablePane, out, csvExportConfig);
		return true;
	}

	private static void writeCsvWithConfig(PivotTablePane pivotTablePane, OutputStream out, CsvPivotTableExportConfig config) throws IOException {
		writeCsv(pivotTablePane, out, config.getCellValueConverter(), config.getSeparator(), config.getCharsetName());
	}

	/**
	 * Holds the options for stream export. An unset converter leaves data values unconverted.
	 */
	public static class CsvPivotTableExportConfig {

		private ValueConverter cellValueConverter = null;
		private char separator = ',';
		private String charsetName = Charset.defaultCharset().name();

		public ValueConverter getCellValueConverter() {
			return cellValueConverter;
		}

		/**
		 * Sets the cell value convert used for converting value to something else.
		 * @param cellValueConverter cell value convert used for converting value to something else
		 */
		public void setCellValueConverter(ValueConverter cellValueConverter) {
			this.cellValueConverter = cellValueConverter;
		}

		public char getSeparator() {
			return separator;
		}

		/**
		 * sets the column value separator between columns
		 * @param separator the column value separator between columns
		 */
		public void setSeparator(char separator) {
			this.separator = separator;
		}

		public String getCharsetName() {
			return charsetName;
		}

		/**
		 * sets the charset to be used for writing stream.
		 * @param charsetName the charset to be used for writing stream.
		 */
		public void setCharsetName(String charsetName) {
			this.charsetName = charsetName;
		}
	}
}
