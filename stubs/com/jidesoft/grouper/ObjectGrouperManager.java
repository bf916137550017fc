// Stand-in for the outside component library.
package com.jidesoft.grouper;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry of groupers keyed by class and context.
 */
public class ObjectGrouperManager {
    private static final Map<Class<?>, Map<GrouperContext, ObjectGrouper>> GROUPERS = new HashMap<>();

    public static synchronized void registerGrouper(Class<?> type, ObjectGrouper grouper, GrouperContext context) {
        GROUPERS.computeIfAbsent(type, c -> new HashMap<>()).put(context, grouper);
    }

    /**
     * @return the grouper registered for the type or its nearest superclass with that context,
     * else null. A null type matches a grouper of any type.
     */
    public static synchronized ObjectGrouper getGrouper(Class<?> type, GrouperContext context) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Map<GrouperContext, ObjectGrouper> map = GROUPERS.get(c);
            if (map != null && map.get(context) != null) {
                return map.get(context);
            }
        }
        if (type == null) {
            for (Map<GrouperContext, ObjectGrouper> map : GROUPERS.values()) {
                if (map.get(context) != null) {
                    return map.get(context);
                }
            }
        }
        return null;
    }
}
