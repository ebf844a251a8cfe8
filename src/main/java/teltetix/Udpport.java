/*
 * Drives a UDP port through a DatagramClient engine built in the constructor, whose packet and
 * error callbacks are overridden to call this object's fire methods. Each fire method builds a
 * fresh event, fills its fields and passes it to the one stored listener, catching any failure
 * except in error. setActive and send run a one-time runtime licence check first, and every engine
 * ProtocolException is rethrown as TelteTixException. Add the listener before setActive(true), or
 * its readyToSend event is dropped.
 */
package teltetix;

import ZenreZa.DatagramClient;
import ZenreZa.LicenseChecker;
import ZenreZa.ProtocolException;

import android.util.Log;

/**
 * A UDP port on a DatagramClient engine, forwarding the engine's events to at most one
 * UdpportEventListener. readyToSend follows a successful activation on the activating thread;
 * dataIn and error arrive on the engine's receive thread.
 */
public class Udpport
{
  /**
   * Only assigned in the constructor; all properties and operations delegate to it.
   */
  private DatagramClient engine = null;

  /**
   * Null until a listener is added; while it is null the fire methods build nothing and events are
   * lost.
   */
  private UdpportEventListener eventListener = null;

  /**
   * Handed unchanged to the licence check; null when never set or after "-".
   */
  private String licenseKey = null;
  /**
   * Once true, setActive and send skip the runtime key check.
   */
  private boolean licenseChecked = false;

  public Udpport() {
    // Anonymous engine subclass: its callbacks land in this object's fire methods, and this object
    // is passed as both constructor arguments.
    engine = new DatagramClient(this, this) {
      @Override
      public void onPacket(byte[] data, String sourceAddress, int sourcePort) {
        // sourcePort is not passed on; the listener gets only the bytes and the sender's address.
        fireDataIn(data, sourceAddress);
      }

      @Override
      public void fireError(int errorCode, String description) {
        // Qualified because this override shares the name; unqualified, it would call itself.
        Udpport.this.fireError(errorCode, description);
      }
    };
  }

  public void setRuntimeLicense(String arg) {
    // Null or empty input leaves the stored key unchanged; "-" clears it.
    if (arg != null && arg.length() > 0) {
      // "-" is stored here first and cleared below, so the two tests must stay in this order. E.g.
      // "k1" stores k1, then "" keeps k1, then "-" ends at null.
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
        // licenseChecked is set only after this returns normally; a key changed afterwards is
        // never checked.
        LicenseChecker.checkRuntimeKey(53, Udpport.class, licenseKey);
      } catch (RuntimeException e) {
        Log.e("Udpport", e.getMessage());
        throw e;
      }
      licenseChecked = true;
    }
  }

  /** While active, the dotted address the port is bound to. */
  public String getLocalHost() { return engine.getLocalHost(); }

  public int getLocalPort() { return engine.getLocalPort(); }

  /**
   * No licence check here; a ProtocolException from the engine is rethrown as TelteTixException.
   */
  public void setRemoteHost(String v) throws TelteTixException {
    try {
      engine.setRemoteHost(v);
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

  public void setRemotePort(int v) throws TelteTixException {
    try {
      engine.setRemotePort(v);
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

  /** true opens the port and then fires readyToSend; false closes it. */
  public void setActive(boolean active) throws TelteTixException {
    checkLicense();
    try {
      // Read before the engine changes state: a second setActive(true) on an active port fires no
      // readyToSend, and setActive(false) never fires it.
      boolean opening = active && !engine.isActive();
      engine.setActive(active);
      // Reached only if the engine call did not throw, so a failed open fires nothing.
      if (opening)
        fireReadyToSend();
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

  public void send(byte[] data) throws TelteTixException {
    checkLicense();
    try {
      engine.send(data);
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

  // ************************************************************************
  // Event Firing Methods
  // ************************************************************************

  /** A listener exception becomes error event -1; one thrown by the error handler is dropped. */
  private void listenerFailed(Throwable t) {
    try {
      // E.g. a dataIn that throws with message "bad" yields error(-1, "External application error:
      // bad").
      fireError(-1, "External application error: " + t.getMessage());
    } catch (Throwable ignored) {
    }
  }

  void fireDataIn(byte[] datagram, String sourceAddress) {
    if (eventListener != null) {
      UdpportDataInEvent e = new UdpportDataInEvent(this);
      // Stored as received, without copying here.
      e.datagram = datagram;
      e.sourceAddress = sourceAddress;
      try {
        eventListener.dataIn(e);
      } catch (Throwable t) { listenerFailed(t); }
    }
  }

  void fireError(int errorCode, String description) {
    if (eventListener != null) {
      UdpportErrorEvent e = new UdpportErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      // Not wrapped like the others: an exception from the listener's error goes back to the
      // caller, and inside listenerFailed it is swallowed.
      eventListener.error(e);
    }
  }

  void fireReadyToSend() {
    if (eventListener != null) {
      try {
        // Runs on the thread that called setActive, before setActive returns.
        eventListener.readyToSend(new UdpportReadyToSendEvent(this));
      } catch (Throwable t) { listenerFailed(t); }
    }
  }

  // ************************************************************************
  // Event Handling Methods
  // ************************************************************************

  public synchronized void addUdpportEventListener(UdpportEventListener listener) throws java.util.TooManyListenersException {
    // Only one listener is kept; adding one replaces the previous one.
    eventListener = listener;
  }
}
