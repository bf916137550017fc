// Stand-in for the outside component library.
package com.jidesoft.comparator;

/**
 * Null-safe comparison of any two objects: nulls first, then Comparable when the classes agree,
 * then the text.
 */
public class ObjectComparatorManager {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object o1, Object o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        if (o1 instanceof Number && o2 instanceof Number && !(o1 instanceof Comparable && o1.getClass() == o2.getClass())) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        }
        if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
            try {
                return ((Comparable) o1).compareTo(o2);
            }
            catch (ClassCastException e) {
                // fall through to the text
            }
        }
        return o1.toString().compareTo(o2.toString());
    }
}
