// Stand-in for the outside component library.
package com.jidesoft.filter;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.MultipleValuesFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Turns filters into one string and back. A MultipleValuesFilter keeps its values as text through
 * {@link ObjectConverterManager} ("V", then per value its length, ':' and text, or '~' for null),
 * a NotFilter is "!" before its filter, other serializable filters are "S" and their serialized
 * form in Base64, and the rest "C" and their class, rebuilt through the no-argument constructor.
 */
public class FilterUtils {
    public static String getFilterPreference(Filter filter, Class<?> type, ConverterContext context) {
        if (filter == null) {
            return null;
        }
        if (filter instanceof NotFilter) {
            return "!" + getFilterPreference(((NotFilter) filter).getFilter(), type, context);
        }
        if (filter instanceof MultipleValuesFilter) {
            StringBuilder sb = new StringBuilder("V");
            for (Object value : ((MultipleValuesFilter) filter).getValues()) {
                String text = ObjectConverterManager.toString(value, type, context);
                sb.append(value == null ? "~" : text.length() + ":" + text);
            }
            return sb.toString();
        }
        if (filter instanceof Serializable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(filter);
                out.flush();
                return "S" + Base64.getEncoder().encodeToString(bytes.toByteArray());
            }
            catch (IOException e) {
                // not serializable after all: keep the class
            }
        }
        return "C" + filter.getClass().getName();
    }

    /**
     * The inverse of {@link #getFilterPreference}; null when the text cannot be read.
     */
    public static Filter setFilterPreference(String preference, Class<?> type, ConverterContext context) {
        if (preference == null || preference.isEmpty()) {
            return null;
        }
        String body = preference.substring(1);
        try {
            switch (preference.charAt(0)) {
                case '!':
                    Filter inner = setFilterPreference(body, type, context);
                    return inner == null ? null : new NotFilter(inner);
                case 'V':
                    List<Object> values = new ArrayList<>();
                    for (int i = 0; i < body.length(); ) {
                        if (body.charAt(i) == '~') {
                            values.add(null);
                            i++;
                            continue;
                        }
                        int colon = body.indexOf(':', i);
                        int end = colon + 1 + Integer.parseInt(body.substring(i, colon));
                        values.add(ObjectConverterManager.fromString(body.substring(colon + 1, end), type, context));
                        i = end;
                    }
                    return new MultipleValuesFilter(values.toArray());
                case 'S':
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(body)))) {
                        return (Filter) in.readObject();
                    }
                case 'C':
                    return (Filter) Class.forName(body).getConstructor().newInstance();
                default:
                    return null;
            }
        }
        catch (IOException | ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
