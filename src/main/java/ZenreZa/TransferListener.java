/*
 * A two-way contract between a transfer and its owner. The transfer asks the owner for its local
 * host and port. It reports exceptions, progress, received text, status and log lines back, and
 * hands over deferred codes, text, blocks and replies through the deliver methods.
 */
package ZenreZa;

/**
 * The owner of a LocalFileTransfer or a PendingCall: gives the local end to listen on and takes
 * the transfer's events and the deferred calls. Directions are 0 send and 1 receive.
 */
public interface TransferListener {
  String getLocalHost();

  int getLocalPort();

  void reportException(Exception e);

  void fireStartTransfer(int direction);

  void fireTransfer(int direction, long bytesTransferred, byte[] data);

  void fireEndTransfer(int direction);

  void fireTextReceived(String text, boolean tcpMode);

  void fireError(int errorCode, String description);

  void fireStatus(int status);

  void fireLog(String message);

  void deliverCode(int code);

  void deliverText(String host, String port, boolean secure, long timeout, String location);

  void deliverBlock(int code, long length, byte[] data);

  void deliverReply(int code);
}
