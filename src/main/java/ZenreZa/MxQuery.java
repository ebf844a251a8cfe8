package ZenreZa;

/**
 * Queries a name server over UDP datagrams for the MX records of a domain.
 */
public class MxQuery extends DatagramClient {
  private String mxHost = "";
  private String queryDomain = "";
  protected int requestId = 1;
  private int busyId = 0;
  private String errorText = "";
  private MxQueryListener listener = null;

  /**
   * Create a new MxQuery instance.
   *
   * @param listener Receives the MxQuery events if it is a MxQueryListener.
   */
  public MxQuery(Object listener, Object sync) {
    super(listener, sync);
    if (listener instanceof MxQueryListener) this.listener = (MxQueryListener)listener;  
    try {
      // Port 53, the standard DNS port.
      this.setRemotePort(53);
    }
    catch(ProtocolException e) {
    }
  }

  /**
   * Sends an MX query for the given domain and waits until the answer
   * arrives or the timeout elapses. A null or empty domain resets the state.
   *
   * Throws ProtocolException when an error occurs
   *
   * @param dnsDomain
   */
  public void sendQuery(String dnsDomain) throws ProtocolException {
    synchronized(this.syncObject) {
      if (dnsDomain == null || dnsDomain.length() == 0) {
        this.mxHost = "";
        this.errorText = "";
        this.busyId = 0;
        try {
          this.setActive(false);
        }
        catch(ProtocolException e) {
        }
        return;
      }

      // Only one query may wait for its answer at a time.
      if (this.busyId != 0) {
        throw new ProtocolException(530, "Busy performing current action.");
      }

      // With a timeout of 0, busyId stays 0. The wait loop below is then skipped, and the answer
      // reaches only the listener.
      if (this.timeout > 0) {
        this.busyId = this.requestId;
      }
    }

    // The trailing dot of a fully qualified name ends no label of its own.
    if (dnsDomain.endsWith(".")) dnsDomain = dnsDomain.substring(0, dnsDomain.length() - 1);
    this.mxHost = "";
    this.errorText = "";
    this.queryDomain = dnsDomain;
    byte[] buf = ByteUtil.getBytes(dnsDomain);

    // only the part after the last '@' is queried
    int lastStart = dnsDomain.lastIndexOf('\u0040') + 1;

    // Room for 12 header bytes, one length byte per label (the first plus one per dot), the zero
    // terminator, and 4 bytes of type and class. For "example.com" that is 13 + 11 + 5 = 29.
    byte[] buffer = new byte[13 + dnsDomain.length() - lastStart + 5];
    int off = 0;

    buffer[off++] = (byte)(this.requestId >> 8); // request ID
    buffer[off++] = (byte)(this.requestId & 0xff);
    buffer[off++] = (byte)(1); // FLAGS: RD bit
    buffer[off++] = (byte)(0);
    buffer[off++] = (byte)(0); // QDCOUNT - one question
    buffer[off++] = (byte)(1);
    buffer[off++] = (byte)(0); // ANCOUNT, NSCOUNT, ARCOUNT - zero
    buffer[off++] = (byte)(0);
    buffer[off++] = (byte)(0);
    buffer[off++] = (byte)(0);
    buffer[off++] = (byte)(0);
    buffer[off++] = (byte)(0);

    while(true) {
      int nextStart = dnsDomain.indexOf('\u002e', lastStart);

      int labelLength;
      if (nextStart == -1) {
        labelLength = dnsDomain.length() - lastStart;
      }
      else {
        labelLength = nextStart - lastStart;
      }

      buffer[off++] = (byte)labelLength;
      System.arraycopy(buf, lastStart, buffer, off, labelLength);
      off += labelLength;
      // Skips the dot. After the last label the loop ends, so the wrap to 0 is never used.
      lastStart = nextStart + 1;

      if (nextStart == -1) {
        buffer[off++] = (byte)(0);
        buffer[off++] = (byte)(0);
        buffer[off++] = (byte)(15); //            - question of MX type
        buffer[off++] = (byte)(0);
        buffer[off++] = (byte)(1);  //            - question of Internet type
        break;
      }
    }

    // The ID advances only after it was written into this query, so busyId matches the packet
    // sent. It stays within 1..32767: 32767 + 1 masks to 0 and is bumped to 1.
    this.requestId++;
    this.requestId &= 0x7fff;
    if (this.requestId == 0) this.requestId++; // should not be zero

    try {
      // Taken before activation and send, so both count against the timeout.
      long startTime = System.currentTimeMillis();

      if (!this.isActive()) this.setActive(true);
      this.send(buffer);

      synchronized(this.syncObject) {
        // Ends when deliverResponse clears busyId for the matching ID or the client goes inactive.
        while((this.isActive() && this.busyId != 0)) {
          // The deadline is timeout * timeoutScale ms after startTime, recomputed after each
          // wakeup.
          long timeRemaining = (long)(this.timeout * this.timeoutScale) + startTime - System.currentTimeMillis();
          if ((int)timeRemaining <= 0) {
            throw new ProtocolException(201, "Timeout.");
          }

          this.waitFor((int)timeRemaining);
        }
      }
    }
    finally {
      // Cleared on every exit, including a timeout, so the next query is not refused as busy.
      synchronized(this.syncObject) {
        this.busyId = 0;
      }
    }
  }

