/*
 * Loads a multipart MIME message from a file, a byte array or a markable stream, splits it into a
 * root part and boundary-separated parts, and writes such a message back out. Every load, save and
 * clear goes through runAction, which refuses to start while another action is in progress and
 * records the finished action in lastAction. Parsing stores only each part's offset and length in
 * the source, and decodePart later reopens that source according to lastAction and decodes the
 * range. Header text passes through the preamble field into applyHeaders, and progress and header
 * events go to the optional listener.
 */
package ZenreZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Loads, parses and writes multipart MIME messages.
 */
public class MimeMessage extends SocketLayer {
    private static Random random = new Random();
    /**
     * Shared by decodePart and writePartBody, which set its streams for one transfer and clear
     * them in their finally blocks.
     */
    private TransferState state = new TransferState(null, new Object());
    // Action in progress, 0 when idle.
    private int action = 0;
    /**
     * Code of the last finished action; decodePart and getBody use it to decide where the parsed
     * offsets point.
     */
    private int lastAction = 0;
    private String boundaryPrefix = "boundary";
    private int maxParts = 100;
    private boolean dontQuoteBoundary = false;
    private boolean includeHeaders = false;
    /**
     * Header text that applyHeaders parses next; runAction and parse replace it before each block
     * of headers.
     */
    private byte[] preamble = EMPTY_BYTES;
    /**
     * Root body as it was before the last load, meaning a file name for action 1 or the raw
     * message for action 2, kept so decodePart can reopen the source.
     */
    private byte[] sourceBytes = EMPTY_BYTES;
    private long totalSize = 0;
    /**
     * Running start of the progress range for the next part written, as a percent of totalSize.
     */
    private int progressBase = 0;
    private boolean dontFoldHeaders = false;
    private boolean ignoreInvalidQp = false;
    // When true, the writeMessage() method writes out a CRLF before writing the first "--boundary".
    private boolean leadingNewline = true;
    private String tempFilePath = "";
    private Vector parts = new Vector();
    private MimePart rootPart = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private MimeListener listener = null;
    private boolean requireVersionHeader = false;

    /**
     * The listener is kept only when l implements MimeListener; otherwise header and progress
     * events are dropped.
     */
    public MimeMessage(Object l, Object sync_object) {
        super(sync_object);
        if (l instanceof MimeListener)
            listener = (MimeListener)l;
        rootPart = createRootPart();
    }

    /**
     * When true, header lines are written unfolded; otherwise long headers are folded.
     */
    public void setDontFoldHeaders(boolean value) {
        dontFoldHeaders = value;
    }
    public boolean isDontFoldHeaders() {
        return dontFoldHeaders;
    }
    //
    // Configuration settings, read or written by name.
    //
    @Override
    protected String applyConfigProperty(ConfigEntry entry) throws ProtocolException {
        // An entry without a value reads the setting back as text; an entry with a value sets it
        // and the method returns "". Unknown keys go to the superclass.
        if (entry.matchesKey("TempFilePath")) {
            if (entry.isValueless()) return getTempFilePath(); else setTempFilePath(entry.getValue());
        } else if (entry.matchesKey("MaxParts")) {
            if (entry.isValueless()) return "" + getMaxParts(); else setMaxParts(entry.asInt());
        } else if (entry.matchesKey("IncludeHeaders")) {
            if (entry.isValueless()) return "" + includeHeaders; else includeHeaders = entry.asBoolean();
        } else if (entry.matchesKey("RequireVersionHeader")) {
            if (entry.isValueless()) return "" + requireVersionHeader; else requireVersionHeader = entry.asBoolean();
        } else if (entry.matchesKey("DontFoldHeaders")) {
            if (entry.isValueless()) return "" + isDontFoldHeaders(); else setDontFoldHeaders(entry.asBoolean());
        } else if (entry.matchesKey("DontQuoteBoundary")) {
            if (entry.isValueless()) return "" + isDontQuoteBoundary(); else setDontQuoteBoundary(entry.asBoolean());
        } else if (entry.matchesKey("IgnoreInvalidQPEncoding")) {
            if (entry.isValueless()) return "" + ignoreInvalidQp; else ignoreInvalidQp = entry.asBoolean();
        } else return super.applyConfigProperty(entry);
        return "";
    }
    /**
     * The maximum number of parts that can appear in the message.
     */
    public void setMaxParts(int maxParts) {
        // A value of -1 means no limit. Lowering the limit truncates the list, so with 5 parts
        // setMaxParts(3) drops parts 3 and 4.
        this.maxParts = maxParts;
        // If we took away some parts, we need to get rid of them.
        if (parts.size() > maxParts && maxParts != -1)
            parts.setSize(maxParts);
    }
    public int getMaxParts() { return maxParts; }

