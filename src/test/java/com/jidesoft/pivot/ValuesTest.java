/*
 * Checks ordering, equality and compound keys of the pivot's Values types. It covers DefaultValues
 * built from raw objects or from a chain of expandable values, SummaryValues holding wrapped and
 * summary entries, and the grand total types.
 */
package com.jidesoft.pivot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ValuesTest {
    @Test
    void defaultValuesOrderByCountThenValuesAndKeyByValue() {
        DefaultValues east9 = new DefaultValues(new Object[]{"East", 9});
        DefaultValues east10 = new DefaultValues(new Object[]{"East", 10});
        DefaultValues west = new DefaultValues(new Object[]{"West"});
        // 9 sorts before 10 as a number; compared as text, "10" would come first.
        assertTrue(east9.compareTo(east10) < 0, "numbers compare as numbers");
        // West has one value and East, 9 has two, so West sorts first even though its text is
        // greater.
        assertTrue(west.compareTo(east9) < 0, "fewer values sort first");
        assertEquals(0, east9.compareTo(new DefaultValues(new Object[]{"East", 9})));
        assertEquals(east9, new DefaultValues(new Object[]{"East", 9}));
        assertEquals(east9.hashCode(), new DefaultValues(new Object[]{"East", 9}).hashCode());

        DefaultExpandableValue parent = new DefaultExpandableValue("East");
        DefaultExpandableValue child = new DefaultExpandableValue("Widget");
        parent.addChild(child);
        // Built from the child alone, the values take in its parent chain: the key is East,
        // Widget, and they equal the flat form.
        DefaultValues chain = new DefaultValues(child);
        assertEquals(CompoundKey.newInstance(new Object[]{"East", "Widget"}), chain.toCompoundKey());
        assertEquals(new DefaultValues(new Object[]{"East", "Widget"}), chain);
        // A SummaryValue adds the object it holds, x, to the key.
        DefaultValues withSummary = new DefaultValues(new Value[]{parent, new DefaultExpandableValue(new SummaryValue("x", 1))});
        assertEquals(CompoundKey.newInstance(new Object[]{"East", "x"}), withSummary.toCompoundKey());
    }

    @Test
    void summaryValuesKeyDropsTheWrapperOfTheSameOriginal() {
        DefaultExpandableValue a = new DefaultExpandableValue("a");
        DefaultExpandableValue x = new DefaultExpandableValue("x");
        // The wrapper around x and the summary of that same x give one key entry, so the key is a,
        // x. A separate x of the same text keeps all three entries.
        SummaryValues same = new SummaryValues(new Value[]{a, new ValueWrapper(x), new SummaryValue(x, 1)});
        assertEquals(CompoundKey.newInstance(new Object[]{"a", "x"}), same.toCompoundKey());
        SummaryValues other = new SummaryValues(new Value[]{a, new ValueWrapper(x), new SummaryValue(new DefaultExpandableValue("x"), 1)});
        assertEquals(3, other.toCompoundKey().getKeyCount());
        // The same values in different Values classes are not equal.
        assertNotEquals(new SummaryValues(new Value[]{a}), new DefaultValues(new Value[]{a}));
    }

    @Test
    void grandTotalValuesAreAllEqual() {
        // Any two instances are equal, but none equals null or a dummy value.
        assertEquals(new GrandTotalValue(), new GrandTotalValue());
        assertNotEquals(new GrandTotalValue(), null);
        assertNotEquals(new GrandTotalValue(), new DummyValue());
        assertEquals(new GrandTotalValues(), new GrandTotalValues());
        assertNotEquals(new GrandTotalValues(), new DummyValues());
    }
}
