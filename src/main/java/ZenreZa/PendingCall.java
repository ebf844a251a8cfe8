package ZenreZa;

/**
 * Holds at most one deferred listener call; fixWhat picks which (0 none, 1 code, 2 text, 3 block,
 * 4 reply). Queueing again before execute overwrites the earlier call.
 */
class PendingCall {
  private TransferListener fixTarget = null;
  private Object fixLock = null;
  private int fixWhat = 0;

  private int code = 0;

  private String host = "";
  private String port = "";
  private boolean secure = false;
  private long timeout = 0;
  private String location = "";

  private long length = 0;
  private byte[] data = ComponentBase.EMPTY_BYTES;

  PendingCall(TransferListener pendingTarget, Object pendingLock) {
    this.fixTarget = pendingTarget;
    this.fixLock = pendingLock;
  }

  void execute() {
    int temp = this.fixWhat;
    // Cleared before dispatch, so a call queued from inside the listener survives and is not wiped
    // afterwards.
    this.fixWhat = 0;

    switch(temp) {
      case 1:
        this.fixTarget.deliverCode(this.code);
        break;
      case 2:
        this.fixTarget.deliverText(this.host, this.port,
          this.secure, this.timeout, this.location);
        break;
      case 3:
        this.fixTarget.deliverBlock(this.code, this.length, this.data);
        break;
      case 4:
        this.fixTarget.deliverReply(this.code);
        break;
      default:
        break;
    }
    // Waiters on fixLock are woken even when nothing was pending.
    HostNameResolver.notifyWaiters(this.fixLock);
  }

  boolean isIdle() {
    return (this.fixWhat == 0);
  }

  void queueCode(int option) {
    this.code = option;
    this.fixWhat = 1;
  }

  void queueText(String host, String port,
    boolean secure, long timeout, String location) {
    this.host = host;
    this.port = port;
    this.secure = secure;
    this.timeout = timeout;
    this.location = location;
    this.fixWhat = 2;
  }

  void queueBlock(int code, long length, byte[] data) {
    this.code = code;
    this.length = length;
    this.data = data;
    this.fixWhat = 3;
  }

  void queueReply(int code) {
    this.code = code;
    this.fixWhat = 4;
  }
}
