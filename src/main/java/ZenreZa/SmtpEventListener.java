/*
 * Declares the callbacks an SMTP engine makes to its owner: connection status, transfer start,
 * progress and end, errors, the protocol trail and expansions.
 */
package ZenreZa;

/**
 * Events of SmtpClient.
 */
public interface SmtpEventListener {
    void fireConnectionStatus(String event, int code, String description);
    void fireStartTransfer(int direction);
    void fireTransfer(int direction, long bytes, int percent);
    void fireEndTransfer(int direction);
    void fireError(int code, String description);
    void firePITrail(int direction, String text);
    void fireExpand(String recipient);
}