    /**
     * The new root part replaces the old one, so the boundary, headers and body of the root are
     * lost too.
     */
    public void reset() {
        parts.clear();
        rootPart = createRootPart();
    }
    public void loadFile() throws ProtocolException {
        // For loads the root body must already hold the input, meaning a file name for loadFile
        // and the message bytes for loadBytes.
        startAction(1);
    }
    public void loadBytes() throws ProtocolException {
        startAction(2);
    }
    public void loadStream(InputStream is) throws ProtocolException {
        // A markable stream is required because parse and decodePart rewind it to its mark after
        // reading.
        if (!is.markSupported())
            throw new ProtocolException(290, "InputStream must have seeking enabled.");
        inputStream = is;
        startAction(6);
    }
    public void saveFile() throws ProtocolException {
        startAction(3);
    }
    public void saveBytes() throws ProtocolException {
        startAction(4);
    }
    public void saveStream(OutputStream os) throws ProtocolException {
        outputStream = os;
        startAction(7);
    }
    public void clear() throws ProtocolException {
        startAction(5);
    }
    /**
     * The path where temp files are saved to.
     */
    public void setTempFilePath(String value) { tempFilePath = ByteUtil.nullToEmpty(value); }
    public String getTempFilePath() { return tempFilePath; }
    public String getBoundary() {
        return rootPart.getBoundary();
    }
    public void setBoundary(String value) throws ProtocolException {
        rootPart.setBoundary(value);
    }
    /**
     * The content type of the message.
     * When this property is empty, it is set to "multipart/mixed" when the headers are written.
     */
    public String getContentType() {
        return rootPart.getContentType();
    }
    public void setContentType(String value) throws ProtocolException {
        // The setter on the root part is skipped when the value is unchanged.
        if (!value.equals(rootPart.getContentType()))
            rootPart.setContentType(value);
    }
    /**
     * The encoding of the message.
     */
    public String getEncoding() {
        return rootPart.getEncoding();
    }
    public void setEncoding(String value) throws ProtocolException {
        if (!value.equals(rootPart.getEncoding()))
            rootPart.setEncoding(value);
    }
    /**
     * Each call decodes again from the source, so for a file load the file must still exist.
     */
    public byte[] getBody() throws ProtocolException {
        byte[] retval = null;
        // After loading from bytes or a file, the body is decoded on demand; a source that is gone
        // or fails to decode throws.
        if (lastAction == 2 || lastAction == 1) {
            decodePart(rootPart, false);
            retval = rootPart.body;
        }
        else {
            retval = rootPart.body;
        }
        return retval;
    }
    public void setBody(byte[] value) throws ProtocolException {
        rootPart.body = (value != null) ? value : EMPTY_BYTES;
    }
    public Vector getHeaders() {
        return rootPart.getHeaders();
    }
    public String getCharset() {
        return rootPart.getCharset();
    }
    /**
     * The disposition of the message.
     */
    public void setDisposition(String value) {
        rootPart.setDisposition(value);
    }
      public boolean isDontQuoteBoundary() { return dontQuoteBoundary; }
      public void setDontQuoteBoundary(boolean value) { dontQuoteBoundary = value; }

