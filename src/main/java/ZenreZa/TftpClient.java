package ZenreZa;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * The TftpClient component can be used to transfer files using the Trivial File Transfer Protocol (TFTP). This protocol operates over UDP.
 * You can download or upload a file to a local file simply by setting the local file and remote file properties and calling the
 * Download or Upload methods, respectively. You can also download or upload directly into streams by setting the OutputStream or
 * InputStream properties and calling the Download or Upload methods.
 * <p>
 * When a packet is sent and the corresponding response is not received before timing out, the client resends the packet,
 * up to RetryCount times.
 * </p><p>
 * The {@link #setTransferMode(int) TransferMode} property determines how the file is sent. A TransferMode of 1 requests NETASCII,
 * any other value requests OCTET, which is used for transferring 8-bit binary data.
 * </p>
 */
public class TftpClient 
  extends DatagramClient
{

  //Private Instance Variables
  private int currentAction = 0;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  /**
   * When true, a caller-supplied stream is also closed after every transfer. A stream opened here
   * from LocalFile is always closed.
   */
  private boolean closeAfterTransfer = true;
  /**
   * 516 bytes is a 4-byte TFTP header plus a 512-byte data block, the largest packet sent or
   * accepted.
   */
  private byte[] recvBuffer = new byte[516];
  private byte[] sendBuffer = new byte[516];
  private int sendLength = 0, receivedLength = 0;
  /**
   * The server port that answered the first packet of the current transfer; 0 means no port has
   * been adopted yet.
   */
  private int replyPort = 0;
  private TftpListener listener = null;
  private String localFile = "";
  private String remoteFile = "";
  /**
   * Number of resends after timeouts. With 0 the wait loop never runs, so a transfer fails with a
   * timeout unless the response was already in when the wait started.
   */
  private int retryCount = 3;
  private int port = 69;
  private int timeoutSeconds = 5;
  private boolean gotResponse = false;
  /**
   * opcode is taken from the last packet received; blockNumber is the block number a response must
   * carry to be accepted.
   */
  private int opcode = 0, blockNumber = 0;
  private int transferMode = 0;

  /**
   * Creates a new TftpClient.
   * If listener implements TftpListener, it receives the transfer events.
   */
  public TftpClient(Object listener, Object sync) 
      throws ProtocolException
  {
    super(listener, sync);
    
    // set listener
    if (listener instanceof ZenreZa.TftpListener)
      this.listener = (TftpListener)(listener);
    setTimeout(60);
  }

  /**
   * Downloads the remote file into the local file or the output stream.
   * Returns only after the transfer is completed.
   */
  public void download() 
      throws ProtocolException
  {
    execute(1);
  }

  /**
  * Uploads the local file or the contents of the input stream to the remote file.
  * Returns only after the transfer is completed.
  */
  public void upload() 
      throws ProtocolException
  {
    execute(2);
  }


  /**
   * The OutputStream to which data is written to during a download operation.
   */
  public void setOutputStream(OutputStream value) 
      throws ProtocolException
  {
    outputStream = value;
    // A non-null stream clears LocalFile, so whichever of LocalFile and the streams was set last
    // decides the source or target.
    if (outputStream != null) localFile = "";
  }


  /**
   * The InputStream from which data is read from during an upload operation.
   */
  public void setInputStream(InputStream value) throws ProtocolException
  {
    inputStream = value;
    if (inputStream != null) localFile = "";
  }

  @Override
  protected String property(ConfigEntry entry) 
      throws ProtocolException
  {
    String retVal = "";

    // A valueless entry reads the setting. An entry with a value stores it and returns an empty
    // string.
    if (entry.matchesKey("CloseStreamAfterTransfer"))
    {
      if (!entry.isValueless()) closeAfterTransfer = entry.asBoolean();
      else retVal = "" + closeAfterTransfer;
    }
    else if (entry.matchesKey("TransferMode"))
    {
      if (entry.isValueless()) retVal = "" + getTransferMode();
      else setTransferMode(entry.asInt());
    }
    else
      retVal = super.property(entry);

    return retVal;
  }


  /**
   * The path to the local file. By default, the local file is used for all send and receive operations. If a stream operation be started
   * (by setting InputStream and/or OutputStream), the LocalFile property is cleared.
   */
  public String getLocalFile()
  {
    return localFile;
  }

  /**
   * The path to the local file. By default, the local file is used for all send and receive operations. If a stream operation be started
   * (by setting InputStream and/or OutputStream), the LocalFile property is cleared.
   */
  public void setLocalFile(String value)
  {
    localFile = ByteUtil.nullToEmpty(value);
    // Only a non-empty path drops the streams; a null or empty path leaves them in place.
    if (localFile.length() != 0)
    {
      outputStream = null;
      inputStream = null;
    }
  }


  /**
   * The remote file name.
   */
  public void setRemoteFile(String value)
  {
    remoteFile = (value != null) ? value : "";
  }

  /**
   * The remote file name.
   */
  public String getRemoteFile()
  {
    return remoteFile;
  }

  /**
   * The host to connect to.
   */
  public void setHost(String value) 
      throws ProtocolException
  {
    setRemoteHost(value);
  }

  /**
   * The host to connect to.
   */
  public String getHost()
  {
    return getRemoteHost();
  }


  /**
   * The number of attempts to resend the packet.
   * If any of the sends in the protocol times out, this property determines the number of attempts to resend the packet.
   */
  public void setRetryCount(int value)
  {
    // Negative counts are clamped to 0.
    if (value > 0) retryCount = value;
    else retryCount = 0;
  }

  /**
   * The number of attempts to resend the packet.
   * If any of the sends in the protocol times out, this property determines the number of attempts to resend the packet.
   */
  public int getRetryCount()
  {
    return retryCount;
  }


  /**
   * The time to wait after timing out before resending a packet. Each attempt to send the packet uses this property. See Retry Count.
   */
  public void setTimeoutSeconds(int value)
  {
    timeoutSeconds = value;
  }

  /**
   * The time to wait after timing out before resending a packet. Each attempt to send the packet uses this property. See Retry Count.
   */
  public int getTimeoutSeconds()
  {
    return timeoutSeconds;
  }


  /**
   * The port of the TFTP server to which the request is sent.
   */
  public void setPort(int value)
  {
    port = value;
  }

  /**
   * The port of the TFTP server to which the request is sent.
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Transfer mode for file sent: 1 requests NetAscii, any other value requests Octet.
   */
  public int getTransferMode()
  {
    return transferMode;
  }

  /**
   * Transfer mode for file sent: 1 requests NetAscii, any other value requests Octet.
   */
  public void setTransferMode(int value)
  {
    transferMode = value;
  }

  /**
   * Whether the client is idle, i.e. not performing a transfer (upload or download).
   */
  public boolean isIdle()
  {
    return currentAction == 0;
  }

  /**
   * Performs the given action.
   *
   * @param action 0 cancels the current action, 1 downloads, 2 uploads.
   */
  public void execute(int action) 
      throws ProtocolException
  {
    runAction(action);
  }

  private void runAction(int action) 
      throws ProtocolException
  {
    // Action 0 cancels without the busy check. Actions 1 and 2 fail with error 130 while another
    // action runs.
    if (action == 0)
    {
      cancelAction();
    }
    else
    {
      synchronized (lock)
      {
        // The busy check and the claim of currentAction share one lock, so two concurrent calls
        // cannot both start.
        if (currentAction != 0) throw new ProtocolException(130, "Busy performing current action.");

        beginAction();
        currentAction = action;
      }

      OutputStream localOutput = null;
      InputStream localInput = null;
      try
      {
        if (action != 0)
        {
          // The request goes to the configured port (69 by default). onPacket then switches the
          // remote port to the one the server answers from.
          setLocalPort(0);
          setRemotePort(port);
          setActive(true);
        }

        switch (action)
        {
          case 1: // download
              if (outputStream == null)
              {
                if (localFile.length() == 0) throw new ProtocolException(126,"A valid local file must be provided for put operations.");
                try { localOutput = new FileOutputStream(localFile); }
                catch (IOException excpt) { throw new ProtocolException(127,"Cannot open local file: " + ProtocolException.describe(excpt)); }
              }
              else localOutput = outputStream;

              // Cleared so that onPacket adopts the server port again for this transfer.
              replyPort = 0;
              // Only responses carrying blockNumber are accepted, so the read request waits for
              // DATA block 1.
              blockNumber = 1;

              // read request
              sendRequest((byte) 1);
              // expect a data packet
              if (opcode != 3) throw new ProtocolException(123,"Wrong response from server.");

              synchronized(lock)
              {
                notifyStart(1);
              }

              while(true)
              {
                // Data starts after the 4-byte header. The size ranges from 0 to 512 because
                // onPacket drops packets over 516 bytes.
                byte[] buf = null;

                // Prepare data
                int size = receivedLength-4;
                if (localOutput != null)
                {
                  try { localOutput.write(recvBuffer,4,size); }
                  catch (IOException excpt) { throw new ProtocolException(128,"Cannot write to local file: " + ProtocolException.describe(excpt)); }
                }
                else
                {
                  buf = new byte[size];
                  System.arraycopy(recvBuffer, 4, buf, 0, buf.length);
                }

                synchronized (lock)
                {
                  // blockNumber is still the block just received here. Block 3 carrying 200 bytes
                  // reports 2*512+200 = 1224 bytes. Download progress is always reported as 100
                  // percent.
                  notifyTransfer(1,
                                    (blockNumber-1)*512 + size,
                                    100,
                                    buf);
                }

                // A block shorter than 512 bytes ends the transfer, and a file that is an exact
                // multiple of 512 ends with an empty block. The final ACK is sent without waiting,
                // since no reply follows it.
                if (size < 512)
                {
                  // received last block
                  sendAck(false);
                  break;
                }
                else
                {
                  // Acknowledging advances blockNumber, so the reply awaited is the next DATA
                  // block.
                  sendAck(true);

                  if (opcode != 3) throw new ProtocolException(123,"Wrong response from server.");
                }
              }
              synchronized (lock)
              {
                notifyEnd(1);
              }


              break;
          case 2: // upload
              long fileSize = 0;
              if (inputStream == null)
              {
                if (localFile.length() == 0) throw new ProtocolException(126,"A valid local file must be provided for put operations.");
                try { localInput = new FileInputStream(localFile); }
                catch (IOException excpt) { throw new ProtocolException(127, "Cannot open local file: " + ProtocolException.describe(excpt)); }

              }
              else localInput = inputStream;

              // available() may report only part of the stream, or fail and leave 0. A size of 0
              // makes every progress event report 100 percent.
              try { fileSize = localInput.available(); } catch (Exception ex) {}

              replyPort = 0;
              // Set to 0 so the write request is answered by the ACK of block 0.
              blockNumber = 0;
              // write request
              sendRequest((byte) 2);

              // expect ACK of block 0
              if (opcode != 4 || (recvBuffer[2]*256+recvBuffer[3] != 0))
                throw new ProtocolException(125, "Invalid server response.");

              synchronized(lock)
              {
                notifyStart(0);
              }

              // Create Datagram
              sendBuffer[0] = 0;
              // Opcode 3 (DATA) is written once; each iteration rewrites only the block number in
              // bytes 2 and 3.
              sendBuffer[1] = 3;

              //Read 512 bytes
              int sz = 512;
              blockNumber = 1;
              // The loop ends after the first block shorter than 512 bytes. Empty input sends a
              // single empty block, and input that is a multiple of 512 bytes ends with one.
              while (sz == 512)
              {
                //Build Header
                sendBuffer[2] = (byte) (blockNumber / 256);
                sendBuffer[3] = (byte) (blockNumber % 256);

                // read() may return fewer bytes than asked, so reading continues until the block
                // is full or the stream ends.
                for (sz = 0; sz != 512;)
                {
                  int num;
                  try { num = localInput.read(sendBuffer,sz+4,512-sz); }
                  catch (IOException excpt) { throw new ProtocolException(129, "Cannot read from local file: " + ProtocolException.describe(excpt)); }

                  if (num == -1) break;
                  sz += num;
                }

                sendLength = 4+sz;
                // Waits for the ACK carrying the current blockNumber, resending on timeout.
                transmit(true);

                if (opcode != 4) throw new ProtocolException(125, "Invalid server response.");

                byte[] buf = new byte[sz];
                System.arraycopy(sendBuffer, 4, buf, 0, buf.length);

                synchronized(lock)
                {
                  // Example: with a fileSize of 1024, block 1 of 512 bytes reports 512 bytes and
                  // 50 percent. The product with 100 is taken as a long.
                  notifyTransfer(0,
                                    (blockNumber-1)*512 + sz, 
                                    fileSize == 0? 100 : (int)(((long)((blockNumber-1)*512 + sz)*100)/fileSize),
                                    buf);
                  waitForEvent(1);
                }

                ++blockNumber;
              }

              synchronized(lock)
              {
                notifyEnd(0);
              }

              break;
        }
      }
      finally
      {
        // Output is closed when it was opened here, or when CloseStreamAfterTransfer is set. A
        // close failure on the output raises error 128 from doEvents below, once the client is
        // idle; on the input it is ignored.
        if (outputStream == null || closeAfterTransfer)
        {
          if (localOutput != null)
            try { localOutput.close(); } catch (IOException excpt) { setError(new ProtocolException(128, "Cannot write to local file: " + ProtocolException.describe(excpt))); }
        }

        if (inputStream  == null || closeAfterTransfer)
        {
          if (localInput  != null)
            try { localInput.close(); } catch (IOException excpt) { }
        }

        // Runs on success and failure alike. Clearing currentAction under the lock makes the
        // client idle again.
        setActive(false);

        synchronized (lock)
        {
          currentAction = 0;
          doEvents();
        }
      }

    }
  }

  /**
   * Sends the request packet specifying the filename to transfer.
   */
  void sendRequest(byte opcode) 
      throws ProtocolException
  {
    //Build Header
    sendLength = 0;
    // Request layout: a 2-byte opcode, the remote file name, a zero byte, the mode name, and a
    // zero byte.
    sendBuffer[sendLength++] = 0;
    sendBuffer[sendLength++] = opcode;

    // Everything must fit in 516 bytes. With octet the encoded name may be at most 507 bytes
    // (2+n+1+5+1), with netascii at most 504.
    byte[] bytes = ByteUtil.getBytes(remoteFile);
    System.arraycopy(bytes, 0, sendBuffer, sendLength,bytes.length);
    sendLength+= bytes.length;

    sendBuffer[sendLength++] = 0;

    if (getTransferMode() == 1)
    {
      byte[] buf = ByteUtil.getBytes("netascii");
      System.arraycopy(buf, 0, sendBuffer, sendLength, buf.length);
      sendLength += buf.length;
    }
    else
    {
      byte[] buf = ByteUtil.getBytes("octet");
      System.arraycopy(buf, 0, sendBuffer, sendLength, buf.length);
      sendLength += buf.length;
    }

    sendBuffer[sendLength++] = 0;

    // The response must be opcode 5 or carry the current blockNumber, which callers set before
    // calling.
    transmit(true);

    // error packet from the server
    if (this.opcode == 5)
    {
      String error = "Server error. [";
      // In an error packet the code is in bytes 2-3 and the message starts at byte 4. The extra
      // minus one leaves out the message's terminating zero byte.
      int errnum = ByteUtil.readUnsignedInt(recvBuffer, 2, 2);
      error += errnum + "] ";
      error += ByteUtil.latin1StringRange(recvBuffer, 4, receivedLength-4-1) + ".";
      throw new ProtocolException(124, error);
    }

  }


  /**
   * Sends the next ACK packet.
   */
  void sendAck(boolean expectResponse) 
      throws ProtocolException
  {
    //Build Header
    sendLength = 0;
    sendBuffer[sendLength++] = 0;
    sendBuffer[sendLength++] = 4;
    // Acknowledges blockNumber high byte first, then advances it so onPacket accepts only the
    // following block.
    sendBuffer[sendLength++] = (byte) (blockNumber/256);
    sendBuffer[sendLength++] = (byte) (blockNumber%256);
    ++blockNumber;

    // With expectResponse false the packet is sent once and no response is awaited.
    transmit(expectResponse);

    // error packet from the server
    if (expectResponse && opcode == 5)
    {
      String error = "Server error. [";
      int errnum = ByteUtil.readUnsignedInt(recvBuffer, 2, 2);
      error += errnum + "] ";
      error += ByteUtil.latin1StringRange(recvBuffer, 4, receivedLength-4-1) + ".";
      throw new ProtocolException(124, error);
    }
  }

  /**
   * Sends the packet in the send buffer and, if requested, waits for the response, resending on timeout.
   */
  void transmit(boolean expectResponse) 
      throws ProtocolException
  {
    try
    {
      long tick = 0;
      // Each timeout resends the packet once and uses up one count.
      int count = retryCount;

      gotResponse = false;

      sendDatagram(sendBuffer, 0, sendLength);
      setWaiting(true);

      if (gotResponse) waitForEvent(1);

      if (!expectResponse) return;

      // Set timeout.
      tick = System.currentTimeMillis() + (timeoutSeconds * 1000);

      // Wait for a response.
      while (!gotResponse && count > 0)
      {
        doEvents();

        // Wait some more for the response.
        synchronized (lock)
        {
          // Example: with a timeoutSeconds of 5, each wait lasts up to 5001 ms, and the deadline
          // falls 5000 ms after the last send.
          waitForEvent((timeoutSeconds * 1000)+1);
        }

        // Check if the operation timed out.
        if (System.currentTimeMillis() >= tick)
        {
          // Resend and reset timeout.
          sendDatagram(sendBuffer, 0, sendLength);
          tick = System.currentTimeMillis() + (timeoutSeconds * 1000);
          --count;
        }
      }

      // Check if operation timed out.
      if (!gotResponse) throw new ProtocolException(201, "Timeout.");

    }
    finally {
      // Runs on every exit, including the timeout exception.
      setWaiting(false);
    }
  }

  // Handles a datagram received from the server.
  @Override
  public void onPacket(byte[] data, String ip, int port)
  {
    // Make sure the packet comes from the remote server.
    if (ip.equals(getRemoteHost()) == false) return;
    // Larger than a 4-byte header plus 512 data bytes, so the packet is reported through fireError
    // and dropped.
    if (data.length > 516) {
      fireError(122,"Packet too large.");
      return;
    }

    // Make sure the packet comes from the port the server answered from.
    if (replyPort != port)
    {
      // Adopt the port of the first response.
      if (replyPort != 0) return;
      // The first packet after a request fixes the server's reply port. Later packets from any
      // other port are ignored.
      replyPort = port;
      try { setRemotePort(replyPort); }
      catch (ProtocolException e) {}
    }

    // Copy the response.
    receivedLength = data.length;
    System.arraycopy(data, 0, recvBuffer, 0, receivedLength);
    opcode = ByteUtil.readUnsignedInt(recvBuffer, 0, 2);
    // Error packets are always accepted. Other packets are accepted only when bytes 2-3 equal
    // blockNumber, so repeats of earlier blocks are ignored.
    gotResponse = ((opcode == 5) || (blockNumber == ByteUtil.readUnsignedInt(recvBuffer, 2, 2)));

    if (gotResponse)
    {
      setWaiting(false);
      HostNameResolver.notifyWaiters(lock);
    }

  }


  //---------------------------------------------------------------------------------------------------------
  //Transfer Listener Methods.
  //---------------------------------------------------------------------------------------------------------
  public void notifyStart(int direction)
  {
    // Events go only to the listener given to the constructor; without one they
    // are dropped.
    if (listener != null) listener.fireStartTransfer(direction);
  }

  public void notifyTransfer(int direction, int bytesTransferred, int percentDone, byte[] text)
  {
    if (listener != null) listener.fireTransfer(direction, bytesTransferred, percentDone, text);
  }

  public void notifyEnd(int direction)
  {
    if (listener != null) listener.fireEndTransfer(direction);
  }

  @Override
  public void fireError(int errorCode, String description)
  {
    if (listener != null) listener.fireError(errorCode, description);
  }

}
