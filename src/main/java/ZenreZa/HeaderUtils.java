/*
 * Parses RFC 822-style header text. parseHeaders splits the text into lines and uses getHeaderName
 * and getHeaderValue to tell header lines from folded continuation lines. It appends MimeHeader
 * objects to the caller's Vector.
 */
package ZenreZa;

import java.util.Vector;

/**
 * Splits header lines into names and values and header blocks into MimeHeader lists.
 */
public class HeaderUtils {
    /** The name before the colon; "" for a continuation line or a line without a colon. */
    public static String getHeaderName(String line) {
        int colon = line.indexOf(':');
        // A line that begins with a space or tab counts as a continuation even when it holds a
        // colon; "Subject : Hi" gives "Subject".
        if (line.length() == 0 || line.charAt(0) == ' ' || line.charAt(0) == '\t' || colon < 0)
            return "";
        return line.substring(0, colon).trim();
    }

    /** The value after the colon, or the whole text of a continuation line, trimmed. */
    public static String getHeaderValue(String line) {
        if (getHeaderName(line).length() == 0)
            return line.trim();
        // Only the first colon separates name from value: "X: a:b" gives "a:b".
        return line.substring(line.indexOf(':') + 1).trim();
    }

    public static boolean containsHeader(Vector headers, String name) {
        for (int i = 0; i < headers.size(); i++)
            if (((MimeHeader) headers.elementAt(i)).nameEquals(name))
                return true;
        return false;
    }

    /**
     * Adds a MimeHeader for each header in the text; continuation lines are joined to the value
     * before them with one space. Parsing stops at the first empty line.
     */
    public static void parseHeaders(Vector out, String text) {
        // CRLF is tried first, so it counts as one line break, not two.
        String[] lines = text.split("\r\n|\r|\n");
        MimeHeader last = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0)
                break;
            String name = getHeaderName(line);
            String value = getHeaderValue(line);
            if (name.length() > 0) {
                last = new MimeHeader(name, value);
                out.addElement(last);
            } else if (last != null && value.length() > 0) {
                last.setValue(last.getValue() + " " + value);
            }
        }
    }
}
