/*
 * Callbacks of a TFTP transfer: start, progress with bytes, percent and data, end, and errors.
 */
package ZenreZa;

/**
 * Receives the events of a TftpClient transfer. Direction 0 is an upload, 1 a download.
 */
public interface TftpListener {
  void fireStartTransfer(int direction);

  void fireTransfer(int direction, int bytesTransferred, int percentDone, byte[] text);

  void fireEndTransfer(int direction);

  void fireError(int errorCode, String description);
}
