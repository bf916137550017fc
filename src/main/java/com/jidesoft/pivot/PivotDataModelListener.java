package com.jidesoft.pivot;

import java.util.logging.Level;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * PivotDataModelListener will listen to the TableModelEvent and calculate the DataModel accordingly. Depending on the
 * event type it detects what's changed and calculates only some of the DataModel rather than all of them. Nothing is
 * done unless autoUpdate of the DataModel is true.
 */
class PivotDataModelListener implements TableModelListener {
    final PivotDataModel dataModel;

    /**
     * Work in every branch (DELETE, INSERT, UPDATE and default) runs only while this is null;
     * delivering the same event object a second time resets it to null.
     */
    TableModelEvent lastEvent = null;  // the remembered event; a different event arriving while one is remembered is logged as lost.

    PivotDataModelListener(PivotDataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Returning here also leaves lastEvent untouched, so events arriving while autoUpdate is
        // off are not remembered.
        if (!dataModel.isAutoUpdate()) {
            return;
        }
        switch (e.getType()) {
        case TableModelEvent.DELETE: {
            if (lastEvent == null) {
                dataModel.firePivotValueProviderChanged(1, dataModel.isComputeAffectedCellOnUpdate() ? "doNotCacheAllValue" : null);
                // Cleared before the row call so that what is read from _updatedKeys afterwards comes only
                // from this event, and cleared again afterwards so the next event starts empty.
                dataModel._updatedKeys = null;
                if (dataModel.tableRowsDeleted(e.getFirstRow(), e.getLastRow())) {
                    // When _updatedKeys stays null, 1 is passed in place of an array.
                    dataModel.firePivotValueProviderChanged(2, dataModel._updatedKeys == null ? 1 : dataModel._updatedKeys.toArray());
                }
                else {
                    dataModel.firePivotValueProviderChanged(3, dataModel._updatedKeys == null ? null : dataModel._updatedKeys.toArray());
                }
                dataModel._updatedKeys = null;
            }
        }
        break;
        case TableModelEvent.INSERT: {
            if (lastEvent == null) {
                dataModel.firePivotValueProviderChanged(1, dataModel.isComputeAffectedCellOnUpdate() ? "doNotCacheAllValue" : null);
                // Locks on _summaryCache itself, as every clearEmptyValues call in this listener does.
                synchronized (dataModel._summaryCache) {
                    dataModel._summaryCache.clearEmptyValues();
                }
                dataModel._updatedKeys = null;
                if (dataModel.tableRowsInserted(e.getFirstRow(), e.getLastRow())) {
                    dataModel.firePivotValueProviderChanged(2, dataModel._updatedKeys == null ? 1 : dataModel._updatedKeys.toArray());
                }
                else {
                    dataModel.firePivotValueProviderChanged(3, dataModel._updatedKeys == null ? null : dataModel._updatedKeys.toArray());
                }
                dataModel._updatedKeys = null;
            }
        }
        break;
        case TableModelEvent.UPDATE: {
            if (lastEvent == null) {
                boolean isStructureChange = e.getFirstRow() == TableModelEvent.HEADER_ROW;
                if (isStructureChange) {
                    // the header row changed, need to rebuild everything.
                    dataModel.initialize();
                    dataModel.calculate();
                    if (dataModel.isAggregateMode()) {
                        dataModel.refreshAggregateMode(true);
                    }
                }
                else if (e.getLastRow() == Integer.MAX_VALUE || dataModel.getDataSource().hasFilter()) {
                    dataModel.firePivotValueProviderChanged(1, Boolean.valueOf(false));
                    for (int i = 0; i < dataModel._fields.length; i++) {
                        dataModel._fields[i].readPossibleValues(dataModel.getDataSource(), i, true);
                    }
                    dataModel.recalculate(true);
                }
                else if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                    dataModel.firePivotValueProviderChanged(1, dataModel.isComputeAffectedCellOnUpdate() ? "doNotCacheAllValue" : null);
                    synchronized (dataModel._summaryCache) {
                        dataModel._summaryCache.clearEmptyValues();
                    }
                    dataModel._updatedKeys = null;
                    if (dataModel.tableRowsUpdated(e.getFirstRow(), e.getLastRow())) {
                        dataModel.firePivotValueProviderChanged(2, dataModel._updatedKeys == null ? 1 : dataModel._updatedKeys.toArray());
                    }
                    else {
                        dataModel.firePivotValueProviderChanged(3, dataModel._updatedKeys == null ? null : dataModel._updatedKeys.toArray());
                    }
                    dataModel._updatedKeys = null;
                }
                else {
                    // A single-column change goes to the cell-level path, with none of the 1/2/3
                    // notifications sent here.
                    dataModel.tableCellsUpdated(e.getColumn(), e.getFirstRow(), e.getLastRow());
                }
            }
        }
        break;
        default: {
            if (lastEvent == null) {
                synchronized (dataModel._summaryCache) {
                    dataModel._summaryCache.clearEmptyValues();
                }
                dataModel.calculate();
            }
        }
        }
        // Runs for every event once autoUpdate is on, even when the branch above did nothing.
        dataModel.fireDataModelChanged();
        if (lastEvent != e) {
            if (lastEvent != null && PivotDataModel.LOGGER.isLoggable(Level.FINE)) {
                PivotDataModel.LOGGER.fine("PivotDataModel \" lost an event " + lastEvent + ". Current event is " + e + ".");
            }
            lastEvent = e;
        }
        else {
            lastEvent = null;
        }
    }

}
