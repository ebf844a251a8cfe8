package ZenreZa;

/**
 * Base of the engines and codecs: a ComponentBase whose lock may be left to the layer itself.
 * lock and syncObject are one object.
 */
public class SocketLayer extends ComponentBase {

  protected Object lock;

  /** A null lock gives the layer a lock of its own. */
  public SocketLayer(Object lock) {
    super(lock != null ? lock : new Object());
    this.lock = syncObject;
  }
}
