/*
 * Runs a single-connection TCP listener that moves data between a local stream and one peer,
 * reporting progress through a TransferListener. begin and setListening(true) leave it paused,
 * with incoming data not accepted. onConnected then pumps events until resume() clears the pause.
 * After that it either streams the whole input out and disconnects (sending mode), or starts
 * accepting data. setMode picks the framing: raw bytes for the receive and send modes, CRLF lines
 * for the POST and TCP text modes. onData routes each chunk by mode to the listener or to the
 * output stream.
 */
package ZenreZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class LocalFileTransfer extends TcpListener {
  
  //private vars
  private TransferListener handler = null;
  /**
   * Running byte total, added to by the send loop and by onData; setByteCount can seed a starting
   * value.
   */
  private long byteCount = 0;

  private int mode = MODE_OFF;
  private InputStream input = null;
  private OutputStream output = null;
  /**
   * While true, onConnected waits in its event-pumping loop; begin and setListening(true) set it,
   * and only resume() clears it.
   */
  private boolean paused = false;

  private static final int MODE_OFF = 0;
  static final int MODE_RECEIVING = 1; 
  static final int MODE_SENDING_DATA = 2;
  static final int MODE_RECEIVING_DATA = 3;
  static final int MODE_RECEIVING_POST = 4;
  static final int MODE_RECEIVING_TCP = 5;



  public LocalFileTransfer(TransferListener listener, Object mutex) {
    super(mutex);
    handler = listener;
    setLineMode(true);
  }

  
  public void begin() {

    setLocalHost( handler.getLocalHost());
    setLocalPort( handler.getLocalPort());
    // Data is only accepted once onConnected enters a receiving branch.
    setAcceptData(false);
    paused = true;
    setConnected(true, false);
  }

  @Override
  public void setListening(boolean on) throws ProtocolException {

    if (on) {
      // Host and port cannot change while listening, so a restart stops first.
      stopListening();
      setLocalHost( handler.getLocalHost());
      setLocalPort( handler.getLocalPort());
    }
    setAcceptData(false);
    // Only starting to listen pauses; stopping leaves the flag as it is.
    if (on) paused = true;
    super.setListening(on);
  }

  public void resume() {
    paused = false;
  }

  /* wrapper */
  @Override
  public void setLocalPort(int port) {
    super.setLocalPort(port);
  }

  public void setInput(InputStream s) {

    input = s;
  }  
  

  public void setOutput(OutputStream s) {

    output = s;
  }


  public void setByteCount(long count) {

    byteCount = count;
  }


  @Override
  public void onException(Exception e) {

    if(e != null)
      handler.reportException(e);
  }
  
  
  public int getMode() {

    return mode;
  }


  public void setMode(int value) {

    mode = value;
    // Data modes switch to raw chunks with no end-of-line marker, while text modes deliver
    // CRLF-terminated lines; MODE_OFF keeps the current framing.
    switch (mode) {

      case MODE_RECEIVING:
      case MODE_SENDING_DATA:
      case MODE_RECEIVING_DATA:
        setLineMode(false);
        setEol(EMPTY_BYTES);
        break;
      case MODE_RECEIVING_POST:
      case MODE_RECEIVING_TCP:
        setEol(CRLF_BYTES);
        setLineMode(true);
        break;
      default:
        break;
    }
  }


  @Override
  protected boolean isReadyToAccept() {

    // A socket is accepted only while no connection exists, so at most one peer is served.
    return !isConnected();
  }


  @Override
  protected boolean isAccepted(Socket s) {

    setRemoteHost(HostNameResolver.getHost(s));
    setRemotePort(HostNameResolver.getPort(s));
    // Once a socket is taken, further accepts are turned off.
    setAccepting(false);
    attachSocket(s);
    setConnected(true, false);
    return true;
  }


  @Override
  public void onConnected(int statusCode, String description) {

    // Hold the connection until resume() is called
    while (paused && isConnected())
      pumpEvents();

    // If the peer dropped while paused, the mode resets and nothing is transferred.
    if(!isConnected()){
      mode = MODE_OFF;
    }

    else {

      // With start mode 2 and nothing started yet, this call starts a handshake and sets
      // startState so it is not started again, and no transfer begins in this call.
      if(getStartMode() == 2 && startState == 0) {

        startState = 2;
        startHandshake();
      }

      else if(handler != null) {
        
        switch(mode) {

          case MODE_SENDING_DATA:
            try {
              
              handler.fireStartTransfer(0); //direction = 0 ("send")

              byte[] buf = new byte[getBufferSize()];

              // Reads until read returns 0 or -1, or the connection drops; for example, a
              // 10000-byte input with a 4096-byte buffer sends 4096, 4096 and 1808, and byteCount
              // rises by 10000.
              for(int r = 0; (r = input.read(buf, 0, buf.length)) > 0 && isConnected(); ) {
                
                send(buf, 0, r, 3);
                byteCount += r;
                handler.fireTransfer(0, byteCount, EMPTY_BYTES);
              }
            }
            catch (IOException ex) {

              String message = "Could not read LocalFile: " + ProtocolException.describe(ex);
              handler.reportException(new ProtocolException(303, message));
            }

            catch (Exception ex) {

              handler.reportException(ex);
            }

            finally {

              // The end event and disconnect run whether reading succeeded or failed, so a sending
              // transfer ends with a disconnect.
              handler.fireEndTransfer(0); //direction = 0 ("send")
              setConnected(false, false);
            }
            
            break;
 
          default: 
            
            handler.fireStartTransfer(1); //direction = 1 ("receive")
            // Receiving modes start taking data only from here.
            setAcceptData(true);
            break;
        }
      }
    }
  }


  @Override
  public void onDisconnected(int statusCode, String description) {

    switch (mode) {

      // The end of a send was already reported in onConnected's finally block, so it is not
      // reported twice.
      case MODE_SENDING_DATA:
        break;
      default:
        handler.fireEndTransfer( 1);  //direction = 1 ("receive")
    }
    mode = MODE_OFF;
  }


  @Override
  public void onData(byte b[], boolean eol) {

    // Bytes are counted before the mode is checked, so even MODE_OFF data adds to the total.
    byteCount += b.length;
    switch (mode) {

      case MODE_RECEIVING:
        // Raw mode hands the bytes themselves to the listener, whereas MODE_RECEIVING_DATA writes
        // them to the output and passes only the count.
        handler.fireTransfer( 1, byteCount, b);  //direction = 1 ("receive")
        break;

      case MODE_RECEIVING_DATA:
        try {
          output.write(b, 0, b.length);
          handler.fireTransfer( 1, byteCount, EMPTY_BYTES); //direction = 1 ("receive")
        } 
        catch (IOException ex) {
          String message = "Can't write to LocalFile: " + ProtocolException.describe(ex);
          // ProtocolException is unchecked, as onData declares nothing, so a write failure
          // leaves this method instead of going to reportException.
          throw new ProtocolException(304, message);
        }
        break;

      case MODE_RECEIVING_POST:
        // Text is decoded with the default charset; the flag is false for POST lines and true for
        // TCP lines.
        handler.fireTextReceived(ByteUtil.toStringDefault(b), false);
        break;
      
      case MODE_RECEIVING_TCP:
        handler.fireTextReceived(ByteUtil.toStringDefault(b), true);
        break;
      default:
        break;
    }
  }

  @Override
  public void fireError(int errorCode, String errorInfo) {

    // The "[DI] " prefix marks errors raised by this transfer.
    handler.fireError(errorCode, "[DI] " + errorInfo);
  }

  @Override
  public void setStatus(int e) {

    // The listener is told of the status before the base class handles it.
    handler.fireStatus(e);
    
    super.setStatus(e);
  }


  @Override
  public void log(String message) {

    handler.fireLog("[DI] " + message);
  }
}
