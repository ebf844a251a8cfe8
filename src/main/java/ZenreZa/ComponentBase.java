package ZenreZa;

import java.io.File;
import java.util.Locale;

/**
 * Base for the components: holds the shared line constants, the charset configuration, the sync
 * object, the pending errors and the dispose protocol.
 */
public class ComponentBase {

  public final static byte[] EMPTY_BYTES = new byte[0];
  public final static char[] EMPTY_CHARS = new char[0];

  /**
   * These arrays are allocated zeroed and filled in the static block below. They are public and
   * shared, so writing into one changes it for every user.
   */
  public final static byte[] CR_BYTE = new byte[1];
  public final static byte[] LF_BYTE = new byte[1];
  public final static byte[] CRLF_BYTES = new byte[2];
  public final static byte[] CRLF_BYTES_X2 = new byte[4];

  /// <summary>
  /// Whether platform security primitives are used; false by default on Dalvik.
  /// </summary>
  public static boolean usePlatformSecurity;

  /**
   * Falls back to CRLF when the JVM reports no line separator.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
  public static final byte[] LINE_SEPARATOR_BYTES = ByteUtil.getBytes(LINE_SEPARATOR);
  public static final String FILE_SEPARATOR = File.separator;

  static {
      CR_BYTE[0] = 0x0D;  LF_BYTE[0] = 0x0A;
    CRLF_BYTES[0] = 0x0D; CRLF_BYTES[1] = 0x0A;
    CRLF_BYTES_X2[0] = 0x0D; CRLF_BYTES_X2[1] = 0x0A;
    CRLF_BYTES_X2[2] = 0x0D; CRLF_BYTES_X2[3] = 0x0A;

    String vm = System.getProperty("java.vm.name");
    // The VM name is compared case-insensitively. A missing property takes the non-Dalvik branch,
    // so the flag becomes true.
    if (vm != null && vm.equalsIgnoreCase("Dalvik")) {
      usePlatformSecurity = false; // false by default on Android
    } else {
      usePlatformSecurity = true; // true by default on all other Javas
    }
  }

  public static boolean useFipsCompliant = false;

  public boolean initialized = false;
  protected MimeHeaderCodec config = new MimeHeaderCodec(false);
  protected ProtocolException firstError = null;
  protected ProtocolException secondError = null;
  protected boolean disposed = false;
  protected Object syncObject = null;

  public Object getSyncObject() {
    return syncObject;
  }

  public void setSyncObject(Object obj) {
    if (obj != null) {
      syncObject = obj;
    }
    else {
      // A null object is rejected with code 202, and the previous sync object stays in place.
      throw new ProtocolException(202, "Synchronization object cannot be null.");
    }
  }

  protected ComponentBase(Object paramSyncObject) {
    setSyncObject(paramSyncObject);
    // The config field is set by its initializer before this body runs, so the charset mode can be
    // applied here.
    setCharsetMode(getDefaultCharsetMode());
  }

  /*
   * Returns the default charset mode: 1 for Japanese locales, 0 otherwise.
   * */
  protected int getDefaultCharsetMode() {
    Locale locale = Locale.getDefault();
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      return 1;
    }
    return 0;
  }

  /**
   * Safety-net method to free resources.
   */
  @Override
  public void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

  public void dispose() {
    // onDispose receives true only on the first call. disposed is set even if onDispose throws, so
    // a later call, including the one from finalize, passes false.
    try {
      onDispose(!disposed);
    } finally {
      disposed = true;
    }
  }

  /*
   * Called by dispose(); the flag is true only on the first call.
   *
   * Override this method to release resources.
   * */
  public void onDispose(boolean disposing) {
  }

  public void onSetup(boolean initialSetup) throws ProtocolException {
  }

  /*
   * Sets the charset mode.
   * */
  public void setCharsetMode(int mode) {
    config.setMode(mode);
  }

  /*
   * Returns the current charset mode.
   * */
  public int getCharsetMode() {
    return config.getMode();
  }

  /*
   * Sets the charset.
   * */
  public void setCharset(String charset) {
    config.setCharsetSpec(charset);
  }

  /*
   * Returns the current charset.
   * */
  public String getCharset() {
    return config.getCombinedCharset();
  }

  /**
   * A null argument clears only firstError. A non-null error is stored only when none is pending,
   * so the first one wins. Any exception that is not a ProtocolException is wrapped.
   */
  public void setError(Exception ex) {
    if (ex == null) {
      firstError = null;
    }
    else if (firstError == null){
      firstError = ex instanceof ProtocolException ? (ProtocolException) ex : new ProtocolException(ex);
    }
  }

  /*
   * Returns the pending error without clearing it.
   * */
  protected ProtocolException getError() {
    return firstError;
  }

  /*
   * Throws a pending error, if any, and clears it.
   * */
  protected void throwPendingErrors() throws ProtocolException {
    // The finally block clears each error before it propagates. secondError is only reached on a
    // call where firstError was null.
    if (firstError != null) {
      try {
        throw firstError;
      } finally {
        firstError = null;
      }
    }
    if (secondError != null) {
      try {
        throw secondError;
      } finally {
        secondError = null;
      }
    }
  }

  /* 
   * Well-known properties:
   * UsePlatformSecurityAPI
   * UseFIPSCompliantAPI
   * CryptoProvider
   * charset / encoding
   * charsetmode
   */
  protected String applyConfigProperty(ConfigEntry entry) throws ProtocolException {

    // A key with no value is a query and returns the current value as text. A set returns "". The
    // first two flags are static, so a set affects every instance.
    if (entry.matchesKey("UsePlatformSecurityAPI")) {
			if (entry.isValueless()) {
				return usePlatformSecurity + "";
			}
			else {
				usePlatformSecurity = entry.asBoolean();
			}
    } else if (entry.matchesKey("UseFIPSCompliantAPI")) {
			if (entry.isValueless()) {
				return useFipsCompliant + "";
			}
			else {
				useFipsCompliant = entry.asBoolean();
        // The FIPS flag is also passed on to CryptoConfig, so both stay in step.
        CryptoConfig.setFipsCompliant(useFipsCompliant);
			}
    } else if (entry.matchesKey("CryptoProvider")) {
			if (entry.isValueless()) {
				return CryptoConfig.getProvider().getName();
			}
			else {
        CryptoConfig.setProvider(entry.getValue());
			}
    } else if (entry.matchesKey("charset") || entry.matchesKey("encoding")) {
			if (entry.isValueless()) {
				return getCharset();
			}
			else {
				setCharset(entry.getRawValue());
			}
    } else if (entry.matchesKey("charsetmode")) {
			if (entry.isValueless()) {
				return getCharsetMode() + "";
			}
			else {
				setCharsetMode(entry.asInt());
			}
    } else {
      // Any key not matched above throws code 202 with the key name.
      throw new ProtocolException(202, "Unknown config property name \"" + entry.getKey() + "\".");
    }
    return "";
  }

  /*
   * Sets or queries a configuration setting.
   * */
  public String configure(String settingString) throws ProtocolException {
    ConfigEntry entry = new ConfigEntry(settingString);
    return applyConfigProperty(entry);
  }

  /*
   * Fires an error for the given exception, or code 0 "OK" when there is none.
   * */
  public void reportError(ProtocolException err) {
    if (err != null) {
      fireError(err.getCode(), err.getMessage());
    } else {
      fireError(0, "OK");
    }
  }

  public void fireError(int errorCode, String errorMsg) {
  }
}
