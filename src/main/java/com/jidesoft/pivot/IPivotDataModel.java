package com.jidesoft.pivot;

/**
 * The model behind a pivot table: fields placed in areas, and the header and data tables
 * calculated from them.
 */
public interface IPivotDataModel {
    PivotField[] getFields();

    /**
     * @return the first field with the name, or null.
     */
    PivotField getField(String name);

    /**
     * @return the original (not duplicated) field at the model index, or null.
     */
    PivotField getField(int modelIndex);

    PivotField[] getRowFields();

    PivotField[] getColumnFields();

    PivotField[] getDataFields();

    HeaderTableModel getRowHeaderTableModel();

    HeaderTableModel getColumnHeaderTableModel();

    void calculate();

    void addHiddenColumn(Values values, PivotField dataField);

    void addHiddenColumn(Values values, PivotField dataField, String width);

    void addHiddenRow(Values values, PivotField dataField);

    void addHiddenValues(Values values);

    void clearHiddenRows();

    void clearHiddenColumns();

    boolean isRowVisible(Values values, PivotField dataField);

    boolean isColumnVisible(Values values, PivotField dataField);

    /**
     * @return the hidden columns, each as {Values, PivotField, String width}.
     */
    Object[][] getHiddenColumns();

    boolean isShowGrandTotalForRow();

    void setShowGrandTotalForRow(boolean show);

    boolean isShowGrandTotalForColumn();

    void setShowGrandTotalForColumn(boolean show);

    boolean isDisplayGrandTotalFirstForRow();

    void setDisplayGrandTotalFirstForRow(boolean first);

    boolean isDisplayGrandTotalFirstForColumn();

    void setDisplayGrandTotalFirstForColumn(boolean first);

    void setDisplayGrandTotalFirst(boolean first);

    boolean isAlwaysRowDataFields();

    void setAlwaysRowDataFields(boolean always);

    boolean isLayoutDataFieldsFirst();

    void setLayoutDataFieldsFirst(boolean first);
}
