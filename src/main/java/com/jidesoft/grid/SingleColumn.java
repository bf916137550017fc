/*
 * Exposes one column of an underlying table model as a calculated column, either unchanged or
 * mapped through an ObjectGrouper. Every constructor resolves the source column, by index or by
 * name, and then calls setColumnIndex. That method derives the grouper (from a GroupableTableModel
 * when none was given), the converter and editor contexts, the column class and a default name.
 * Per-row reads branch on whether a grouper is present: with one, values, type and converter
 * context come from the grouper; without one, they come from the actual model, using its
 * ContextSensitiveTableModel per-cell methods when available. Writes and editing pass through to
 * the model only when no grouper is set.
 */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grouper.GrouperContext;
import com.jidesoft.grouper.ObjectGrouper;
import com.jidesoft.grouper.ObjectGrouperManager;

import javax.swing.table.TableModel;

/**
 * SingleColumn is a calculated column. Its value will be the value from one of the
 * columns in the table model unless you set an ObjectGrouper.
 */
public class SingleColumn extends AbstractCalculatedColumn {
    private static final long serialVersionUID = -4744312852166873520L;

    /**
     * Index of the source column in the actual model; it is assigned only through setColumnIndex,
     * which rejects -1 but checks no other range.
     */
    private int _columnIndex;

    public SingleColumn(TableModel model, int column) {
        super(model);
        setColumnIndex(column);
    }

    /**
     * Resolves the column by name; TableUtils.findColumnIndex yields -1 when no column has that
     * name.
     */
    public SingleColumn(TableModel model, String columnName) {
        super(model);
        int columnIndex = TableUtils.findColumnIndex(model, columnName);
        setColumnIndex(columnIndex);
        if (getColumnIndex() == -1) {
            throw new IllegalArgumentException("There is no column in the table model that has the name \""
                + columnName + "\"");
        }
    }

    public SingleColumn(TableModel model, String columnName, String name) {
        super(model, name);
        int columnIndex = TableUtils.findColumnIndex(model, columnName);
        setColumnIndex(columnIndex);
        if (getColumnIndex() == -1) {
            throw new IllegalArgumentException("There is no column in the table model that has the name \""
                + columnName + "\"");
        }
    }

    public SingleColumn(TableModel model, int column, String name) {
        super(model, name);
        setColumnIndex(column);
    }

    public SingleColumn(TableModel model, int column, String name, Class<?> type) {
        super(model, name, type);
        setColumnIndex(column);
    }

    public SingleColumn(TableModel model, String columnName, String name, Class<?> type) {
        super(model, name, type);
        int columnIndex = TableUtils.findColumnIndex(model, columnName);
        // Testing before setColumnIndex means an unknown name raises an exception whose message
        // names the missing column, not the generic -1 message.
        if (columnIndex == -1) {
            throw new IllegalArgumentException("There is no column in the table model that has the name \""
                + columnName + "\"");
        }
        setColumnIndex(columnIndex);
    }

    public SingleColumn(TableModel model, int column, ObjectGrouper grouper) {
        super(model, grouper);
        setColumnIndex(column);
    }

    public SingleColumn(TableModel model, int column, String name, ObjectGrouper grouper) {
        super(model, name, grouper);
        setColumnIndex(column);
    }

    public SingleColumn(TableModel model, String columnName, ObjectGrouper grouper) {
        super(model, grouper);
        int columnIndex = TableUtils.findColumnIndex(model, columnName);
        if (columnIndex == -1) {
            throw new IllegalArgumentException("There is no column in the table model that has the name \""
                + columnName + "\"");
        }
        setColumnIndex(columnIndex);
    }

    public SingleColumn(TableModel model, String columnName, String name, ObjectGrouper grouper) {
        super(model, name, grouper);
        int columnIndex = TableUtils.findColumnIndex(model, columnName);
        if (columnIndex == -1) {
            throw new IllegalArgumentException("There is no column in the table model that has the name \""
                + columnName + "\"");
        }
        setColumnIndex(columnIndex);
    }

    /**
     * Gets the column index in the table model.
     *
     * @return the column index of the table model.
     */
    public int getColumnIndex() {
        return _columnIndex;
    }