  @Override
  void reset() throws ProtocolException {
    this.sendQuery(null);
  }

  public int getResultCode() {
    return this.getRemotePort();
  }

  /**
   * The time sendQuery waits for the answer, in milliseconds; setTimeout sets it in seconds.
   *
   * Throws ProtocolException when an error occurs
   *
   * @param milliseconds
   */
  public void setTimeoutMs(int milliseconds) throws ProtocolException {
    this.timeout = milliseconds;
    this.timeoutScale = 1;
  }

  public String getServerName() {
    return this.getRemoteHost();
  }

  /**
   * The name server to send the query to.
   *
   * Throws ProtocolException when an error occurs
   *
   * @param serverName
   */
  public void setServerName(String serverName) throws ProtocolException {
    this.setRemoteHost(serverName);
  }

  /**
   * Whether no query is currently waiting for its answer.
   */
  public boolean isReadyToSendQuery() {
    return (this.busyId == 0);
  }

  /**
   * The mail server with the lowest preference found in the last response.
   */
  public String getMxHost() {
    return this.mxHost;
  }

  /**
   * Identifier of the next query, from 1 to 32767.
   */
  public int getRequestId() {
    synchronized(this.syncObject) {
      return this.requestId;
    }
  }

  public void setRequestId(int requestId) throws ProtocolException {
    synchronized(this.syncObject) {
      if (requestId < 1 || requestId > 32767) {
        throw new ProtocolException(202, "RequestId out of range.");
      }
      this.requestId = requestId;
    }
  }

  /**
   * Error text received along with an error code.
   */
  public String getErrorText() {
    return this.errorText;
  }

  // Reads a possibly compressed domain name at start and returns the
  // position after it.
  private int readDomainName(byte[] buf, int start, StringBuffer sb) {
    // Returns the offset just after the name as stored at start. After the first pointer that is
    // pointer + 2; otherwise it is one past the zero terminator. Reads that would pass the end
    // stop at buf.length.
    int returnPosition = 0;

    if (start >= buf.length) {
      returnPosition = buf.length;
    }
    else {
      int startOfContinue = start;
      int jumps = 0;
      while (startOfContinue < buf.length && buf[ startOfContinue] != 0) {

        if ((buf[ startOfContinue]  & 0xc0) > 0) {
          // jumps is capped at buf.length, so a pointer cycle cannot loop forever.
          if (startOfContinue + 1 >= buf.length || ++jumps > buf.length) {
            startOfContinue = buf.length;
            break;
          }
          if (returnPosition == 0) returnPosition = startOfContinue + 2;
          // The low 14 bits are an offset from the packet start; 0xC00C points to offset 12, the
          // first question name.
          startOfContinue = ByteUtil.readUnsignedInt(buf, startOfContinue, 2) & 0x3fff;
          continue;
        }

        // The high two bits are clear here, so the length is 0..63.
        int labelLength = buf[ startOfContinue] ;
        if (startOfContinue + 1 + labelLength > buf.length) {
          startOfContinue = buf.length;
          break;
        }

        if (sb.length() > 0) sb.append('\u002e');
        sb.append(ByteUtil.latin1StringRange(buf, startOfContinue + 1, labelLength));
        startOfContinue += labelLength + 1;
      }

      if (returnPosition <= 0) returnPosition = startOfContinue + 1;
    }

    return returnPosition;
  }

