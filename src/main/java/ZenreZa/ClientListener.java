/*
 * Declares the callbacks a POP client raises for connection status, transfer start, progress and
 * end, errors, message list lines, protocol trail text and message headers.
 */
package ZenreZa;

/**
 * Events of PopClient.
 */
public interface ClientListener {
    void fireConnectionStatus(String event, int code, String description);
    void fireStartTransfer(int direction);
    void fireTransfer(int direction, long bytes, int percent, byte[] text, boolean eol);
    void fireEndTransfer(int direction);
    void fireError(int code, String description);
    /** One line of a list (size, uid empty) or of a uidList (uid, size 0). */
    void fireMessageList(int messageNumber, String uid, int size);
    void firePITrail(int direction, String text);
    void fireHeader(String name, String value);
}
