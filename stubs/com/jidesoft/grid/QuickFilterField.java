// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.Filter;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A search field whose text and options make a {@link FieldFilter}. The property "filter" fires
 * whenever the filter is rebuilt.
 */
public class QuickFilterField extends JTextField {
    private boolean _caseSensitive;
    private boolean _fromStart;
    private boolean _fromEnd;
    private boolean _regexEnabled;
    private boolean _wildcardEnabled;
    private FieldFilter _filter;

    public QuickFilterField() {
        super(12);
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                rebuild();
            }

            public void removeUpdate(DocumentEvent e) {
                rebuild();
            }

            public void changedUpdate(DocumentEvent e) {
                rebuild();
            }
        });
    }

    private void rebuild() {
        FieldFilter old = _filter;
        String text = getText();
        _filter = text.isEmpty() ? null : new FieldFilter(text, _caseSensitive, _fromStart, _fromEnd, _regexEnabled, _wildcardEnabled);
        firePropertyChange("filter", old, _filter);
    }

    /**
     * @return the filter made from the text, or null while the text is empty.
     */
    public Filter getFilter() {
        return _filter;
    }

    public String getSearchingText() {
        return getText();
    }

    public void setSearchingText(String text) {
        setText(text);
    }

    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        _caseSensitive = caseSensitive;
        rebuild();
    }

    public boolean isFromStart() {
        return _fromStart;
    }

    public void setFromStart(boolean fromStart) {
        _fromStart = fromStart;
        rebuild();
    }

    public boolean isFromEnd() {
        return _fromEnd;
    }

    public void setFromEnd(boolean fromEnd) {
        _fromEnd = fromEnd;
        rebuild();
    }

    public boolean isRegexEnabled() {
        return _regexEnabled;
    }

    public void setRegexEnabled(boolean regexEnabled) {
        _regexEnabled = regexEnabled;
        rebuild();
    }

    public boolean isWildcardEnabled() {
        return _wildcardEnabled;
    }

    public void setWildcardEnabled(boolean wildcardEnabled) {
        _wildcardEnabled = wildcardEnabled;
        rebuild();
    }

    /**
     * Keeps the values whose text matches the searching text: anywhere, from the start, at the end
     * or whole, with * and ? as wildcards or as a regular expression when enabled.
     */
    public static class FieldFilter implements Filter, Serializable {
        private final String _text;
        private final boolean _fromStart;
        private final boolean _fromEnd;
        private final Pattern _pattern;

        public FieldFilter(String text, boolean caseSensitive, boolean fromStart, boolean fromEnd, boolean regex, boolean wildcard) {
            _text = text;
            _fromStart = fromStart;
            _fromEnd = fromEnd;
            String body;
            if (regex) {
                body = text;
            }
            else {
                StringBuilder sb = new StringBuilder();
                for (char c : text.toCharArray()) {
                    sb.append(wildcard && c == '*' ? ".*" : wildcard && c == '?' ? "." : Pattern.quote(String.valueOf(c)));
                }
                body = sb.toString();
            }
            String p = (fromStart ? "^" : "") + "(?:" + body + ")" + (fromEnd ? "$" : "");
            int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            Pattern pattern;
            try {
                pattern = Pattern.compile(p, flags);
            }
            catch (PatternSyntaxException e) {
                pattern = Pattern.compile(Pattern.quote(text), flags);
            }
            _pattern = pattern;
        }

        public String getSearchingText() {
            return _text;
        }

        public boolean isFromStart() {
            return _fromStart;
        }

        public boolean isFromEnd() {
            return _fromEnd;
        }

        public boolean isValueFiltered(Object value) {
            return !_pattern.matcher(ObjectConverterManager.toString(value, null, null)).find();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FieldFilter && _pattern.pattern().equals(((FieldFilter) o)._pattern.pattern())
                && _pattern.flags() == ((FieldFilter) o)._pattern.flags();
        }

        @Override
        public int hashCode() {
            return Objects.hash(_pattern.pattern(), _pattern.flags());
        }
    }
}
