/*
 * Drives a single TCP connection through a TcpClient engine created in the constructor, whose
 * callbacks are overridden to call this object's fire methods. Each fire method builds a fresh
 * event object, fills its public fields and hands it to the one stored listener, catching whatever
 * the listener throws except in error. Public operations first run a one-time runtime licence
 * check, then delegate to the engine and rethrow its ProtocolException as TelteTixException. Add
 * the listener before connect, because events fired while none is set are dropped.
 */
package teltetix;

import ZenreZa.LicenseChecker;
import ZenreZa.ProtocolException;
import ZenreZa.TcpClient;

import android.util.Log;

/**
 * A TCP connection on a TcpClient engine in raw mode, forwarding the engine's events to at most
 * one IpportEventListener. The events arrive on the engine's own threads: connected (then
 * readyToSend, after a successful connect) on the connecting thread, dataIn and disconnected on
 * the reader thread.
 */
public class Ipport
{
  /**
   * Only assigned in the constructor; every public operation and property read goes through it.
   */
  private TcpClient engine = null;

  /**
   * Null until a listener is added; while it is null every fire method returns without building an
   * event, so those events are lost.
   */
  private IpportEventListener eventListener = null;

  /**
   * Handed unchanged to the licence check; null when never set or after "-".
   */
  private String licenseKey = null;
  /**
   * Once true, connect, disconnect and send skip the runtime key check.
   */
  private boolean licenseChecked = false;

  public Ipport() {
    // The engine is subclassed anonymously so that its callbacks land in this object's fire
    // methods; this object is passed as both constructor arguments.
    engine = new TcpClient(this, this) {
      @Override
      public void onConnected(int statusCode, String description) {
        // connected fires for every result and readyToSend follows only for status 0, so a
        // listener always sees connected first and a failed connect gets no readyToSend.
        fireConnected(statusCode, description);
        if (statusCode == 0)
          fireReadyToSend();
      }

      @Override
      public void onConnectionStatus(String connectionEvent, int statusCode, String description, String param) {
        // connectionEvent and param are not passed on; the Ipport event carries only the code and
        // description.
        fireConnectionStatus(statusCode, description);
      }

      @Override
      public void onData(byte[] data, boolean eol) {
        // The eol flag is not passed on; the listener receives only the bytes.
        fireDataIn(data);
      }

      @Override
      public void onDisconnected(int statusCode, String description) {
        fireDisconnected(statusCode, description);
      }

      @Override
      public void fireError(int errorCode, String description) {
        // Qualified with Ipport.this because this override shares the name; an unqualified call
        // would recurse into itself.
        Ipport.this.fireError(errorCode, description);
      }
    };
    // Line mode is turned off once, here, before any connect can run.
    engine.setLineMode(false);
  }

  public void setRuntimeLicense(String arg) {
    // Null or empty input leaves the stored key unchanged; "-" clears it.
    if (arg != null && arg.length() > 0) {
      // The order of the two tests matters: "-" is first stored here and then cleared below. E.g.
      // "abc" stores abc, a later "" keeps abc, a later "-" leaves null. A key set after a
      // successful check is never checked, since licenseChecked stays true.
      licenseKey = arg;
    }
    if ("-".equals(arg)) {
      licenseKey = null;
    }
  }

  /**
   * With no context to show an evaluation notice in, a failed check throws its RuntimeException
   * to the caller, and the next operation checks again.
   */
  private void checkLicense() {
    if (!licenseChecked) {
      try {
        // The flag below is set only when this returns normally, so one success covers every later
        // call on this object.
        LicenseChecker.checkRuntimeKey(53, Ipport.class, licenseKey);
      } catch (RuntimeException e) {
        Log.e("Ipport", e.getMessage());
        throw e;
      }
      licenseChecked = true;
    }
  }

  /** While connected, the dotted address of the local end. */
  public String getLocalHost() { return engine.getLocalHost(); }

  /**
   * Read from the engine on each call; nothing is cached here.
   */
  public int getLocalPort() { return engine.getLocalPort(); }

  public boolean isConnected() { return engine.isConnected(); }

  /** Connects to host on port; a failure is reported through connected and thrown. */
  public void connect(String host, int port) throws TelteTixException {
    // Runs before the engine is touched, so an unlicensed call throws without starting a connect.
    checkLicense();
    try {
      // A ProtocolException is rewrapped so callers see only TelteTixException, with the engine's
      // message and the original kept as cause.
      engine.connect(host, port);
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

  /** Closes the connection; nothing happens when none is open. */
  public void disconnect() throws TelteTixException {
    checkLicense();
    try {
      // Closing maps onto the engine's interrupt call.
      engine.interrupt();
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

  public void send(byte[] data) throws TelteTixException {
    checkLicense();
    try {
      // The bytes go to the engine unchanged; no line ending is added here.
      engine.send(data);
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

  // ************************************************************************
  // Event Firing Methods
  // ************************************************************************

  /**
   * A listener exception becomes error event -1 for the listener; one thrown by the error
   * handler itself is dropped.
   */
  private void listenerFailed(Throwable t) {
    try {
      // E.g. a listener whose dataIn throws with message "bad" receives error(-1, "External
      // application error: bad"); a null message gives "External application error: null".
      fireError(-1, "External application error: " + t.getMessage());
    } catch (Throwable ignored) {
    }
  }

  void fireConnected(int statusCode, String description) {
    if (eventListener != null) {
      IpportConnectedEvent e = new IpportConnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        // Any Throwable, Errors included, is caught so it does not unwind into the engine thread
        // that fired the event.
        eventListener.connected(e);
      } catch (Throwable t) { listenerFailed(t); }
    }
  }

  void fireConnectionStatus(int statusCode, String description) {
    if (eventListener != null) {
      IpportConnectionStatusEvent e = new IpportConnectionStatusEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      } catch (Throwable t) { listenerFailed(t); }
    }
  }

  void fireDataIn(byte[] text) {
    if (eventListener != null) {
      IpportDataInEvent e = new IpportDataInEvent(this);
      // The array is stored here without copying.
      e.text = text;
      try {
        eventListener.dataIn(e);
      } catch (Throwable t) { listenerFailed(t); }
    }
  }

  void fireDisconnected(int statusCode, String description) {
    if (eventListener != null) {
      IpportDisconnectedEvent e = new IpportDisconnectedEvent(this);
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.disconnected(e);
      } catch (Throwable t) { listenerFailed(t); }
    }
  }

  void fireError(int errorCode, String description) {
    if (eventListener != null) {
      IpportErrorEvent e = new IpportErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      // Unlike the other fire methods, this call is not wrapped, so an exception from the
      // listener's error goes back to whoever called fireError; inside listenerFailed it is
      // swallowed.
      eventListener.error(e);
    }
  }

  void fireReadyToSend() {
    if (eventListener != null) {
      try {
        // The event carries no fields beyond its source.
        eventListener.readyToSend(new IpportReadyToSendEvent(this));
      } catch (Throwable t) { listenerFailed(t); }
    }
  }

  // ************************************************************************
  // Event Handling Methods
  // ************************************************************************

  public synchronized void addIpportEventListener(IpportEventListener listener) throws java.util.TooManyListenersException {
    // Only one listener is kept; adding one replaces the previous one.
    eventListener = listener;
  }
}
