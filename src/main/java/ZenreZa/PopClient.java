/*
 * Drives a POP3 session over the inherited line-based connection. Each public operation maps to an
 * action code, and runAction executes these one at a time under the shared lock. Commands go
 * through sendCommand, which rejects any reply not starting with "+". Multi-line replies are not
 * read inline: the action sets transferMode, and waitForTransfer polls until onData, fed one line
 * at a time, walks the reply and sets the mode back to 0. During a retrieval, onData moves from
 * header parsing (mode 1) to body streaming (mode 2), filling the headers, recipients and message
 * buffer that the getters read, while listing modes 3 and 4 turn each line into a message-list
 * event.
 */
package ZenreZa;

import java.io.OutputStream;
import java.util.Vector;

/**
 * POP3 client used to list, retrieve and delete the messages of a mailbox.
 *
 * <p>
 * Set the user name and password, then call {@link #login() login} to
 * connect and authenticate. Choose a message with
 * {@link #setMessageNumber(int) setMessageNumber} and call
 * {@link #retrieveMessage() retrieveMessage} to download it.
 */
public class PopClient extends NetworkClient
{
    /**
     * Only the first character is tested, so both "+OK" replies and "+ " authentication
     * continuations pass the reply check.
     */
    protected static final byte[] OK_PREFIX = ByteUtil.getLatin1Bytes("+");
    protected static final byte[] STLS_COMMAND = ByteUtil.getLatin1Bytes("STLS\r\n");

    /**
     * Running count for the body transfer: unstuffed payload bytes plus 2 for each line end,
     * reported as the offset of transfer events.
     */
    private long byteCount;
    /**
     * Holds the "<...>" part of the greeting for APOP. connect sets it to null and readBanner
     * fills it only when the banner contains one.
     */
    private String serverTimestamp = "";
    /**
     * Action code currently running, 0 when idle. It is read and written under lock so that a
     * second action is refused rather than interleaved.
     */
    private int actionInProgress = 0;

    /**
     * Selects how onData treats incoming lines: 0 passes them to the superclass as command
     * replies, 1 parses headers, 2 streams body, 3 parses LIST and 4 parses UIDL entries.
     */
    private int transferMode = 0;
    private int messageCount = 0;
    private long mailboxSize = 0;
    /**
     * Always at least 1, because setMessageNumber clamps to 1 and connect resets it to 1.
     */
    private int messageNumber = 1;
    /**
     * 0 means RETR and a positive value means TOP with that many lines. -1 asks for headers only
     * and is set only by retrieveHeaders, since setTopLines clamps to 0.
     */
    private int topLines = 0;
    private boolean includeHeaders = false;
    private String pendingCommand = "";
    private String username = "";
    private String password = "";
    private String authIdentity = "";
    private boolean autoDecodeHeaders = true;
    private String lastHeaderName = "";
    /**
     * Shared with getHeaders callers and guarded by lock. It is cleared when a retrieval starts or
     * the message number changes.
     */
    private Vector headers = new Vector();
    private ByteBuilder messageBuilder = null;
    private int cachedMessageSize = 0;
    /**
     * True when the previous body chunk ended a line, so the next chunk starts a line and a
     * leading dot must be checked for stuffing or end of message.
     */
    private boolean lastChunk = false;
    private boolean getMessageSize = false;
    /**
     * Header cap, where -1 means unlimited. addHeader stops adding named headers once this many
     * are stored.
     */
    private int maxHeaders = -1;
    /**
     * Filled from To and Cc values during header parsing and cleared at the start of each
     * retrieval.
     */
    private Vector recipients = new Vector();
    /**
     * Index of the last named header stored, used to re-parse a folded To or Cc value.
     * finishMessage resets it to -1.
     */
    private int lastHeaderIndex = -1;
    private String subject = "";
    private String from = "";
    private String date = "";
    private String cc = "";
    private String replyTo = "";
    private String to = "";

    /**
     * Creates an instance of PopClient.
     *
     * The parameter <CODE>listener</CODE> receives the events of this
     * object if it is a {@link ClientListener}.
     *
     *
     * @param listener Target for events.
     * @param owner Passed on to the superclass.
     *
     * @see ClientListener
     */
    public PopClient(final Object listener, final Object owner)
    {
        // The superclass receives the listener too; this class keeps its own typed reference only
        // when the object is a ClientListener, and otherwise the field stays null and events are
        // not fired here.
        super(listener, owner);

        if (listener instanceof ClientListener)
        {
            this.listener = (ClientListener) listener;
        }

        // Without CRLF line endings no reply could be split into lines. A failure here is rethrown
        // unchecked from the constructor rather than ignored.
        try
        {
            setEol(CRLF_BYTES);
        }
        catch (ProtocolException pe)
        {
            throw rethrow(pe);
        }

        // Failures setting the timeout or port are swallowed, so construction still succeeds with
        // the superclass defaults.
        try
        {
            setTimeout(20000);
            setRemotePort(110);
        }
        catch (ProtocolException ignored)
        {
        }

        this.defaultPort = 110;
    }

    @Override
    public void setListener(final Object value)
    {
        if (value instanceof ClientListener)
        {
            this.listener = (ClientListener) value;
        }

        super.setListener(value);
    }

    public void setAuthMechanism(final int value) throws ProtocolException
    {
        // Value 6 selects GSSAPI in login's switch; this setter refuses it with error 702 before
        // the superclass stores it.
        if (value == 6)
        {
            throw new ProtocolException(702, "This functionality is not available in the Java edition.");
        }

        super.setAuthMechanism(value);
    }

