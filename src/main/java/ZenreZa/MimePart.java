/*
 * Holds one MIME part's header list and body for the MimeMessage that owns it. Content-Type and
 * its parameters, the disposition and the transfer encoding are read and written straight through
 * the header list by header, setHeader, param and setParam, so no separate copy can drift from it.
 * The body is decoded lazily: while bodyLength is positive, getBytes asks the owner to decode the
 * part from the loaded source, and setBody stops that by zeroing bodyLength.
 */
package ZenreZa;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * One part of a MIME message: its headers and its body. The typed properties are views onto the
 * headers; body holds the decoded or to-be-encoded bytes, and bodyStart/bodyLength locate the
 * encoded body in the source the message was loaded from.
 */
public class MimePart {
    byte[] body = ComponentBase.EMPTY_BYTES;
    long bodyStart = 0;
    long bodyLength = 0;
    private Vector headers = new Vector();
    private String filePath = "";
    private final MimeMessage owner;

    MimePart(boolean ignored, MimeMessage owner) {
        this.owner = owner;
    }

    public Vector getHeaders() { return headers; }

    /**
     * Replaces the headers with the given list, or adds them to it when replace is false; an empty
     * list (no header text) leaves them.
     */
    void setHeaders(Vector list, boolean replace, boolean isRoot) {
        // A non-empty list replaces the Vector itself, so later changes through this part show in
        // the caller's list; otherwise the entries are appended.
        if (replace && !list.isEmpty())
            headers = list;
        else
            headers.addAll(list);
    }

    private String header(String name) {
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            if (h.nameEquals(name))
                return h.getValue();
        }
        return "";
    }

    // An empty value removes the header.
    private void setHeader(String name, String value) {
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader h = (MimeHeader) headers.elementAt(i);
            if (h.nameEquals(name)) {
                // Only the first header with this name is changed or removed; later duplicates
                // stay.
                if (value.length() == 0)
                    headers.removeElementAt(i);
                else
                    h.setValue(value);
                return;
            }
        }
        if (value.length() > 0)
            headers.addElement(new MimeHeader(name, value));
    }

    // The value of a "; name=value" parameter of a header value, without quotes.
    private static String param(String value, String name) {
        String[] items = value.split(";");
        // items[0] is the value before the first ';', so it is skipped: for text/plain;
        // charset="utf-8", charset gives utf-8.
        for (int i = 1; i < items.length; i++) {
            int eq = items[i].indexOf('=');
            if (eq > 0 && items[i].substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = items[i].substring(eq + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
                    v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return "";
    }

    // Sets, replaces or (with an empty value) removes a parameter of a header.
    private void setParam(String headerName, String name, String value, boolean quote) {
        String[] items = header(headerName).split(";");
        // The header is rebuilt with the media type trimmed, the other parameters copied as they
        // were and the named one moved to the end: multipart/mixed; boundary=a; x=1 with boundary
        // b, quoted, becomes multipart/mixed; x=1; boundary="b".
        StringBuilder out = new StringBuilder(items[0].trim());
        for (int i = 1; i < items.length; i++) {
            int eq = items[i].indexOf('=');
            if (!(eq > 0 && items[i].substring(0, eq).trim().equalsIgnoreCase(name)))
                out.append(";").append(items[i]);
        }
        if (value.length() > 0)
            out.append("; ").append(name).append('=').append(quote ? "\"" + value + "\"" : value);
        setHeader(headerName, out.toString());
    }

    public String getContentType() {
        // An absent header gives "", since splitting "" gives one empty item.
        return header("Content-Type").split(";")[0].trim();
    }
    /** Sets the media type and keeps the parameters already set. */
    public void setContentType(String value) {
        String old = header("Content-Type");
        int semi = old.indexOf(';');
        // text/plain; charset=utf-8 set to text/html becomes text/html; charset=utf-8.
        setHeader("Content-Type", value + (semi >= 0 ? old.substring(semi) : ""));
    }
    public String getBoundary() { return param(header("Content-Type"), "boundary"); }
    public void setBoundary(String value) {
        // The boundary is quoted unless the owning message is set not to quote boundaries.
        setParam("Content-Type", "boundary", value, !owner.isDontQuoteBoundary());
    }
    public String getCharset() { return param(header("Content-Type"), "charset"); }
    public void setCharset(String value) { setParam("Content-Type", "charset", value, false); }
    public void setName(String value) { setParam("Content-Type", "name", value, true); }
    public void setDisposition(String value) { setHeader("Content-Disposition", value); }
    public String getEncoding() { return header("Content-Transfer-Encoding"); }
    public void setEncoding(String value) { setHeader("Content-Transfer-Encoding", value); }

    /** 1 quoted-printable, 2 base64, 0 any other encoding (copied as is). */
    public int getEncodingMode() {
        String e = getEncoding().trim();
        // Trimmed and compared without case: " BASE64 " gives 2.
        return e.equalsIgnoreCase("quoted-printable") ? 1 : e.equalsIgnoreCase("base64") ? 2 : 0;
    }
    public void setEncodingMode(int mode) {
        // Mode 0 writes "", which removes the header.
        setEncoding(mode == 1 ? "quoted-printable" : mode == 2 ? "base64" : "");
    }

    public String getFilePath() { return filePath; }
    public void setFilePath(String value) { filePath = value == null ? "" : value; }

    public void setBody(byte[] value) {
        body = value != null ? value : ComponentBase.EMPTY_BYTES;
        // Zeroing bodyLength stops getBytes from decoding the old source over the new bytes.
        bodyLength = 0;
    }

    /**
     * The decoded body; a part of a loaded message is decoded from its source first, and so is the
     * root (whose headers are the message's) as the only part, since its body holds the source.
     */
    public byte[] getBytes() {
        // The header check compares the two Vectors by identity, not with equals.
        if (bodyLength > 0 && (body.length == 0 || headers == owner.getHeaders()))
            owner.decodePart(this, false);
        return body;
    }

    /** The length of the body to write: the file's when a file path is set. */
    public int getLength() {
        // File.length gives 0 for a missing file.
        return filePath.length() > 0 ? (int) new File(filePath).length() : body.length;
    }

    /** Nothing hands a part a body stream, so bodies come from the file path or the bytes. */
    public InputStream getBodyStream() { return null; }
}
