// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grouper.ObjectGrouper;

import java.io.Serializable;
import javax.swing.table.TableModel;

/**
 * A column whose values are calculated from the columns of a table model.
 */
public abstract class AbstractCalculatedColumn implements Serializable {
    private final TableModel _model;
    private String _columnName;
    private Class<?> _columnClass;
    private ObjectGrouper _objectGrouper;
    private ConverterContext _converterContext;
    private EditorContext _editorContext;

    protected AbstractCalculatedColumn(TableModel model) {
        this(model, null, (Class<?>) null);
    }

    protected AbstractCalculatedColumn(TableModel model, String name) {
        this(model, name, (Class<?>) null);
    }

    protected AbstractCalculatedColumn(TableModel model, String name, Class<?> type) {
        _model = model;
        _columnName = name;
        _columnClass = type;
    }

    protected AbstractCalculatedColumn(TableModel model, ObjectGrouper grouper) {
        this(model, null, grouper);
    }

    // The grouper is stored directly: the overridable setObjectGrouper must not run before the
    // subclass is set up.
    protected AbstractCalculatedColumn(TableModel model, String name, ObjectGrouper grouper) {
        this(model, name, (Class<?>) null);
        _objectGrouper = grouper;
    }

    public TableModel getActualModel() {
        return _model;
    }

    public ObjectGrouper getObjectGrouper() {
        return _objectGrouper;
    }

    public void setObjectGrouper(ObjectGrouper objectGrouper) {
        _objectGrouper = objectGrouper;
    }

    public Class<?> getColumnClass() {
        return _columnClass;
    }

    public void setColumnClass(Class<?> columnClass) {
        _columnClass = columnClass;
    }

    public void setConverterContext(ConverterContext converterContext) {
        _converterContext = converterContext;
    }

    public void setEditorContext(EditorContext editorContext) {
        _editorContext = editorContext;
    }

    public String getColumnName() {
        return _columnName;
    }

    public void setColumnName(String columnName) {
        _columnName = columnName;
    }

    protected Object getGroupValue(ObjectGrouper grouper, Object value) {
        return grouper == null ? value : grouper.getValue(value);
    }

    public abstract Object getValueAt(int row);

    /**
     * @return the model columns whose changes affect this column.
     */
    public abstract int[] getDependingColumns();

    public Class<?> getCellClass(int row) {
        return _columnClass;
    }

    public ConverterContext getConverterContext(int row) {
        return _converterContext;
    }

    public EditorContext getEditorContext(int row) {
        return _editorContext;
    }
}