    @Override
    protected String property(final ConfigEntry entry) throws ProtocolException
    {
        // Each branch works as a getter when the entry has no value (it returns the current
        // setting as text) and as a setter otherwise, in which case the method falls through to
        // return "".
        if (entry.matchesKey("MaxHeaders"))
        {
            if (entry.isValueless())
            {
                return "" + (maxHeaders);
            }

            // "-1" restores the unlimited cap; a value such as 50 stops storing named headers
            // after the fiftieth.
            maxHeaders = entry.asInt();
        }
        else if (entry.matchesKey("IncludeHeaders"))
        {
            if (entry.isValueless())
            {
                return "" + (includeHeaders);
            }

            includeHeaders = entry.asBoolean();
        }
        else if (entry.matchesKey("GetMessageSize"))
        {
            if (entry.isValueless())
            {
                return "" + (getMessageSize);
            }

            getMessageSize = entry.asBoolean();
        }
        else if (entry.matchesKey("AuthorizationIdentity"))
        {
            if (entry.isValueless())
            {
                return "" + (authIdentity);
            }

            authIdentity = entry.getValue();
        }
        else if (entry.matchesKey("AutoDecodeHeaders"))
        {
            if (entry.isValueless())
            {
                return "" + isAutoDecodeHeaders();
            }

            setAutoDecodeHeaders(entry.asBoolean());
        }
        else
        {
            // Keys not handled here are resolved by the superclass, which may also throw for
            // unknown ones.
            return super.property(entry);
        }
        return "";
    }

    /**
     * Logs in to the server.
     *
     * <p>
     * The component first connects to the server if not already connected. Next,
     * it authenticates with the {@link #setUsername(java.lang.String)
     * username} and {@link #setPassword(java.lang.String) password}, using the
     * mechanism selected by the auth mechanism setting: 0 USER/PASS,
     * 1 CRAM-MD5, 2 NTLM, 3 APOP, 4 PLAIN, 5 DIGEST-MD5, 6 GSSAPI.
     * Afterwards the mailbox statistics are read.
     *
     *
     */
    public void login() throws ProtocolException
    {
        performAction(1);
    }

    /**
     * Marks the current message for deletion on the server.
     *
     * <p>
     * Sends DELE for the message number and then reads the mailbox statistics again.
     *
     *
     */
    public void deleteMessage() throws ProtocolException
    {
        performAction(4);
    }

    /**
     * Disconnects from the POP server.
     *
     * <p>
     * If connected, sends QUIT and closes the connection.
     *
     *
     */
    @Override
    public void quit() throws ProtocolException
    {
        performAction(2);
    }

    /**
     * Resets the session.
     *
     * <p>
     * Sends RSET, so that messages marked for deletion are no longer marked.
     *
     *
     */
    public void reset() throws ProtocolException
    {
        performAction(5);
    }

    /**
     * Retrieves a message from the POP server.
     *
     * <p>
     * Retrieves the message indicated by the {@link #setMessageNumber(int)
     * messageNumber} property. If {@link #setTopLines(int) topLines} is above 0,
     * only that many lines of the body are retrieved.
     *
     *
     */
    public void retrieveMessage() throws ProtocolException
    {
        // Progress for the transfer is measured against the message size only when GetMessageSize
        // is enabled. getMessageSizeValue runs its own LIST action, which completes before action
        // 3 starts, so the two do not collide on the busy check.
        buffers[1].target = getMessageSize ? getMessageSizeValue() : 0L;
        performAction(3);
    }

    /**
     * Retrieves the headers of a message from the POP server.
     *
     * <p>
     * Retrieves the headers of the message indicated by the
     * {@link #setMessageNumber(int) messageNumber} property, using the TOP command
     * with zero body lines.
     *
     *
     */
    public void retrieveHeaders() throws ProtocolException
    {
        int saved = topLines;
        // Writes the field directly to reach the -1 value that setTopLines would clamp, making
        // runAction issue TOP n 0.
        topLines = -1;

        try
        {
            performAction(3);
        }
        finally
        {
            // Restores the caller's setting even when the retrieval throws, so a later
            // retrieveMessage behaves as before.
            topLines = saved;
        }
    }

    /**
     * Retrieves a listing of the messages in the mailbox.
     *
     * <p>
     * Retrieves the listing from the server of message numbers and sizes in bytes. The
     * {@link #onMessageList(int, int) onMessageList} event will fire once for each message.
     *
     *
     */
    public void list() throws ProtocolException
    {
        performAction(7);
    }

    /**
     * Retrieves a listing of messages and their IDs from the mailbox.
     *
     * <p>
     * Retrieves a listing from the server of message numbers and their unique IDs. The
     * {@link #onMessageList(int, java.lang.String) onMessageList} event will fire once for each message.
     *
     *
     */
    public void uidList() throws ProtocolException
    {
        performAction(8);
    }

    public String normalizeDate(final String src) throws ProtocolException
    {
        return DateTime.normalizeDate(src);
    }

    /**
     * Specify the java.io.OutputStream instance to which to stream the message.
     *
     * <p>
     * When a stream is set, the local file name is cleared.
     *
     *
     */
    public void retrieveTo(final OutputStream output) throws ProtocolException
    {
        setOutputStream(output);

        // A stream that could not be set leaves fileName untouched, so any file output configured
        // earlier stays in effect.
        if (outputStream != null)
        {
            fileName = "";
        }
    }

    private void sendCommand(final String data) throws ProtocolException
    {
        // A null command sends nothing and only reads the next reply; readBanner uses this to read
        // the server greeting.
        if (data != null)
        {
            synchronized (lock)
            {
                onMessage(0, data);
            }
        }

        sendCommand(data, "\r\n");

        synchronized (lock)
        {
            // The reply is traced before it is checked, so listeners also see the error reply that
            // causes the exception below.
            onMessage(1, response);
        }

        // Any reply not beginning with "+" fails the whole action with code 171; runAction's
        // finally still clears the busy state.
        if (!response.startsWith("+"))
        {
            throw new ProtocolException(171, ("POP protocol error. " + response) + ".");
        }
    }

