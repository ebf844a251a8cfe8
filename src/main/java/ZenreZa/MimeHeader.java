/*
 * Stores one header. The name is fixed while the value can change, as it does when parseHeaders
 * appends folded lines.
 */
package ZenreZa;

/**
 * One message header: a name and its (unfolded) value.
 */
public class MimeHeader {
    private final String name;
    private String value;

    public MimeHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    /** Header names compare without regard to case. */
    public boolean nameEquals(String other) {
        // So "content-type" matches "Content-Type".
        return name.equalsIgnoreCase(other);
    }
}
