package ZenreZa;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

// Base implementation for servers that listen for incoming TCP connections.
// To use this implementation, derive from this class and implement the
// isReadyToAccept and isAccepted methods.
abstract class TcpListener extends BaseClient
{
  /**
   * listenLoop sets this to null as it exits. stop(true) waits for that.
   */
  public Thread listenerThread = null;
  private ServerSocket serverSocket = null;
  protected boolean bindExclusively = true;
  protected int backlog = 0;
  protected boolean listening = false;
  protected boolean useDefaultHost = false;
  protected boolean allowUnbound = false;

  private String portRange = "";
  private int boundPort = -1;

  TcpListener(Object listener, Object sync)
  {
    super(listener, sync);
  }

  TcpListener(Object sync)
  {
    this(null, sync);
  }

  @Override
  protected String property(ConfigEntry property)
  {
    String result;
    if (property.matchesKey("BindExclusively"))
    {
      // With no value the current setting is returned as text. With a value it is stored and "" is
      // returned.
      if (property.isValueless())
        result = "" + isBindExclusively();
      else
      {
        setBindExclusively(property.asBoolean());
        result = "";
      }
    }
    else
      result = super.property(property);
    return result;
  }

  // The port that the instance listens on.
  @Override
  public void setLocalPort(int port)
    throws ProtocolException
  {
    // We need to synchronize this on lock to keep sync with listenLoop()
    // and getLocalPort()
    synchronized (lock)
    {
      if (listening)
        throw new ProtocolException(106, "Cannot change LocalPort when Listening is true.");
      super.setLocalPort(port);
    }
  }

  @Override
  public int getLocalPort()
  {
    synchronized (lock)
    {
      // While listening this reports the port actually bound, which can differ from the configured
      // one when a port range is used.
      if (listening)
        return HostNameResolver.localPort(serverSocket);
      else
        return super.getLocalPort();
    }
  }

  // Specifies the local interface on which the instance listens.
  // Setting this property while the instance is listening results in an error.
  @Override
  public void setLocalHost(String localHost)
    throws ProtocolException
  {
    synchronized (lock)
    {
      if (listening)
        throw new ProtocolException(107, "Cannot change LocalHost when Listening is true.");
      this.localHost = localHost;
    }
  }

  @Override
  public String getLocalHost()
  {
    synchronized (lock)
    {
      String host;
      if (listening)
        host = HostNameResolver.localHost(serverSocket);
      else
      {
        // Falls back in order to the configured host, then the default host if useDefaultHost is
        // set, then "".
        if ((this.localHost != null) && (this.localHost.length() > 0))
          host = this.localHost;
        else if (useDefaultHost)
          host = getDefaultHost();
        else
          host = "";
      }

      return host;
    }
  }

  protected String getDefaultHost()
  {
    return HostNameResolver.localHostName();
  }

  // The number of queued connections passed to the server socket when it is
  // bound. By default, this property is 0, and the default queue length is used.
  public void setBacklog(int backlog)
    throws ProtocolException
  {
    // Zero or less is stored as 0, which makes bind use the default queue length.
    this.backlog = backlog > 0 ? backlog : 0;
  }

  public int getBacklog()
  {
    return this.backlog;
  }

  // If set, the server socket does not reuse its address.
  public void setBindExclusively(boolean bindExclusively)
    throws ProtocolException
  {
    this.bindExclusively = bindExclusively;
  }

  public boolean isBindExclusively()
  {
    return this.bindExclusively;
  }

  // The range of ports that the instance may bind to when activated.
  // The format of PortRange is:
  // <pre>
  // MinPort [- MaxPort]{, MinPort2 [- MaxPort2]}{, ...}
  // </pre>
  // where MinPort is the lowest possible port to bind, and MaxPort is
  // the largest port to bind. You may specify more than
  // one range, separated by commas.
  // For example, if you specify "10840, 20000-20012", the
  // instance tries to bind to port 10840 followed by 20000-20012.
  public String getPortRange()
  {
    return portRange;
  }

