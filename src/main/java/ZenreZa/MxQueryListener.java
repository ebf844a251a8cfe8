/*
 * Callback contract for an MX lookup: results arrive through fireResponse, and failures through
 * fireError with a code and a text.
 */
package ZenreZa;

/**
 * Receives the events of an MxQuery: one response per MX record found (or one carrying the error
 * code), and errors.
 */
public interface MxQueryListener {
  void fireResponse(int id, String domain, String mxHost, int preference, int timeToLive, int code,
      String message, boolean local);

  void fireError(int errorCode, String description);
}