    /**
     * Scans all stored headers in order, so when a name appears twice the later value wins.
     * Headers with other names are left only in the headers vector.
     */
    private void extractHeaders()
    {
        MimeHeader header;

        for (int i = 0; i < (headers.size()); i++)
        {
            header = (MimeHeader) headers.get(i);

            if (header.nameEquals("subject"))
            {
                subject = header.getValue();
            }
            else if (header.nameEquals("from"))
            {
                from = header.getValue();
            }
            else if (header.nameEquals("date"))
            {
                date = header.getValue();
            }
            else if (header.nameEquals("cc"))
            {
                cc = header.getValue();
            }
            else if (header.nameEquals("reply-to"))
            {
                replyTo = header.getValue();
            }
            else if (header.nameEquals("to"))
            {
                to = header.getValue();
            }
        }
    }

    /**
     * Clears the per-message header fields and starts a fresh buffer so that getMessageText
     * reflects only the message being retrieved. It is called under lock so that readers never see
     * a half-cleared state.
     */
    private void resetMessage()
    {
        to = "";
        replyTo = "";
        cc = "";
        date = "";
        from = "";
        subject = "";

        lastHeaderName = "";
        headers.clear();
        // A new empty builder, not null, so that onData appends the incoming lines to it.
        messageBuilder = new ByteBuilder();
    }

    /**
     * Blocks the calling thread until onData returns transferMode to 0: on the lone "." in body
     * mode, or on the first unparsable line in list modes. Each pollTransfer call is expected to
     * deliver received lines to onData.
     */
    private void waitForTransfer() throws ProtocolException
    {
        synchronized (lock)
        {
            setBusy(true);

            // Mode 0 is the only exit. A multi-line reply that never ends keeps this loop running,
            // subject to whatever the polling itself does on timeout.
            while (transferMode != 0)
            {
                pollTransfer();
            }

        }

        // Called outside the synchronized block, after the loop has exited normally; if polling
        // throws, this line is skipped.
        setBusy(false);
    }

    private void readStat() throws ProtocolException
    {
        sendCommand("STAT");
        // Expects exactly "+OK <count> <size>". The search for the space after the count starts at
        // index 5 because the count starts at index 4. For "+OK 12 3000" the space is at 6, so
        // count is "12" and size is "3000".
        int ix = response.indexOf(' ', 5);
        // A reply with no second space gives ix of -1, so substring throws and the STAT action
        // fails with a runtime exception.
        messageCount = java.lang.Integer.parseInt(response.substring(4, ix));
        mailboxSize = java.lang.Long.parseLong(response.substring(ix + 1));
    }

    @Override
    void beginRequest()
    {
        super.beginRequest();
        // Configuration state such as the charset learned from a previous message's Content-Type
        // is cleared before each action.
        config.reset();
    }

    /**
     * Whether or not the component is idle.
     *
     *
     */
    public boolean isIdle()
    {
        // Reads the field without taking lock, so the answer can already be stale when the caller
        // acts on it.
        return actionInProgress == 0;
    }

    /**
     * Performs the action with the given code.
     *
     *
     */
    public void performAction(final int action) throws ProtocolException
    {
        runAction(action);
    }

