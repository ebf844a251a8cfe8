package ZenreZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

// SmtpClient implementation for sending email.
public class SmtpClient extends NetworkClient
{
	// Reply codes and commands

    protected static final byte[] readyCode = ByteUtil.getBytes("220"); // Server ready to accept email (GOOD)
    protected static final byte[] okCode    = ByteUtil.getBytes("250"); // Server process command OK (GOOD)
    protected static final byte[] startTlsCommand = ByteUtil.getBytes("STARTTLS\r\n");

    // Instance fields.
	private int actionInProgress = 0; // Action currently being performed (0 = none).

	private int     maxHeaderLength = 72;  // Maximum length of headers.
	private boolean useEhlo         = true;
	private boolean stopOnBccErrors = false;

	private String from          = "";   // The email address of the sender.
	private String replyTo       = "";   // The email address to reply to (if different from sender)
	private String subject       = "";   // The subject of the message
	private String otherHeaders  = "";   // Other headers to include (CrLf between headers)
	private String body          = "";   // The body of the message
	private String hello         = "";   // Hostname to use in the HELO/EHLO command
	private String customCommand = "";   // Custom command to send

	private String authUser     = "";    // The User ID to present to the SMTP server
	private String authPassword = "";    // The password to present to the SMTP server

	private String returnPath = "";    // The email to send errors to.

	private FileOutputStream spoolStream = null;

	private boolean keepQueue = false; 	// To control whether queued message is deleted after sending (default = delete).
	private byte[] bodyBytes = EMPTY_BYTES;

	private String returnReceipt              = ""; 	// The email address to send read receipt
	private String dispositionNotification    = ""; 	// The email address to send disposition notification
	private int priority               = 0, importance = 0, sensitivity = 0; // priority, important, sensitivity
	private SmtpEventListener listener = null;

	// Date header value; "*" means one is generated.
	private String dateHeader = "*";
	// Date generated for "*"; reused until a new message is built.
	private String generatedDate = "";

	// Message-Id header value; "*" means one is generated.
	private String messageIdHeader = "*";
	// Message-Id generated for "*"; reused until a new message is built.
	private String generatedMessageId = "";

	private boolean allowEmptyTo = false; // When true, sending is allowed without a To recipient.

