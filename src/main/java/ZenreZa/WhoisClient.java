/*
 * Runs whois lookups over a TcpClient on port 43 and forwards its connection events to a
 * WhoisComponent listener when one was given. query holds stateLock only while checking or
 * changing queryState, and setServer and setReferralServer refuse changes while a lookup is
 * running. A referral server found by one query stays set, so later queries go straight to it
 * until it is set to "" or null.
 */
package ZenreZa;

/**
 * Two-stage lookup. First it asks the server for "domain X" and reads the name after "whois
 * server:". Then it queries that referral server and collects its whole reply in domainInfo. A
 * preset referralServer skips the first stage.
 */
public class WhoisClient extends TcpClient
{
	private int queryState = 0;
	private String referralServer = "";
	private String server         = "whois.internic.net";
	private StringBuffer domainInfo = new StringBuffer ();

	private WhoisComponent listener = null;

	
	public WhoisClient (Object mListener, Object mSync)
	{
	  super (mListener, mSync);
	  if (mListener instanceof WhoisComponent)
	  {
	    this.listener = (WhoisComponent) mListener;
	  }

	  try
	  {
	    // Errors from these setters are swallowed, so construction does not fail here.
	    this.setRemotePort (43);
	    this.setLineMode (true);
	  }
	  catch (ProtocolException p)
	  {
		// do nothing
	  }
	}
	
	public boolean isIdle ()
	{
		return queryState == 0;
	}
	
	/**
	 * null does nothing and "" resets. A nonzero queryState means a query is running, and a second
	 * call throws.
	 */
	public void query (String domain)
		throws ProtocolException
	{
		if (domain != null)
		{
			if (domain.length () == 0)
			{
				reset ();
			}
			else
			{
				// The busy check and the claim of queryState happen under one lock, so two callers
				// cannot both start a query.
				synchronized (stateLock)
				{
					if (queryState != 0)
					{
						throw new ProtocolException (531, "Busy performing current action.");
					}

					beginRequest ();
					queryState = 1;
					currentQuery = domain;
				}

				try
				{
					if (referralServer.length () == 0)
					{
						connectTo (server);

						synchronized (stateLock)
						{
							setWaiting (true, true);
						}

						send (ByteUtil.getBytes ("domain " + domain + "\r\n"));

						while (referralServer.length () == 0)
						{
							waitForResponse ();

							// The marker is searched for in a lowercased copy, so any
							// capitalisation matches; lines without it are skipped.
							String lcResp = response.toLowerCase ();
							int st = lcResp.indexOf ("whois server:");

							if (st == -1)
							{
								continue;
							}

							try
							{
								st += "whois server:".length ();

								// An IndexOutOfBoundsException ends either scan at the end of the
								// line. For example, "Whois Server:\tX" yields "X". A marker with
								// nothing after it yields "", which keeps the loop waiting for
								// another line.
								while (response.charAt (st) == ' ' || response.charAt (st) == '\t')
								{
									st++;
								}
							}
							catch (java.lang.IndexOutOfBoundsException ex)
							{
								// ignore
							}

							int end = st;

							try
							{
								while (response.charAt (end) != ' ' && response.charAt (end) != '\t')
								{
									end++;
								}
							}
							catch (java.lang.IndexOutOfBoundsException ex)
							{
								// ignore
							}

							referralServer = response.substring (st, end);
						}

						synchronized (stateLock)
						{
							setWaiting (false, true);
						}
					}

					// Cleared only at this point, so the previous result stays readable until the
					// second stage starts.
					domainInfo.setLength (0);
					connectTo (referralServer);

					cancel ();
					send (ByteUtil.getBytes (domain + "\r\n"));

					try
					{
						// Every line is kept until the server closes the connection. Code 32000
						// from waitForResponse ends the read quietly, and any other error
						// propagates.
						while (isConnected ())
						{
							waitForResponse ();
	
							domainInfo.append (response).append ("\r\n");
						}
					}
					catch (ProtocolException ex)
					{
						if (ex.getCode () != 32000)
						{
							throw ex;
						}
					}
				}
				finally
				{
					synchronized (stateLock)
					{
						try 
						{
							setWaiting (false, true);
						}
						catch (ProtocolException ex)
						{
							// ignore
						}

						// Reset even on failure, so the client can accept the next query.
						queryState = 0;
	
						endAction ();
					}

					// Because it is thrown from finally, this replaces any exception already
					// propagating whenever no referral server was found.
					if (referralServer.length () == 0)
					{
						throw new ProtocolException (125, "Can't find registrar server for domain. Please supply in the Server property.");
					}
				}
			}
		}
	}

	public String getDomainInfo ()
	{
		return domainInfo.toString ();
	}

	public String getReferralServer ()
	{
		return this.referralServer;
	}

	public void setReferralServer (String value)
		throws ProtocolException
	{
		synchronized (stateLock)
		{
			if (queryState != 0)
			{
				throw new ProtocolException (531, "Busy performing current action.");
			}
	
			// null is stored as "", which makes the next query run the first stage again.
			this.referralServer = value != null ? value : "";
		}
	}

	public String getServer ()
	{
		return this.server;
	}

	public void setServer (String value)
		throws ProtocolException
	{
		synchronized (stateLock)
		{
			if (queryState != 0)
			{
				throw new ProtocolException (531, "Busy performing current action.");
			}
	
			this.server = value != null ? value : "";
		}
	}

	@Override
	public void onConnected (int statusCode, String description)
	{
		// Each event is dropped when the listener passed to the constructor was not a
		// WhoisComponent.
		if (listener != null)
		{
			listener.fireConnected (statusCode, description);
		}
	}

	@Override
	public void onConnectionStatus (String connectionEvent, int statusCode, String description, String param)
	{
		if (listener != null)
		{
			listener.fireConnectionStatus (connectionEvent, statusCode, description);
		}
	}

	@Override
	public void onDisconnected (int statusCode, String description)
	{
		if (listener != null)
		{
			listener.fireDisconnected (statusCode, description);
		}
	}

	@Override
	public void fireError (int errorCode, String description)
	{
		if (listener != null)
		{
			listener.fireError (errorCode, description);
		}
	}
	
	
}