  public void setPortRange(String portRange)
  {
    // Forgets the last bound port, so the next listen starts from the first port of the new range.
    boundPort = -1;
    this.portRange = portRange != null ? portRange : "";
  }

  // This property will determine whether the instance is listening
  // or not.<br/>
  // <br/>
  // When Listening is true the instance actively listens and accepts
  // connections on the port and optional local address specified in LocalPort
  // and LocalHost properties.<br/>
  //
  public boolean isListening()
  {
    return listening;
  }

  public void setListening(boolean enable)
    throws ProtocolException
  {
    if (enable)
    {
      // Enabling while already listening restarts the listener.
      if (listening)
        stopListening();

      initialize();

      if ((certRequired) && (getCertMode() == 1) && (getCertificate() == null))
        throw new ProtocolException(282, "A valid certificate is required before the server can be activated.");

      // create server socket
      String host = getLocalHost();
      int portToBind = getLocalPort();
      Exception exception = null;
      try
      {
        serverSocket = new ServerSocket();
      }
      catch (Exception e)
      {
        serverSocket = null;
        exception = e;
      }

      // Tried only after the first creation failed, the host is empty and allowUnbound is set.
      try
      {
        if ((serverSocket == null) && ((host == null) || (host.length() == 0)))
        {
          if (allowUnbound)
            serverSocket = new ServerSocket();
        }
      }
      catch (Exception e)
      {
        serverSocket = null;
        exception = e;
      }

      if (serverSocket == null)
      {
        String msg;
        if (exception != null)
          msg = "Could not create server socket: " + ProtocolException.describe(exception);
        else
          msg = "Could not create server socket" + ".";
        throw new ProtocolException(0, msg);
      }

      try
      {
        // reuse, not bind exclusive
        serverSocket.setReuseAddress(!bindExclusively);
        // accept does not time out
        serverSocket.setSoTimeout(0);
      }
      catch (Exception e)
      {
        serverSocket = null;
        String msg = "Could not configure server socket: " + ProtocolException.describe(e);
        throw new ProtocolException(0, msg);
      }


      // Ends only on a successful bind or a thrown exception. With a port range, each failure
      // moves to the next port.
      while (true)
      {
        try
        {
          // bind socket
          if (portRange != null && portRange.length() > 0)
          {
            // boundPort survives earlier listens, so re-listening tries the last bound port first.
            if (boundPort == -1)
              boundPort = nextPortInRange(portRange, boundPort);
            portToBind = boundPort;
          }

          InetSocketAddress addr = null;
          if ((host != null) && (host.length() != 0))
            addr = new InetSocketAddress(host, portToBind);
          else
            addr = new InetSocketAddress(portToBind);

          if (backlog > 0)
            serverSocket.bind(addr, backlog);
          else
            serverSocket.bind(addr);

          // successful bind: break out
          boundPort = portToBind;
          break;
        }
        catch (Exception e)
        {
          int code = ProtocolException.codeOf(e);
          String msg = "Could not bind server socket: " + ProtocolException.describe(e);
          if (portRange != null && portRange.length() > 0)
          {
            // port range and bind failure: try next port in range
            boundPort = nextPortInRange(portRange, boundPort);
            if (boundPort != -1)
              portToBind = boundPort;
            else
            {
              try { serverSocket.close(); } catch (IOException ignored) { }
              serverSocket = null;
              throw new ProtocolException(code, msg);
            }
            fireError(code, msg);
          }
          else
          {
            // no port range and bind failure: give up
            try { serverSocket.close(); } catch (IOException ignored) { }
            serverSocket = null;
            throw new ProtocolException(code, msg);
          }
        }
      }

      // start listening
      try
      {
        // first start listen thread
        listenerThread = new Thread()
        {
          @Override
          public void run()
          {
            listenLoop();
          }
        };

        listenerThread.start();

        // wait for listenerthread to start
        while (!listening)
          pumpEvents();
      }
      catch (ProtocolException e)
      {
        stopListening();
        throw e;
      }
    }
    else
    {
      if (listening)
        stopListening();
    }
  }

