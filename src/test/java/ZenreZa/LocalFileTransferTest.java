/*
 * Runs LocalFileTransfer as a listener on a local socket, with a TransferListener that records
 * each callback as a string. One test receives bytes from a connecting peer into an output stream.
 * The other sends data and makes the progress callback throw, then checks that the failure is
 * reported before the end event. Mode and stream are set before listening starts, and the port to
 * connect to is read back from the transfer.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** A listening LocalFileTransfer takes a connection and stores what the peer sends. */
public class LocalFileTransferTest {
  /**
   * Filled by callbacks that may run on the transfer's own threads, so all writes go through this
   * list's monitor, which awaitEvent also waits on.
   */
  private final List<String> events = new ArrayList<>();

  private final TransferListener owner = new TransferListener() {
    public String getLocalHost() { return "127.0.0.1"; }
    public int getLocalPort() { return 0; }
    public void reportException(Exception e) { event("exception " + e); }
    public void fireStartTransfer(int direction) { event("start " + direction); }
    public void fireTransfer(int direction, long bytes, byte[] data) {
      event("transfer " + direction + " " + bytes);
      // Throwing only when sending, direction 0, gives the second test its failing progress
      // handler and leaves receiving unaffected.
      if (direction == 0)
        throw new IllegalStateException("progress handler failed");
    }
    public void fireEndTransfer(int direction) { event("end " + direction); }
    public void fireTextReceived(String text, boolean tcpMode) { event("text " + text); }
    public void fireError(int code, String description) { event("error " + code); }
    public void fireStatus(int status) { }
    public void fireLog(String message) { }
    public void deliverCode(int code) { }
    public void deliverText(String host, String port, boolean secure, long timeout, String location) { }
    public void deliverBlock(int code, long length, byte[] data) { }
    public void deliverReply(int code) { }
  };

  private void event(String e) {
    synchronized (events) {
      events.add(e);
      // notifyAll wakes awaitEvent, so it need not wait out its 100 ms poll.
      events.notifyAll();
    }
  }

  private void awaitEvent(String e) throws InterruptedException {
    synchronized (events) {
      // Waits at most 20 seconds and then returns without failing; the assertions that follow
      // report any missing event.
      for (long end = System.currentTimeMillis() + 20000; !events.contains(e) && System.currentTimeMillis() < end; )
        events.wait(100);
    }
  }

  @Test
  public void receivesAStreamOverAnAcceptedConnection() throws Exception {
    LocalFileTransfer transfer = new LocalFileTransfer(owner, new Object());
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    transfer.setMode(LocalFileTransfer.MODE_RECEIVING_DATA);
    transfer.setOutput(file);
    transfer.setListening(true);
    try (Socket peer = new Socket("127.0.0.1", transfer.getLocalPort())) {
      OutputStream out = peer.getOutputStream();
      // The peer writes and then closes the socket at the end of the try block, which ends the
      // stream the transfer reads.
      out.write("file data".getBytes("ISO-8859-1"));
      transfer.resume();
    }
    awaitEvent("end 1");
    transfer.setListening(false);
    assertFalse(transfer.isListening());
    assertEquals("file data", file.toString("ISO-8859-1"));
    assertEquals("start 1", events.get(0));
    assertEquals("end 1", events.get(events.size() - 1));
  }

  /** A send whose progress handler fails reports that failure before its end event. */
  @Test
  public void aFailedSendReportsItsError() throws Exception {
    LocalFileTransfer transfer = new LocalFileTransfer(owner, new Object());
    transfer.setMode(LocalFileTransfer.MODE_SENDING_DATA);
    transfer.setInput(new ByteArrayInputStream("file data".getBytes("ISO-8859-1")));
    transfer.setListening(true);
    try (Socket peer = new Socket("127.0.0.1", transfer.getLocalPort())) {
      transfer.resume();
      awaitEvent("end 0");
    }
    transfer.setListening(false);
    // The exception arrives through reportException before the end event, and no error event
    // appears.
    assertEquals(Arrays.asList("start 0", "transfer 0 9",
        "exception java.lang.IllegalStateException: progress handler failed", "end 0"), events);
  }
}
