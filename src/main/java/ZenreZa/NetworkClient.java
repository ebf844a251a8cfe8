/*
 * Line-oriented client on top of BaseClient. Outgoing commands and file data pass through
 * writeBytesRange, which writes either to a given stream or to the connection. Reply bytes collect
 * in buffer through onData, and waitForResponse pumps events until a whole line, split on the
 * current EOL, becomes response or the connection stops being busy. Uploads read from localInput
 * or from the file at sourcePath. Downloads go to outputStream or to a file named by fileName,
 * opened by openOutputFile and written by writeBuffer. It also builds CRAM-MD5 replies.
 */
package ZenreZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class NetworkClient extends BaseClient {
  protected static final byte[] SPACE = ByteUtil.getLatin1Bytes(" ");
  protected static final byte[] DASH = ByteUtil.getLatin1Bytes("-");

  protected int authMechanism;
  
  protected ByteBuilder buffer = new ByteBuilder();

  /**
   * null means no complete reply line is available yet; waitForResponse loops until this is set.
   */
  protected String response = null;
  
  protected InputStream localInput = null;
  
  protected String sourcePath = "";
  
  protected String fileName = "";

  // 0 throws output file errors, 1 reports them
  protected int errorMode = 0;
  
  protected OutputStream outputStream = null;
  
  private RandomAccessFile outputFile = null;
  
  /**
   * Running total reported to onChunk; it grows only while no error is pending.
   */
  long bytesReceived = 0;

  protected BufferSlot[] buffers = new BufferSlot[] {new BufferSlot(), new BufferSlot()};

  int defaultPort = 0;

  /**
   * Sets a 60-second timeout and line mode on the base client.
   */
  NetworkClient(Object listener, Socket newSocket, Object sync) {
    super(listener, newSocket, sync);
    setTimeout(60);
    setLineMode(true);
  }
  
  NetworkClient(Object listener, Object sync) {
    this(listener, null, sync);
  }
  
  @Override
  void updateConnectStartMode() {
    // A nonzero mode from getStartMode is kept as is. Otherwise the mode is 2 on the
    // default port, and 1 on any other.
    connectStartMode = getStartMode();
    if (connectStartMode == 0)
      connectStartMode = (getRemotePort() == defaultPort) ? 2 : 1;
  }

  public int getAuthMechanism() {
    return authMechanism;
  }

  public void setAuthMechanism(int value) {
    authMechanism = value;
  }

  public String getResponse() {
    return (response == null) ? "" : response;
  }

  public String getFileName() {
    return fileName;
  }

  /**
   * A non-empty name clears outputStream so that downloads go to the file; an empty name keeps
   * whatever stream was set.
   */
  public void setFileName(String value) {
    fileName = ByteUtil.nullToEmpty(value);
    if (fileName.length() != 0)
      outputStream = null;
  }
  
  public void setOutputStream(OutputStream value) {
     outputStream = value;
  }

  public String getSourcePath() {
    return sourcePath;
  }

  /**
   * A non-empty path clears localInput so that readFileTo reads the file instead of the stream.
   */
  public void setSourcePath(String value) {
    sourcePath = ByteUtil.nullToEmpty(value);
    if (sourcePath.length() != 0)
      localInput = null;
  }
  
  public void setInputStream(InputStream value) {
    localInput = value;
  }

  @Override
  void beginRequest() {
    super.beginRequest();
    requestType = 1;
  }

  /**
   * Writes the raw bytes and then blocks until a reply line arrives.
   */
  void sendData(byte[] data) throws ProtocolException {
    writeData(data, 1);
    waitForResponse();
  }

  void sendCommand(String text, String end) throws ProtocolException {
    sendCommandWithArgs(text, null, end);
  }

  /**
   * args are added after a single space only when non-empty, e.g. "USER", "bob", "\r\n" sends
   * "USER bob\r\n". A null text sends nothing but still waits for a reply.
   */
  void sendCommandWithArgs(String text, String args, String end) throws ProtocolException {
    if (text != null)
      sendString(((args == null || args.length() <= 0) ? text : text + " " + args) + end);
    waitForResponse();
  }

  void sendText(String text, int dataSync) throws ProtocolException {
    writeData(ByteUtil.getBytes(text), dataSync);
  }

  void sendString(String text) throws ProtocolException {
    sendStringTo(text, null);
  }

  void sendStringTo(String text, OutputStream stream) throws ProtocolException {
    writeBytesTo(ByteUtil.getBytes(text), 1, stream);
  }
  
  void sendBytesRaw(byte[] data) throws ProtocolException {
    writeData(data, 1);
  }

  @Override
  void writeData(byte[] data, int dataSync) throws ProtocolException {
    writeBytesRange(data, 0, data.length, dataSync, null);
  }

  void writeBytesTo(byte[] data, int dataSync, OutputStream stream) throws ProtocolException {
    writeBytesRange(data, 0, data.length, dataSync, stream);
  }
  
  /**
   * With a stream, the bytes go to it and onDataReceived counts them unless dataSync is 1; an
   * IOException becomes error 304. Without a stream, the bytes go to the connection.
   */
  void writeBytesRange(byte[] data, int offset, int length, int dataSync, OutputStream stream) throws ProtocolException {
    if (stream != null) {
      try {
        stream.write(data, offset, length);
        if (dataSync != 1)
          onDataReceived(length, data);
      }
      catch (IOException e) {
        throw new ProtocolException(304, e.getMessage());
      }
    }
    else
      writeDataRange(data, offset, length, dataSync);
  }

  void cancel() throws ProtocolException {
    synchronized (lock) {
      // Ends a request in progress: buffered reply bytes are discarded before the connection is
      // closed. Otherwise it does nothing.
      if (isBusy()) {
        setBusy(false);
        buffer.clear();
        disconnect(true, true);
      }
    }
  }

  /**
   * Holds the lock while marking the client busy and pumping events until some handler clears
   * busy.
   */
  void drain() throws ProtocolException {
    synchronized (lock) {
      setBusy(true);
      do {
        pumpEvents();
      } while (isBusy());
    }
  }

  /**
   * Appending a blank-line terminator guarantees indexOf finds one. The result is cut just after
   * the first CRLF of the first CRLFCRLF: "A: 1\r\n\r\nbody" gives "A: 1\r\n", "A: 1" gives "A:
   * 1\r\n", and "A\r" gives "A\r\n".
   */
  protected static String trimToHeaderEnd(String s) {
    String result;
    if (s == null || s.length() == 0)
      result = "";
    else {
      String temp;
      if (s.endsWith("\r"))
        temp = s + "\n\r\n";
      else
        temp = s + "\r\n\r\n";
      result = temp.substring(0, temp.indexOf("\r\n\r\n") + 2);
    }
    return result;
  }

  byte[] cramMd5Response(byte[] challenge, String user, String password) throws ProtocolException {
    // The challenge is decoded in mode 1 without line wrapping, and the digest is taken over the
    // decoded bytes. The reply "user hexdigest" is then encoded by the same TransferState.
    TransferState ts = new TransferState(null, lock);
    ts.mode = 1;
    ts.setLineBreaks(false);
    ts.setBytes(challenge);
    ts.decode();
    byte[] digest;
    try {
      digest = (new HmacMd5(ByteUtil.getBytes(password))).compute(new java.io.ByteArrayInputStream(ts.getData()));
    }
    catch (Exception e) {
      throw new ProtocolException(e);
    }
    // Each digest byte yields two lowercase hex characters, with single-digit results padded by a
    // leading zero, so 0x0A gives "0a".
    String dText = "";
    for (int i = 0; i < digest.length; i++) {
      String octet = ByteUtil.intToHex(digest[i] & 255).toLowerCase();
      dText += (octet.length() == 1) ? "0"+octet : octet;
    }
    ts.setData(ByteUtil.getBytes(user + " " + dText));
    ts.encode();
    return ts.getBytes();
  }

  /**
   * True when a download target, either a stream or a file name, has been set.
   */
  protected boolean hasPendingData() {
    return outputStream != null || fileName.length() != 0;
  }

  /**
   * localInput takes precedence; its available() count is used as the size, and any error leaves
   * 0. A sourcePath that does not exist raises error 303.
   */
  protected long getAvailableBytes() throws ProtocolException {
    long totalSize;
    if (localInput != null) {
      totalSize = 0;
      try {
        totalSize = localInput.available();
      }
      catch (Exception ignored) {
      }
    }
    else if (sourcePath != null && sourcePath.length() > 0) {
      File file = new File(sourcePath);
      if (!file.exists())
        throw new ProtocolException(303, "Specified file does not exist.");
      totalSize = file.length();
    }
    else
      totalSize = 0;
    return totalSize;
  }

  /**
   * In mode 1 the error is reported and outputFile stays null, so later writeBuffer calls write
   * nothing.
   */
  protected void openOutputFile(long totalSize) throws ProtocolException {
    try {
      outputFile = FileOpener.open(fileName, totalSize);
    }
    catch (IOException e) {
      ProtocolException ex = new ProtocolException(304, "Cannot open/write file \"" + fileName + "\".");
      switch (errorMode) {
        case 0:
          throw ex;
        case 1:
          reportError(ex);
          break;
      }
    }
  }

  protected void writeWithTerminator(byte[] data, byte[] terminator) throws ProtocolException {
    writeBuffer(data, 0, data.length, terminator);
  }

  /**
   * outputStream is preferred over outputFile, and a non-empty terminator follows the data. On a
   * write failure both targets are closed before error 304 is thrown.
   */
  protected void writeBuffer(byte[] data, int offset, int length, byte[] terminator) throws ProtocolException {
    if (outputStream != null) {
      try {
        outputStream.write(data, offset, length);
        if (terminator.length > 0)
          outputStream.write(terminator);
      }
      catch (IOException e) {
        closeStreams();
        throw new ProtocolException(304, "Cannot write to local stream.");
      }
    }
    else if (outputFile != null) {
      try {
        outputFile.write(data, offset, length);
        if (terminator.length > 0)
          outputFile.write(terminator);  
      }
      catch (IOException e) {
        closeStreams();
        throw new ProtocolException(304, "Cannot write file \"" + fileName + "\".");
      }
    }
  }

  /**
   * outputStream is closed and dropped only when shouldCloseStreams allows it, while outputFile is
   * always closed and dropped.
   */
  protected void closeStreams() {
    if (outputStream != null) {
      if (shouldCloseStreams()) {
        try {
          outputStream.close();
        }
        catch (IOException ignored) {
        }
        finally {
          outputStream = null;
        }
      }
    }
    if (outputFile != null) {
      try {
        outputFile.close();
      }
      catch (IOException ignored) {
      }
      finally {
        outputFile = null;
      }
    }
  }

  protected void readFile(String path, int dataSync, int readMode, boolean textMode) throws ProtocolException {
    readFileTo(path, dataSync, readMode, textMode, null);
  }

  /**
   * A set localInput takes precedence over path.
   */
  protected void readFileTo(String path, int dataSync, int readMode, boolean textMode, OutputStream stream) throws ProtocolException {
    if (localInput == null)
      readFileFrom(path, dataSync, readMode, textMode, stream);
    else
      readStream(localInput, dataSync, readMode, textMode, stream);
  }

  /**
   * readMode 1 wraps the file in DecodingInputStream before reading, and any IOException while
   * opening or reading becomes error 303.
   */
  protected void readFileFrom(String path, int dataSync, int readMode, boolean textMode, OutputStream stream) throws ProtocolException {
    InputStream input = null;
    try {
      try {
        input = new FileInputStream(path);
        if (readMode == 1)
          input = new DecodingInputStream(input);
        readStream(input, dataSync, readMode, textMode, stream);
      }
      catch (IOException e) {
        throw new ProtocolException(303, "Cannot open file \"" + path + "\".");
      }
    }
    finally {
      try {
        if (input != null)
        	input.close();
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * In text mode the lines are decoded with the platform default charset and sent to the
   * connection, ignoring stream. The input is closed unless it is the caller's localInput and
   * shouldCloseStreams returns false.
   */
  protected void readStream(InputStream input, int dataSync, int readMode, boolean textMode, OutputStream stream) throws ProtocolException {
    try {
      if (textMode) {
        BufferedReader fReader = new BufferedReader(new InputStreamReader(input));
        readLines(fReader, dataSync);
      }
      else
        readBinary(input, dataSync, stream);
    }
    finally {
      if (localInput == null || shouldCloseStreams()) {
        try {
          input.close();
        }
        catch (Exception ignored) {
        }
      }
    }
  }

  // helper methods
  private void readLines(BufferedReader fReader, int dataSync) throws ProtocolException {
    String buf;
    try {
      // readLine strips line terminators, and CRLF_BYTES is written after every line, so a last
      // line without a terminator still gets one. Events are processed between lines.
      while ((buf = fReader.readLine()) != null) {
        sendText(buf, dataSync);
        writeData(CRLF_BYTES, dataSync);
        synchronized (lock) {
          pumpEvents();
        }
      }
    }
    catch (IOException e) {
      throw new ProtocolException(305, "Could not read from file.");
    }
  }

  /**
   * Copies in chunks of getBufferSize bytes until read returns -1.
   */
  private void readBinary(InputStream input, int dataSync, OutputStream stream) throws ProtocolException {
    int bytesRead;
    byte[] buf = new byte[getBufferSize()];
    do {
      try {
        bytesRead = input.read(buf, 0, buf.length);
      }
      catch (IOException e) {
        throw new ProtocolException(305, e.getMessage());
      }
      if (bytesRead != -1)
        writeBytesRange(buf, 0, bytesRead, dataSync, stream);
    } while (bytesRead != -1);
  }

  boolean hasBufferedLine() {
    return tryExtractLine(true);
  }

  /**
   * An empty EOL never finds a line. With removeLine, response becomes the decoded bytes before
   * the EOL, and the line plus its EOL is cut from buffer. For example, "250 OK\r\n220 X" with
   * CRLF sets "250 OK" and leaves "220 X".
   */
  boolean tryExtractLine(boolean removeLine) {
    int off = -1;
    int endOff = 0;
    byte[] eol = getEol();
    if (eol.length > 0) {
      off = buffer.indexOf(eol);
      endOff = eol.length;
    }
    if (off != -1 && removeLine) {
      response = decodeString(buffer.rawBytes(), 0, off);
      buffer.remove(0, off + endOff);
    }
    return off != -1;
  }

  /**
   * A line already in buffer from earlier data is used at once. Otherwise events are pumped until
   * onData sets response. If busy is cleared first, the pending error is thrown, or error 32000
   * when there is none.
   */
  void waitForResponse() throws ProtocolException {
    ProtocolException ex;
    throwPendingError();
    response = null;
    if (buffer.length() <= 0 || !hasBufferedLine()) {
      setBusy(true);
      setWaitTime(0);
      while (response == null) {
        if (!isBusy()) {
          ex = pendingError;
          if (ex == null)
            ex = new ProtocolException(32000, "Connection closed.");
          throw ex;
        }
        pumpEvents();
      }
    }
  }

  protected String decodeString(byte[] str, int offset, int len) {
    return ByteUtil.latin1StringRange(str, offset, len);
  }

  /**
   * A complete chunk arriving with an empty buffer becomes the response directly. Otherwise it is
   * appended, and a done chunk also gets the EOL so that it ends as a full line. Busy is cleared
   * only once a line has been taken out.
   */
  @Override
  public void onData(byte[] data, boolean done) {
    if (buffer.length() != 0 || !done) {
      buffer.append(data);
      if (done)
        buffer.append(ByteUtil.toStringDefault(getEol()));
      if (!hasBufferedLine())
        return;
    }
    else
      response = decodeString(data, 0, data.length);
    setBusy(false);
  }

  @Override
  public void onDataReceived(int bytesReceived, byte[] dataReceived) {
    if (pendingError == null) {
      this.bytesReceived += bytesReceived;
      onChunk(0, this.bytesReceived, dataReceived);
    }
  }

  /**
   * These hooks do nothing here; subclasses override them to receive protocol events.
   */
  public void onCode(int code) {
  }

  public void onChunk(int direction, long bytesTransferred, byte[] text) {
  }

  public void onMessage(int direction, String text) {
  }

  /** Logs an error as information (direction 2) of the protocol trail. */
  void logException(ProtocolException e) {
    onMessage(2, ProtocolException.describe(e));
  }

  public void onComplete(int direction) {
  }
  
  @Override
  public void fireError(int errorCode, String errorDescription) {
  }
}