  /**
   * Process a response.
   *
   * @param buffer The data received.
   * @param srcServer The server that sent this data.
   * @param srcPort The port that sent this data.
   */
  @Override
  public void onDatagram(byte[] buffer, String srcServer, int srcPort) {
    int pos;

    StringBuffer sb = new StringBuffer();

    int start;
    int answerType = 0;
    int rdlen = 0;
    int answerClass = 0;
    int ttl = 0;
    int lowestMxPreference = 65535;
    String bestMxHost = "";
    StringBuffer serverName = null;

    // Anything shorter than the 12-byte header is ignored.
    if (buffer.length < 12) return;

    int id = ByteUtil.readUnsignedInt(buffer, 0, 2);
    // RCODE is the low 4 bits of byte 3.
    int replyCode = buffer[3]  & 15;
    switch(replyCode) {
      case 0:
        break;
      case 1:
        this.errorText = "Format error";
        break;
      case 2:
        this.errorText = "Server failure";
        break;
      case 3:
        this.errorText = "Name error";
        break;
      case 4:
        this.errorText = "Not implemented";
        break;
      case 5:
        this.errorText = "Refused";
        break;
      default:
        this.errorText = "Unknown Error";
        break;
    }

    if (replyCode != 0) {
      // Nothing was appended before, so sb holds just the question name.
      this.readDomainName(buffer, 12, sb);
      this.deliverResponse(id, sb.toString(), "", 0, 0, replyCode,this.errorText, false);
      return;
    }

    int qdCount = ByteUtil.readUnsignedInt(buffer, 4, 2);
    int anCount = ByteUtil.readUnsignedInt(buffer, 6, 2);
    int nsCount = ByteUtil.readUnsignedInt(buffer, 8, 2);
    int arCount = ByteUtil.readUnsignedInt(buffer, 10, 2);

    if (anCount == 0) {
      this.errorText = "No mail servers were found.";
      // sb is still empty here. Code 100 marks an answer with no records.
      this.deliverResponse(id, sb.toString(), "", 0, 0, 100, this.errorText, false);
      return;
    }

    pos = 12;

    for(int i = 0; i < qdCount; i++) {
      pos = this.readDomainName(buffer, pos, sb);
      // Skips QTYPE and QCLASS. The names of all questions accumulate in sb, joined by dots.
      pos += 4;
    }

    for(int i = 0; i < anCount; i++) {
      serverName = new StringBuffer();
      pos = this.readDomainName(buffer, pos, new StringBuffer());
      // Type, class, TTL and RDLENGTH need 10 bytes.
      if (pos < 0 || pos + 10 > buffer.length) break;
      answerType = ByteUtil.readUnsignedInt(buffer, pos, 2);
      pos += 2;
      answerClass = ByteUtil.readUnsignedInt(buffer, pos, 2);
      pos += 2;
      ttl = ByteUtil.readUnsignedInt(buffer, pos, 4);
      pos += 4;
      rdlen = ByteUtil.readUnsignedInt(buffer, pos, 2);
      pos += 2;
      start = pos;
      if (answerType == 15 && answerClass == 1 && pos + 2 <= buffer.length) {
        int mxPreference = ByteUtil.readUnsignedInt(buffer, pos, 2);
        pos += 2;
        this.readDomainName(buffer, pos, serverName);
        // The strict comparison keeps the first of equally preferred hosts.
        if (mxPreference < lowestMxPreference) {
          bestMxHost = serverName.toString();
          lowestMxPreference = mxPreference;
        }
        this.deliverResponse(id, sb.toString(), serverName.toString(), 
          mxPreference, ttl, replyCode, "OK", false);
      }

      // Position always moves RDLENGTH past the record data start, so non-MX records are skipped
      // and MX parsing does not shift it.
      pos = start + rdlen;
    }

    // Set only after all answers; stays empty when no MX record was present.
    this.mxHost = bestMxHost;
    this.errorText = "OK";
  }

  public int getPreference() {
    return 0;
  }

  public void deliverResponse(int id, String domain, String host, int preference, int timeToLive, int code, String message, boolean local) {
    // Only a response carrying the awaited ID releases sendQuery; every response still goes to the
    // listener.
    if (id == this.busyId) {
      this.busyId = 0;
      HostNameResolver.notifyWaiters(this.syncObject);
    }

    if (this.listener != null)
      this.listener.fireResponse(id, domain, host, preference, timeToLive, code, message, local);
  }

  @Override
  public void fireError(int errorCode, String description) {
    // Clears the busy state so a new query is accepted.
    this.busyId = 0;
    if (this.listener != null) {
      this.listener.fireError(errorCode, description);
    }
  }
}