  // Returns the next port after prevUsedPort from the given ranges, or -1
  private static int nextPortInRange(String portRange, int prevUsedPort)
  {
    // Returns the lowest candidate above prevUsedPort, taking ranges in the order given. With
    // "10840, 20000-20012": -1 gives 10840, 10840 gives 20000, 20000 gives 20001, and 20012 gives
    // -1. Ranges that cannot be parsed are skipped.
    String[] ranges = ByteUtil.split(portRange, ",", true);
    for (int i = 0; i < ranges.length; i++)
    {
      if (ranges[i].length() == 0)
        continue;

      String[] range = ByteUtil.split(ranges[i], "-", true);
      try
      {
        if (range.length > 0)
        {
          int start = Integer.parseInt(range[0]);
          if (start > prevUsedPort)
            return start;
        }

        if ((range.length > 1) && (prevUsedPort < Integer.parseInt(range[1])))
          return prevUsedPort + 1;
      }
      catch (Exception ex)
      {
      }
    }
    return -1;
  }

  protected void stopListening()
  {
    stop(true);
  }

  protected void stop(boolean join)
  {
    synchronized (lock)
    {
      if (listening)
      {
        // Cleared before the socket is closed, so listenLoop treats the resulting accept
        // IOException as shutdown and leaves its loop.
        listening = false;
        if (serverSocket != null)
        {
          // unblock listenerThread
          try
          {
            serverSocket.close();
          }
          catch (IOException e)
          {
          }
        }

        // Wakes a listener that is waiting for isReadyToAccept.
        HostNameResolver.notifyWaiters(lock);

        // wait for the listenerthread to exit
        if (join)
        {
          // Returns only after listenLoop has set listenerThread to null.
          while (listenerThread != null)
            pumpEvents();
        }
      }
    }
  }

  // Accepts incoming connections until listening stops.
  protected void listenLoop()
  {
    // Setting this releases setListening, which waits for it.
    listening = true;
    while (listening)
    {
      synchronized (lock)
      {
        // Waits with no timeout. Whatever changes readiness must wake lock.
        while (!isReadyToAccept() && listening)
          HostNameResolver.waitOn(lock, 0);

        if (!listening)
          break;
      }

      try
      {
        // accept runs outside lock, so setters and stop can take the lock while it blocks.
        Socket socket = serverSocket.accept();
        boolean accept = false;
        synchronized (lock)
        {
          try
          {
            // accepted sucessfully
            accept = true;
            // An exception from isAccepted closes the socket, reports the error, and listening
            // goes on.
            if (!isAccepted(socket))
              accept = false;
          }
          catch (Exception e)
          {
            try
            {
              socket.close();
            }
            catch (Exception ignore)
            {
            }

            fireError(0, "Listening error: " + ProtocolException.describe(e));
            handleError(e);
          }

          if (!accept)
          {
            try
            {
              socket.close();
            }
            catch (Exception ignore)
            {
            }
          }
        }
      }
      catch (SocketTimeoutException e)
      {
        // this should never happen
      }
      catch (IOException e)
      {
        // blocking socket closed
      }
      catch (Exception e)
      {
        fireError(0, ProtocolException.describe(e));
      }
    }
    synchronized (lock)
    {
      // serverSocket is cleared under lock and waiters are woken. listenerThread is cleared last,
      // because stop(true) polls it.
      serverSocket = null;
      HostNameResolver.notifyWaiters(lock);
    }
    listenerThread = null;
  }

  // Returns true when the listener may accept the next connection.
  protected abstract boolean isReadyToAccept();

  // Takes over an accepted socket; returning false makes the listener close it.
  protected abstract boolean isAccepted(Socket socket);
}
