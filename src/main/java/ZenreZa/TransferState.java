package ZenreZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/*
 * This class provides data translation logic for encoding and decoding operations.
 */
public class TransferState extends SocketLayer {

  private static final char[] base64EncodeTable = new char[64];
  private static final byte[] base64DecodeTable = new byte[128];
  private static final int base64DecodeTableLength = TransferState.base64DecodeTable.length;
  private static final char[] hexLowerDigits = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 
  };
  private static final char[] hexUpperDigits = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 
  };

  private byte[] hmacKey = EMPTY_BYTES;
  private String hmacAlgorithm = "SHA1";
  private int operation = 0;
  InputStream inputStream = null;
  OutputStream outputStream = null;
  private int progressInterval = 1;
  private int progressCount = 1;
  private int totalBytes = 0;
  private boolean reportProgress = true;
  private boolean overwrite = false;
  protected int mode = 0;
  private String fileName = "";
  private String fileMode = "755";
  private byte[] bytes = TransferState.EMPTY_BYTES;
  private byte[] data = TransferState.EMPTY_BYTES;
  private String text = "";
  private String filePath = "";
  private InputStream userInputStream = null;
  private OutputStream userOutputStream = null;
  private boolean closeInput = false;
  private boolean closeOutput = false;
  private boolean fileWritten = false;
  private int lineLength = 76;
  private boolean autoFlush = false;
  private long maxFileSize = 0;
  int bufferIndex = 0;
  int position = -1;
  int outputLength = -1;
  byte[][] lineBuffers = null;
  byte[] lineBuffer = null;
  byte[] outputBuffer = null;
  private long partSize = 0;  // no parts
  private int yencLineLength = 128;
  private int crcMode = 2;
  private int resultCount = 0;
  private ProgressListener progressListener = null;
  private boolean lineBreaks = true;
  boolean[] allowedChars = {
    false, false, false, false, 
    false, false, false, false, 
    false, false, true, false, 
    false, true, true, false, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, false, false, 
    false, false, false, false, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, false, 
    false, false, false, true, 
    false, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, true, 
    true, true, true, false, 
    false, false, false, false};
  private boolean upperCaseHex = false;

  public TransferState(Object listener, Object context) {
    super(context);
    if (listener instanceof ProgressListener) {
      this.progressListener = (ProgressListener)listener;
    }
    this.lineBuffers = new byte[2][];
    this.lineBuffers[0] = new byte[100];
    this.lineBuffers[1] = new byte[100];
    this.lineBuffer = new byte[63];
    this.outputBuffer = this.lineBuffers[this.bufferIndex];
    this.initTables();
  }

  /**
   * Reads or sets the codec's configuration settings.
   */
  @Override
  protected String applyConfigProperty(ConfigEntry entry) throws ProtocolException {
    if (entry.matchesKey("MaxFileSize")) {
      if (entry.isValueless()) {
        return "" + getMaxFileSize();
      }
      setMaxFileSize(entry.asLong());
    }
    else if (entry.matchesKey("HMACKey")) {
      if (entry.isValueless()) {
        return getHmacKey();
      }
      setHmacKey(entry.getValue());
    }
    else if (entry.matchesKey("HMACAlgorithm")) {
      if (entry.isValueless()) {
        return getHmacAlgorithm();
      }
      setHmacAlgorithm(entry.getValue());
    }
    else if (entry.matchesKey("Base64LineLength")) {
      if (entry.isValueless()) {
        return "" + getLineLength();
      }
      setLineLength(entry.asInt());
    }
    else {
      return super.applyConfigProperty(entry);
    }
    return "";
  }

  public void reset() {
    this.userInputStream = null;
    this.userOutputStream = null;
    this.bytes = this.data = TransferState.EMPTY_BYTES;
    this.filePath = "";
    this.text = "";
  }

  public void decode() throws ProtocolException {
    this.process(1);
  }

  public void encode() throws ProtocolException {
    this.process(2);
  }

  public int getProgressInterval() {
    return this.progressInterval;
  }

  public void setProgressInterval(int interval) {
    this.progressInterval = interval > -1 ? interval : 0;
  }

  public void setReportProgress(boolean value) {
    this.reportProgress = value;
  }

  public String getFileName() {
    return this.fileName;
  }

  public void setFileName(String value) {
    this.fileName = value != null ? value : "";
  }

  public void setData(byte[] value) {
    byte[] copy = ByteUtil.bytesOrEmpty(value);
    this.setData(copy, 0, copy.length);
  }

  public void setData(byte[] value, int offset, int length) {
    this.data = ByteUtil.safeCopyRange(value, offset, length);
  }

  public byte[] getData() {
    return this.data;
  }

  public void setBytes(byte[] value) {
    byte[] copy = ByteUtil.bytesOrEmpty(value);
    this.setBytes(copy, 0, copy.length);
  }

  public void setBytes(byte[] value, int offset, int length) {
    this.bytes = ByteUtil.safeCopyRange(value, offset, length);
  }
  
  public byte[] getBytes() {
    return this.bytes;
  }

  public void setFilePath(String value) {
    this.filePath = value;
  }

  public String getFilePath() {
    return this.filePath;
  }

  public void setText(String value) {
    this.text = value;
  }

  public String getText() {
    return this.text;
  }

  public void setInputStream(InputStream value) {
    this.userInputStream = value;
  }

  public void setOutputStream(OutputStream value) {
    this.userOutputStream = value;
  }

  public boolean isOverwrite() {
    return this.overwrite;
  }

  public void setOverwrite(boolean value) {
    this.overwrite = value;
  }

  public int getMode() {
    return this.mode;
  }

  public void setMode(int value) {
    this.mode = value;
  }

  public int getLineLength() {
    return this.lineLength;
  }

  public void setLineLength(int value) {
    this.lineLength = value;
  }

  public long getMaxFileSize() {
    return this.maxFileSize;
  }

  public void setMaxFileSize(long value) throws ProtocolException {
    this.maxFileSize = value;
  }

  public String getHmacKey() {
    return ByteUtil.toStringDefault(this.hmacKey);
  }

  public void setHmacKey(String key) {
    if (key == null || key.length() == 0) {
      this.hmacKey = EMPTY_BYTES;
    }
    else {
      this.hmacKey = ByteUtil.getBytes(key);
      if (this.hmacKey.length > 2) {
        // A "0x" prefix marks a hex-encoded key
        if (hmacKey[0] == '0' && (hmacKey[1] == 'x' || hmacKey[1] == 'X')) {
          this.hmacKey = hexDecodeBytes(this.hmacKey, 2, this.hmacKey.length - 2);
        }
      }
    }
  }

  public String getHmacAlgorithm() {
    return this.hmacAlgorithm;
  }

  public void setHmacAlgorithm(String value) {
    this.hmacAlgorithm = value;
  }

  public String getFileMode() {
    return this.fileMode;
  }

  public void setFileMode(String value) {
    this.fileMode = value != null ? value : "";
  }

  private String readBuffered(int start, int length) throws IOException, ProtocolException {

    System.arraycopy(this.lineBuffer, start, this.lineBuffer, 0, length);
    int bytesRead = this.inputStream.read(this.lineBuffer, length, 63 - length);
    if (bytesRead == -1) {
      bytesRead = 0;
    }
    return ByteUtil.latin1StringRange(this.lineBuffer, 0, bytesRead + length);
  }

  String readUuHeader() throws IOException, ProtocolException {
    int state = 1;
    StringBuffer realPath = null;
    String temp = this.readBuffered(0, 0);
    int startIndex = 0;
    int endIndex = 0;
    int curIndex = 0;
    int readLength = 0;

    while (true) {
      switch (state) {
      case 1: 
        startIndex = temp.indexOf("begin ");
        if (startIndex != -1) {
          state = 2;
          endIndex = temp.length();
          readLength = endIndex - (startIndex + 6);
          startIndex += 6;
          temp = this.readBuffered(startIndex, readLength);
        }
        else {
          temp = this.readBuffered(temp.length() - 5, 5);
          if (temp.length() == 5) {
            throw new ProtocolException(1, "Protocol error.");
          }
        }
        break;
      case 2: 
        curIndex = temp.indexOf(" ");
        if (curIndex != -1) {
          this.fileMode = temp.substring(0, curIndex);
          readLength = temp.length() - (curIndex + 1);
          realPath = new StringBuffer();
          temp = this.readBuffered(curIndex + 1, readLength);
          state = 3;
        }
        else {
          state = 1;
        }
        break;
      case 3: 
        int restLength = 0;
        curIndex = temp.indexOf("\n");
        if (curIndex != -1) {
          // Moves the data after the header line to the start of the line buffer
          this.readBuffered(curIndex + 1, temp.length() - (curIndex + 1));
          if (temp.indexOf("\r\n") + 1 == curIndex) {
            curIndex--;
          }
          String fileName = realPath.toString() + temp.substring(0, curIndex);
          if (this.fileName.endsWith(FILE_SEPARATOR)) {
            this.fileName += fileName;
          }
          else {
            this.fileName = fileName;
          }
          return this.fileName;
        }
        restLength = temp.length();
        realPath.append(temp.substring(0, restLength - 1));
        temp = this.readBuffered(restLength - 1, 1);
        if (temp.length() == 1) {
          throw new ProtocolException(1, "Protocol error.");
        }
      }
    }
  }

  private void openOutputFile(String path) throws ProtocolException {
    File file = new File(path);
    if (!this.overwrite && file.exists()) {
      throw new ProtocolException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
    }
    if (!file.exists()) {
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
    }
    try {
      this.outputStream = new FileOutputStream(path);
    }
    catch (IOException ee) {
      if (file.exists()) {
        throw new ProtocolException(4, "Cannot open file \"" + path + "\".");
      }
      throw new ProtocolException(3, "Cannot create file \"" + path + "\".");
    }
  }

  private static boolean isInsideFolder(String folder, String path) throws IOException {
    String base = new File(folder.length() > 0 ? folder : ".").getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  private void openSplitOutput(String value) throws ProtocolException {
    this.outputStream = new SplitFileOutputStream(value, this.maxFileSize, this.overwrite);
  }

  private void closeStreams() {
    try {
      if (this.closeInput) {
        if (this.inputStream != null) {
          this.inputStream.close();
        }
      }
    }
    catch (IOException ee) {
      // empty
    }
    try {
      if (this.closeOutput) {
        if (this.outputStream != null) {
          this.outputStream.close();
        }
      }
    }
    catch (IOException ee) {
      // empty
    }
    this.inputStream = null;
    this.outputStream = null;
  }

  public int getResultCount() {
    return this.resultCount;
  }

  /**
   * Runs an operation: 1 decodes, 2 encodes.
   */
  public void process(int op) throws ProtocolException {
    this.processMode(op);
  }

  private void processMode(int op) throws ProtocolException {
    boolean fileExists = false;


    synchronized (this.syncObject) {
      if (this.operation != 0) {
        throw new ProtocolException(9, "Control is busy.");
      }
      this.operation = op;
    }
    if (this.progressInterval != 0) {
      this.notifyProgress(0);
    }
    this.progressCount = 1;
    try {
      this.inputStream = this.userInputStream;
      this.outputStream = this.userOutputStream;
      this.closeOutput = false;
      this.closeInput = false;
      switch (op) {
      case 1: {
        if (this.inputStream == null) {
          if (this.text.length() > 0) {
            this.inputStream = new SplitFileInputStream(this.text);
          }
          else {
            this.inputStream = new ByteArrayInputStream(this.bytes);
          }
          this.closeInput = true;
        }
        if (this.outputStream == null) {
          String baseFolder = this.fileName.endsWith(FILE_SEPARATOR) ? this.fileName : "";
          if (this.mode == 0) {
            this.fileName = this.readUuHeader();
          }
          if (this.filePath.length() > 0) {
            this.openOutputFile(this.filePath);
            this.fileWritten = true;
          }
          else if (this.mode == 0 && this.fileName.length() > 0) {
            if (!isInsideFolder(baseFolder, this.fileName)) {
              throw new ProtocolException(3, "Cannot create file \"" + this.fileName + "\".");
            }
            this.openOutputFile(this.fileName);
            this.fileWritten = true;
          }
          else {
            this.outputStream = new ByteArrayOutputStream();
          }
          this.closeOutput = true;
        }
        else if (this.mode == 0) {
          this.readUuHeader();
        }
        if (this.progressInterval != 0) {
          try {
            this.totalBytes = this.inputStream.available();
          }
          catch (Exception ee) {
            this.fireError(20, "The specified stream does not support Available().");
            this.totalBytes = 0;
          }
        }
        switch (this.mode) {
        case 0: {
          this.decodeUuencode();
          break;
        }
        case 1: {
          this.decodeBase64();
          break;
        }
        case 2: {
          this.decodeQuotedPrintable();
          break;
        }
        case 3: {
          this.decodeUrl();
          break;
        }
        case 4: {
          this.decodeJis();
          break;
        }
        case 5: {
          this.decodeYenc();
          break;
        }
        case 8: {
          this.decodeHex();
          break;
        }
        case 9: {
          this.decodeXml();
          break;
        }
        default: {
          throw new ProtocolException(19, "The current format does not support decoding.");
        }
        }
        if (this.inputStream instanceof SplitFileInputStream) {
          this.resultCount = ((SplitFileInputStream)this.inputStream).getFileCount();
        }
        if (this.outputStream instanceof ByteArrayOutputStream) {
          this.data = ((ByteArrayOutputStream)this.outputStream).toByteArray();
        }
        break;
      }
      case 2: {
        fileExists = false;
        if (this.inputStream == null) {
          fileExists = new File(this.filePath).exists();

          if (fileExists) {
            try {
              this.inputStream = new FileInputStream(this.filePath);
            }
            catch (FileNotFoundException ee) {
              throw new ProtocolException(4, "Cannot open file \"" + this.filePath + "\".");
            }
          }
          else {

            this.inputStream = new ByteArrayInputStream(this.data);
          }
          this.closeInput = true;
        }
        if (this.outputStream == null) {
          if (this.text.length() > 0) {
            this.resultCount = 0;
            this.openSplitOutput(this.text);
            this.fileWritten = true;
          }
          else {
            this.outputStream = new ByteArrayOutputStream();
          }
          this.closeOutput = true;
        }
        if (this.progressInterval != 0) {
          try {
            this.totalBytes = this.inputStream.available();
          }
          catch (Exception ee) {
            this.fireError(20, "The specified stream does not support Available().");
            this.totalBytes = 0;
          }
        }
        switch (this.mode) {
        case 0: {
          if (this.fileWritten && this.fileName.length() == 0) {
            this.fileName = this.text;
          }
          else if (!this.fileWritten && this.fileName.length() == 0) {
            throw new ProtocolException(7, "No FileName is provided.");
          }
          this.encodeUuencode();
          break;
        }
        case 1: {
          this.encodeBase64();
          break;
        }
        case 2: {
          this.encodeQuotedPrintable();
          break;
        }
        case 3: {
          this.encodeUrl();
          break;
        }
        case 4: {
          this.encodeJis();
          break;
        }
        case 5: {
          this.encodeYenc();
          break;
        }
        case 6: {
          this.computeDigest("MD5");
          break;
        }
        case 7: {
          this.computeDigest("SHA1");
          break;
        }
        case 8: {
          this.encodeHex();
          break;
        }
        case 9: {
          this.encodeXml();
          break;
        }
        case 10: {
          this.computeHmac();
          break;
        }
        }
        if (this.outputStream instanceof SplitFileOutputStream) {
          this.resultCount = ((SplitFileOutputStream)this.outputStream).getFileCount();
        }
        if (this.outputStream instanceof ByteArrayOutputStream) {
          this.bytes = ((ByteArrayOutputStream)this.outputStream).toByteArray();
        }
        break;
      }
      }
    }
    catch (IOException ee) {
      throw new ProtocolException(ee);
    }
    finally {
      this.closeStreams();
      this.operation = 0;
      this.fileWritten = false;
    }
  }

  private void updateProgress() throws ProtocolException {
    if (this.progressInterval != 0 && this.totalBytes != 0 && this.reportProgress) {
      try {
        int percentCompleted = (int) ((long) (this.totalBytes - this.inputStream.available()) * 100 / this.totalBytes);
        while (percentCompleted >= this.progressInterval * this.progressCount) {
          this.notifyProgress(this.progressInterval * this.progressCount);
          ++this.progressCount;
        }
      }
      catch (IOException ee) {
        throw new ProtocolException(5, "Cannot read from input stream.");
      }
    }
  }
 
  void initTables() {
    TransferState.base64EncodeTable[0] = 65;
    TransferState.base64EncodeTable[1] = 66;
    TransferState.base64EncodeTable[2] = 67;
    TransferState.base64EncodeTable[3] = 68;
    TransferState.base64EncodeTable[4] = 69;
    TransferState.base64EncodeTable[5] = 70;
    TransferState.base64EncodeTable[6] = 71;
    TransferState.base64EncodeTable[7] = 72;
    TransferState.base64EncodeTable[8] = 73;
    TransferState.base64EncodeTable[9] = 74;
    TransferState.base64EncodeTable[10] = 75;
    TransferState.base64EncodeTable[11] = 76;
    TransferState.base64EncodeTable[12] = 77;
    TransferState.base64EncodeTable[13] = 78;
    TransferState.base64EncodeTable[14] = 79;
    TransferState.base64EncodeTable[15] = 80;
    TransferState.base64EncodeTable[16] = 81;
    TransferState.base64EncodeTable[17] = 82;
    TransferState.base64EncodeTable[18] = 83;
    TransferState.base64EncodeTable[19] = 84;
    TransferState.base64EncodeTable[20] = 85;
    TransferState.base64EncodeTable[21] = 86;
    TransferState.base64EncodeTable[22] = 87;
    TransferState.base64EncodeTable[23] = 88;
    TransferState.base64EncodeTable[24] = 89;
    TransferState.base64EncodeTable[25] = 90;
    TransferState.base64EncodeTable[26] = 97;
    TransferState.base64EncodeTable[27] = 98;
    TransferState.base64EncodeTable[28] = 99;
    TransferState.base64EncodeTable[29] = 100;
    TransferState.base64EncodeTable[30] = 101;
    TransferState.base64EncodeTable[31] = 102;
    TransferState.base64EncodeTable[32] = 103;
    TransferState.base64EncodeTable[33] = 104;
    TransferState.base64EncodeTable[34] = 105;
    TransferState.base64EncodeTable[35] = 106;
    TransferState.base64EncodeTable[36] = 107;
    TransferState.base64EncodeTable[37] = 108;
    TransferState.base64EncodeTable[38] = 109;
    TransferState.base64EncodeTable[39] = 110;
    TransferState.base64EncodeTable[40] = 111;
    TransferState.base64EncodeTable[41] = 112;
    TransferState.base64EncodeTable[42] = 113;
    TransferState.base64EncodeTable[43] = 114;
    TransferState.base64EncodeTable[44] = 115;
    TransferState.base64EncodeTable[45] = 116;
    TransferState.base64EncodeTable[46] = 117;
    TransferState.base64EncodeTable[47] = 118;
    TransferState.base64EncodeTable[48] = 119;
    TransferState.base64EncodeTable[49] = 120;
    TransferState.base64EncodeTable[50] = 121;
    TransferState.base64EncodeTable[51] = 122;
    TransferState.base64EncodeTable[52] = 48;
    TransferState.base64EncodeTable[53] = 49;
    TransferState.base64EncodeTable[54] = 50;
    TransferState.base64EncodeTable[55] = 51;
    TransferState.base64EncodeTable[56] = 52;
    TransferState.base64EncodeTable[57] = 53;
    TransferState.base64EncodeTable[58] = 54;
    TransferState.base64EncodeTable[59] = 55;
    TransferState.base64EncodeTable[60] = 56;
    TransferState.base64EncodeTable[61] = 57;
    TransferState.base64EncodeTable[62] = 43;
    TransferState.base64EncodeTable[63] = 47;
    TransferState.base64DecodeTable[0] = -1;
    TransferState.base64DecodeTable[1] = -1;
    TransferState.base64DecodeTable[2] = -1;
    TransferState.base64DecodeTable[3] = -1;
    TransferState.base64DecodeTable[4] = -1;
    TransferState.base64DecodeTable[5] = -1;
    TransferState.base64DecodeTable[6] = -1;
    TransferState.base64DecodeTable[7] = -1;
    TransferState.base64DecodeTable[8] = -1;
    TransferState.base64DecodeTable[9] = -1;
    TransferState.base64DecodeTable[10] = -1;
    TransferState.base64DecodeTable[11] = -1;
    TransferState.base64DecodeTable[12] = -1;
    TransferState.base64DecodeTable[13] = -1;
    TransferState.base64DecodeTable[14] = -1;
    TransferState.base64DecodeTable[15] = -1;
    TransferState.base64DecodeTable[16] = -1;
    TransferState.base64DecodeTable[17] = -1;
    TransferState.base64DecodeTable[18] = -1;
    TransferState.base64DecodeTable[19] = -1;
    TransferState.base64DecodeTable[20] = -1;
    TransferState.base64DecodeTable[21] = -1;
    TransferState.base64DecodeTable[22] = -1;
    TransferState.base64DecodeTable[23] = -1;
    TransferState.base64DecodeTable[24] = -1;
    TransferState.base64DecodeTable[25] = -1;
    TransferState.base64DecodeTable[26] = -1;
    TransferState.base64DecodeTable[27] = -1;
    TransferState.base64DecodeTable[28] = -1;
    TransferState.base64DecodeTable[29] = -1;
    TransferState.base64DecodeTable[30] = -1;
    TransferState.base64DecodeTable[31] = -1;
    TransferState.base64DecodeTable[32] = -1;
    TransferState.base64DecodeTable[33] = -1;
    TransferState.base64DecodeTable[34] = -1;
    TransferState.base64DecodeTable[35] = -1;
    TransferState.base64DecodeTable[36] = -1;
    TransferState.base64DecodeTable[37] = -1;
    TransferState.base64DecodeTable[38] = -1;
    TransferState.base64DecodeTable[39] = -1;
    TransferState.base64DecodeTable[40] = -1;
    TransferState.base64DecodeTable[41] = -1;
    TransferState.base64DecodeTable[42] = -1;
    TransferState.base64DecodeTable[43] = 62;
    TransferState.base64DecodeTable[44] = -1;
    TransferState.base64DecodeTable[45] = -1;
    TransferState.base64DecodeTable[46] = -1;
    TransferState.base64DecodeTable[47] = 63;
    TransferState.base64DecodeTable[48] = 52;
    TransferState.base64DecodeTable[49] = 53;
    TransferState.base64DecodeTable[50] = 54;
    TransferState.base64DecodeTable[51] = 55;
    TransferState.base64DecodeTable[52] = 56;
    TransferState.base64DecodeTable[53] = 57;
    TransferState.base64DecodeTable[54] = 58;
    TransferState.base64DecodeTable[55] = 59;
    TransferState.base64DecodeTable[56] = 60;
    TransferState.base64DecodeTable[57] = 61;
    TransferState.base64DecodeTable[58] = -1;
    TransferState.base64DecodeTable[59] = -1;
    TransferState.base64DecodeTable[60] = -1;
    TransferState.base64DecodeTable[61] = 99;
    TransferState.base64DecodeTable[62] = -1;
    TransferState.base64DecodeTable[63] = -1;
    TransferState.base64DecodeTable[64] = -1;
    TransferState.base64DecodeTable[65] = 0;
    TransferState.base64DecodeTable[66] = 1;
    TransferState.base64DecodeTable[67] = 2;
    TransferState.base64DecodeTable[68] = 3;
    TransferState.base64DecodeTable[69] = 4;
    TransferState.base64DecodeTable[70] = 5;
    TransferState.base64DecodeTable[71] = 6;
    TransferState.base64DecodeTable[72] = 7;
    TransferState.base64DecodeTable[73] = 8;
    TransferState.base64DecodeTable[74] = 9;
    TransferState.base64DecodeTable[75] = 10;
    TransferState.base64DecodeTable[76] = 11;
    TransferState.base64DecodeTable[77] = 12;
    TransferState.base64DecodeTable[78] = 13;
    TransferState.base64DecodeTable[79] = 14;
    TransferState.base64DecodeTable[80] = 15;
    TransferState.base64DecodeTable[81] = 16;
    TransferState.base64DecodeTable[82] = 17;
    TransferState.base64DecodeTable[83] = 18;
    TransferState.base64DecodeTable[84] = 19;
    TransferState.base64DecodeTable[85] = 20;
    TransferState.base64DecodeTable[86] = 21;
    TransferState.base64DecodeTable[87] = 22;
    TransferState.base64DecodeTable[88] = 23;
    TransferState.base64DecodeTable[89] = 24;
    TransferState.base64DecodeTable[90] = 25;
    TransferState.base64DecodeTable[91] = -1;
    TransferState.base64DecodeTable[92] = -1;
    TransferState.base64DecodeTable[93] = -1;
    TransferState.base64DecodeTable[94] = -1;
    TransferState.base64DecodeTable[95] = -1;
    TransferState.base64DecodeTable[96] = -1;
    TransferState.base64DecodeTable[97] = 26;
    TransferState.base64DecodeTable[98] = 27;
    TransferState.base64DecodeTable[99] = 28;
    TransferState.base64DecodeTable[100] = 29;
    TransferState.base64DecodeTable[101] = 30;
    TransferState.base64DecodeTable[102] = 31;
    TransferState.base64DecodeTable[103] = 32;
    TransferState.base64DecodeTable[104] = 33;
    TransferState.base64DecodeTable[105] = 34;
    TransferState.base64DecodeTable[106] = 35;
    TransferState.base64DecodeTable[107] = 36;
    TransferState.base64DecodeTable[108] = 37;
    TransferState.base64DecodeTable[109] = 38;
    TransferState.base64DecodeTable[110] = 39;
    TransferState.base64DecodeTable[111] = 40;
    TransferState.base64DecodeTable[112] = 41;
    TransferState.base64DecodeTable[113] = 42;
    TransferState.base64DecodeTable[114] = 43;
    TransferState.base64DecodeTable[115] = 44;
    TransferState.base64DecodeTable[116] = 45;
    TransferState.base64DecodeTable[117] = 46;
    TransferState.base64DecodeTable[118] = 47;
    TransferState.base64DecodeTable[119] = 48;
    TransferState.base64DecodeTable[120] = 49;
    TransferState.base64DecodeTable[121] = 50;
    TransferState.base64DecodeTable[122] = 51;
  }

  public void setLineBreaks(boolean value) {
    this.lineBreaks = value;
  }

  void encodeBase64() throws IOException {
    int leftIndex = 0;
    byte[] inputTmp = new byte[3];
    int lineLength = 0;

    while ((leftIndex = this.inputStream.read(inputTmp)) != -1) {
      // A stream may return fewer bytes before its end; padding belongs only at the end.
      int n;
      while (leftIndex < 3 && (n = this.inputStream.read(inputTmp, leftIndex, 3 - leftIndex)) != -1) {
        leftIndex += n;
      }
      this.updateProgress();
      switch (leftIndex) {
      case 1: {
        this.outputStream.write(base64EncodeTable[inputTmp[0] >>> 2 & 0x3F]);
        this.outputStream.write(base64EncodeTable[inputTmp[0] << 4 & 0x30]);
        this.outputStream.write('=');
        this.outputStream.write('=');
      }
      break;
      case 2: {
        this.outputStream.write(base64EncodeTable[inputTmp[0] >>> 2 & 0x3F]);
        this.outputStream.write(base64EncodeTable[(inputTmp[0] << 4 & 0x30) + (inputTmp[1] >>> 4 & 0xF)]);
        this.outputStream.write(base64EncodeTable[inputTmp[1] << 2 & 0x3C]);
        this.outputStream.write('=');
      }
      break;
      case 3: {
        this.outputStream.write(base64EncodeTable[inputTmp[0] >>> 2 & 0x3F]);
        this.outputStream.write(base64EncodeTable[(inputTmp[0] << 4 & 0x30) + (inputTmp[1] >>> 4 & 0xF)]);
        this.outputStream.write(base64EncodeTable[(inputTmp[1] << 2 & 0x3C) + (inputTmp[2] >>> 6 & 0x3)]);
        this.outputStream.write(base64EncodeTable[inputTmp[2] & 0x3F]);
      }
      }
      lineLength += 4;
      if (lineLength != this.lineLength) continue;
      if (this.lineBreaks) {
        this.outputStream.write(CR_BYTE);
        this.outputStream.write(LF_BYTE);
      }
      lineLength = 0;
    }

  }

  void decodeBase64() throws IOException, ProtocolException {
    byte[] inputWindow = new byte[4];
    byte[] inputTmp = new byte[0x10000];
    int nread = 0;
    int inputIndex = 0;

    while (true) {
      byte currentByte;
      for (int i = 0; i < 4; ++i) {
        if (inputIndex >= nread) {
          nread = inputStream.read(inputTmp);
          inputIndex = 0;
        }
        updateProgress();
        if (nread == -1 || nread <= 0) {
          return;
        }
        currentByte = inputTmp[inputIndex++];
        if (currentByte < 0 || currentByte >= base64DecodeTableLength || base64DecodeTable[currentByte] < 0) {
          --i;
          continue;
        }
        inputWindow[i] = base64DecodeTable[currentByte];
      }
      // 99 marks a '=' padding character
      if (inputWindow[3] == 99) {
        currentByte = (byte)(inputWindow[2] == 99 ? 1 : 2);
      }
      else {
        currentByte = 3;
      }
      switch (currentByte) {
      case 1: {
        this.outputStream.write((inputWindow[0] << 2 | inputWindow[1] >>> 4) & 0xFF);
      }
      break;
      case 2: {
        this.outputStream.write((inputWindow[0] << 2 | inputWindow[1] >>> 4) & 0xFF);
        this.outputStream.write((inputWindow[1] << 4 | inputWindow[2] >>> 2) & 0xFF);
      }
      break;
      case 3: {
        this.outputStream.write((inputWindow[0] << 2 | inputWindow[1] >>> 4) & 0xFF);
        this.outputStream.write((inputWindow[1] << 4 | inputWindow[2] >>> 2) & 0xFF);
        this.outputStream.write((inputWindow[2] << 6 | inputWindow[3]) & 0xFF);
      }
      }
    }

  }

  void setAllowedChar(char ch, boolean value) {
    if (ch < ' ' || ch >= '\u0080') {
      return;
    }
    this.allowedChars[(byte)ch - 32] = value;
  }



  void encodeUrl() throws IOException, ProtocolException {
    char[] digits;
    byte[] buffer;
    byte[] inputTmp;
    int nread;
    int i;
    int ch;

    if (this.upperCaseHex) {
      digits = hexUpperDigits;
    } 
    else {
      digits = hexLowerDigits;
    } 
    buffer = new byte['\u1000'];
    inputTmp = new byte[3];
    inputTmp[0] = 0x25;

    while ((nread = this.inputStream.read(buffer, 0, buffer.length)) > 0) {
      for (i = 0; i < nread; ++i) {
        ch = buffer[i];
        if (ch < 32 || ch >= 128 || !this.allowedChars[ch - 32]) {
          inputTmp[1] = (byte)digits[ch >> 4 & 0xF];
          inputTmp[2] = (byte)digits[ch & 0xF];
          this.outputStream.write(inputTmp, 0, 3);
          continue;
        }
        this.outputStream.write(ch);
      }
      this.updateProgress();
    }
  }

  void decodeUrl() throws IOException, ProtocolException {
    ByteBuilder in = new ByteBuilder();
    byte[] buffer = new byte[1000];
    int nread = 0;
    int ch = 0;

    while ((nread = this.inputStream.read(buffer)) != -1) {
      this.updateProgress();
      in.append(buffer, 0, nread);
    } 
    String str = ByteUtil.latin1String(in.toByteArray());
    for (int i = 0; i < str.length(); i++) {
      ch = str.charAt(i);
      if (ch == 37) {
      	try {
          ch = Integer.parseInt(str.substring(i+1, i+3), 16);
          i+=2;
      	} catch(Exception e) {
      	}
      } else if (ch == 43) {
      	ch = 32;
      }
      this.outputStream.write(ch);
    }

  }

  void encodeJis() throws IOException, ProtocolException {
    ByteBuilder collected = new ByteBuilder();
    byte[] buffer = new byte[1000];
    int n = 0;
    while ((n = this.inputStream.read(buffer)) != -1) {
      this.updateProgress();
      collected.append(buffer, 0, n);
    }
    this.outputStream.write(ByteUtil.getBytesWithCharset(ByteUtil.toStringDefault(collected.toByteArray()), "ISO-2022-JP"));
  }

  void decodeJis() throws IOException, ProtocolException {
    ByteBuilder collected = new ByteBuilder();
    byte[] buffer = new byte[1000];
    int n = 0;
    while ((n = this.inputStream.read(buffer)) != -1) {
      this.updateProgress();
      collected.append(buffer, 0, n);
    }
    this.outputStream.write(ByteUtil.getBytes(ByteUtil.bytesToString(collected.toByteArray(),"ISO-2022-JP")));
  }

  void encodeUuencode() throws IOException, ProtocolException {
    int i = 0;

    this.outputStream.write(ByteUtil.getBytes("begin " + this.fileMode + " " + this.fileName + "\r\n"));
    while ((i = this.inputStream.read(this.lineBuffer, 0, 45)) != -1) {
      this.updateProgress();
      this.lineBuffer[i + 1] = 0;
      this.lineBuffer[i] = 0;
      this.outputBuffer[0] = (byte)(i + 32);
      this.position = 0;
      this.outputLength = 1;
      while (this.position < i) {
        int n = (this.lineBuffer[this.position] & 255) >>> 2;
        this.outputBuffer[this.outputLength++] = (byte)(n == 0 ? 96 : n + 32);
        n = ((this.lineBuffer[this.position] & 3) << 4) + ((this.lineBuffer[this.position + 1] & 255) >>> 4);
        this.outputBuffer[this.outputLength++] = (byte)(n == 0 ? 96 : 32 + n);
        n = ((this.lineBuffer[this.position + 1] & 15) << 2) + ((this.lineBuffer[this.position + 2] & 255) >>> 6);
        this.outputBuffer[this.outputLength++] = (byte)(n == 0 ? 96 : 32 + n);
        n = this.lineBuffer[this.position + 2] & 63;
        this.outputBuffer[this.outputLength++] = (byte)(n == 0 ? 96 : 32 + n);
        this.position += 3;
      }
      this.outputBuffer[this.outputLength++] = 13;
      this.outputBuffer[this.outputLength++] = 10;
      this.outputStream.write(this.outputBuffer, 0, this.outputLength);
    }
    this.outputStream.write(ByteUtil.getBytes("`\r\nend\r\n"));
  }
  
  void decodeUuencode() throws IOException, ProtocolException {
    boolean shortLineSeen = false;
    int firstLength = 32767;
    int count = 0;
    int start = 0;
    try {
      while (this.lineBuffer[0] != 96) {
        count = this.lineBuffer[0] - 32;
        if (count < firstLength) {
          if (firstLength == 32767) {
            firstLength = count;
          } 
          else {
            shortLineSeen = true;
          } 
        }
        start = 1;
        this.position = start;
        this.outputLength = 0;
        while (this.outputLength < count) {
          byte byCh1 = this.lineBuffer[this.position++];
          int byCh2 = byCh1 == 96 ? 0 : byCh1 - 32;
          byCh1 = this.lineBuffer[this.position++];
          int byCh3 = byCh1 == 96 ? 0 : byCh1 - 32;
          this.outputBuffer[this.outputLength++] = (byte)((byCh2 << 2) + (byCh3 >>> 4));
          byCh1 = this.lineBuffer[this.position++];
          int byCh4 = byCh1 == 96 ? 0 : byCh1 - 32;
          this.outputBuffer[this.outputLength++] = (byte)((byCh3 << 4) + (byCh4 >>> 2));
          byCh1 = this.lineBuffer[this.position++];
          int byCh5 = byCh1 == 96 ? 0 : byCh1 - 32;
          this.outputBuffer[this.outputLength++] = (byte)((byCh4 << 6) + byCh5);
        }
        this.outputStream.write(this.outputBuffer, 0, count);
        if (this.lineBuffer[this.position] == 10) {
          ++this.position;
        } else if (lineBuffer[position] == 13 && lineBuffer[position + 1] == 10) {
          position += 2;
        }
        if (this.position < 63) {
          System.arraycopy(this.lineBuffer, this.position, this.lineBuffer, 0, 63 - this.position);
        }
        int bytesRead = this.inputStream.read(this.lineBuffer, 63 - this.position, this.position);
        this.updateProgress();
        if (bytesRead <= 0) {
          if (shortLineSeen) {
            return;
          }
          shortLineSeen = true;
          continue;
        }
      }
      
    }
    catch (ArrayIndexOutOfBoundsException ee) {
      throw new ProtocolException(1, "Protocol error.");
    }
  }

  private static boolean isQpSafe(int value) {
    return value >= 32 && value <= 60 || value >= 62 && value <= 126 || value == 9;
  }
  
  private void flushQpLine() throws IOException {
      // Swap output buffers
      bufferIndex = 1 - bufferIndex;
      byte[] inputTmp = lineBuffers[bufferIndex];

      int lineWriteLength = 0;

      // Line is too long, i.e. > 76 characters
      if (outputLength > 76) {
          // Break before the first '=' from column 73 on, else at column 75
          int lineFeedPosition = 75;
          for (int i = 73; i < outputLength - 2; i++) {
              if (outputBuffer[i] == '=') {
                  lineFeedPosition = i;
                  break;
              }
          }

          // Copy rest of the characters to next buffer.
          int rest = outputLength - lineFeedPosition;
          outputLength -= lineFeedPosition;
          System.arraycopy(outputBuffer, lineFeedPosition, inputTmp, 0, rest);
          
          outputBuffer[lineFeedPosition] = '=';
          lineWriteLength = lineFeedPosition + 1;

      } else if (outputLength > 0) {
          lineWriteLength = outputLength;
          outputLength = 0;
          
          // Do special handling of a lone ending space or tab,
          // replacing it with = followed by the hex code.
          int lastCh = outputBuffer[lineWriteLength - 1];
          if (lastCh == ' ' || lastCh == 9)
          {
              outputBuffer[lineWriteLength - 1] = '=';
              outputBuffer[lineWriteLength] = (byte)hexUpperDigits[lastCh >> 4 & 0xF];
              lineWriteLength++;
              outputBuffer[lineWriteLength] = (byte)hexUpperDigits[lastCh & 0xF];
              lineWriteLength++;
          }
      }

      // Write the characters (end line with CRLF)
      outputBuffer[lineWriteLength++] = '\r';
      outputBuffer[lineWriteLength++] = '\n';
      outputStream.write(outputBuffer, 0, lineWriteLength);
      outputBuffer = inputTmp;
  }

  void encodeQuotedPrintable() throws IOException, ProtocolException
  {
      int ch = inputStream.read();
      outputLength = 0;
      int ch2 = 10;

      while (ch != -1)
      {
          // Check for end of line.
          if (ch == '\r') {
              ch2 = inputStream.read();
              if (ch2 == '\n') {
                  // EOL
                  updateProgress();
                  flushQpLine();
                  ch = inputStream.read();
                  ch2 = 10;
                  updateProgress();
                  continue;
              }
          }

          if (isQpSafe(ch)) {
              outputBuffer[outputLength++] = (byte)ch;
          } else {
              // Encode the byte as "=XX" where XX is the hex number
              outputBuffer[outputLength++] = '=';
              outputBuffer[outputLength++] = (byte)hexUpperDigits[ch >> 4 & 0xF];
              outputBuffer[outputLength++] = (byte)hexUpperDigits[ch & 0xF];
          }

          // Line is too long, i.e. > 76 characters
          if (outputLength > 76) {
              flushQpLine();
          }

          // Get the byte, or use the cached byte.
          ch = ch2 == 10 ? inputStream.read() : ch2;
          ch2 = 10;

          updateProgress();
      }

      // Flush any remaining characters
      if (outputLength > 0) {
          outputStream.write(outputBuffer, 0, outputLength);
      }
  }
  
  
  void  decodeQuotedPrintable() throws IOException, ProtocolException {
    decodeQuotedPrintableBody(false);
  }
  
  void decodeQuotedPrintableBody(boolean failSafe) throws IOException, ProtocolException {
      int ch1, ch2;
      byte[] inputTmp = new byte[2];

      while (true)
      {
          int ch = inputStream.read();
          if (ch == -1) return; 
          
          updateProgress();

          if (ch != '=') {
              outputStream.write(ch);
              continue;
          }

          ch1 = inputStream.read();
          if (ch1 == -1) return;
          updateProgress();

          if (ch1 == '=') {
              // "==" must be followed by CRLF
              int bread = inputStream.read(inputTmp);
              updateProgress();

              // Verify the CRLF.
              if (bread == 2) {
                  if (inputTmp[0] != '\r' || inputTmp[1] != '\n') {
                      throw new ProtocolException(1, "Protocol error.");
                  }
              } else {
                  throw new ProtocolException(1, "Protocol error.");
              }

              // Read the character following the CRLF.
              int tmp = inputStream.read();
              if (tmp != -1) {
                  ch1 = tmp;
              } else {
                  throw new ProtocolException(1,"Protocol error.");
              }
              updateProgress();
          }

          inputTmp[0] = (byte)ch1;

          // Read the second character of the escape.
          ch2 = inputStream.read();
          if (ch2 != -1) {
              inputTmp[1] = (byte)ch2;
          }
          else {
              throw new ProtocolException(1, "Protocol error.");
          }
          updateProgress();

          // Check if we did a soft line break
          if (inputTmp[0] == '\r' && inputTmp[1] == '\n') {
              continue;
          }

          // It was not a soft line-break, so just parse the hex code into
          // the 1 byte.
          try {
              int value = Integer.parseInt(ByteUtil.latin1String(inputTmp), 16);
              outputStream.write(value);
          } 
          catch (NumberFormatException ee) {
              if (failSafe == false) {
                  throw new ProtocolException(1, "Protocol error.");
              } else {
                  outputStream.write(ByteUtil.getLatin1Bytes("="));
                  outputStream.write(inputTmp);
              }
          }
      }
  }

  
  void computeDigest(String algorithmName) throws ProtocolException {
      try {
          MessageDigest digester = MessageDigest.getInstance(algorithmName);
          byte[] inputTmp = new byte[2048];

          int bread;
          while ((bread = inputStream.read(inputTmp)) != -1) {
              updateProgress();
              digester.update(inputTmp, 0, bread);
          }

          byte[] digest = digester.digest();
          outputStream.write(digest);
      }
      catch (Exception ee) {
          throw new ProtocolException(ee);
      }
  }

  public void setUpperCaseHex(boolean value)
  {
      upperCaseHex = value;
  }
  
  private void encodeHex() throws ProtocolException  {
    try {
      int bread;
      byte[] inputTmp = new byte[4096];
      byte[] outputTmp = new byte[inputTmp.length * 2];
      while ((bread = inputStream.read(inputTmp, 0, inputTmp.length)) > 0) {
        updateProgress();
        int bwritten = hexEncodeInto(inputTmp, 0, outputTmp, 0, bread, upperCaseHex);
        outputStream.write(outputTmp, 0, bwritten);
      }
    }
    catch (Exception ee) {
      throw new ProtocolException(ee);
    }
  }

  public static byte[] hexEncode(byte[] value, boolean upperCase) {
    return TransferState.hexEncode(value, 0, value.length, upperCase);
  }

  public static byte[] hexEncode(byte[] value, int start, int length, boolean upperCase) {
    if (start + length > value.length) {
      length = value.length - start;
    }
    byte[] result = new byte[length * 2];
    TransferState.hexEncodeInto(value, start, result, 0, length, upperCase);
    return result;
  }
  
  public static int hexEncodeInto(byte[] input, int start, byte[] output, int outputStart, int length, boolean upperCase) {
    if (start + length > input.length) {
      length = input.length - start;
    }
    if (length * 2 + outputStart > output.length) {
      length = (output.length - outputStart) / 2;
    }
    char[] digits;
    if (upperCase) {
      digits = hexUpperDigits;
    } else {
      digits = hexLowerDigits;
    }
    int end = start + length;
    int outIdx = outputStart;
    for (int i = start; i < end; ++i) {
      int v = input[i];
      output[outIdx++] = (byte)digits[v >> 4 & 0xF];
      output[outIdx++] = (byte)digits[v & 0xF];
    }
    return length * 2;
  }

  private void decodeHex() throws ProtocolException  {
    TransferState.hexDecodeStream(this.inputStream, this.outputStream, this);
  }
  
  public static byte[] hexDecodeBytes(byte[] input, int start, int length) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayInputStream in = new ByteArrayInputStream(input, start, length);
    try {
      TransferState.hexDecodeStream(in, out, null);
      return out.toByteArray();
    }
    finally {
      try {
        out.close();
      }
      catch (IOException ee) {
      }
    }
  }

  public static void hexDecodeStream(InputStream inputStream, OutputStream outputStream, TransferState me) {
    try {
      int bread, kept = 0;
      byte[] inputTmp = new byte[4096];
      byte[] outputTmp = new byte[inputTmp.length / 2];
      while ((bread = inputStream.read(inputTmp, kept, inputTmp.length - kept)) > 0) {
        // A read may end between the two digits of a byte: the odd digit waits for the next read.
        bread += kept;
        kept = bread % 2;
        if (me != null) {
          me.updateProgress();
        }
        int bwritten = hexDecodeInto(inputTmp, 0, outputTmp, 0, bread - kept);
        outputStream.write(outputTmp, 0, bwritten);
        inputTmp[0] = inputTmp[bread - 1];
      }
      if (kept != 0) {
        throw new ProtocolException(1, "Invalid HEX-encoded data.");
      }
    }
    catch (Exception ee) {
      throw new ProtocolException(ee);
    }
  }

  private static int hexDecodeInto(byte[] input, int start, byte[] output, int outputStart, int length) {
    int outIdx = outputStart;
    int end = start + length;
    for (int i = start; i < end; i+=2) {
      byte ch = input[i];
      int num = ch - (ch > 96 ? 87 : (ch > 64 ? 55 : 48)) << 4 & 0xF0;
      output[outIdx] = (byte)num;
      ch = input[i + 1];
      num = ch - (ch > 96 ? 87 : (ch > 64 ? 55 : 48)) & 0xF;
      output[outIdx] = (byte)((byte)num | output[outIdx]);
      outIdx++;
    }
    return outIdx - outputStart;
  }

  public static byte hexDecodeByte(byte[] value, int start) {
    byte[] output = new byte[1];
    TransferState.hexDecodeInto(value, start, output, 0, 2);
    return output[0];
  }

  private void decodeXml() throws IOException, ProtocolException {
    ByteBuilder in = new ByteBuilder();
    byte[] buffer = new byte[1000];
    int nread = 0;
    char ch = '\u0000';

    while ((nread = this.inputStream.read(buffer)) != -1) {
      this.updateProgress();
      in.append(buffer, 0, nread);
    } 
    String str = ByteUtil.latin1String(in.toByteArray());
    
    StringBuffer swEntity = new StringBuffer();
    StringBuffer swOutput = new StringBuffer();
    boolean isEntity;
    isEntity = false;
    for (int i = 0; i <str.length(); i++) {
      ch = str.charAt(i);
      if (isEntity) {
        if (ch == ';') {
          String swName = swEntity.toString();
          if (swName.startsWith("#")) {
            swOutput.append((char)(swName.startsWith("#x") ? Integer.parseInt(swName.substring(2), 16) : Integer.parseInt(swName.substring(1))));
          }
          else {
            if (swName.equalsIgnoreCase("lt")) {
              swOutput.append('<');
            }
            else if (swName.equalsIgnoreCase("gt")) {
              swOutput.append('>');
            }
            else if (swName.equalsIgnoreCase("apos")) {
              swOutput.append('\'');
            }
            else if (swName.equalsIgnoreCase("quot")) {
              swOutput.append('\"');
            }
            else if (swName.equalsIgnoreCase("amp")) {
              swOutput.append('&');
            }
            else if (swName.equalsIgnoreCase("gt")) {
              swOutput.append('>');
            }
          }
          swEntity.setLength(0);
          isEntity = false;
          continue;
        }
        swEntity.append(ch);
        continue;
      }
      if (ch == '&') {
        isEntity = true;
        continue;
      }
      swOutput.append(ch);
    }
    if (swEntity.length() > 0) {
      swOutput.append(swEntity.toString());
    }
    this.outputStream.write(ByteUtil.getBytes(swOutput.toString()));
  }

  private void encodeXml() throws IOException, ProtocolException {
    ByteBuilder in = new ByteBuilder();
    byte[] buffer = new byte[1000];
    int nread = 0;
    while ((nread = this.inputStream.read(buffer)) != -1) {
      this.updateProgress();
      in.append(buffer, 0, nread);
    }
    String str = ByteUtil.toStringDefault(in.toByteArray());
    if (str != null) {
      StringBuffer out = new StringBuffer(str.length());
      for (int i = 0; i < str.length(); ++i) {
        char ch = str.charAt(i);
        if (ch > 127) {
          out.append("&#" + (int)ch + ";");
          continue;
        }
        if (ch < 32 && (ch == '\t' || ch == '\n' || ch == '\r')) {
          out.append(ch);
          continue;
        }
        switch (ch) {
        case '\'': {
          out.append("&apos;");
          break;
        }
        case '\"': {
          out.append("&quot;");
          break;
        }
        case '&': {
          out.append("&amp;");
          break;
        }
        case '<': {
          out.append("&lt;");
          break;
        }
        case '>': {
          out.append("&gt;");
          break;
        }
        default: {
          out.append(ch);
        }
        }
      }
      this.outputStream.write(ByteUtil.getBytes(out.toString()));
    }
  }

  private void computeHmac() {
    try {
      String[] parts = ByteUtil.split(this.hmacAlgorithm, "-", true);
      Hmac mac;
      if (ByteUtil.equalsIgnoreCase("SHA1", parts[0])) {
        mac = new HmacSha1(this.hmacKey);
      }
      else if (ByteUtil.equalsIgnoreCase("MD5", parts[0])) {
        mac = new HmacMd5(this.hmacKey);
      }
      else {
        throw new ProtocolException(19, "HMAC algorithm \"" + parts[0] + "\" is not supported.");
      }
      byte[] digest = mac.compute(this.inputStream);
      int n = digest.length;
      // An optional "-<bits>" suffix truncates the result
      if (parts.length > 1) {
        n = Math.min(n, Integer.parseInt(parts[1]) / 8);
      }
      this.outputStream.write(digest, 0, n);
    }
    catch (Exception ee) {
      throw new ProtocolException(19, ProtocolException.describe(ee));
    }
  }

  private String buildYencBegin(int partNumber, int lineLength, long size,
      String fileName) {
    StringBuffer output = new StringBuffer("=ybegin");
    if (partNumber > 0) {
      output.append(" part=" + partNumber);
    }
    output.append(" line=" + lineLength);
    output.append(" size=" + size);
    if (fileName.length() > 0) {
      output.append(" name=" + fileName);
    }
    return output.toString();
  }

  private String buildYencEnd(long size, CRC32 crc32) {
    String str = "=yend size=" + size;
    if (crc32 != null) {
      str += " crc32=" + ByteUtil.encodeLongToString(crc32.getValue(), 4, this.upperCaseHex);
    }
    return str;
  }

  private String buildYencPart(long offset, long size) {
    return "=ypart begin=" + (1 + offset) + " end=" + (offset + size);
  }

  private String buildYencPartEnd(long partNumber, long size, CRC32 partCrc32,
      CRC32 fileCrc32) {
    String str = "=yend size=" + size + " part=" + partNumber + " pcrc32="
        + ByteUtil.encodeLongToString(partCrc32.getValue(), 4, this.upperCaseHex);
    if (fileCrc32 != null) {
      str += " crc32=" + ByteUtil.encodeLongToString(fileCrc32.getValue(), 4, this.upperCaseHex);
    }
    return str;
  }

  private void encodeYencBody(long size, CRC32 partCrcObj, CRC32 crcObj) throws Exception {
    byte[] outputBody = new byte[yencLineLength + 1];
    int index = 0;
    while (size > 0) {
      int data = inputStream.read();
      updateProgress();
      if (data != -1) {
        if (crcObj != null) {
          crcObj.update(data);
        }
        if (partCrcObj != null) {
          partCrcObj.update(data);
        }
        data = (byte) (data + 42);
        // Critical characters are escaped with '=' and shifted by 64
        if ((data == 0) || (data == '\n') || (data == '\r') || (data == '=')) {
          outputBody[index++] = '=';
          data = (byte) (data + 64);
        }
        outputBody[index++] = (byte) data;
      } else {
        throw new Exception();
      }
      size--;
      if ((index >= yencLineLength)) {
        outputStream.write(outputBody, 0, index);
        outputStream.write(CRLF_BYTES);
        index = 0;
      }
    }
    if (index > 0) {
      outputStream.write(outputBody, 0, index);
      outputStream.write(CRLF_BYTES);
      index = 0;
    }
  }

  void encodeYenc() throws ProtocolException {
    String buffer;
    try {
      long fileSize = inputStream.available();
      int partNumber = 1;
      CRC32 crcObj;
      if (crcMode == 0) {
        crcObj = null;
      } else {
        crcObj = new CRC32();
      }
      if (fileSize > partSize && partSize > 0) {
        for (long currentPos = 0; currentPos < fileSize; partNumber++) {
          CRC32 partCrcObj = new CRC32();
          buffer = buildYencBegin(partNumber, yencLineLength, fileSize, fileName);
          buffer += "\r\n";
          outputStream.write(ByteUtil.getBytes(buffer));
          long nextPartSize = 0;
          if (partSize + currentPos > fileSize) {
            nextPartSize = fileSize - currentPos;
          } else {
            nextPartSize = partSize;
          }
          buffer = buildYencPart(currentPos, nextPartSize);
          buffer += "\r\n";
          outputStream.write(ByteUtil.getBytes(buffer));
          encodeYencBody(nextPartSize, partCrcObj, crcObj);
          buffer = buildYencPartEnd(partNumber, nextPartSize, partCrcObj,
              currentPos + (nextPartSize) == fileSize ? crcObj : null);
          buffer += "\r\n";
          outputStream.write(ByteUtil.getBytes(buffer));
          currentPos += nextPartSize;
        }
      } else {
        buffer = buildYencBegin(0, yencLineLength, fileSize, fileName);
        buffer += "\r\n";
        outputStream.write(ByteUtil.getBytes(buffer));
        encodeYencBody(fileSize, null, crcObj);
        buffer = buildYencEnd(fileSize, crcObj);
        outputStream.write(ByteUtil.getBytes(buffer));
      }
    } catch (Exception ee) {
      throw new ProtocolException(ee);
    }
  }

  private void expectPrefix(String line, String prefix)
    throws ProtocolException {
    if (!line.startsWith(prefix)) {
      throw new ProtocolException(1,
          "Protocol error. " + prefix + " not found.");
    }
  }

  private int parseTrailerValue(String line, String key)
    throws ProtocolException {
    int index = line.indexOf(key);
    if (index == -1) {
      throw new ProtocolException(1,
          "Protocol error. Trailer line does not contain a " + key + " value.");
    }
    long value;
    try {
      int end = line.indexOf(" ", key.length() + index);
      if (end == -1) {
        end = line.indexOf("\t", key.length() + index);
      }
      if (end == -1) {
        end = line.length();
      }
      value = ByteUtil.parseHexLong(line.substring(index + key.length(), end));
    }
    catch (Exception ee) {
      throw new ProtocolException(1,
          "Protocol error. Trailer line contains a non valid " + key + " value.");
    }
    return (int)value;
  }

  private void verifyCrc(String line, String key, CRC32 crcObj)
    throws ProtocolException {
    int actualCrc32 = parseTrailerValue(line, key);
    int expectedCrc32 = (int)crcObj.getValue();
    if (actualCrc32 != expectedCrc32) {
      throw new ProtocolException(1,
          "Protocol error. Failed CRC32 verification.");
    }
  }

  private void decodeYencBody(byte[] line, int length, CRC32 partCrc,
      CRC32 fileCrc) throws ProtocolException {
    for (int n = 0; n < length; ++n) {
      int value = line[n];
      if (value == 61) {
        value = line[++n];
        value = value - 64;
      }
      value = value - 42;
      try {
        this.outputStream.write(value);
        partCrc.update(value);
        if (fileCrc != null) {
          fileCrc.update(value);
        }
      }
      catch (Exception ee) {
        throw new ProtocolException(ee);
      }
    }
  }

  void decodeYenc() throws ProtocolException {
    byte[] temp = new byte[4096];
    int tempCount = 0;
    CRC32 partCrcObj = new CRC32();
    CRC32 fileCrcObj;
    if (crcMode == 0) {
      fileCrcObj = null;
    }
    else {
      fileCrcObj = new CRC32();
    }
    int ch = 0;
    int state = 1;
    String trailer = "";
    try {
      do {
        ch = this.inputStream.read();
        this.updateProgress();
        if (ch != -1) {
          if (ch == 13 || ch == 10) {
            if (tempCount != 0) {
              // Read a new line of input separated by \r\n
              String str = ByteUtil.latin1StringRange(temp, 0, tempCount);
              switch (state) {
              case 1: {
                expectPrefix(str, "=ybegin ");
                int n = str.indexOf(" name=");
                if (n == -1) {
                  fileName = "";
                }
                else {
                  fileName = str.substring(n + 6);
                }
                n = str.indexOf(" part=");
                if (n != -1) {
                  state = 2;
                }
                else {
                  state = 3;
                }
                break;
              }
              case 2: {
                expectPrefix(str, "=ypart ");
                state = 3;
                break;
              }
              case 3: {
                if (str.startsWith("=yend ")) {
                  if (str.indexOf(" part=") != -1) {
                    verifyCrc(str, " pcrc32=", partCrcObj);
                  }
                  partCrcObj = new CRC32();
                  trailer = str;
                  state = 1;
                  break;
                }
                decodeYencBody(temp, tempCount, partCrcObj, fileCrcObj);
              }
              }
              tempCount = 0;
            }
          }
          else {
            temp[tempCount++] = (byte)ch;
          }
        }
      } while (ch!= -1);
    }
    catch (IOException ee) {
      throw new ProtocolException(ee);
    }
    // At the end of input the trailer is the line left without a line break, or else the last
    // "=yend" line.
    String str = tempCount > 0 ? ByteUtil.latin1StringRange(temp, 0, tempCount) : trailer;
    switch (crcMode) {
    case 0: {
      return;
    }
    case 1: {
      try {
        parseTrailerValue(str, " crc32=");
      }
      catch (Exception e) {
        return;
      }
    }
    }
    verifyCrc(str, " crc32=", fileCrcObj);
  }

  public void notifyProgress(int percent) {
    if (this.progressListener != null) {
      this.progressListener.fireProgress(percent);
    }
  }
  
}
