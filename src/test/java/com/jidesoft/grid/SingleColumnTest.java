/*
 * Tests SingleColumn, a one-column view of a source table model column chosen by index or by name,
 * optionally renamed or passed through an ObjectGrouper. Each test builds its own two-row
 * Amount/Date model from model(). The tests check the column name, the depending columns, writes
 * through to the model, grouped values and their read-only behaviour, and rejection of unknown
 * column names.
 */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grouper.GrouperContext;
import com.jidesoft.grouper.ObjectGrouper;
import com.jidesoft.grouper.ObjectGrouperManager;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.*;

class SingleColumnTest {
    /**
     * Maps a LocalDate to its year as an Integer and null to null. Its name "Year" is appended to
     * the column name in brackets, as in "Date (Year)".
     */
    static final ObjectGrouper YEAR = new ObjectGrouper() {
        public Object getValue(Object value) {
            return value == null ? null : ((LocalDate) value).getYear();
        }

        public String getName() {
            return "Year";
        }

        public Class<?> getType() {
            return Integer.class;
        }

        public ConverterContext getConverterContext() {
            return null;
        }
    };

    /**
     * Row 0 is (10, 2021-03-04) and row 1 is (20, 2022-05-06). A new model is built per call, so a
     * write in one test cannot reach another.
     */
    static DefaultTableModel model() {
        return new DefaultTableModel(new Object[][]{{10, LocalDate.of(2021, 3, 4)}, {20, LocalDate.of(2022, 5, 6)}},
            new Object[]{"Amount", "Date"});
    }

    @Test
    void mirrorsModelColumnByIndexAndByName() {
        DefaultTableModel model = model();
        SingleColumn byIndex = new SingleColumn(model, 1);
        // The third argument replaces the model's column name "Amount" with "Total".
        SingleColumn byName = new SingleColumn(model, "Amount", "Total");
        assertEquals("Date", byIndex.getColumnName());
        assertEquals("Total", byName.getColumnName());
        assertArrayEquals(new int[]{1}, byIndex.getDependingColumns());
        // The write lands in model row 1, column 0, the Amount column the view mirrors.
        byName.setValueAt(30, 1);
        assertEquals(30, model.getValueAt(1, 0));
        assertEquals(LocalDate.of(2021, 3, 4), byIndex.getValueAt(0));
    }

    @Test
    void groupsValuesThroughTheGrouper() {
        SingleColumn column = new SingleColumn(model(), "Date", YEAR);
        assertEquals("Date (Year)", column.getColumnName());
        assertEquals(Integer.class, column.getColumnClass());
        assertEquals(2022, column.getValueAt(1));
        // A grouped column is not editable, and setValueAt leaves the value unchanged: row 0 still
        // reads 2021 after writing a 1999 date.
        assertFalse(column.isCellEditable(0));
        column.setValueAt(LocalDate.of(1999, 1, 1), 0);
        assertEquals(2021, column.getValueAt(0));
    }

    @Test
    void takesTheGrouperFromAGroupableModel() {
        // Registers YEAR for LocalDate under the context "year", the same context the model below
        // returns for its column.
        ObjectGrouperManager.registerGrouper(LocalDate.class, YEAR, new GrouperContext("year"));
        class Groupable extends DefaultTableModel implements GroupableTableModel {
            Groupable() {
                super(new Object[][]{{LocalDate.of(2020, 1, 1)}}, new Object[]{"Date"});
            }

            public GrouperContext getGrouperContext(int column) {
                return new GrouperContext("year");
            }
        }
        // No grouper is passed here. It comes from the model's GrouperContext and the registration
        // above, which is why the name and the value are grouped.
        SingleColumn column = new SingleColumn(new Groupable(), 0);
        assertEquals("Date (Year)", column.getColumnName());
        assertEquals(2020, column.getValueAt(0));
    }

    @Test
    void rejectsUnknownColumnName() {
        // An unknown name throws in both the plain and the grouper constructors.
        assertThrows(IllegalArgumentException.class, () -> new SingleColumn(model(), "Nope"));
        assertThrows(IllegalArgumentException.class, () -> new SingleColumn(model(), "Nope", YEAR));
    }
}