	private Vector recipients = new Vector();
	private Vector headerLines = new Vector();
	private String headerText = "";

/**
 * Creates a new Client object
 */
public SmtpClient(Object owner, Object eventListener)
{
	super(owner, eventListener);

	// Only owner is checked for events here. eventListener is passed on to the base class.
	if(owner instanceof SmtpEventListener) listener = (SmtpEventListener)owner;

	setEol(CRLF_BYTES);
	try {
		setBufferSize(4096);
		setRemotePort(25);
        } catch(ProtocolException ex) {
        }
	clearState();
	defaultPort = 25;

}

@Override
public void setAuthMechanism(int mechanism) throws ProtocolException
{
    // Mechanism 6 is refused with 702 and never reaches the base class.
    if (mechanism == 6) {
        throw new ProtocolException(702, "This functionality is not available in the Java edition.");
    }

    super.setAuthMechanism(mechanism);
}

// Gets or sets a configuration setting handled by this class.
@Override
protected String property(ConfigEntry configEntry) throws ProtocolException {
	// See if the current line is something we are interested in.
	if(configEntry.matchesKey("KeepQueue")) {
		// A key without a value returns the current setting as text. Otherwise the setting is
		// changed and "" is returned.
		if(configEntry.isValueless()) return keepQueue + "";
		keepQueue = configEntry.asBoolean();
	} else if(configEntry.matchesKey("MaxHeaderLength")) {
		if(configEntry.isValueless()) return getMaxHeaderLength() + "";
		setMaxHeaderLength(configEntry.asInt());
	} else if(configEntry.matchesKey("AllowEmptyTo")) {
		if(configEntry.isValueless()) return isAllowEmptyTo() + "";
		setAllowEmptyTo(configEntry.asBoolean());
	} else if(configEntry.matchesKey("Hello")) {
		if(configEntry.isValueless()) return getHello() + "";
		setHello(configEntry.getValue());
    } else if (configEntry.matchesKey("StopOnBccErrors")) {
        if(configEntry.isValueless()) return stopOnBccErrors + "";
        stopOnBccErrors = configEntry.asBoolean();
    } else if (configEntry.matchesKey("OtherHeaders")) {
        if(configEntry.isValueless()) return getOtherHeaders();
        setOtherHeaders(configEntry.getRawValue());
    } else if (configEntry.matchesKey("ReturnPath")) {
        if(configEntry.isValueless()) return getReturnPath();
        setReturnPath(configEntry.getRawValue());
	} else { // Check the base class.
		return super.property(configEntry);
	}
	return "";
}

/**
 * Connects to the SMTP server. This starts TLS if configured, sends the EHLO or HELO command and authenticates.
 */
public void connect() throws ProtocolException
{
	performAction(1);
}


/**
 * Disconnects from the server.
 */
@Override
public void disconnect() throws ProtocolException
{
	performAction(2);
}


/**
 * Asks the server to expand an address.
 * Each line of the server's reply fires an Expand event.
 * @param emailAddress The address to expand.
 */
public void expand(String emailAddress) throws ProtocolException
{
	// Expanding replaces all recipients with this single address as To, which sendExpn then reads
	// back through getTo().
	recipients.clear();
	recipients.add(new EmailAddress("", emailAddress, "", 0));
	performAction(5);
}


/**
 * Sends all queued messages from the given directory.
 * The messages are the files accepted by QueueFileFilter.
 */
public void processQueue(String queueDir) throws ProtocolException
{
	File sourceDir = new File(queueDir);
	String fileName = sourceDir.getAbsolutePath();

	if (!(sourceDir.exists())) {
		String errorMessage = "Could not find QueueDir \"" + fileName + "\".";
		throw new ProtocolException(202, errorMessage);
	}

	// An empty queue returns before any connection is made.
	String[] filesToSend = sourceDir.list(new QueueFileFilter());

	if (filesToSend.length == 0) {
		return;
	}

	try {
		// One connection carries all the files. The first failing file stops the rest, and QUIT is
		// still sent.
		connectAndLogin();
		for (int mailIndex = 0; mailIndex < filesToSend.length; mailIndex++)
		{
			sendQueuedFile(fileName, filesToSend[mailIndex]);
		}
	} finally {
		forceDisconnect();
	}
}

private void sendQueuedFile(String queueDir, String queueFile)
		throws ProtocolException {
	beginRequest();
	RandomAccessFile closeable = null;
	boolean sent = false;

	String sourceFile = queueDir
			+ (!queueDir.endsWith(File.separator) ? File.separator : "")
			+ queueFile;
	// This strips the extension: "dir/q1.queued" gives "dir/q1".
	String newName = sourceFile.substring(0, sourceFile.lastIndexOf("."));

	File mailFile = null;

	try {
		// Rename to .sending and open.
		mailFile = new File(sourceFile);
		// If this rename fails, mailFile still names the original file, and the finally block
		// renames that file to .failed.
		if (!mailFile.renameTo(new File(newName + ".sending"))) {
			throw new ProtocolException(
					306,
					"Could not create file \"" + newName + ".sending" + "\".");
		}
		mailFile = new File(newName + ".sending");
		closeable = new RandomAccessFile(mailFile.getAbsolutePath(), "r");

		sendCommand("RSET");
		String sendLine;

		// Replay the queued commands up to DATA.
		do {
			sendLine = closeable.readLine();
			if (sendLine.length() > 0) sendCommand(sendLine);
			else break;
		} while (!sendLine.equals("DATA"));

		// Send the rest of the file as the message data.
		byte[] buffer = new byte[getBufferSize()];
		int i = 0;

		onCode(0);
		while ((i = closeable.read(buffer, 0,
				buffer.length)) > 0)
		{
			writeDataRange(buffer, 0, i, 2);
		}

		onComplete(0);

		// This waits for the server's reply to the "." that ended the replayed data.
		sendCommand(null);
		sent = true;
	} catch (IOException ex) {
		throw new ProtocolException(
				305,
				"Could not read file.");
	} finally {
		if (closeable != null)
			try {
				closeable.close();
			} catch (IOException e) {
			}

		// On success the file becomes .sent when KeepQueue is set, or is deleted. On any failure
		// it becomes .failed.
		if (sent) {
			if (keepQueue) {
				if (!mailFile.renameTo(new File(newName + ".sent")))
					throw new ProtocolException(
							306,
							"Could not create file \"" + newName + ".sent"
									+ "\".");
			} else {
				if (!mailFile.delete()) {
					throw new ProtocolException(
							304,
							"Could not delete file \"" + newName
									+ ".sending" + "\".");
				}
			}
		} else {
			if (!mailFile.renameTo(new File(newName + ".failed"))) {
				throw new ProtocolException(
						306,
						"Could not create file \"" + newName + ".failed"
								+ "\".");
			}
		}
	}
}

/**
 * Writes the message to a queue file for later delivery instead of sending it.
 * The file is given the extension .queued and its path is returned.
 */
public String queueMessage(String queueFileName) throws ProtocolException
{
	File openFile = TempFiles.createFile(queueFileName);
	String fileName = openFile.getAbsolutePath();

	try {
		// While spoolStream is open, send() writes its commands to the file instead of connecting.
		openOutputFile(fileName);
		send();
	} finally {
		closeOutputFile();
	}
	String newName = fileName.substring(0, fileName.lastIndexOf("."));
	File queuedFile = new File(newName + ".queued");
	boolean renamed;
	int renameInt = 0;
	// The first choice is "name.queued". If that rename fails, "name_0.queued", "name_1.queued"
	// and so on are tried, up to 10000 numbered names. If none succeeds, the file keeps its
	// temporary name.
	while (!(renamed = openFile.renameTo(queuedFile)) && renameInt < 10000)
	{
		newName = fileName.substring(0, fileName.lastIndexOf("."))
				+ "_" + (renameInt++);
		queuedFile = new File(newName + ".queued");
	}
	// File.renameTo leaves openFile pointing at the old name.
	return renamed ? queuedFile.getAbsolutePath() : openFile.getAbsolutePath();
}

/**
 * Clears the message properties and recipients.
 */
public void reset() throws ProtocolException
{
	performAction(4);
}

/**
 * Sends the message with the MAIL command.
 * Connects and logs in first unless the message is being written to a queue file.
 */
public void send() throws ProtocolException
{
	performAction(3);
}



/**
 * Sends the message with the SAML command.
 */
public void sendAndMail() throws ProtocolException
{
	performAction(7);
}


/**
 * Sends the message with the SEND command.
 */
public void sendToTerminal() throws ProtocolException
{
	performAction(9);
}


/**
 * Sends the message with the SOML command.
 */
public void sendOrMail() throws ProtocolException
{
	performAction(8);
}



/**
 * Asks the server to verify an address.
 * The server's reply becomes the only recipient.
 * @param emailAddress The address to verify.
 */
public void verify(String emailAddress) throws ProtocolException
{
	recipients.clear();
	recipients.add(new EmailAddress("", emailAddress, "", 0));
	performAction(6);
}

/**
 * Loads the message to send from a stream.
 * @param stream  Stream to provide data for the message body
 * @exception ProtocolException Thrown if any error occurs
 */
public void loadMessage(InputStream stream) throws ProtocolException
{
	setInputStream(stream);

	if (localInput != null) {
		sourcePath = "";
	}
}


/**
 * Sends a specified command to the server and waits for the reply.
 * @param strCommand The command to be sent. If NULL, method just waits for response.
 * @exception ProtocolException Thrown if any error occurs.
 */
void sendCommand(String strCommand) throws ProtocolException {
    writeCommand(strCommand, null);
}


/**
 * Sends a specified command to the server, or writes it to the given output stream.
 * When sent to the server, the reply is read until its final line; a reply not starting
 * with 1, 2 or 3 causes an exception.
 *
 * @param strCommand The command to be sent. If NULL, method just waits for response.
 * @param output The stream to write the command to. If null, the command is sent to the server.
 * @exception ProtocolException Thrown if any error occurs.
 */
void writeCommand(String strCommand, FileOutputStream output) throws ProtocolException
{
    boolean codeIsBad = false;

    if (strCommand != null) {
        onMessage(0, strCommand);
    }

    // When writing to a queue file, the command and CRLF go to the file and no reply is read.
    if (output == null) { // if it is null, it means we are not saving to a queued stream.
	    sendCommand(strCommand, "\r\n");

	    // Waits for full sequence to be received from server.
	    while (true) {
	        codeIsBad = false;

	        onMessage(1, response);

	        // Check to see that the response is well formed.
	        if (response.length() > 0) {
	            // A reply line starting with 1 keeps the loop reading. A line starting with 2 ends
	            // the reply unless index 3 is '-': "250-SIZE" continues, "250 OK" returns. A line
	            // starting with 3 (for example 354 after DATA, or 334 during AUTH) returns at
	            // once. Anything else, or an empty line, throws 161.
	            switch (response.charAt(0)) {
	                case '1' :
	                    break;
	                case '2' :
	                    if (response.length() > 3) {
	                        if (actionInProgress == 5) {
	                            // During expand, each 2xx line fires Expand with the text after
	                            // the code, so "250-Jane <j@x>" yields "Jane <j@x>".
	                            onExpand(response.substring(4));
	                        }
	                        if (response.charAt(3) != '-')
	                            return;
	                    } else {
	                        // A bare code such as "250" counts as a final line.
	                        return;
	                    }
	                    break;
	                case '3' :
	                    return;
	                default :
	                    codeIsBad = true;
	                    break;
	            }
	        } else {
	            // Code is bad.
	            codeIsBad = true;
	        }

	        if (codeIsBad) throw new ProtocolException(161, "SMTP protocol error. " + response + ".");

	        // The next line of a multi-line reply is read before the loop checks it again.
	        drain();
	    }
    } else {
        try {
            output.write(ByteUtil.getBytes(strCommand + "\r\n"));
        } catch (IOException ex) {
            throw new ProtocolException(304, ex.getMessage());
        }
    }
}


/**
 * Extracts an email address out of the email address string.
 * Returns the text between '<' and '>', at most 256 characters.
 * @param emailAddressString The email address string to extract email address from.
 * @return The email address extracted from the string.
 */
private String extractAddress(String emailAddressString)
{
	int emailBegin = emailAddressString.indexOf('<') + 1;
	int emailEnd = emailAddressString.indexOf('>');

	// Without a closing '>' the address runs to the end of the string.
	if (emailEnd == -1) {
		emailEnd = emailAddressString.length();
	}

	int actualBegin = emailBegin;
	int actualEnd = emailEnd;
	// Addresses longer than 256 characters are cut to their first 256.
	if (actualEnd - actualBegin > 256) {
		actualEnd = actualBegin + 256;
	}
	return emailAddressString.substring(actualBegin, actualEnd);
}

/*
 * Internal helper method to parse header lines.
*/
private Vector parseHeaders(String headerText)
{
	Vector vector = new Vector();
	HeaderUtils.parseHeaders(vector, headerText);

	return vector;
}


/**
 * Returns the collection of headers that will be used in the next call to Send().
 * Each element in the collection is a header line.
 */
public Vector getHeaders()
{
	// newMessage is false here, so reading the headers never generates a new Date or Message-Id.
	// The field's Vector itself is returned.
	buildHeaders(false);
	return headerLines;
}

/**
 * Returns the header text that will be used in the next call to Send().
 * Each line is terminated by \r\n.
 */
public String getHeaderText()
{
	buildHeaders(false);
	return headerText;
}

/*
 * Builds the header text. When newMessage is true, a "*" Date or Message-Id is generated anew.
 * */
public void buildHeaders(boolean newMessage)
{
	// OtherHeaders starting with CRLF is used verbatim as the whole header block, minus those two
	// characters. No To, From, Date, Message-Id or Content-Type is generated.
	if (getOtherHeaders().startsWith("\r\n")) {//advanced case
		headerText = getOtherHeaders().substring(2);
		headerLines = parseHeaders(headerText);
	} else {
		StringBuffer buf = new StringBuffer();
		// Set the email addresses.
		String recipients = "";

		// Write the headers.
		// ---------------- To and From -------------------
		recipients = getTo();
		if (recipients.length() > 0) buf.append(config.encodeHeader("To: ", recipients, maxHeaderLength) + "\r\n");
		if (from.length() > 0) buf.append(config.encodeHeader("From: ", from, maxHeaderLength) + "\r\n");

		// Add the charset if the user has not already specified a Content-Type in the
		// otherHeaders.
		if (config.getSecondaryCharset().length() > 0) {
			int contentTypeIndex = getOtherHeaders().toLowerCase().indexOf("content-type:");
			// Content-Type is added unless "content-type:" already begins a line of OtherHeaders,
			// either at index 0 or right after a CRLF. A match in the middle of a line does not
			// count.
			if (contentTypeIndex == -1 || (contentTypeIndex > 0 && getOtherHeaders().lastIndexOf("\r\n", contentTypeIndex) + 2 != contentTypeIndex)) {
				buf.append(config.encodeHeader("Content-Type: text/plain; charset="
						+config.getSecondaryCharset(), maxHeaderLength)
						+ "\r\n");
			}
		}

		if (subject.length() > 0) buf.append(config.encodeHeader("Subject: ", subject, maxHeaderLength) + "\r\n");
		if (replyTo.length() > 0) buf.append(config.encodeHeader("Reply-To: ", replyTo, maxHeaderLength) + "\r\n");

		// --- the Date header
		String theDate = "";
		// A "*" Date is only generated when newMessage is true. Before the first send,
		// getHeaders() therefore omits Date, and afterwards it repeats the date last sent.
		if (dateHeader.equals("*")) {
			if (newMessage) generatedDate = DateTime.currentDateString();
			if (generatedDate.length() > 0) theDate = generatedDate;

		} else theDate = dateHeader;

		if (theDate.length() > 0) buf.append(config.encodeHeader("Date: " + theDate, maxHeaderLength) + "\r\n");

		// --- the MessageId header
		String theMessageId = "";
		// Message-Id follows the same rule as Date.
		if (messageIdHeader.equals("*")) {
			if (newMessage) generatedMessageId = "<" + AddressUtils.buildMessageId(AddressUtils.generateId(this), this.from) + ">";
			if (generatedMessageId.length() > 0)	theMessageId = generatedMessageId;
		} else theMessageId = messageIdHeader;

		if (theMessageId.length() > 0) buf.append(config.encodeHeader("Message-Id: " + theMessageId, maxHeaderLength) + "\r\n");

		recipients = getCc();
		if (recipients.length() > 0) buf.append(config.encodeHeader("Cc: ", recipients, maxHeaderLength) + "\r\n");

		if (returnReceipt.length() > 0) buf.append("Return-Receipt-To: " + returnReceipt + "\r\n");

		if (dispositionNotification.length() > 0) buf.append("Disposition-Notification-To: " + dispositionNotification + "\r\n");

		// Values outside 1 to 3 add no Priority header. The same holds for Importance and
		// Sensitivity.
		switch (priority) {
			case 1:
				buf.append("Priority: Normal\r\n");
				break;
			case 2:
				buf.append("Priority: Urgent\r\n");
				break;
			case 3:
				buf.append("Priority: Non-Urgent\r\n");
		}

		switch (importance) {
			case 1:
				buf.append("Importance: High\r\n");
				break;
			case 2:
				buf.append("Importance: Normal\r\n");
				break;
			case 3:
				buf.append("Importance: Low\r\n");
		}

		switch (sensitivity) {
			case 1:
				buf.append("Sensitivity: Personal\r\n");
				break;
			case 2:
				buf.append("Sensitivity: Private\r\n");
				break;
			case 3:
				buf.append("Sensitivity: Company-Confidential\r\n");
		}

		// OtherHeaders is appended last, unchanged, so each of its lines must already end with
		// CRLF.
		if (getOtherHeaders().length() > 0) buf.append(getOtherHeaders());

		headerText = buf.toString();
		headerLines = parseHeaders(headerText);
	}
}

/*
 * Internal helper method to send mail.
 * */
private void sendMail(String command) throws ProtocolException
{
	if (from.length() == 0) {
		throw new ProtocolException(164, "Please specify a sender (From).");
	}

	boolean toExists = false;

	for(int i=0; i<recipients.size(); i++) {
		EmailAddress r = getRecipient(i);
		// Type 0 is To, 1 is Cc and 2 is Bcc, as stored by setTo, setCc and setBcc.
		if (r.getType() == 0) {
			toExists = true;
			break;
		}
	}

	if (!toExists && !allowEmptyTo) {
		throw new ProtocolException(165, "Please specify a recepient (To).");
	}

	// Now have the data we need, let's send the message.
	if (spoolStream == null) {
		sendCommand("RSET");
	}

	// If ReturnPath specified, use it instead of the 'From' address
	String emailAddress = (returnPath.length() > 0) ? returnPath : from;
	String senderAddress = " FROM: <"
			+ extractAddress(emailAddress) + ">";
	writeCommand(command + senderAddress, spoolStream);

	// Set the recipients
	for (int recipientIndex = 0; recipientIndex < recipients.size(); recipientIndex++)
	{
		EmailAddress recipient = getRecipient(recipientIndex);
		// Recipients with an empty address are skipped.
		if (recipient.getAddress().length() != 0)
		{
			try
			{
				String headerComments = recipient.getComment().length() > 0 ? " " + recipient.getComment() : "";
				String recipientAddress = "RCPT TO: <" + recipient.getAddress() + ">" + headerComments;
				writeCommand(recipientAddress, spoolStream);
			}
			catch(ProtocolException ex) {
				// Bcc failures are only reported unless StopOnBccErrors is set.
				if(recipient.getType() != 2 || stopOnBccErrors) {
					throw ex;
				}
				else {
					reportError(ex);
				}
			}
		}
	}

	writeCommand("DATA", spoolStream);

	// Let's write out the headers.
	sendStringTo(getHeaderText() + "\r\n", spoolStream);

	// Write the body text, then the input file if there is one.
	byte[] messageBytes = getMessageBytes();
	long fileSizeToSend = getAvailableBytes();
	// The total for the progress events is the body bytes plus the size of the loaded input, if
	// any.
	long totalMsgSize = messageBytes.length + fileSizeToSend;

	if (totalMsgSize != 0) {
		buffers[0].target = totalMsgSize;
		bytesReceived = 0;
		onCode(0);

		writeBytesTo(MimeHeaderCodec.dotStuff(new ByteBuilder().append(messageBytes)).toByteArray(),
				2, spoolStream);

		if (fileSizeToSend != 0) {
			readFileTo(sourcePath, 2,
					1, false, spoolStream);
		}

		onComplete(0);
	}

	// The CRLF before "." ends the data with the terminating line.
	sendStringTo("\r\n", spoolStream);
	writeCommand(".", spoolStream);
}

/*
 * Internal helper method to send mail.
 * */
private void sendByCode(int commandCode) throws ProtocolException
{
	String command = "";

	// Each send generates a fresh Date and Message-Id for "*" values.
	buildHeaders(true);

	switch (commandCode) {
		case 3:
			command = "MAIL";
			sendMail(command);
			break;
		case 7:
			command = "SAML";
			sendMail(command);
			break;
		case 8:
			command = "SOML";
			sendMail(command);
			break;
		case 9:
			command = "SEND";
			sendMail(command);
	}
}

private void sendExpn() throws ProtocolException {
	sendCommand(config.encodeHeader("EXPN ", getTo(), maxHeaderLength));
}

private void sendVrfy() throws ProtocolException {
	sendCommand(config.encodeHeader("VRFY ", getTo(), maxHeaderLength

	));
	recipients.clear();
	// After VRFY, the recipients are replaced by the server's full reply line, code included, as
	// the only To.
	recipients.add(new EmailAddress("", response, "", 0));
}


/*
 * Clears the message properties and recipients.
 * */
protected void clearState()
{
	generatedMessageId = "";
	generatedDate = "";

	returnPath  = "";
	returnReceipt  = "";
	dispositionNotification  = "";
	sourcePath = "";
	body = "";
	bodyBytes = EMPTY_BYTES;
	otherHeaders = "";

	subject = "";
	replyTo = "";
	from = "";

	messageIdHeader = dateHeader = "*";

	priority = importance = sensitivity = 0;

	recipients.clear();
}


/*
 * Sets the connection stage.
 * */
@Override
void updateConnectStartMode()
{
	connectStartMode = 3;
}

/*
 * Helper method to connect and login.
 * */
private void connectAndLogin() throws ProtocolException
{
	// Does nothing when already connected.
	if (!isConnected()) {
		boolean login = true;
		String hostname = this.hello;
		// An empty Hello falls back to the local host name.
		if (this.hello.length() == 0) {
			hostname = MapUtil.getLocalHostName();
		}

		onMessage(2, "Connecting to mail server.");
		super.connect();
		try
		{
			boolean startedTls = false;
			switch (getStartMode())
			{
			// Mode 0 on port 25 behaves like mode 2. On other ports, and in mode 1, the STARTTLS
			// exchange is skipped.
			case 0:
				if (getRemotePort() != 25) {
					startHandshake();
					break;
				}
				// on port 25 fall through to STARTTLS

			case 2:
				//STARTTLS capable
				sendCommand(null);
				sendCommand("HELO " + hostname);
				sendCommand("STARTTLS");

				startHandshake();
				// After STARTTLS the greeting is not read again. EHLO or HELO follows directly.
				startedTls = true;
				break;

			case 1:
				startHandshake();
				break;
			}

			if (!startedTls) {
				sendCommand(null);
			}

			// Fall back to HELO when EHLO is disabled or fails.
			if (useEhlo) {
				try {
					sendCommand("EHLO " + hostname);
					login = false;
				} catch (ProtocolException e) {
				}
			}

			if (login) {
				sendCommand("HELO " + hostname);
			}

			TransferState state = new TransferState(null, lock);
			state.mode = 1;

			//Login to server.
			switch (authMechanism)
			{
			case 0://Plain Auth
				if (authUser.length() > 0 && authPassword.length() > 0)
				{
					sendCommand("AUTH LOGIN");

					// Each credential is transformed by state and sent as its own line, answering
					// the server's 334 prompts.
					state.setData(ByteUtil.getBytes(authUser));
					state.process(2);
					sendCommand(ByteUtil.toStringDefault(state.getBytes()));

					state.setData(ByteUtil.getBytes(authPassword));
					state.process(2);
					sendCommand(ByteUtil.toStringDefault(state.getBytes()));
				}
				break;

			case 1://CRAM MD5
				sendCommand("AUTH CRAM-MD5");
				// The challenge is the text after the first space of the 334 reply.
				sendCommand(ByteUtil.toStringDefault(cramMd5Response(ByteUtil.getBytes(
								response.substring(response.indexOf(" ") + 1 )),
								this.authUser, this.authPassword)));
				break;

			case 2: //NTLM
				// Initial login.
				sendCommand("AUTH NTLM " + getAuthToken("NTLM", this.authUser, this.authPassword, this.getRemoteHost(), ""));

				// Send third packet.
				sendCommand(getAuthToken("NTLM", this.authUser, this.authPassword, this.getRemoteHost(), response.substring(response.indexOf(" "))));
				break;

			case 6://Kerberos
				{
					String initialChallenge = "";
					String serviceName = this.getServiceName();
					// Without a service name, "SMTP/" plus the host is used.
					if (serviceName == null || serviceName.length() == 0)
						serviceName = "SMTP/" + getRemoteHost();

					// Login to server.
					initialChallenge = "AUTH GSSAPI " + getAuthToken("Kerberos", this.authUser, this.authPassword, serviceName, "");
					sendCommand(initialChallenge);
					sendCommand(answerChallenge(ByteUtil.substringFrom(response, response.indexOf(" ") + 1), this.authUser));
					break;
				}

			default:
				break;
			}
		} catch (ProtocolException exception) {
			forceDisconnect();
			throw exception;
		}
	}
}

/*
   * Force disconnect by sending QUIT even if we weren't logged in yet
   */
private void forceDisconnect()
{
	if (isConnected())
	{
		try
		{
			onMessage(2, "Forcing disconnection from SMTP server.");
			sendCommand("QUIT");
		}
		catch (Exception e)
		{
		}

		try
		{
			disconnect(false, true);
		}
		catch (Exception e)
		{
		}
	}
}

/**
 * Initialize State data
 * */
@Override
void beginRequest() {
	super.beginRequest();
}

/**
 * Returns a flag indicating whether or not the client is idle
 */
public boolean isIdle()
{
	return actionInProgress == 0;
}

/**
 * Internal method used to handle the action. performAction will always wait synchronously.
 * @param actionCommand The action to be performed.
 */
protected void performAction(int actionCommand) throws ProtocolException
{
	// Action 0 only drains. It does not take the busy flag.
	if (actionCommand == 0) {
		pumpEvents();
		return;
	}

	synchronized(lock) {
		// Only one action may run at a time.
		if (actionInProgress != 0) {
			throw new ProtocolException(166, "Busy performing current action.");
		}

		// Initialize our state by calling base class method.
		beginRequest();
		actionInProgress = actionCommand;
	}

	// A connection that existed before the action, or one opened by connect(), is kept. Any other
	// action connects on demand and is disconnected again in the finally block. For example,
	// send() on an unconnected client connects, sends and then sends QUIT.
	boolean alreadyConnected = isConnected() || actionCommand == 1;

	try {
		ProtocolException pendingException = null;

		switch (actionCommand)
		{
		case 3: // MAIL
		case 7: // SAML
		case 9: // SEND
		case 8: // SOML
			try
			{
				// When writing to a queue file no server connection is made.
				if (spoolStream == null) {
					connectAndLogin();
				}

				sendByCode(actionCommand);
			} catch (ProtocolException exception) {
				pendingException = exception;
			}
			break;

		case 10: // custom command
			try
			{
				connectAndLogin();

				if (customCommand.length() > 0) {
					sendCommand(customCommand);
				}
			} catch (ProtocolException exception) {
				pendingException = exception;
			}
			break;

		case 1: // connect
			try
			{
				connectAndLogin();
			} catch (ProtocolException exception) {
				pendingException = exception;
			}
			break;

		case 5: // expand
			try
			{
				connectAndLogin();
				sendExpn();
			} catch (ProtocolException exception) {
				pendingException = exception;
			}
			break;

		case 4: // reset
			// Reset needs no connection. forceDisconnect does nothing when none exists.
			clearState();
			break;

		case 6: // verify
			try
			{
				connectAndLogin();
				sendVrfy();
			} catch (ProtocolException exception) {
				pendingException = exception;
			}
			break;

		case 2: // disconnect
			forceDisconnect();
			break;
		}

		if (pendingException != null) {
			pendingError = pendingException;
		}
	} finally {
		// Any error recorded during the action is rethrown only after the disconnect and the
		// busy-flag reset below.
		ProtocolException error = pendingError;

		if (!alreadyConnected) {
			forceDisconnect();
		}

		synchronized (lock) {
			if (error != null)
			{
				// Code 201 closes the connection without sending QUIT. The finally block clears
				// actionInProgress even while error is being rethrown, so a failed action never leaves the
				// client busy.
				try { if (error.getCode() == 201) disconnect(false, true); throw error; }
				finally { actionInProgress = 0; }
			}

			actionInProgress = 0;
		}

		endAction();
	}
}

