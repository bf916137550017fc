// Stand-in for the outside component library.
package com.jidesoft.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A registry of converters keyed by class and context. Without a registered converter, numbers,
 * booleans, enums, dates, strings and types with a static parse(CharSequence) (java.time) are
 * converted so that toString and fromString round-trip.
 */
public class ObjectConverterManager {
    private static final Map<Class<?>, Map<ConverterContext, ObjectConverter>> CONVERTERS = new HashMap<>();
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS";

    public static synchronized void registerConverter(Class<?> clazz, ObjectConverter converter, ConverterContext context) {
        CONVERTERS.computeIfAbsent(clazz, c -> new HashMap<>()).put(context == null ? ConverterContext.DEFAULT_CONTEXT : context, converter);
    }

    /**
     * @return the converter registered for the class and context, else the one for the class
     * and the default context, else null.
     */
    private static synchronized ObjectConverter getConverter(Class<?> clazz, ConverterContext context) {
        Map<ConverterContext, ObjectConverter> map = CONVERTERS.get(clazz);
        if (map == null) {
            return null;
        }
        ObjectConverter converter = map.get(context == null ? ConverterContext.DEFAULT_CONTEXT : context);
        return converter != null ? converter : map.get(ConverterContext.DEFAULT_CONTEXT);
    }

    public static String toString(Object value, Class<?> type, ConverterContext context) {
        ObjectConverter converter = getConverter(type != null ? type : value == null ? null : value.getClass(), context);
        if (converter != null && converter.supportToString(value, context)) {
            return converter.toString(value, context);
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0 && c.get(Calendar.MILLISECOND) == 0;
            return new SimpleDateFormat(midnight ? DATE : DATE_TIME).format((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    /**
     * The inverse of toString. Null text gives null; unparseable text gives null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object fromString(String text, Class<?> type, ConverterContext context) {
        ObjectConverter converter = getConverter(type, context);
        if (converter != null && converter.supportFromString(text, context)) {
            return converter.fromString(text, context);
        }
        if (text == null || type == null || type == String.class || type == Object.class) {
            return text;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        type = wrap(type);
        try {
            if (type == Boolean.class) {
                return Boolean.valueOf(s);
            }
            if (type == Character.class) {
                return s.charAt(0);
            }
            if (type.isEnum()) {
                return Enum.valueOf((Class<Enum>) type, s);
            }
            if (Date.class.isAssignableFrom(type)) {
                Date d = new SimpleDateFormat(s.length() > DATE.length() ? DATE_TIME : DATE).parse(s);
                return type == Date.class ? d : type.getConstructor(long.class).newInstance(d.getTime());
            }
            if (Number.class.isAssignableFrom(type)) {
                return type.getConstructor(String.class).newInstance(s);
            }
            // other types whose toString is read back by a static parse, e.g. java.time
            return type.getMethod("parse", CharSequence.class).invoke(null, s);
        }
        catch (ParseException | ReflectiveOperationException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class
            : type == float.class ? Float.class : type == boolean.class ? Boolean.class : type == short.class ? Short.class
            : type == byte.class ? Byte.class : Character.class;
    }
}
