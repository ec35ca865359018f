/*
 * Wraps a pull parser over a Reader and offers typed reads of the current element's attributes,
 * plus checks on the current event. Callers advance with next, which returns the same reader so
 * calls can chain. They then test isStartTagNamed, isEndTagNamed or isTextEvent before reading
 * attributes or text. Parser exceptions raised inside the event checks and inside next are caught
 * there, so those methods never throw them to the caller.
 */
package app.util2;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlAttrReader {

    /**
     * Created on first use and shared by every reader; if creation fails it stays null, and the
     * next create tries again.
     */
    private static XmlPullParserFactory parserFactory;

    public static XmlAttrReader create(Reader reader) {
        XmlPullParser parser = null;
        if (parserFactory == null) {
            try {
                parserFactory = XmlPullParserFactory.newInstance();
            } catch (XmlPullParserException e) {
                parserFactory = null;
            }
        }
        try {
            if (parserFactory!=null) {
                parser = parserFactory.newPullParser();
                parser.setInput(reader);
            }
        } catch (XmlPullParserException e) {
            parser = null;
        }
        // Returns null rather than throwing when no factory or parser could be made, or when the
        // parser rejected the input.
        return parser==null ? null : new XmlAttrReader(parser);
    }

    private final XmlPullParser parser;

    private XmlAttrReader(XmlPullParser parser) {
        this.parser = parser;
    }

    public boolean getBooleanAttribute(String name, boolean defVal) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? Boolean.parseBoolean(value) : defVal;
    }

    /**
     * A value containing a slash is read as a fraction, so "30000/1001" gives about 29.97, while a
     * plain value is parsed directly. A malformed number throws NumberFormatException.
     */
    public double getDoubleAttribute(String name, double defVal) {
        String value = parser.getAttributeValue(null, name);
        if (value != null) {
            int i = value.indexOf("/");
            if (i >= 0) {
                String value1 = value.substring(0, i);
                String value2 = value.substring(i + 1);
                return Double.valueOf(value1) / Double.valueOf(value2);
            } else {
                return Double.parseDouble(value);
            }
        }
        return defVal;
    }

    public int getIntAttribute(String name, int defValue) {
        String value = parser.getAttributeValue(null, name);
        // A value that is present but not numeric throws NumberFormatException; only an absent
        // attribute yields the default.
        return value != null ? Integer.parseInt(value) : defValue;
    }

    public long getLongAttribute(String name, long defValue) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? Long.parseLong(value) : defValue;
    }

    public String getAttribute(String name) {
        return parser.getAttributeValue(null, name);
    }

    public String getAttributeOrDefault(String name, String defValue) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : defValue;
    }

    public String getText() {
        return parser.getText();
    }

    public boolean isEndTagNamed(String name) {
        boolean req = false;
        try {
            req = parser.getEventType()==XmlPullParser.END_TAG && parser.getName().equals(name);
        } catch (XmlPullParserException e) {
        }
        return req;
    }

    public boolean isStartTagNamed(String name) {
        boolean req = false;
        try {
            req = parser.getEventType()==XmlPullParser.START_TAG && parser.getName().equals(name);
        } catch (XmlPullParserException e) {
        }
        return req;
    }

    public boolean isTextEvent() {
        boolean req = false;
        try {
            req = parser.getEventType()==XmlPullParser.TEXT;
        } catch (XmlPullParserException e) {
        }
        return req;
    }

    public XmlAttrReader next() {
        try {
            parser.next();
        } catch (IOException | XmlPullParserException e) {
        }
        return this;
    }
}