    /**
     * Sets the column index in the table model.
     *
     * @param columnIndex column index in the table model.
     */
    public void setColumnIndex(int columnIndex) {
        // Only -1 is refused; other negative or too-large indexes are stored and fail later when
        // the model is accessed.
        if (columnIndex == -1)
            throw new IllegalArgumentException("columnIndex cannot be -1");
        this._columnIndex = columnIndex;
        // A grouper is looked up only when none was supplied; the lookup uses getColumnClass() as
        // it stands now, because the class is updated further down.
        ObjectGrouper objectGrouper = this.getObjectGrouper();
        if (objectGrouper == null && getActualModel() instanceof GroupableTableModel) {
            GrouperContext context = ((GroupableTableModel) getActualModel()).getGrouperContext(columnIndex);
            if (context != null) {
                // The overridden setObjectGrouper also copies the grouper's converter context and
                // type and may set the name, so the grouper branch below repeats that work.
                setObjectGrouper(ObjectGrouperManager.getGrouper(getColumnClass(), context));
            }
        }
        // Re-read because the lookup above may have just installed a grouper.
        objectGrouper = this.getObjectGrouper();
        if (objectGrouper != null) {
            setConverterContext(objectGrouper.getConverterContext());
            setColumnClass(objectGrouper.getType());
        } else {
            if (getActualModel() instanceof ContextSensitiveTableModel) {
                // Row -1 is passed because no particular row is involved; the result becomes the
                // column-wide default context.
                ConverterContext converterContext =
                    ((ContextSensitiveTableModel) getActualModel()).getConverterContextAt(-1, columnIndex);
                EditorContext editorContext =
                    ((ContextSensitiveTableModel) getActualModel()).getEditorContextAt(-1, columnIndex);
                setConverterContext(converterContext);
                setEditorContext(editorContext);
            } else {
                // Clearing both contexts keeps them from carrying over from an earlier source
                // column.
                setConverterContext(null);
                setEditorContext(null);
            }
            setColumnClass(getActualModel().getColumnClass(columnIndex));
        }
        // A default name is built only when none has been set, so an explicit name passed to a
        // constructor is kept. For example, a source column "Date" with a grouper named "Year"
        // gives "Date (Year)".
        if (getColumnName() == null) {
            if (objectGrouper != null) {
                setColumnName(getActualModel().getColumnName(columnIndex) + " (" + getObjectGrouper().getName() + ")");
            } else {
                setColumnName(getActualModel().getColumnName(columnIndex));
            }
        }
    }

    /**
     * Sets a new object grouper. A non-null grouper also updates the converter context,
     * the column class and, if not yet set, the column name.
     */
    @Override
    public void setObjectGrouper(ObjectGrouper objectGrouper) {
        // The base class always records the grouper, but a null grouper leaves the converter
        // context, column class and name unchanged.
        super.setObjectGrouper(objectGrouper);
        if (objectGrouper == null) {
            return;
        }
        setConverterContext(objectGrouper.getConverterContext());
        setColumnClass(objectGrouper.getType());
        if (getColumnName() == null) {
            if (getObjectGrouper() != null) {
                setColumnName(getActualModel().getColumnName(getColumnIndex()) + " (" + getObjectGrouper().getName()
                    + ")");
            } else {
                setColumnName(getActualModel().getColumnName(getColumnIndex()));
            }
        }
    }

    /**
     * With a grouper, the raw model value is handed to getGroupValue, so callers see the group
     * value instead of the cell itself.
     */
    @Override
    public Object getValueAt(int rowIndex) {
        ObjectGrouper objectGrouper = this.getObjectGrouper();
        if (objectGrouper != null) {
            return getGroupValue(objectGrouper, getActualModel().getValueAt(rowIndex, getColumnIndex()));
        }
        else {
            return getActualModel().getValueAt(rowIndex, getColumnIndex());
        }
    }

    /**
     * With a grouper set, the write is dropped without notice; otherwise it goes straight to the
     * model cell at this column's index.
     */
    public void setValueAt(Object o, int rowIndex) {
        if (getObjectGrouper() == null) {
            getActualModel().setValueAt(o, rowIndex, getColumnIndex());
        }
    }

    /**
     * Without a grouper, editability is decided entirely by the actual model for that row and
     * column.
     */
    public boolean isCellEditable(int rowIndex) {
        if (getObjectGrouper() != null) // SingleColumn can never be editable
            // when used with grouper.
        {
            return false;
        }
        else {
            return getActualModel().isCellEditable(rowIndex, getColumnIndex());
        }
    }

    /**
     * The single source index is the only dependency this column reports.
     */
    @Override
    public int[] getDependingColumns() {
        return new int[] {getColumnIndex()};
    }

    /**
     * The grouper's type takes precedence over any per-cell class the model could give; without a
     * grouper, a ContextSensitiveTableModel is asked cell by cell and any other model falls back
     * to the base class.
     */
    @Override
    public Class<?> getCellClass(int rowIndex) {
        ObjectGrouper objectGrouper = this.getObjectGrouper();
        if (objectGrouper != null) {
            return objectGrouper.getType();
        }
        else {
            if (getActualModel() instanceof ContextSensitiveTableModel) {
                return ((ContextSensitiveTableModel) getActualModel()).getCellClassAt(rowIndex, getColumnIndex());
            }
            else {
                return super.getCellClass(rowIndex);
            }
        }
    }

    /**
     * This follows the same precedence as getCellClass: grouper first, then the model's per-cell
     * context, then the base class.
     */
    @Override
    public ConverterContext getConverterContext(int rowIndex) {
        ObjectGrouper objectGrouper = this.getObjectGrouper();
        if (objectGrouper != null) {
            return objectGrouper.getConverterContext();
        }
        else {
            if (getActualModel() instanceof ContextSensitiveTableModel) {
                return ((ContextSensitiveTableModel) getActualModel()).getConverterContextAt(rowIndex, getColumnIndex());
            }
            else {
                return super.getConverterContext(rowIndex);
            }
        }
    }

    /**
     * Unlike the class and converter lookups, there is no grouper branch here, so the model's
     * editor context is returned even when a grouper is set.
     */
    @Override
    public EditorContext getEditorContext(int rowIndex) {
        if (getActualModel() instanceof ContextSensitiveTableModel) {
            return ((ContextSensitiveTableModel) getActualModel()).getEditorContextAt(rowIndex, getColumnIndex());
        }
        else {
            return super.getEditorContext(rowIndex);
        }
    }
}