	public EmailAddress getRecipient(int recipientIndex) throws ProtocolException
	{
		ensureRecipient(recipientIndex);
		return (EmailAddress)recipients.elementAt(recipientIndex);
	}

	void ensureRecipient(int index) throws ProtocolException
	{
        // The index must be within 0 and size()-1. A null slot is replaced with an empty
        // EmailAddress.
        if(index < 0 || index >= recipients.size()) throw new ProtocolException(202, "Invalid MessageRecipientIndex");
        if(recipients.elementAt(index) == null) recipients.setElementAt(new EmailAddress(), index);
	}

/**
 * Returns the message recipients collection.
 */
public Vector getRecipients() {
	return recipients;
}


public void setAuthUser(String newAuthUser) {
	authUser = (newAuthUser != null) ? newAuthUser : "";
}

/**
 * Returns the user id used to login to the server with.
 */
public String getAuthUser() {
	return authUser;
}

public void setAuthPassword(String newAuthPassword) {
	authPassword = (newAuthPassword != null) ? newAuthPassword : "";
}

/**
 * Returns the password used to login to the server with.
 */
public String getAuthPassword() {
	return authPassword;
}


/**
 * Returns the address of the server used to relay messages.
 */
public String getHost() {
	return getRemoteHost();
}

public void setHost(String newHostName) throws ProtocolException
{
	try {
		setRemoteHost(newHostName);
	} catch (ProtocolException e) {
		throw e;
	}
}

public int getServerPort() {
	return getRemotePort();
}

/**
 * Sets the port number of the mail server.
 * The default is 25.
 */
public void setServerPort(int port) throws ProtocolException {
	setRemotePort(port);
}

/**
 * The email address of the sender, optionally with a comment.
 */
public String getFrom() {
	return from;
}

public void setFrom(String newFrom) {
	from = (newFrom != null) ? newFrom : "";
}

/**
 * Specifies the primary recipients. If multiple recipients are specified they should separated by commas.
 */
public void setTo(String newTo) {
	DelimitedParser.parseInto(recipients, newTo != null ? newTo : "", 0);
}

public String getTo() {
	return DelimitedParser.joinItems(recipients, 0);
}

/**
 * Specifies the carbon copy recipients. If multiple recipients are specified they should be separated by commas.
 */
public void setCc(String newCc) {
	DelimitedParser.parseInto(recipients, newCc!= null ? newCc : "", 1);
}

public String getCc() {
	return DelimitedParser.joinItems(recipients, 1);
}

/**
 * Specifies the blind carbon copy recipients. If multiple recipients are specified they should be separated by commas.
 */
public void setBcc(String newBcc) {
	DelimitedParser.parseInto(recipients, newBcc != null ? newBcc : "", 2);
}

public String getBcc() {
	return DelimitedParser.joinItems(recipients, 2);
}

/**
 * Specifies the email address to use as the bounce-address/envelope-sender.
 * If set, it is used in the MAIL FROM command instead of From.
 */
public String getReturnPath() {
	return returnPath;
}

public void setReturnPath(String returnPath) {
	this.returnPath = ByteUtil.nullToEmpty(returnPath);
}

/**
 * Specifies the email address to reply to.
 */
public String getReplyTo() {
	return replyTo;
}

public void setReplyTo(String newReplyTo) {
	replyTo = (newReplyTo != null) ? newReplyTo : "";
}

public String getDateHeader() {
	// With "*", the id last generated is returned once one exists.
	return (dateHeader.equals("*") && generatedDate.length() > 0) ? generatedDate : dateHeader;
}

public void setDateHeader(String dateHeader) {
	this.dateHeader = ByteUtil.nullToEmpty(dateHeader);
}

/**
 * Specifies the message subject.
 */
public String getSubject() {
	return subject;
}

public void setSubject(String newSubject) {
	subject = (newSubject != null) ? newSubject : "";
}

/**
 * Other headers to include in the outgoing message, each terminated by \r\n.
 * If the value starts with \r\n, the rest of it is used as the complete header text and
 * no headers are generated.
 */
public String getOtherHeaders() {
	return otherHeaders;
}

public final void setOtherHeaders(String s) {
	storeOtherHeaders(s);
}

protected void storeOtherHeaders(String s) {
	otherHeaders = trimToHeaderEnd(s);
}

// Returns and caches the message Body as bytes
byte[] getMessageBytes() throws ProtocolException {
	// The body is encoded once and cached until setBody. If encoding fails (an unknown charset),
	// the error is thrown and nothing is cached.
	if (bodyBytes == null) {
		bodyBytes = config.encodeToBytes(body);
	}
	return bodyBytes;
}

/**
 * Specifies the body of the message.
 */
public String getBody() {
	return ByteUtil.toStringDefault(getMessageBytes());
}

public void setBody(String newBody) throws ProtocolException {
	body = (newBody != null) ? newBody : "";
	// This clears the cached bytes so the new body is encoded on next use.
	bodyBytes = null;
}

/**
 * Specifies the name to use in the EHLO or HELO command.
 * If empty, the local host name is used.
 */
public String getHello() {
	return hello;
}

public void setHello(String newHello) {
	hello = (newHello != null) ? newHello : "";
}

/**
 * Indicates if messages without a To recipient are allowed.
 */
public boolean isAllowEmptyTo() {
	return allowEmptyTo;
}

public void setAllowEmptyTo(boolean newAllowEmptyTo) {
	allowEmptyTo = newAllowEmptyTo;
}

/**
 * The length at which header lines are folded.
 */
public int getMaxHeaderLength() {
	return maxHeaderLength;
}

public void setMaxHeaderLength(int value) {
	// Negative values are stored as 0.
	maxHeaderLength = (value > 0) ? value : 0;
}



/**
 * Connects if needed and sends the given command to the server.
 */
public void sendCustomCommand(String customCommand) throws ProtocolException {
	this.customCommand = (customCommand != null) ? customCommand : "";
	performAction(10);
}

/**
 * Whether EHLO is tried before HELO.
 * When false, HELO is sent instead of EHLO. If EHLO fails, HELO is sent.
 */
public boolean isUseEhlo() {
	return useEhlo;
}

public void setUseEhlo(boolean value) {
	useEhlo = value;
}

private void openOutputFile(String fileName) throws ProtocolException
{
	synchronized (lock) {
		try {
			closeOutputFile();
			spoolStream = new FileOutputStream(fileName);
		} catch (IOException ex) {
			throw new ProtocolException(303, ex.getMessage());
		}
	}
}

private void closeOutputFile() {
	synchronized (lock) {
		if (spoolStream != null) {
			try {
				spoolStream.close();
			} catch (IOException e) {

			} finally {
				spoolStream = null;
			}
		}
	}
}

/**
 * Sets the message priority.
 * Allowed values are 1 (Normal), 2 (Urgent), and 3 (Non-Urgent).
 */
public void setPriority(int newPriority) {
	priority = newPriority;
}

public int getPriority() {
	return priority;
}

/**
 * Sets the message sensitivity.
 * Allowed values are 1 (Personal), 2 (Private), and 3 (Company-Confidential).
 */
public void setSensitivity(int newSensitivity) {
	sensitivity = newSensitivity;
}

public int getSensitivity() {
	return sensitivity;
}

/**
 * Email address for the Return-Receipt-To header.
 */
public String getReturnReceipt() {
	return returnReceipt;
}

public void setReturnReceipt(String returnReceipt) throws ProtocolException
{
    this.returnReceipt = ByteUtil.nullToEmpty(returnReceipt);
}

/**
 * Sets the message importance.
 * Allowed values are 1 (High), 2 (Normal), and 3 (Low).
 */
public int getImportance() {
	return importance;
}

public void setImportance(int value)  throws ProtocolException
{
	importance = value;
}

public String getMessageId() {
	return (messageIdHeader.equals("*") && generatedMessageId.length() > 0) ? generatedMessageId : messageIdHeader;
}

public void setMessageId(String value) throws ProtocolException {
    String finalMessageId = null;
    // Empty and "*" are stored as given, and null as empty, which sends no Message-Id. "*" means
    // the id is generated at send time.
    if (value == null || value.length() <= 0 || value.equals("*")) {
        finalMessageId = ByteUtil.nullToEmpty(value); // * or empty are as is
    } else {
        // strip value of redundant <>
        int begin = 0, end = value.length();
        while (begin < value.length() && value.charAt(begin) == '<') begin++;
        while (end > begin && value.charAt(end - 1) == '>') end--;
        // All leading '<' and trailing '>' are removed, so "<<abc>>" becomes "abc".
        value = value.substring(begin, end);

        // has format of <id>
        finalMessageId = "<" + AddressUtils.buildMessageId(value, this.from) + ">";
    }

    messageIdHeader = finalMessageId;
}

/**
 * Email address for the Disposition-Notification-To header.
 */
public String getDispositionNotification() {
	return dispositionNotification;
}

public void setDispositionNotification(String dispositionNotification) throws ProtocolException
{
	this.dispositionNotification = ByteUtil.nullToEmpty(dispositionNotification);
}

/* inherited doc */
@Override
public void onConnectionStatus(String event, int code, String description, String param)
{
	if (listener != null) listener.fireConnectionStatus(event, code, description);
}


/* inherited doc */
@Override
public void onConnected(int statusCode, String description)
{
	if (statusCode == 0) {
		onMessage(2, "Connected.");
	} else {
		// Any nonzero status is reported as error 162.
		reportError(new ProtocolException(162, "Error communicating with server."));
	}
}

/* inherited doc */
@Override
public void onDisconnected(int statusCode, String description)
{
	if (statusCode == 0) {
		onMessage(2, "Disconnected.");
	} else {
		reportError(new ProtocolException(162, "Error communicating with server."));
	}
}

/* inherited doc */
@Override
public void onCode(int direction)
{
	if (listener != null) listener.fireStartTransfer(direction);
}

/* inherited doc */
@Override
public void onChunk(int direction, long bytes, byte[] chunk)
{
	if (listener != null) listener.fireTransfer(direction, bytes, buffers[direction].progress(bytes));
}

@Override
public void onComplete(int direction)
{
	if (listener != null) listener.fireEndTransfer(direction);
}

@Override
public void fireError(int errorCode, String description)
{
	if (listener != null) listener.fireError(errorCode, description);
}

@Override
public void onMessage(int messageType, String text)
{
	if (listener != null) listener.firePITrail(messageType, text);
}

public void onExpand(String recipients)
{
	if (listener != null) listener.fireExpand(recipients);
}
 }
