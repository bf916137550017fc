package com.jidesoft.pivot;

/**
 * The interface for allowing controlling edit behaviour of PivotDataTable.
 */
public interface PivotDataEditingProvider {
    /**
     * Both actual and filtered row indices are passed so implementations can use either.
     */
    boolean isCellEditable(PivotDataModel dataModel, int actualRowIndex, int filteredRowIndex);

    void setValueAt(PivotDataModel dataModel, Object value, int actualRowIndex, int filteredRowIndex);
}