    private void runAction(final int action) throws ProtocolException
    {
        // Action 0 only pumps pending events. It skips the busy check, so it can be called while
        // another action is in progress.
        if (action == 0)
        {
            pumpEvents();
            return;
        }

        synchronized (lock)
        {
            // Only one action may run at a time. A nested call, for example a getter issuing LIST
            // from inside a running action, fails here with 174.
            if (actionInProgress != 0)
            {
                throw(new ProtocolException(174, "Busy performing current action."));
            }

            beginRequest();
            actionInProgress = action;
        }

        // Everything below runs outside lock. The finally block is what guarantees
        // actionInProgress returns to 0 and endAction runs, whether the action returns or throws.
        try
        {
            switch (action)
            {
                case 2:
                {
                    if (isConnected())
                    {
                        try
                        {
                            // The informational trace is fired before QUIT so listeners see it
                            // even if QUIT fails.
                            synchronized (lock)
                            {
                                onMessage(2, "Forcing disconnection from POP server.");
                            }

                            sendCommand("QUIT");
                        }
                        finally
                        {
                            // Disconnects whether or not QUIT succeeded; if the session was never
                            // connected, action 2 does nothing.
                            disconnect(false, true);
                        }
                    }

                    return;
                }
                case 9:
                {
                    readStat();
                    return;
                }
                case 1:
                {
                    // login reuses an open connection, so calling it after connect or a previous
                    // login sends credentials on the existing session.
                    if (!isConnected())
                    {
                        connect();
                    }

                    // Each branch sends the commands for one mechanism. Every step goes through
                    // sendCommand, so any "-ERR" stops the login at that step before STAT is read.
                    switch (authMechanism)
                    {
                        case 0:
                        {
                            sendCommand("USER " + username);
                            sendCommand("PASS " + password);
                            break;
                        }
                        case 3:
                        {
                            sendCommand("APOP " + username + " " + apopDigest());
                            break;
                        }
                        case 1:
                        {
                            sendCommand("AUTH CRAM-MD5");
                            // The server's challenge is taken from after the first space of the "+
                            // challenge" continuation reply and, together with the credentials,
                            // turned into the response line.
                            sendCommand(ByteUtil.toStringDefault(cramMd5Response(ByteUtil.getBytes(response.substring(response.indexOf(" ") + 1)), username, password)));
                            break;
                        }
                        case 5:
                        {
                            DigestMd5Auth digest = new DigestMd5Auth();
                            digest.setMode(1);
                            digest.setServiceUri("pop/" + getHostName());
                            sendCommand("AUTH DIGEST-MD5");
                            digest.setChallenge(response.substring(response.indexOf(" ") + 1));
                            // Line breaks are stripped because the response has to go as a single
                            // command line; the CRLF is added by sendCommand.
                            sendCommand(digest.respond(username, password, authIdentity).replaceAll("\r\n", ""));
                            // The server's last challenge carries rspauth; it is answered with an empty line.
                            if (!response.startsWith("+OK"))
                                sendCommand("");
                            break;
                        }
                        case 4:
                        {
                            PlainAuth plain = new PlainAuth();
                            plain.setMode(1);
                            sendCommand("AUTH PLAIN " + plain.encode(username, password, authIdentity));
                            break;
                        }
                        case 2:
                        {
                            sendCommand("AUTH NTLM");
                            // NTLM takes two client steps. The first token is built without a
                            // challenge, and the second uses the challenge text that follows the
                            // first space of the server's reply.
                            sendCommand(getAuthToken("NTLM", username, password, getRemoteHost(), ""));
                            // The second token answers the challenge text after the first space of
                            // the reply to the first token.
                            sendCommand(getAuthToken("NTLM", username, password, getRemoteHost(), response.substring(response.indexOf(" ") + 1)));
                            break;
                        }
                        case 6:
                        {
                            String sn = getServiceName();

                            // With no service name configured, "POP3/" plus the remote host is
                            // used, for example "POP3/mail.example.com".
                            if (sn == null || (sn.length() == 0))
                            {
                                sn = "POP3" + "/" + getRemoteHost();
                            }

                            sendCommand("AUTH GSSAPI");
                            sendCommand(getAuthToken("Kerberos", username, password, sn, ""));
                            // The Kerberos exchange's follow-up step answers the server's
                            // continuation, again taken from after the first space of the reply.
                            sendCommand(answerChallenge(ByteUtil.substringFrom(response, response.indexOf(" ") + 1), username));
                        }

                    }

                    // Mailbox statistics are read right after authentication, which is how
                    // getMessageCount gets its value.
                    readStat();
                    return;
                }
                case 3:
                {
                    String cmd;
                    // Cleared outside lock, before the new command is sent, so the recipients of
                    // the previous message never mix with this one.
                    recipients.clear();

                    synchronized (lock)
                    {
                        resetMessage();

                        // Maps topLines to the command: -1 gives "TOP 5 0", 0 gives "RETR 5", and
                        // 3 gives "TOP 5 3" for message 5.
                        switch (topLines)
                        {
                            case -1:
                            {
                                cmd = "TOP " + messageNumber + " 0";
                                break;
                            }
                            case 0:
                            {
                                cmd = "RETR " + messageNumber;
                                break;
                            }
                            default:
                            {
                                cmd = "TOP " + messageNumber + " " + topLines;
                            }
                        }
                    }

                    sendCommand(cmd);
                    // Set only after the "+OK" line has been consumed in mode 0, so that status
                    // line is never parsed as a header.
                    transferMode = 1;
                    byteCount = 0;

                    // When headers are part of the output, the file has to be open before the
                    // first header line arrives. Otherwise finishMessage opens it at the blank
                    // line that ends the headers.
                    if (includeHeaders)
                    {
                        if (fileName.length() != 0)
                        {
                            try
                            {
                                openOutputFile(0);
                            }
                            catch (ProtocolException pe)
                            {
                                logException(pe);
                                reportError(pe);
                            }
                        }

                        // A failure opening the file is only reported, not thrown, so the transfer
                        // still runs and still fills the message buffer.
                        onCode(1);
                    }

                    // Returns once the terminating "." has been handled in body mode. Only then
                    // are the subject, from and other fields filled from the collected headers.
                    waitForTransfer();
                    extractHeaders();
                    return;
                }
                case 6:
                {
                    // An empty command is skipped and succeeds without contacting the server;
                    // otherwise the reply is checked like any other.
                    if (pendingCommand.length() > 0)
                    {
                        sendCommand(pendingCommand);
                    }

                    return;
                }
                case 4:
                {
                    sendCommand("DELE " + messageNumber);
                    readStat();
                    return;
                }
                case 7:
                {
                    sendCommand("LIST");
                    // Mode 3 is set after LIST's "+OK" line, so only the listing entries and the
                    // final "." reach the parser in onData.
                    transferMode = 3;
                    waitForTransfer();
                    return;
                }
                case 10:
                {
                    sendCommand("LIST " + messageNumber);
                    return;
                }
                case 8:
                {
                    sendCommand("UIDL");
                    // Mode 4 parses each "number id" line into the string variant of
                    // onMessageList.
                    transferMode = 4;
                    waitForTransfer();
                    return;
                }
                case 11:
                {
                    sendCommand("UIDL " + messageNumber);
                    return;
                }
                case 5:
                {
                    sendCommand("RSET");
                    return;
                }

            }

        }
        finally
        {
            // Errors reported asynchronously during the action, for example from onData, are
            // stored as pendingError and thrown here, so the caller sees them even when the action
            // body returned normally.
            synchronized (lock)
            {
                try
                {
                    if (pendingError != null)
                    {
                        // Error 201 also drops the connection, and any failure while disconnecting
                        // is ignored so that the original error is the one thrown.
                        if ((pendingError.getCode()) == 201)
                        {
                            try
                            {
                                disconnect(false, true);
                            }
                            catch (ProtocolException ignored)
                            {
                            }
                        }

                        throwPendingError();
                    }

                }
                finally
                {
                    // Reset inside an inner finally, so even when throwPendingError throws, the
                    // client becomes idle and endAction runs.
                    actionInProgress = 0;
                    endAction();
                }

            }

        }

    }

    @Override
    void updateConnectStartMode()
    {
        // Fixes the connect start mode at 3 for this protocol; how the superclass uses that value
        // is decided outside this class.
        connectStartMode = 3;
    }