    public Vector getParts() { return parts; }
    /**
     * Every per-index accessor below goes through this check.
     */
    public MimePart getPart(int index) throws ProtocolException {
        if (index < 0 || index >= parts.size())
            throw new ProtocolException(202, "MIMEPart index was outside the bounds of the array.");
        return (MimePart)parts.get(index);
    }
    public void setPartName(int idx, String value) throws ProtocolException {
        getPart(idx).setName(value);
    }
    public void setPartContentType(int idx, String value) throws ProtocolException {
        getPart(idx).setContentType(value);
    }
    public void setPartEncoding(int idx, String value) throws ProtocolException {
        getPart(idx).setEncoding(value);
    }
    public void setPartCharset(int idx, String value) throws ProtocolException {
        getPart(idx).setCharset(value);
    }
    public void setPartMode(int idx, int value) throws ProtocolException {
        getPart(idx).setEncodingMode(value);
    }
    /**
     * Reopens the source named by lastAction, limits it to the part's bodyStart and bodyLength
     * with DecodingStream, decodes by the part's encoding mode, and stores the result as a temp
     * file path or as the part body.
     */
    public void decodePart(MimePart part, boolean temp_file) throws ProtocolException {
    	InputStream is = null;
    	boolean closeInput = true;
    	int mark = 0;
    	try {
	    	switch (lastAction) {
	    	case 1: // loaded from a file
	    		try {
					is = new FileInputStream(ByteUtil.toStringDefault(sourceBytes));
	    		} catch (IOException ex) {
	    			throw new ProtocolException(303, "Could not open file \"" + ByteUtil.toStringDefault(sourceBytes) + "\".");
	    		}
	    		break;
	    	case 2: // loaded from bytes
	    		is = new ByteArrayInputStream(sourceBytes);
	    		break;
	    	case 6: // loaded from a stream
	    		is = inputStream; closeInput = false;
	    		try {
	    			if (is.markSupported())
	    				is.mark(is.available());
	    			else
	    				mark = is.available();
	    		} catch (IOException ex) { }
	    		break;
	    	}
			state.inputStream = new DecodingStream(is, part.bodyStart, part.bodyLength, closeInput);
			File tmpFile = null;
			if (temp_file) {
				try {
					tmpFile = TempFiles.createTempFile(tempFilePath);
					state.outputStream = new FileOutputStream(tmpFile);
				} catch (IOException ex) {
					throw new ProtocolException(306, "Could not create temporary file.");
				}
			} else {
				state.outputStream = new ByteArrayOutputStream();
			}			
			try {
				switch (part.getEncodingMode()) {
				case 1: // quoted-printable
					state.decodeQuotedPrintableBody(ignoreInvalidQp);
					break;
				case 2: // base64
					state.decodeBase64();
					break;
				default:
					// Modes other than 1 and 2 are copied byte for byte.
					byte[] buf = new byte[65536]; int count;
					while ((count = state.inputStream.read(buf)) > 0) {
						state.outputStream.write(buf, 0, count);
					}
				}
			} catch (IOException ex) {
				throw new ProtocolException(304, "Could not write to file.");
			}
			if (temp_file) {
				part.setFilePath(tmpFile.getAbsolutePath());
			} else
				part.body = ((ByteArrayOutputStream)state.outputStream).toByteArray();
    	} finally {
			// A loaded stream belongs to the caller and is left open; it is reset to the mark
			// taken above instead.
			if (state.inputStream != null && 6 != lastAction) try { state.inputStream.close(); } catch (IOException ignore) { }
			if (state.outputStream != null) try { state.outputStream.close(); } catch (IOException ignore) { }
			if (6 == lastAction && inputStream != null) try {
				if (inputStream.markSupported())
					inputStream.reset();
				else
					inputStream.skip(inputStream.available() - mark);
			} catch (IOException ignore) { }
			state.inputStream = null;
			state.outputStream = null;
    	}
	}
    public void setPartFilePath(int idx, String value) throws ProtocolException {
        getPart(idx).setFilePath(value);
    }
    public byte[] getPartBytes(int idx) throws ProtocolException {
        return getPart(idx).getBytes();
    }
    public void setPartBody(int idx, byte[] value) throws ProtocolException {
        getPart(idx).setBody(value);
    }
    public void setPartDisposition(int idx, String value) throws ProtocolException {
        getPart(idx).setDisposition(value);
    }
    public int getPartLength(int idx) {
        return getPart(idx).getLength();
    }
    /**
     * Growing fills new slots with fresh parts, shrinking truncates, and a count below 0 or above
     * maxParts (unless maxParts is -1) is rejected.
     */
    public void setPartCount(int value) throws ProtocolException {
        if (value < 0 || (maxParts != -1 && value > maxParts))
            throw new ProtocolException(280, "Invalid PartIdx index.");
        parts.setSize(value);
        for (int i = 0; i < value; i++)
            if (parts.get(i) == null) parts.set(i, createPart());
    }
    //
    // Processing
    // ----------
    void parse(InputStream is, long length) throws ProtocolException {
        // Progress for the whole parse is reported in the range 0 to 100.
        ProgressStream ps = new ProgressStream(is, length, 0, 100, this, lock);
        // Read through the MIME parts.
        BoundaryScanner scanner = new BoundaryScanner(ps, CRLF_BYTES_X2);
        // Mark the stream so it can be rewound after parsing.
        if (is.markSupported())
        	try { is.mark(is.available()); } catch (IOException ex) { throw new ProtocolException(ex); }
        // When preamble is empty, the first line plus CRLF becomes the root header text.
        if (preamble.length == 0) { // No preamble yet; take it from the initial line.
            ByteBuilder line = new ByteBuilder();
            line.append(scanner.readLine());
            line.append(CRLF_BYTES);
            preamble = line.toByteArray();
        }
        applyHeaders(rootPart);
        if (requireVersionHeader) {
            String version = "";
            Vector headers = rootPart.getHeaders();
            for (int i = 0; i < headers.size(); i++) {
                MimeHeader h = (MimeHeader)headers.elementAt(i);
                if (h.nameEquals("MIME-Version")) {
                    // Strip comments in parentheses.
                    version = RegexPattern.replaceAll(h.getValue(), "(\\([^\\)]*\\))", "");
                	version = version.trim();
                	break;
                }
            }
            if (!version.equals("1.0"))
                throw new ProtocolException(281, "Unknown MIME Version.");
        }
        // Store the main body.
        rootPart.bodyStart = scanner.offset();
        // Continue looking for boundary-separated parts.
        if (getBoundary().length() != 0) {
            scanner.skipPast(ByteUtil.getBytes("--" + getBoundary()));
            // With boundary "abc", bodyStart 100 and an offset of 120 after "--abc", the root body
            // length is 120 - 100 - 5 = 15.
            rootPart.bodyLength = scanner.offset() - rootPart.bodyStart -
            (getBoundary().length() + 2);
            String closeBoundary = "--" + getBoundary();
            int closeLen = closeBoundary.length() + 2;
            // Once maxParts parts are stored the loop stops, and any later parts are not read.
            while (maxParts == -1 || parts.size() < maxParts) {
                byte[] partLine = scanner.readLine();
                // A line starting with `--` after a boundary ends the message.
                if (ByteBuilder.startsWith(partLine, ByteUtil.getBytes("--"))) {
                    break;
                }
                MimePart part = createPart();
                // When the line starts with CRLF, the text after those two bytes plus CRLF becomes
                // this part's header text; otherwise the part's headers are parsed from empty
                // text.
                if (ByteBuilder.startsWith(partLine, CRLF_BYTES)) {
                    ByteBuilder pre = new ByteBuilder();
                    pre.append(partLine, 2, partLine.length - 2);
                    pre.append(CRLF_BYTES);
                    preamble = pre.toByteArray();
                }
                else preamble = EMPTY_BYTES;
                applyHeaders(part);
                // Record the main body offset and length.
                part.bodyStart = scanner.offset();
                scanner.skipPast(ByteUtil.getLatin1Bytes(closeBoundary));
                if (!scanner.found())
                    throw new ProtocolException(282, "No MIME-boundary found.");
                // closeLen covers "--" plus the boundary plus 2 more bytes, so for "abc" it is 7
                // and the body excludes those 7 bytes before the scanner offset.
                part.bodyLength = (scanner.offset() - part.bodyStart) - closeLen;
                // A part is added only after its closing boundary was found, so a missing boundary
                // throws and leaves earlier parts in place.
                addPart(part);
            }
        }// Otherwise the whole message is a single part.
        else {
            // Without a boundary the root body runs to the end of the input, its headers are
            // applied again from a preamble built from the charset, and the root becomes the only
            // part.
            rootPart.bodyLength = length - rootPart.bodyStart;
            preamble = MimeHeaderCodec.preambleFor(getCharset());
            applyHeaders(rootPart);
            parts.add(rootPart);
        }
        // Rewinds the stream to the mark set above so decodePart can read the same bytes again.
        try {
    		if (is.markSupported())
    			is.reset();
    		else
    			is.skip(-scanner.lookahead());
        } catch (IOException ex) { throw new ProtocolException(ex); }
    }
    // Hooks for derived classes.
    //
    protected MimePart createRootPart() {
        return new MimePart(false, this);
    }
    protected MimePart createPart() {
        return new MimePart(false, this);
    }
    /**
     * Called for the root first by writeMessage, which creates any missing boundary before the
     * part headers and delimiters use it.
     */
    private String buildHeaders(MimePart part) throws ProtocolException {
        // Create the boundary if one has not been set.
        if (part == rootPart && getBoundary().length() == 0)
            setBoundary(boundaryPrefix + ByteUtil.latin1String(
            	ByteUtil.encodeBytes(1, ByteUtil.intToBigEndianBytes(random.nextInt()))));
        if (part == rootPart && part.getContentType().equals(""))
            part.setContentType("multipart/mixed");
        StringBuffer header = new StringBuffer();
        Vector headers = part.getHeaders();
        if (part == rootPart) {
        	// Add MIME header if there is none yet in the headers collection.
            // Inserted at index 0 into the root's own header list, so it is written first and is
            // not added again on the next call.
            if (!HeaderUtils.containsHeader(headers, "MIME-Version"))
            	headers.insertElementAt(new MimeHeader("MIME-Version", "1.0"), 0);
        }
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader h = (MimeHeader)headers.elementAt(i);
			String hdr = h.getName() + ": ";
			if (!dontFoldHeaders)
				header.append(config.encodeHeader(hdr, h.getValue(), 70));
			else
				header.append(hdr + h.getValue());
			header.append("\r\n");
		}
		return header.toString();
	}
	
	/**
	 * Header values are decoded before events fire; the index is -1 for the root, or parts.size()
	 * for a part, which is the index it gets because addPart runs after this.
	 */
	private void applyHeaders(MimePart part) {
		String body = config.toText(preamble);
		Vector hdrs = new Vector();
		HeaderUtils.parseHeaders(hdrs, body);
		for (int i = 0; i < hdrs.size(); i++) {
			MimeHeader h = (MimeHeader)hdrs.elementAt(i);
			h.setValue(config.decodeHeader(h.getValue()));
		}
		int part_idx = (part == rootPart) ? -1 : parts.size();
		for (int i = 0; i < hdrs.size(); i++) {
			MimeHeader h = (MimeHeader)hdrs.elementAt(i);
			fireHeader(part_idx, h.getName(), ByteUtil.getBytes(h.getValue()));
		}
		part.setHeaders(hdrs, true, part == rootPart);
	}
	
	private void writePart(OutputStream os, int idx) throws ProtocolException {
		writePartBody(os, getPart(idx));
	}
	/**
	 * The body comes from the part's body stream, then its file path, then its body bytes, in that
	 * order of preference.
	 */
	private void writePartBody(OutputStream os, MimePart part) throws ProtocolException {
		try {
			InputStream is = null;
			if (part.getBodyStream() != null)
				is = part.getBodyStream();
			else if (part.getFilePath().length() > 0) {
				try {
					is = new FileInputStream(part.getFilePath());
				} catch (IOException ex) {
	    			throw new ProtocolException(4,
	    					"Could not open file \"" + part.getFilePath() + "\" for read.");
				}
			}
			else is = new ByteArrayInputStream(part.body);
			int length = part.getLength();
			// With part lengths 300 and 700, totalSize is 1001; the first part gets 300*100/1001 =
			// 29 percent (0 to 29) and the second 69 (29 to 98).
			int piece = (int)((long) length * 100 / totalSize);
			state.inputStream = new ProgressStream(is, length, progressBase, progressBase + piece, this, lock);
			state.outputStream = os;
			progressBase += piece;
			try {
				switch (part.getEncodingMode()) {
				case 1: // quoted-printable
					state.encodeQuotedPrintable();
					break;
				case 2: // base64
					state.encodeBase64();
					break;
				default:
					byte[] buf = new byte[20000]; int count;
					while ((count = state.inputStream.read(buf)) > 0) {
						state.outputStream.write(buf, 0, count);
					}
				}
			} catch (IOException ex) {
				throw new ProtocolException(304, "Could not write to file.");
			}
		} finally {
			// Only the input is closed here; the output stream belongs to the caller of
			// writeMessage.
			if (state.inputStream != null) try { state.inputStream.close(); } catch (IOException ignore) { }
			state.inputStream = null;
			state.outputStream = null;
		}
	}
	
	// When set to false, it prevents the writeMessage() method from writing out a leading CRLF before the first "--boundary".
	void setLeadingNewline(boolean value) { leadingNewline = value; }
	
	private static void writeBytes(OutputStream os, byte[] b) throws ProtocolException {
		writeRange(os, b, 0, b.length);
	}
	private static void writeRange(OutputStream os, byte[] b, int offset, int length) throws ProtocolException {
		try {
			os.write(b, offset, length);
		} catch(Exception e) {
			throw new ProtocolException(e,
					304, "Could not write to file.");
		}
	}
	
	private void writeMessage(OutputStream os) throws ProtocolException {
		// Root headers are built even when they are not written, because building them creates the
		// boundary that the delimiters below use.
		String root_headers = buildHeaders(rootPart);
		if (includeHeaders)
			writeBytes(os, ByteUtil.getLatin1Bytes(root_headers));
		
		// Write out each boundary, headers, and the part body.
		if (parts.size() > 0) {
			// With no parts, nothing but the optional root headers is written.
			if (leadingNewline) writeBytes(os, CRLF_BYTES);
			byte[] closeBoundary = ByteUtil.getLatin1Bytes("--" + getBoundary());
			writeBytes(os, closeBoundary);
			// Reset progress and sum up the part lengths.
			progressBase = 0;
			// Starting at one avoids a divide by zero.
			totalSize = 1; 
			// For example, parts of 300 and 700 bytes give a totalSize of 1001.
			for (int i = 0; i < parts.size(); i++)
				totalSize += getPartLength(i);
			for (int i = 0; i < parts.size(); i++) {
				MimePart part = getPart(i);
				writeBytes(os, CRLF_BYTES);
				writeBytes(os, ByteUtil.getLatin1Bytes(buildHeaders(part)));
				writeBytes(os, CRLF_BYTES);
				writePart(os, i);
				writeBytes(os, CRLF_BYTES);
				writeBytes(os, closeBoundary);
			}
			// Appended to the last "--boundary" this forms the closing "--boundary--" line.
			writeBytes(os, ByteUtil.getLatin1Bytes("--\r\n"));
		}
	}
	
	public void startAction(int op) throws ProtocolException {
		runAction(op);
	}
	// Actions: 1 load file, 2 load bytes, 3 save file, 4 save bytes, 5 clear, 6 load stream, 7 save stream.
	private void runAction(int op) throws ProtocolException {
		synchronized (lock) {
			if (action != 0)
				throw new ProtocolException(284, "Busy performing current action.");
			action = op;
		}
    	InputStream is = null;
    	OutputStream os = null;
		try {
			switch (op) {
			case 1:
				try {
					// The root body holds the file name; reset clears it, so it is put back
					// afterwards for decodePart and later calls.
					sourceBytes = rootPart.body;
					if (config.getSecondaryCharset().length() > 0)
						preamble = MimeHeaderCodec.preambleFor(getCharset(), config.getSecondaryCharset());
					else
						preamble = MimeHeaderCodec.preambleFor(getCharset());
					String fileName = ByteUtil.toStringDefault(sourceBytes);
					is = new FileInputStream(fileName);
					reset();
					rootPart.body = sourceBytes;
					parse(is, new File(fileName).length());
				} catch (IOException ex) {
					throw new ProtocolException(303, "Could not open file.");
				}
				break;
			case 2:
				sourceBytes = rootPart.body;
				if (config.getSecondaryCharset().length() > 0)
					preamble = MimeHeaderCodec.preambleFor(getCharset(), config.getSecondaryCharset());
				else
					preamble = MimeHeaderCodec.preambleFor(getCharset());
				is = new ByteArrayInputStream(rootPart.body);
				reset();
				rootPart.body = sourceBytes;
				parse(is, sourceBytes.length);
				break;
			case 3:
				try {
					os = new FileOutputStream(ByteUtil.toStringDefault(rootPart.body));
					writeMessage(os);
				} catch (IOException ex) {
					throw new ProtocolException(303, "Could not open file.");
				}
				break;
			case 4:
				os = new ByteArrayOutputStream();
				writeMessage(os);
				// The written message replaces the root body, where the caller reads it.
				rootPart.body = ((ByteArrayOutputStream)os).toByteArray();
				break;
			case 5:
				reset();
				break;
			case 6:
				sourceBytes = rootPart.body;
				if (config.getSecondaryCharset().length() > 0)
					preamble = MimeHeaderCodec.preambleFor(getCharset(), config.getSecondaryCharset());
				else
					preamble = MimeHeaderCodec.preambleFor(getCharset());
				is = inputStream;
				reset();
				rootPart.body = sourceBytes;
				try {
					// The stream's available count is taken as the message length.
					parse(is, is.available());
				} catch (IOException ex) {
					throw new ProtocolException(303, "Could not open file.");
				}
				break;
			case 7:
				os = outputStream;
				writeMessage(os);
				break;
			}
		} finally {
			// A stream passed to loadStream stays open, but the output stream of saveStream is
			// closed here like the others.
			if (is != null && 6 != op) try { is.close(); } catch (IOException ignore) { }
			if (os != null) try { os.close(); } catch (IOException ignore) { }
			lastAction = op; action = 0;
		}
	}
	
	public void fireHeader(int part_idx, String key, byte[] bytes_value) {
	    if (listener != null)
	        listener.fireHeader(part_idx, key, bytes_value);
	}
	public void notifyProgress(int percent) {
		if (listener != null)
			listener.fireProgress(percent);
	}
	
	/**
	 * Parts are appended without a check against maxParts; parse enforces the limit itself.
	 */
	public void addPart(MimePart p) {
		parts.add(p);
	}
}
