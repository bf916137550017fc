/*
 * Sorts the rows of a pivot aggregate table while keeping summary, grand total and marker rows in
 * place around the groups they belong to. sort builds per-sort state, which is the header part of
 * the wrapped aggregate model and which columns are master sort columns, then delegates to the
 * inherited sort, which calls compare for each pair of rows. When no master sort columns are set,
 * compare falls back to the plain value comparison. Row indices are used both for header model
 * lookups and for keeping rows in their current order, where the result is Integer.MAX_VALUE
 * exactly when row1 > row2.
 */
package com.jidesoft.pivot;

import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;

import javax.swing.table.TableModel;

public class SortableAggregateTableModel extends SortableTableModel {
    /**
     * The first HeaderTableModel found among the aggregate model's parts, or null when there is
     * none or no sort is in progress.
     */
    private HeaderTableModel headerModel;
    /**
     * Holds, for each column, its own index if it is a master sort column and -1 otherwise; null
     * outside a sort.
     */
    private int[] columnOrder;
    private boolean hasMasterSortColumns;
    private static final long serialVersionUID = -4019358127079289886L;

    public SortableAggregateTableModel(TableModel model) {
        super(model);
    }

    @Override
    protected void sort() {
        // The finally block clears the cached state even if sorting throws, so the next sort
        // rebuilds it from the current master columns and column count.
        try {
            prepareSortState();
            super.sort();
        }
        finally {
            headerModel = null;
            columnOrder = null;
            hasMasterSortColumns = false;
        }
    }