    void connect() throws ProtocolException
    {
        // Statistics and the APOP timestamp are cleared before connecting, so values from an
        // earlier session cannot leak into this one.
        messageCount = 0;
        mailboxSize = 0;
        serverTimestamp = null;
        onMessage(2, "Connecting to mail server.");
        super.connect();

        boolean advanced = false;
        // Restores message number 1 and drops any cached headers, text and size from a previous
        // session.
        setMessageNumber(1);

        // Security mode 0 on the default port and mode 2 issue STLS after the banner
        switch (getStartMode())
        {
            // Mode 0 on a port other than 110 starts TLS immediately. On port 110 it falls through
            // into the STLS branch.
            case 0:
            {
                if ((getRemotePort()) != 110)
                {
                    startHandshake();
                    break;
                }
            }
            case 2:
            {
                readBanner();
                sendCommand("STLS");

                startHandshake();
                advanced = true;
                break;
            }
            // Mode 1 negotiates TLS before anything is read, so the banner is read afterwards over
            // the encrypted channel.
            case 1:
            {
                startHandshake();
            }

        }

        // Only the STLS path has already read the banner. Every other path reads it here, after
        // any immediate handshake.
        if (advanced == false)
        {
            readBanner();
        }
    }

    private void readBanner() throws ProtocolException
    {
        sendCommand(null);
        // For a greeting like "+OK ready <123.456@host>", ix points at '<' and end at the next
        // '>', so the stored timestamp is "<123.456@host>".
        int ix = response.indexOf("<");
        int end = response.indexOf(">", ix);

        // The timestamp runs from '<' to the first '>' after it; text after it is not part of it.
        if (ix > -1 && end > ix)
        {
            serverTimestamp = response.substring(ix, end + 1);
        }
    }

    private String apopDigest() throws ProtocolException
    {
        // Null means connect found no "<...>" in the banner; APOP is then refused with code 10000
        // instead of sending a digest.
        if (serverTimestamp == null)
        {
            throw(new ProtocolException(10000, "APOP timestamp not found."));
        }

        // The timestamp, brackets included, is concatenated with the password and passed through
        // two encodeBytes steps; the result is sent as the APOP argument.
        return ByteUtil.latin1String(ByteUtil.encodeBytes(8, ByteUtil.encodeBytes(6, ByteUtil.getBytes(serverTimestamp + password))));
    }

    /**
     * Automatically decode header encodings and charsets.
     *
     * <p>
     * Default is true. Setting this to false will cause header values
     * to be returned encoded (as they arrive from the POP server).
     *
     *
     */
    public void setAutoDecodeHeaders(final boolean value)
    {
        this.autoDecodeHeaders = value;
    }

    /**
     * Automatically decode header encodings and charsets.
     *
     * <p>
     * Default is true. Setting this to false will cause header values
     * to be returned encoded (as they arrive from the POP server).
     *
     *
     */
    public boolean isAutoDecodeHeaders()
    {
        return autoDecodeHeaders;
    }

    /**
     * Recipients of the message.
     *
     * <p>
     * Recipients of the message parsed from To and Cc headers
     *
     *
     */
    public Vector getRecipients()
    {
        return recipients;
    }

    /**
     * Host name of the POP server.
     */
    public String getHostName()
    {
        return getRemoteHost();
    }

    /**
     * Host name of the POP server.
     */
    public void setHostName(final String value) throws ProtocolException
    {
        setRemoteHost(value);
    }

    /**
     * Port number on which to connect to the POP server (Default is 110).
     *
     *
     */
    public int getServerPort()
    {
        return getRemotePort();
    }

    /**
     * Port number on which to connect to the POP server (Default is 110).
     *
     *
     */
    public void setServerPort(final int value) throws ProtocolException
    {
        setRemotePort(value);
    }

    /**
     * Username used when authenticating to the POP server.
     *
     * <p>
     * Must be set before calling {@link #login() login}.
     *
     *
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Username used when authenticating to the POP server.
     *
     * <p>
     * Must be set before calling {@link #login() login}. Null is stored as an empty string.
     *
     *
     */
    public void setUsername(final String value)
    {
        this.username = ((value != null) ? value : "");
    }

    /**
     * Password used when authenticating to the POP server.
     *
     * <p>
     * Must be set before calling {@link #login() login}.
     *
     *
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Password used when authenticating to the POP server.
     *
     * <p>
     * Must be set before calling {@link #login() login}. Null is stored as an empty string.
     *
     *
     */
    public void setPassword(final String value)
    {
        this.password = ((value != null) ? value : "");
    }

    /**
     * The unique ID string of the message currently set.
     *
     * <p>
     * Empty when not connected or when the server does not answer the UIDL command.
     *
     *
     */
    public String getUniqueId()
    {
        String result;

        // Not connected returns "" at once, without running an action.
        if (!isConnected())
        {
            return "";
        }

        result = "";

        try
        {
            runAction(11);
            // For a reply "+OK 3 abc", the search starts past "+OK" and finds the space after "3",
            // so the result is "abc".
            result = response.substring(response.indexOf(' ', 4) + 1);
        }
        catch (Exception e)
        {
            result = "";
        }

        return result;
    }

    /**
     * The number of messages in the user's mailbox.
     *
     * <p>
     * The number of messages in the mailbox as reported by the POP server.
     *
     *
     */
    public int getMessageCount()
    {
        return messageCount;
    }

    /**
     * The total size of all messages (in bytes) on the server.
     *
     *
     */
    public long getMailboxSize()
    {
        try
        {
            // Each call issues STAT, which also refreshes getMessageCount. Failures such as being
            // disconnected or busy are swallowed, and the last known size is returned.
            runAction(9);
        }
        catch (Exception e)
        {
        }

        return mailboxSize;
    }

    /**
     * The message number of the message to be downloaded (Default is 1).
     *
     *
     */
    public int getMessageNumber()
    {
        return messageNumber;
    }

    /**
     * The message number of the message to be downloaded (Default is 1).
     *
     * <p>
     * Values below 1 are stored as 1. Setting it clears the headers and text of the previous message.
     *
     *
     */
    public void setMessageNumber(final int value)
    {
        synchronized (lock)
        {
            // A value of 0 or below becomes 1, so the TOP, RETR, DELE, LIST and UIDL commands
            // always carry a positive number.
            messageNumber = (value >= 1) ? value : 1;
            headers.clear();
            messageBuilder = null;
            // Zero marks the size as unknown, so the next getMessageSizeValue asks the server
            // again for the new message.
            cachedMessageSize = 0;
        }
    }

