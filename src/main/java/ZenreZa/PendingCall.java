/*
 * Stores one deferred call to a TransferListener and replays it later through execute, which
 * dispatches on the pending number and then wakes threads waiting on the lock object passed in.
 * Each queue method fills the fields that its call reads and then sets pending. The code field is
 * shared by the code, block and reply calls. The data array starts as ComponentBase.EMPTY_BYTES
 * rather than null.
 */
package ZenreZa;

/**
 * Holds at most one deferred listener call; pending picks which (0 none, 1 code, 2 text, 3 block,
 * 4 reply). Queueing again before execute overwrites the earlier call.
 */
class PendingCall {
  private TransferListener target = null;
  private Object lock = null;
  private int pending = 0;

  private int code = 0;

  private String host = "";
  private String port = "";
  private boolean secure = false;
  private long timeout = 0;
  private String location = "";

  private long length = 0;
  private byte[] data = ComponentBase.EMPTY_BYTES;

  PendingCall(TransferListener pendingTarget, Object pendingLock) {
    this.target = pendingTarget;
    this.lock = pendingLock;
  }

  void execute() {
    int call = this.pending;
    // Clearing pending before dispatching means a call that the listener queues from inside its
    // own callback stays pending instead of being erased afterwards.
    this.pending = 0;

    switch(call) {
      case 1:
        this.target.deliverCode(this.code);
        break;
      case 2:
        this.target.deliverText(this.host, this.port,
          this.secure, this.timeout, this.location);
        break;
      case 3:
        this.target.deliverBlock(this.code, this.length, this.data);
        break;
      case 4:
        this.target.deliverReply(this.code);
        break;
      default:
        break;
    }
    // Waiters on lock are woken even when nothing was pending.
    HostNameResolver.notifyWaiters(this.lock);
  }

  /**
   * True both before anything is queued and after execute has run.
   */
  boolean isIdle() {
    return (this.pending == 0);
  }

  void queueCode(int option) {
    this.code = option;
    this.pending = 1;
  }

  void queueText(String host, String port,
    boolean secure, long timeout, String location) {
    this.host = host;
    this.port = port;
    this.secure = secure;
    this.timeout = timeout;
    this.location = location;
    this.pending = 2;
  }

  /**
   * The array is stored as given, so a later change by the caller to its contents shows up when
   * execute delivers it.
   */
  void queueBlock(int code, long length, byte[] data) {
    this.code = code;
    this.length = length;
    this.data = data;
    this.pending = 3;
  }

  void queueReply(int code) {
    this.code = code;
    this.pending = 4;
  }
}
