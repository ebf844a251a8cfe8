/*
 * Wraps a WHOIS client engine behind a public API. The constructors build the engine and set its
 * defaults, the accessors forward to it, and engine ProtocolExceptions are rethrown as
 * TelteTixException. The first call to config, doEvents, interrupt or query runs a runtime license
 * check, which can block on a modal dialog when a Context is held. The engine calls back through
 * the fire methods, which build event objects for the single registered listener and report any
 * listener exception as an error.
 */
package teltetix;

import ZenreZa.LicenseChecker;
import ZenreZa.WhoisComponent;
import ZenreZa.WhoisClient;
import ZenreZa.ProtocolException;
import ZenreZa.FirewallSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class Whois implements WhoisComponent, java.io.Serializable
{
	private transient String statusMessage = null;

  /**
   * Created in the constructor. Every property and operation forwards to it.
   */
  private WhoisClient engine = null;

    // ************************************************************************
    // Event Handling Code
    // ************************************************************************
    
    private transient WhoisEventListener eventListener = null;

    private String licenseKey = null;
    /**
     * Stays false until a license check has run. While it is false, each public operation calls
     * checkLicense before using the engine.
     */
    private boolean licenseChecked = false;

    /**
     * Used only to build the evaluation dialog. checkLicense clears it in its finally block, so a
     * dialog can appear at most once per instance and later failed checks rethrow.
     */
    private Context context;
    

  	// **********************************************************************
  	// Local Methods
  	// **********************************************************************
  	public Whois(android.content.Context context) {

  		this(context, null);
    }

  	public Whois() {

  		this(null, null);
  	}

  	public Whois(String key) {

  		this(null, key);
    }

  	/**
  	 * The other constructors delegate here, passing null for any missing argument. A null context
  	 * makes a failed license check throw instead of showing a dialog.
  	 */
  	public Whois(android.content.Context context, String key) { /* filler for context & license key */

  		licenseKey = key;
  		this.context = context;

  		// instantiate the local engine
  		try {

  			engine = new WhoisClient(this, this);

  			// Raised while the defaults are applied. It is lowered again outside the try, so it is
  			// reset even when a default setter throws.
  			engine.initializing = true;

        // Tells the engine whether the constructing thread has an Android message Looper.
        engine.setLooperAvailable((android.os.Looper.myLooper() != null));

  			// initialize default property values
  			engine.setServer("whois.internic.net");
        // The referral server starts empty and is what getServer returns. The fixed default goes
        // to the engine's main server, which is exposed as getDefaultServer.
        engine.setReferralServer("");

  			engine.setTimeout(60);
      }
      catch (ProtocolException e) {}
    	engine.initializing = false;
  	}

	/**
   * The default WHOIS server.
   */
  public String getDefaultServer() { return engine.getServer(); }
  /**
   * The default WHOIS server.
   */
  public void setDefaultServer(String v) throws TelteTixException {
  	try {

  		engine.setServer(v);
  	} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }

	/**
   * Domain information gathered by a <b>Query</b>.
   * This property contains the domain information returned by a <b>Query</b> operation.
   */
  public String getDomainInfo() {

    return engine.getDomainInfo();

  }

  public Firewall getFirewall() {
    FirewallSettings impl = engine.getFirewall(); 
    // Each call wraps the engine's settings in a new Firewall, or returns null when the engine has
    // none. setFirewall passes the unwrapped settings back.
    return impl != null ? new Firewall(impl) : null;
  }
  public void setFirewall(Firewall value) throws TelteTixException {
    try {
      engine.setFirewall(value != null ? value.getInternal() : null);
    } catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }
  /**
   * Whether the control is in an idle state.
   */
  public boolean isIdle() { return engine.isIdle(); }

	/**
   * The local host name or network interface via which Whois will bind.
   */
  public String getLocalHost() { return engine.getLocalHost(); }
  public void setLocalHost(String v) throws TelteTixException {
  	try {

  		engine.setLocalHost(v);
  	} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }
	
  /**
   * The server name or IP address.
   * This property includes the name or the IP address of the server to be contacted.
   */
  public String getServer() { return engine.getReferralServer(); }
  /**
   * getServer and setServer map to the engine's referral server, not to the default server.
   */
  public void setServer(String v) throws TelteTixException {
  	 try {
  		 engine.setReferralServer(v);
     	} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }
	
  /**
   * The timeout for the control.
   */
  public int getTimeout() { return engine.getTimeout(); }
  public void setTimeout(int v) throws TelteTixException {
  	 try {
  		 engine.setTimeout(v);
  	} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  }
	
	/**
	 * Returns the stored key if it is non-empty. Otherwise it asks LicenseChecker for a machine
	 * key and caches the result in licenseKey, returning empty text when that lookup throws or
	 * yields null.
	 */
	public String getRuntimeLicense() {
		String rk = "";

		if (licenseKey != null && licenseKey.length() > 0) {
			rk = licenseKey;
		} else {
			try {
				licenseKey = ZenreZa.LicenseChecker.checkMachineKey(53, Whois.class, new int[1]);
			} catch (Exception e) {}

			rk = (licenseKey == null) ? "" : licenseKey;
		}

		return rk;
	}

	/**
	 * A null or empty argument leaves the key unchanged. A dash is stored first and then cleared,
	 * so it resets licenseKey to null.
	 */
	public void setRuntimeLicense(String arg) {

    if (arg != null && arg.length() > 0) {
			licenseKey = arg;
		}
		
    // "-" clears the stored license key
    if ("-".equals(arg)) {
			licenseKey = null;
		}
	}

  /**
   * Validates licenseKey. On a RuntimeException it logs the message, then either rethrows when no
   * context is held or shows the blocking evaluation dialog and marks the check as done.
   */
  private void checkLicense() {
    try {
      ZenreZa.LicenseChecker.checkRuntimeKey(53, Whois.class, licenseKey);
    } catch (RuntimeException e) {
      Log.e("IP*Works! V8", e.getMessage());
      // Without a context no dialog can be built, so the failure reaches the caller unwrapped,
      // since it is not a ProtocolException. licenseChecked stays false, so the next operation
      // checks again.
      if (context == null)
         throw e;
      String message = "IP*Works! V8 (Whois component).\r\nThis application uses " +
          "an evaluation version of the component. ";
      message += "You may test it for a period of 30 days as specified in the Licensing ";
      message += "Agreement.  Further use requires a license.  For more information, ";
      message += "please visit www.vendor.example.";
      showEvaluationDialog(message);
      licenseChecked = true;
    }
    finally {
      // Runs on every path, so the context is dropped after the first check whatever its outcome.
      context = null;
    }

  }
  
  /**
   * Shows a non-cancelable dialog with one OK button. If the calling thread has no Looper, it
   * prepares one, posts the show call and runs Looper.loop, which blocks the thread until the OK
   * click posts a quit. Otherwise it shows the dialog and returns at once.
   */
  private void showEvaluationDialog(String message) {
    final boolean quitLooper = android.os.Looper.myLooper() == null;
    if (quitLooper)
      android.os.Looper.prepare();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    final android.os.Handler handler = new android.os.Handler();
    DialogInterface.OnClickListener handleClickListener = new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Quits only a looper this method created; a looper the thread already had keeps running.
        if (quitLooper)
          handler.post(new Runnable() {
            @Override
            public void run() {
              android.os.Looper.myLooper().quit();
            }
          });
      }
    };
    builder.setMessage(message)
       .setCancelable(false)
       .setPositiveButton("OK", handleClickListener);
    if (quitLooper) {
      // run a temporary message loop until the dialog is dismissed
      handler.post(new Runnable() {
        @Override
        public void run() {
          builder.show();
        }
      });
      android.os.Looper.loop();
      Log.d("SSL", "Out of looper!");
    } else {
      builder.show();
    }
  }
 

  /**
   * Each public operation runs the license check once before using the engine, and engine
   * ProtocolExceptions are wrapped as TelteTixException.
   */
  public String config(String s) throws TelteTixException {
  		try {

      	// The flag is set here as well because checkLicense sets it only on the dialog path.
      	if (!licenseChecked) {
       		checkLicense();
      		licenseChecked = true;
      	}
  			return engine.configure(s);
  		} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  	}

  public void doEvents() throws TelteTixException {
  		try {

      	if (!licenseChecked) {
       		checkLicense();
      		licenseChecked = true;
      	}
  			engine.pumpEvents();
  		} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  	}

  public void interrupt() throws TelteTixException {
  		try {

      	if (!licenseChecked) {
       		checkLicense();
      		licenseChecked = true;
      	}
  			engine.interrupt();
  		} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  	}

	/**
   * Performs a query for the specified keyword.
   */
	public void query(String keyword) throws TelteTixException {
  		try {

      	if (!licenseChecked) {
      		checkLicense();
      		licenseChecked = true;
      	}

  			engine.query(keyword);
  		} catch (ProtocolException exc) { throw new TelteTixException(exc); }
  	}
  	
	/**
	* Details of the component that is installed.
	*/
	public String getAbout() { return AboutPropertyEditor.getAboutText(); }
	public void setAbout(String s) {}

  // ************************************************************************
  // Event Firing Methods
  // ************************************************************************

  @Override
  public void fireConnected(int statusCode, String description) {

    if (eventListener != null) {
      WhoisConnectedEvent e = new WhoisConnectedEvent(this);

      e.statusCode = statusCode;
      e.description = description;

      try {
        eventListener.connected(e);
      } catch (Throwable t) {
        // A listener failure becomes a code -1 error. The listener gets an error event with this
        // message, and the engine is told through reportError.
        ProtocolException ex = new ProtocolException(t, -1, "External application error: " + t.getMessage());

        WhoisErrorEvent errorEvent = new WhoisErrorEvent(this);
        errorEvent.errorCode = ex.getCode();
        errorEvent.description = ex.getMessage();
        eventListener.error(errorEvent);

        engine.reportError(ex);
        }
      }
  }
  @Override
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {

    if (eventListener != null) {
      WhoisConnectionStatusEvent e = new WhoisConnectionStatusEvent(this);

      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;

      try {
        eventListener.connectionStatus(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "External application error: " + t.getMessage());

        WhoisErrorEvent errorEvent = new WhoisErrorEvent(this);
        errorEvent.errorCode = ex.getCode();
        errorEvent.description = ex.getMessage();
        eventListener.error(errorEvent);

        engine.reportError(ex);
        }
      }
  }
  @Override
  public void fireDisconnected(int statusCode, String description) {

    if (eventListener != null) {
      WhoisDisconnectedEvent e = new WhoisDisconnectedEvent(this);

      e.statusCode = statusCode;
      e.description = description;

      try {
        eventListener.disconnected(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "External application error: " + t.getMessage());

        WhoisErrorEvent errorEvent = new WhoisErrorEvent(this);
        errorEvent.errorCode = ex.getCode();
        errorEvent.description = ex.getMessage();
        eventListener.error(errorEvent);

        engine.reportError(ex);
        }
      }
  }
  @Override
  public void fireError(int errorCode, String description) {

    if (eventListener != null) {
      WhoisErrorEvent e = new WhoisErrorEvent(this);

      e.errorCode = errorCode;
      e.description = description;

      try {
        eventListener.error(e);
      } catch (Throwable t) {
        ProtocolException ex = new ProtocolException(t, -1, "External application error: " + t.getMessage());
        // No second error event is raised here, so an error handler that throws is reported only
        // to the engine and not fed back into itself.
        engine.reportError(ex);
        }
      }
  }

  // ************************************************************************
  // Event Handling Methods
  // ************************************************************************

  public synchronized void addWhoisEventListener(WhoisEventListener listener) throws java.util.TooManyListenersException {
		// Holds a single listener. Adding one replaces any earlier listener.
		eventListener = listener;
	}
	 public synchronized void removeWhoisEventListener(WhoisEventListener listener)  {
		// Clears the stored listener whatever argument is passed.
		eventListener = null;
	}


}