    /**
     * The size of a message (in bytes) referenced by the MessageNumber property.
     *
     *
     */
    public int getMessageSizeValue()
    {
        if (!isConnected())
        {
            return 0;
        }

        // Zero doubles as "not fetched": a message whose reported size is 0 is queried again on
        // every call.
        if ((cachedMessageSize) == 0)
        {
            try
            {
                runAction(10);
                // Parses a "+OK 3 1205" reply to 1205. On failure the cache stays 0 and 0 is
                // returned.
                cachedMessageSize = java.lang.Integer.parseInt(response.substring(response.indexOf(' ', 4) + 1));
            }
            catch (Exception e)
            {
            }
        }

        return cachedMessageSize;
    }

    /**
     * Number of message lines to retrieve (Default is 0).
     *
     * <p>
     * The number of lines from the message that should be retrieved. By default this value is set to 0, meaning that the entire message is downloaded.
     *
     *
     */
    public int getTopLines()
    {
        return topLines;
    }

    /**
     * Number of message lines to retrieve (Default is 0).
     *
     * <p>
     * The number of lines from the message that should be retrieved. By default this value is set to 0, meaning that the entire message is downloaded.
     *
     *
     */
    public void setTopLines(final int value)
    {
        // Negative values become 0, meaning a full download; the -1 header-only mode cannot be set
        // through here.
        topLines = (value > 0) ? value : 0;
    }

    /**
     * Whether the message headers are written to the output as well (Default is False).
     *
     *
     */
    public boolean isIncludeHeaders()
    {
        return includeHeaders;
    }

    /**
     * Whether the message headers are written to the output as well (Default is False).
     *
     *
     */
    public void setIncludeHeaders(final boolean value)
    {
        includeHeaders = value;
    }

    /**
     * Executes an arbitrary command on the POP server.
     *
     * <p>
     * The server's reply is checked like any other POP reply.
     *
     *
     */
    public void executeCommand(final String value) throws ProtocolException
    {
        // Stored in a field because runAction takes only an action code. Null is stored as "",
        // which sends nothing.
        pendingCommand = (value != null) ? value : "";
        runAction(6);
    }

    /**
     * A collection of MimeHeader objects representing the message's headers.
     *
     * <p>
     * Contains the headers of the current message.
     *
     *
     */
    public Vector getHeaders()
    {
        // The lock only guards handing out the reference; the caller then holds the live vector
        // that later retrievals clear and refill.
        synchronized (lock)
        {
            return headers;
        }
    }

    /**
     * The text of the last retrieved message.
     *
     * <p>
     * Empty if no message has been retrieved for the current message number.
     *
     *
     */
    public String getMessageText()
    {
        synchronized (lock)
        {
            // Null after setMessageNumber or connect, until the next retrieval creates a new
            // builder.
            if (messageBuilder == null)
            {
                return "";
            }

            try
            {
                // Decodes using the charset taken from the message's Content-Type. If that fails,
                // the raw toString form is returned instead.
                return messageBuilder.toText();
            }
            catch (ProtocolException e)
            {
                return messageBuilder.toString();
            }

        }
    }

    public String getHeadersText()
    {
        String message = "";

        for (int i = 0; i < (headers.size()); i++)
        {
            // Rebuilds each header as "Name: value" plus CRLF; a header stored with an empty name
            // comes out as " value".
            message = message + ((((MimeHeader) headers.elementAt(i)).getName().length() > 0) ? (((MimeHeader) headers.elementAt(i)).getName() + ":") : "") + " " + ((MimeHeader) headers.elementAt(i)).getValue() + "\r\n";
        }

        return message;
    }

    /**
     * The subject of the current message.
     *
     * <p>
     * Contains the subject of the message.
     *
     *
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * The sender of the current message.
     *
     * <p>
     * Contains the sender of the message.
     *
     *
     */
    public String getFrom()
    {
        return from;
    }

    /**
     * The date of the current message.
     *
     * <p>
     * Contains the date of the message.
     *
     *
     */
    public String getDate()
    {
        return date;
    }

    /**
     * The contents of the Cc header.
     *
     * <p>
     * Contains the contents of the Cc header.
     *
     *
     */
    public String getCc()
    {
        return cc;
    }

    /**
     * The contents of the Reply-to header.
     *
     * <p>
     * Contains the contents of the Reply-to header.
     *
     *
     */
    public String getReplyTo()
    {
        return replyTo;
    }

    /**
     * The contents of the To header.
     *
     * <p>
     * Contains the contents of the To header.
     *
     *
     */
    public String getTo()
    {
        return to;
    }

    /**
     * Passes connection status changes on to the listener.
     *
     *
     */
    @Override
    public void onConnectionStatus(final String event, final int code, final String description, final String param)
    {
        if (listener != null)
        {
            listener.fireConnectionStatus(event, code, description);
        }
    }

    /**
     * Fires when the connection completes.
     *
     * <p>
     * Fires when the connection completes.
     *
     *
     * @param code A value of zero implies success.
     * @param description A description of the status.
     */
    @Override
    public void onConnected(final int code, final String description)
    {
        // Only a nonzero code is turned into error 172 and reported; success just produces an
        // informational trace.
        if (code == 0)
        {
            onMessage(2, "Connected.");
        }
        else
        {
            reportError(new ProtocolException(172, "Error communicating with server."));
        }
    }

    /**
     * Fires when the connection closes.
     *
     * <p>
     * Fires when the connection closes.
     *
     *
     * @param code A value of 0 indicates success.
     * @param description A description of the status.
     */
    @Override
    public void onDisconnected(final int code, final String description)
    {
        if (code == 0)
        {
            onMessage(2, "Disconnected.");
        }
        else
        {
            reportError(new ProtocolException(172, "Error communicating with server."));
        }
    }