    @Override
    public int compare(int row1, int row2, int column) {
        // compare may be called outside sort; it then builds the state itself, and the state stays
        // until a sort clears it.
        if (columnOrder == null) {
            prepareSortState();
        }
        if (!hasMasterSortColumns) {
            return super.compare(row1, row2, column);
        }

        // Integer.MIN_VALUE as a type marks a plain row, and -1 means no summary column; a grand
        // total row gets type 0 and keeps column -1.
        int type1 = Integer.MIN_VALUE;
        int type2 = Integer.MIN_VALUE;
        int column1 = -1;
        int column2 = -1;
        int sortColumn;

        if (headerModel != null) {
            Class row1Type = headerModel.getRowValueClass(row1);
            Class row2Type = headerModel.getRowValueClass(row2);

            if (row1Type == SummaryValues.class) {
                type1 = headerModel.getSummaryType(row1);
                column1 = headerModel.getSummaryColumn(row1);
            }
            else if (row1Type == GrandTotalValues.class) {
                type1 = 0;
            }
            if (row2Type == SummaryValues.class) {
                type2 = headerModel.getSummaryType(row2);
                column2 = headerModel.getSummaryColumn(row2);
            }
            else if (row2Type == GrandTotalValues.class) {
                type2 = 0;
            }

            Object object1 = headerModel.getRowValues().get(row1);
            Object object2 = headerModel.getRowValues().get(row2);
            // A row whose last value is a MarkerValue goes first; row1 is checked first, so when
            // both rows are marker rows, row1 goes first.
            if (object1 instanceof DefaultValues) {
                if (((DefaultValues) object1).getValueAt(((DefaultValues) object1).getCount() - 1) instanceof MarkerValue) {
                    return Integer.MIN_VALUE;
                }
            }
            if (object2 instanceof DefaultValues) {
                if (((DefaultValues) object2).getValueAt(((DefaultValues) object2).getCount() - 1) instanceof MarkerValue) {
                    return Integer.MAX_VALUE;
                }
            }
            // sortColumn equals column only when column is a master sort column; otherwise it is
            // -1.
            sortColumn = columnOrder[column];
        }
        else {
            sortColumn = columnOrder[column];
        }

        if (sortColumn == column) {
            if (type1 == Integer.MIN_VALUE && type2 == Integer.MIN_VALUE) {
                return super.compare(row1, row2, column);
            }
            if (type1 != Integer.MIN_VALUE && type2 != Integer.MIN_VALUE) {
                // Two summaries whose summary columns both lie at or right of this column are
                // ordered by value like plain rows; a grand total's column of -1 never passes this
                // test.
                if (column <= column1 && column <= column2) {
                    return super.compare(row1, row2, column);
                }
                if (column1 == column2) {
                    return 0;
                }
                // Summaries of different levels keep their current order, in which each follows
                // its group, so an inner level's summary stays before the outer one's. The results
                // are the extreme values rather than -1/+1.
                int result = Integer.MIN_VALUE;
                if (column1 < column2 && row1 > row2) {
                    return Integer.MAX_VALUE;
                }
                if (column1 > column2 && row1 > row2) {
                    result = Integer.MAX_VALUE;
                }
                return result;
            }

            // exactly one of the rows is a summary row
            if ((type1 != Integer.MIN_VALUE && column1 < column) || (type2 != Integer.MIN_VALUE && column2 < column)) {
                int result = Integer.MIN_VALUE;
                if (type1 != Integer.MIN_VALUE && row1 > row2) {
                    return Integer.MAX_VALUE;
                }
                if (type2 != Integer.MIN_VALUE && row1 > row2) {
                    result = Integer.MAX_VALUE;
                }
                return result;
            }

            // Otherwise the summary of this column's own group is compared by value with the plain
            // row first, and only a tie falls through to the positional rule below.
            int columnCompare = super.compare(row1, row2, column);
            if (columnCompare != 0) {
                return columnCompare;
            }
            if (column1 != column && column2 != column) {
                return columnCompare;
            }
            // The summary of this column's group ties with the group's rows and keeps its
            // current place after them.
            columnCompare = Integer.MIN_VALUE;
            if (column1 > column2 && row1 > row2) {
                return Integer.MAX_VALUE;
            }
            if (column1 < column2 && row1 > row2) {
                columnCompare = Integer.MAX_VALUE;
            }
            return columnCompare;
        }
        else if (type1 == Integer.MIN_VALUE && type2 == Integer.MIN_VALUE) {
            return super.compare(row1, row2, column);
        }
        else if (type1 != Integer.MIN_VALUE && type2 != Integer.MIN_VALUE) {
            // Two total rows tie in a non-master column.
            return 0;
        }
        else {
            // One total row and one plain row: they keep their current order.
            int result = Integer.MIN_VALUE;
            if (type1 > type2 && row1 > row2) {
                return Integer.MAX_VALUE;
            }
            if (type1 < type2 && row1 > row2) {
                result = Integer.MAX_VALUE;
            }
            return result;
        }
    }

    private void prepareSortState() {
        // The cast result is used without a null check, so the wrapped chain must contain an
        // AggregateTableModel.
        AggregateTableModel actualTableModel = (AggregateTableModel) TableModelWrapperUtils.getActualTableModel(this, AggregateTableModel.class);
        for (int i = 0; i < actualTableModel.getTableModelCount(); i++) {
            TableModel tableModel = actualTableModel.getTableModel(i);
            if (tableModel instanceof HeaderTableModel) {
                headerModel = (HeaderTableModel) tableModel;
                break;
            }
        }
        // Example: with four columns and master columns {2, 9}, columnOrder becomes {-1, -1, 2,
        // -1}; 9 is out of range and is skipped.
        int[] masterSortColumns = getMasterSortColumns();
        columnOrder = new int[getColumnCount()];
        for (int j = 0; j < getColumnCount(); j++) {
            columnOrder[j] = -1;
        }
        for (int i : masterSortColumns) {
            if (i < getColumnCount()) {
                columnOrder[i] = i;
            }
        }
        // Any master column, even one skipped as out of range, turns on the special handling in
        // compare.
        hasMasterSortColumns = masterSortColumns.length != 0;
    }
}