    private void finishMessage()
    {
        // When headers were excluded, the output file opens here, at the end of the headers, so
        // that only the body is written to it.
        if (!includeHeaders)
        {
            if (fileName.length() != 0)
            {
                try
                {
                    openOutputFile(0);
                }
                catch (ProtocolException pe)
                {
                    logException(pe);
                    reportError(pe);
                }
            }
        }

        // The blank line ends a line, so the first body line starts at line start and is checked
        // for a leading dot.
        lastChunk = true;
        transferMode = 2;
        onCode(1);
        // Clearing the index keeps continuation handling from touching the headers once the body
        // has started.
        lastHeaderIndex = -1;
    }

    /**
     * Handles each line received from the server.
     *
     * <p>
     * Depending on the transfer mode, lines are parsed as headers, written out as
     * message body, or parsed as LIST/UIDL entries.
     *
     *
     */
    @Override
    public void onData(final byte[] data, final boolean eol)
    {
        // A lone "." while still in header mode happens for a header-only reply with no blank
        // line. finishMessage switches to mode 2, and the same line then reaches case 2 below,
        // where it closes the streams and ends the transfer.
        if (transferMode == 1 && eol && data.length == 1 && data[0] == 46)
        {
            finishMessage();
        }

        switch (transferMode)
        {
            case 0:
            {
                // Mode 0 lines are ordinary command replies, handled by the superclass.
                super.onData(data, eol);
                break;
            }

            case 1:
            {
                // Header lines reach the output and the message buffer only in this mode.
                // Otherwise headers are parsed but not written.
                if (includeHeaders)
                {
                    try
                    {
                        writeWithTerminator(data, eol ? CRLF_BYTES : EMPTY_BYTES);
                    }
                    catch (ProtocolException pe)
                    {
                        logException(pe);
                        reportError(pe);
                    }

                    if (messageBuilder != null)
                    {
                        messageBuilder.append(data).append(eol ? CRLF_BYTES : EMPTY_BYTES);
                    }

                }

                // Only complete lines are parsed. A chunk without a line end is written or
                // buffered above but not parsed as a header.
                if (eol)
                {
                    // An empty line ends the headers: the terminator is taken off the progress
                    // target and the transfer switches to body mode.
                    if (data.length == 0)
                    {
                        if (buffers[1].target >= getEol().length)
                        {
                            buffers[1].target -= getEol().length;
                        }

                        finishMessage();
                    }
                    else
                    {
                        // Header bytes are taken off the progress target so that it approximates
                        // the body. With a target of 1000, "Subject: hi" (11 bytes plus 2) leaves
                        // 987. The guard keeps the target from going negative.
                        if (buffers[1].target >= (data.length + getEol().length))
                        {
                            buffers[1].target -= data.length + getEol().length;
                        }

                        String header = ByteUtil.latin1String(data);
                        String name = HeaderUtils.getHeaderName(header);
                        String value = HeaderUtils.getHeaderValue(header);

                        // Encoded words are decoded before storing, so getters and the header
                        // event see decoded text unless AutoDecodeHeaders is off.
                        if (autoDecodeHeaders)
                        {
                            value = config.decodeHeader(value);
                        }

                        // A line with an empty name is a folded continuation, and addHeader
                        // appends it to the last stored header.
                        addHeader(name, value);

                        // The first line of To or Cc is parsed into recipients, with the final
                        // argument distinguishing To (0) from Cc (1).
                        if (name.length() > 0)
                        {
                            if (name.equalsIgnoreCase("TO"))
                            {
                                DelimitedParser.parseInto(recipients, value, 0);
                            }
                            else if (name.equalsIgnoreCase("CC"))
                            {
                                DelimitedParser.parseInto(recipients, value, 1);
                            }

                        }
                        else if (value.length() > 0 && lastHeaderIndex > -1)
                        {
                            // For a folded To or Cc line, the value of the last named header, now
                            // extended by the continuation, is parsed into recipients again.
                            try
                            {
                                MimeHeader hdr = (MimeHeader) headers.elementAt(lastHeaderIndex);

                                if ("TO".equalsIgnoreCase(hdr.getName()))
                                {
                                    DelimitedParser.parseInto(recipients, hdr.getValue(), 0);
                                }
                                else if ("CC".equalsIgnoreCase(hdr.getName()))
                                {
                                    DelimitedParser.parseInto(recipients, hdr.getValue(), 1);
                                }

                            }
                            catch (ProtocolException pe)
                            {
                                logException(pe);
                                reportError(pe);
                            }

                        }

                        // The last header name survives continuation lines, so a folded
                        // Content-Type still feeds each of its lines to the charset setting below.
                        if (name.length() > 0)
                        {
                            lastHeaderName = name;
                        }

                        // The message charset follows the Content-Type value, so text conversion
                        // for the buffer and chunk events uses the declared charset.
                        if (lastHeaderName.equalsIgnoreCase("Content-Type"))
                        {
                            config.setCharsetFromContentType(value);

                            if (messageBuilder != null)
                            {
                                messageBuilder.setCharset(config.getPrimaryCharset());
                            }
                        }
                    }
                }

                break;
            }

            case 2:
            {
                // buf and len start as the raw line and are replaced only when a stuffed dot is
                // removed.
                byte[] buf = data;
                int len = data.length;

                // A leading dot is dot-stuffing; a lone dot ends the message
                if (lastChunk && (len > 0) && (buf[0] == 46))
                {
                    // For "..x", len goes from 3 to 2 and ".x" is written. For ".", len reaches 0,
                    // which is the end of the message.
                    --len;

                    // The terminating dot closes outputs, fires the end event, returns to mode 0
                    // and wakes the thread waiting in waitForTransfer.
                    if (len == 0)
                    {
                        closeStreams();
                        onComplete(1);
                        transferMode = 0;
                        HostNameResolver.notifyWaiters(lock);
                        return;
                    }

                    buf = new byte[len];
                    java.lang.System.arraycopy(data, 1, buf, 0, len);
                }

                // Tracks whether this chunk ended a line, so a dot at the start of a chunk that
                // continues a line is kept as data.
                lastChunk = eol;
                // The offset counts the bytes actually delivered. A 10-byte line plus its line end
                // adds 12.
                byteCount += len;

                if (eol)
                {
                    byteCount += 2;
                }

                try
                {
                    writeWithTerminator(buf, eol ? CRLF_BYTES : EMPTY_BYTES);
                }
                catch (ProtocolException pe)
                {
                    logException(pe);
                    reportError(pe);
                }

                if (messageBuilder != null)
                {
                    messageBuilder.append(buf).append(eol ? CRLF_BYTES : EMPTY_BYTES);
                }

                // With a known charset the event receives the line re-encoded from decoded text,
                // while the output and buffer keep the original bytes.
                String charset = config.getPrimaryCharset();
                byte[] mmbuf = buf;

                if (charset.length() > 0)
                {
                    String ln = config.toText(buf);
                    mmbuf = ByteUtil.getBytes(ln);
                }

                onChunk(1, byteCount, mmbuf, eol);
                break;
            }

            case 3:
            {
                // Each entry is "number value". The terminating "." has no space, so substring
                // throws, and the catch below ends the listing by returning to mode 0.
                String message = config.toText(data);
                int idx = message.indexOf(' ');

                try
                {
                    onMessageList(java.lang.Integer.parseInt(message.substring(0, idx)), java.lang.Integer.parseInt(message.substring(idx + 1)));
                }
                catch (Exception e)
                {
                    // Any line that does not parse as two fields, not only the final ".", ends the
                    // wait in waitForTransfer.
                    transferMode = 0;
                }

                break;
            }

            case 4:
            {
                String message = config.toText(data);
                int idx = message.indexOf(' ');

                try
                {
                    // Unlike LIST, the second field is kept as text, so any unique ID after the
                    // first space is passed on unchanged.
                    onMessageList(java.lang.Integer.parseInt(message.substring(0, idx)), message.substring(idx + 1));
                }
                catch (Exception e)
                {
                    transferMode = 0;
                }

                break;
            }

        }

}

/**
 * Fires the start-of-transfer event.
 *
 *
 * @param code Transfer direction passed to the listener.
 */
@Override
public void onCode(final int code)
{
    if (listener != null)
    {
        listener.fireStartTransfer(code);
    }
}

/**
 * Fires the transfer event for a received chunk.
 *
 *
 * @param code Transfer direction.
 * @param offset Number of bytes transferred so far.
 * @param chunk The received data.
 * @param eol Whether the chunk ended a line.
 */
public void onChunk(final int code, final long offset, final byte[] chunk, final boolean eol)
{
    if (listener != null)
    {
        // The progress value comes from the buffer for this transfer direction, measured against
        // the target set before retrieval.
        listener.fireTransfer(code, offset, buffers[code].progress(offset), chunk, eol);
    }
}

@Override
public void onChunk(final int code, final long bytes, final byte[] chunk)
{
    if (listener != null)
    {
        listener.fireTransfer(code, bytes, buffers[code].progress(bytes), chunk, false);
    }
}

/**
 * Fires after chunks are retrieved.
 *
 *
 */
@Override
public void onComplete(final int code)
{
    if (listener != null)
    {
        listener.fireEndTransfer(code);
    }
}

/**
 * Fires with error information.
 *
 *
 * @param code Code describing type of error.
 * @param description Description of the error.
 */
@Override
public void fireError(final int code, final String description)
{
    if (listener != null)
    {
        listener.fireError(code, description);
    }
}

/**
 * Fires for each message as message listings are retrieved.
 *
 * <p>
 * This event fires once for each message listed by the list method.
 *
 *
 * @param messageNumber The message's number.
 * @param size The size of the message (in bytes).
 */
public void onMessageList(final int messageNumber, final int size)
{
    if (listener != null)
    {
        listener.fireMessageList(messageNumber, "", size);
    }
}

/**
 * Fires for each message as message listings are retrieved.
 *
 * <p>
 * This event fires once for each message listed by the uidList method.
 *
 *
 * @param messageNumber Index of the message.
 * @param messageId The ID of the message.
 */
public void onMessageList(final int messageNumber, final String messageId)
{
    if (listener != null)
    {
        listener.fireMessageList(messageNumber, messageId, 0);
    }
}

/**
 * Fires for each piece of protocol data.
 *
 *
 * @param eventDirection 0 for data sent, 1 for a server reply, 2 for information
 * @param text Text of the event.
 */
@Override
public void onMessage(final int eventDirection, final String text)
{
    if (listener != null)
    {
        listener.firePITrail(eventDirection, text);
    }
}

public void addHeader(final String name, final String value)
{
    // A continuation is appended to the last stored header with a space, and still is once the cap
    // is reached, so the last kept header gets all of its folded lines.
    if ((name.length() == 0 && (maxHeaders == -1 || (headers.size()) <= maxHeaders)))
    {
        MimeHeader last = (MimeHeader) headers.lastElement();
        last.setValue(last.getValue() + " " + value);
    }
    else if (maxHeaders == -1 || (headers.size()) < maxHeaders)
    {
        // With maxHeaders 2, the third named header is not stored, but the listener below still
        // sees it.
        headers.addElement(new MimeHeader(name, value));
        lastHeaderIndex = headers.size() - 1;
    }

    // Fires for every header line, including continuations and lines dropped by the cap, with the
    // decoded value when decoding is on.
    if (listener != null)
    {
        listener.fireHeader(name, value);
    }
}

// Rethrows a checked exception without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
{
    // The generic cast is not checked at run time, so the checked exception leaves the constructor
    // without being declared. The declared RuntimeException return value is never produced; it
    // only lets callers write "throw rethrow(...)".
    throw (T) thrown;
}

/**
 * Holds a listener only when one was given as a ClientListener. Every event method checks it for
 * null, so with no listener the events are simply not fired.
 */
private ClientListener listener = null;
}
