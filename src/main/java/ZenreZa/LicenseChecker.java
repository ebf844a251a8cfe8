/*
 * Checks a machine license or a run-time key and, on success, can produce a run-time key string.
 * checkRuntimeKey first verifies a supplied run-time key against the run-time OEM code and falls
 * back to checkMachineKey when that fails. checkMachineKey finds a license file through
 * findLicenseFile, parses one bracketed section into name/value pairs in readRegistryLicense,
 * checks the decoded key's class, node ID, signature and expiration with the inherited LIC_
 * helpers, and applies OEM matching for single-control keys in checkSingleControlLicense. The
 * found file path is cached in a static field shared by every call. Nonzero integer codes mean
 * failure and end as a RuntimeException whose message carries a letter code and the node ID.
 */
package ZenreZa;

import teltetix.ArticleInfo;
import teltetix.ArticleInfoList;
import teltetix.AtomChannel;
import teltetix.AtomChannelList;
import teltetix.AtomEntry;
import teltetix.AtomEntryList;
import teltetix.CalAlarm;
import teltetix.CalAlarmList;
import teltetix.CalCustomProp;
import teltetix.CalCustomPropList;
import teltetix.CalFreeBusy;
import teltetix.CalFreeBusyList;
import teltetix.CalLock;
import teltetix.CalLockList;
import teltetix.CalRecurrence;
import teltetix.CalRecurrenceList;
import teltetix.CalReportFilter;
import teltetix.CalReportFilterList;
import teltetix.CalTimezone;
import teltetix.CalTimezoneList;
import teltetix.Connection;
import teltetix.ConnectionMap;
import teltetix.DAVProperty;
import teltetix.DAVPropertyList;
import teltetix.DAVResource;
import teltetix.DAVResourceList;
import teltetix.DNSRecord;
import teltetix.DNSRecordList;
import teltetix.DefaultAtomEventListener;
import teltetix.DefaultCaldavEventListener;
import teltetix.DefaultDnsEventListener;
import teltetix.DefaultFilemailerEventListener;
import teltetix.DefaultFtpEventListener;
import teltetix.DefaultHtmlmailerEventListener;
import teltetix.DefaultHttpEventListener;
import teltetix.DefaultImapEventListener;
import teltetix.DefaultIpdaemonEventListener;
import teltetix.DefaultIpinfoEventListener;
import teltetix.DefaultIpportEventListener;
import teltetix.DefaultJsonEventListener;
import teltetix.DefaultLdapEventListener;
import teltetix.DefaultMcastEventListener;
import teltetix.DefaultMimeEventListener;
import teltetix.DefaultMxEventListener;
import teltetix.DefaultNetclockEventListener;
import teltetix.DefaultNetcodeEventListener;
import teltetix.DefaultNntpEventListener;
import teltetix.DefaultPopEventListener;
import teltetix.DefaultRcpEventListener;
import teltetix.DefaultRestEventListener;
import teltetix.DefaultRexecEventListener;
import teltetix.DefaultRshellEventListener;
import teltetix.DefaultRssEventListener;
import teltetix.DefaultSmppEventListener;
import teltetix.DefaultSmtpEventListener;
import teltetix.DefaultSnppEventListener;
import teltetix.DefaultSoapEventListener;
import teltetix.DefaultSyslogEventListener;
import teltetix.DefaultTelnetEventListener;
import teltetix.DefaultTftpEventListener;
import teltetix.DefaultUdpportEventListener;
import teltetix.DefaultWebdavEventListener;
import teltetix.DefaultWebformEventListener;
import teltetix.DefaultWebuploadEventListener;
import teltetix.DefaultWhoisEventListener;
import teltetix.DefaultXmlpEventListener;
import teltetix.DefaultXmppEventListener;
import teltetix.DirEntry;
import teltetix.DirEntryList;
import teltetix.FileAttachment;
import teltetix.FileAttachmentList;
import teltetix.FileVar;
import teltetix.FileVarList;
import teltetix.Firewall;
import teltetix.FirewallList;
import teltetix.FormVar;
import teltetix.FormVarList;
import teltetix.GroupInfo;
import teltetix.GroupInfoList;
import teltetix.HTMLImage;
import teltetix.HTMLImageList;
import teltetix.HTTPCookie;
import teltetix.HTTPCookieList;
import teltetix.Header;
import teltetix.HeaderList;
import teltetix.TelteTixV8LicenseInstaller;
import teltetix.JSONElement;
import teltetix.JSONElementList;
import teltetix.LDAPAttribute;
import teltetix.LDAPAttributeList;
import teltetix.LDAPReference;
import teltetix.LDAPReferenceList;
import teltetix.MIMEPart;
import teltetix.MIMEPartList;
import teltetix.Mailbox;
import teltetix.MailboxList;
import teltetix.MessageInfo;
import teltetix.MessageInfoList;
import teltetix.MessagePart;
import teltetix.MessagePartList;
import teltetix.MessageRecipient;
import teltetix.MessageRecipientList;
import teltetix.Proxy;
import teltetix.ProxyList;
import teltetix.RSSChannel;
import teltetix.RSSChannelList;
import teltetix.RSSItem;
import teltetix.RSSItemList;
import teltetix.SMPPRecipient;
import teltetix.SMPPRecipientList;
import teltetix.SOAPParam;
import teltetix.SOAPParamList;
import teltetix.XMLAttribute;
import teltetix.XMLAttributeList;
import teltetix.XMLElement;
import teltetix.XMLElementList;
import teltetix.XMLNamespace;
import teltetix.XMLNamespaceList;
import teltetix.XMPPBuddy;
import teltetix.XMPPBuddyList;
import teltetix.XMPPUserInfo;
import teltetix.XMPPUserInfoMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class LicenseChecker extends LicenseUtils {
  /**
   * Cached absolute path of the license file; findLicenseFile sets it on success, resets it to
   * null when nothing is found, and reuses it only while that file still exists.
   */
  private static String licenseFilePath = null;

  private ArticleInfo articleInfo = null;
  private ArticleInfoList articleInfoList = null;
  private AtomChannel atomChannel = null;
  private AtomChannelList atomChannelList = null;
  private AtomEntry atomEntry = null;
  private AtomEntryList atomEntryList = null;
  private CalAlarm calAlarm = null;
  private CalAlarmList calAlarmList = null;
  private CalCustomProp calCustomProp = null;
  private CalCustomPropList calCustomPropList = null;
  private CalFreeBusy calFreeBusy = null;
  private CalFreeBusyList calFreeBusyList = null;
  private CalLock calLock = null;
  private CalLockList calLockList = null;
  private CalRecurrence calRecurrence = null;
  private CalRecurrenceList calRecurrenceList = null;
  private CalReportFilter calReportFilter = null;
  private CalReportFilterList calReportFilterList = null;
  private CalTimezone calTimezone = null;
  private CalTimezoneList calTimezoneList = null;
  private Connection connection = null;
  private ConnectionMap connectionMap = null;
  private DAVProperty davProperty = null;
  private DAVPropertyList davPropertyList = null;
  private DAVResource davResource = null;
  private DAVResourceList davResourceList = null;
  private DirEntry dirEntry = null;
  private DirEntryList dirEntryList = null;
  private DNSRecord dnsRecord = null;
  private DNSRecordList dnsRecordList = null;
  private FileAttachment fileAttachment = null;
  private FileAttachmentList fileAttachmentList = null;
  private FileVar fileVar = null;
  private FileVarList fileVarList = null;
  private Firewall firewall = null;
  private FirewallList firewallList = null;
  private FormVar formVar = null;
  private FormVarList formVarList = null;
  private GroupInfo groupInfo = null;
  private GroupInfoList groupInfoList = null;
  private Header header = null;
  private HeaderList headerList = null;
  private HTMLImage htmlImage = null;
  private HTMLImageList htmlImageList = null;
  private HTTPCookie httpCookie = null;
  private HTTPCookieList httpCookieList = null;
  private JSONElement jsonElement = null;
  private JSONElementList jsonElementList = null;
  private LDAPAttribute ldapAttribute = null;
  private LDAPAttributeList ldapAttributeList = null;
  private LDAPReference ldapReference = null;
  private LDAPReferenceList ldapReferenceList = null;
  private Mailbox mailbox = null;
  private MailboxList mailboxList = null;
  private MessageInfo messageInfo = null;
  private MessageInfoList messageInfoList = null;
  private MessagePart messagePart = null;
  private MessagePartList messagePartList = null;
  private MessageRecipient messageRecipient = null;
  private MessageRecipientList messageRecipientList = null;
  private MIMEPart mimePart = null;
  private MIMEPartList mimePartList = null;
  private Proxy proxy = null;
  private ProxyList proxyList = null;
  private RSSChannel rssChannel = null;
  private RSSChannelList rssChannelList = null;
  private RSSItem rssItem = null;
  private RSSItemList rssItemList = null;
  private SMPPRecipient smppRecipient = null;
  private SMPPRecipientList smppRecipientList = null;
  private SOAPParam soapParam = null;
  private SOAPParamList soapParamList = null;
  private XMLAttribute xmlAttribute = null;
  private XMLAttributeList xmlAttributeList = null;
  private XMLElement xmlElement = null;
  private XMLElementList xmlElementList = null;
  private XMLNamespace xmlNamespace = null;
  private XMLNamespaceList xmlNamespaceList = null;
  private XMPPBuddy xmppBuddy = null;
  private XMPPBuddyList xmppBuddyList = null;
  private XMPPUserInfo xmppUserInfo = null;
  private XMPPUserInfoMap xmppUserInfoMap = null;
  private DefaultAtomEventListener atomEventListener = null;
  private DefaultCaldavEventListener caldavEventListener = null;
  private DefaultDnsEventListener dnsEventListener = null;
  private DefaultFilemailerEventListener filemailerEventListener = null;
  private DefaultFtpEventListener ftpEventListener = null;
  private DefaultHtmlmailerEventListener htmlmailerEventListener = null;
  private DefaultHttpEventListener httpEventListener = null;
  private DefaultImapEventListener imapEventListener = null;
  private DefaultIpdaemonEventListener ipdaemonEventListener = null;
  private DefaultIpinfoEventListener ipinfoEventListener = null;
  private DefaultIpportEventListener ipportEventListener = null;
  private DefaultJsonEventListener jsonEventListener = null;
  private DefaultLdapEventListener ldapEventListener = null;
  private DefaultMcastEventListener mcastEventListener = null;
  private DefaultMimeEventListener mimeEventListener = null;
  private DefaultMxEventListener mxEventListener = null;
  private DefaultNetclockEventListener netclockEventListener = null;
  private DefaultNetcodeEventListener netcodeEventListener = null;
  private DefaultNntpEventListener nntpEventListener = null;
  private DefaultPopEventListener popEventListener = null;
  private DefaultRcpEventListener rcpEventListener = null;
  private DefaultRestEventListener restEventListener = null;
  private DefaultRexecEventListener rexecEventListener = null;
  private DefaultRshellEventListener rshellEventListener = null;
  private DefaultRssEventListener rssEventListener = null;
  private DefaultSmppEventListener smppEventListener = null;
  private DefaultSmtpEventListener smtpEventListener = null;
  private DefaultSnppEventListener snppEventListener = null;
  private DefaultSoapEventListener soapEventListener = null;
  private DefaultSyslogEventListener syslogEventListener = null;
  private DefaultTelnetEventListener telnetEventListener = null;
  private DefaultTftpEventListener tftpEventListener = null;
  private DefaultUdpportEventListener udpportEventListener = null;
  private DefaultWebdavEventListener webdavEventListener = null;
  private DefaultWebformEventListener webformEventListener = null;
  private DefaultWebuploadEventListener webuploadEventListener = null;
  private DefaultWhoisEventListener whoisEventListener = null;
  private DefaultXmlpEventListener xmlpEventListener = null;
  private DefaultXmppEventListener xmppEventListener = null;

  // OEM code used to verify the machine license.
  static void fillLicenseOemCode(byte[] buffer, int noactivation) {
    // Writes 16 ASCII bytes from index 0, so the buffer must hold at least 16 bytes; i ends at 16.
    int i = 0;
    buffer[i++] = 'K';
    buffer[i++] = 'E';
    buffer[i++] = 'Y';
    buffer[i++] = 'P';
    buffer[i++] = 'L';
    buffer[i++] = 'A';
    buffer[i++] = 'C';
    buffer[i++] = 'E';
    buffer[i++] = 'H';
    buffer[i++] = 'O';
    buffer[i++] = 'L';
    buffer[i++] = 'D';
    buffer[i++] = 'E';
    buffer[i++] = 'R';
    buffer[i++] = '0';
    buffer[i++] = '1';

    // For a nonzero flag the buffer is also passed to the inherited addDigits with the bytes 'G'
    // and 'V'.
    if (noactivation != 0) {
      addDigits(buffer, (byte)'G', (byte)'V');
    }
  }

  /**
   * Overload that always passes 1, so the addDigits step always runs.
   */
  static void fillLicenseOemCode(byte[] buffer) { fillLicenseOemCode(buffer, 1); }

  // OEM code used for run-time keys.
  static void fillRuntimeOemCode(byte[] buffer, int noactivation) {
    int i = 0;
    buffer[i++] = 'K';
    buffer[i++] = 'E';
    buffer[i++] = 'Y';
    buffer[i++] = 'P';
    buffer[i++] = 'L';
    buffer[i++] = 'A';
    buffer[i++] = 'C';
    buffer[i++] = 'E';
    buffer[i++] = 'H';
    buffer[i++] = 'O';
    buffer[i++] = 'L';
    buffer[i++] = 'D';
    buffer[i++] = 'E';
    buffer[i++] = 'R';
    buffer[i++] = '0';
    // Only this last byte differs from the license OEM code, so license keys and run-time keys are
    // checked against different codes.
    buffer[i++] = '2';

    if (noactivation != 0) {
      addDigits(buffer, (byte)'G', (byte)'V');
    }
  }

  static void fillRuntimeOemCode(byte[] buffer) { fillRuntimeOemCode(buffer, 1); }

  public static void checkRuntimeKey(int OEMKey, Class caller, String key) {
    // A NUL is appended before conversion, so the byte key ends in a zero byte like the other key
    // buffers here; a null key stays null and leads to code 0x12.
    checkRuntimeKey(OEMKey, caller, key != null ? getBytes(key + '\0') : null);
  }
  public static void checkRuntimeKey(int OEMKey, Class caller, byte[] key) {
    // Zero means the run-time key passed; any other result instead requires a valid machine
    // license, and the string that check returns is discarded.
    int verify = verifyRuntimeKey(OEMKey, caller, key);
    if (verify != 0) {
      try {
        checkMachineKey(OEMKey, caller, new int[1]);
      } catch (Exception e) {
        // Every exception from the machine check, including the RuntimeException it throws on a
        // bad license, is rethrown as a new RuntimeException with the same message, so callers
        // only see unchecked exceptions.
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  static int verifyRuntimeKey(int OEMKey, Class caller, byte[] key) {
    if (key == null) {
      // A missing key returns a nonzero code without building the OEM code, which sends
      // checkRuntimeKey to the machine-license check.
      return 0x12;
    } else {
      // Check RT key.
      byte[] oemcode = new byte[17];
      // The 17-byte buffer leaves one zero byte after the 16 characters written.
      fillRuntimeOemCode(oemcode);
      // The inherited verifier's result is returned unchanged; zero means valid.
      return LIC_VERIFY_RTKEY(key, oemcode, OEMKey);
    }
  }

  private static String findLicenseFile() {
    // A cached path is reused only while the file still exists; if it was deleted the search runs
    // again.
    if (licenseFilePath != null && (new File(licenseFilePath)).exists()) {
      return licenseFilePath;
    }

    URL url;
    {
      // The installer class's own .class resource shows where the library was loaded from, and the
      // license file is looked for next to it.
      Class cls = (new TelteTixV8LicenseInstaller()).getClass();
      // For example a class a.b.C becomes the resource name /a/b/C.class.
      String res = "/" + cls.getName().replace('.', '/') + ".class";

      url = cls.getResource(res);
      if (url == null) {
        licenseFilePath = null;
        return null;
      }
      String s = url.getFile();
      int ofs = 0;
      // The jar name is searched for only before the '!' that separates a jar file from its entry;
      // with no '!' the whole string is searched.
      int p = s.lastIndexOf("teltetix.jar", (s.indexOf("!") < 0 ? s.length() : s.indexOf("!")));
      // ofs skips a leading "file:" scheme, which the path of a jar URL carries.
      if (s.startsWith("file:")) ofs = 5;
      // If the expected jar name is absent, a second jar name is tried, and then the class
      // resource path itself.
      if (p < 0) p = s.lastIndexOf("deploy.jar", s.length());
      if (p < 0) p = s.lastIndexOf(res, s.length());
      // Keeps the directory before the match and appends the license file name; for
      // "file:/opt/lib/x.jar!/a/C.class" with a match at "x.jar", ofs is 5 and the slash before
      // the match gives "/opt/lib/teltetix.lic".
      s = s.substring(ofs, s.lastIndexOf("/", (p < 0 ? s.length() : p))) + "/teltetix.lic";
      // URLDecoder turns escapes such as %20 back into characters before the path is tested.
      File f1 = new File(URLDecoder.decode(s));
      if (f1.exists()) {
        licenseFilePath = f1.getAbsolutePath();
        return licenseFilePath;
      }
    }

    String userHome = System.getProperty("user.home");
    if (userHome != null) {
      String licFilePath;

      // Ensures exactly one separator before the hidden directory name in the user's home.
      if (!userHome.endsWith(File.separator)) userHome = userHome + File.separator;
      licFilePath = userHome + ".nsoftware" + File.separator + "teltetix.lic";

      File f2 = new File(URLDecoder.decode(licFilePath));
      if (f2.exists()) {
        licenseFilePath = f2.getAbsolutePath();
        return licenseFilePath;
      }
    }
    // No candidate exists, so the cache is cleared and callers get null.
    licenseFilePath = null;
    return null;
  }

  /**
   * Removes any leading and trailing characters that appear in chars, e.g. a name in double quotes
   * comes back without them; the same instance is returned when nothing is removed, and a string
   * made only of such characters becomes empty.
   */
  private static String trimChars(String str, String chars) {
    char[] strChr = str.toCharArray();
    int left = 0, right = strChr.length;
    for (;left < right && chars.indexOf(strChr[left]) > -1; left++);
    for (; right > left && chars.indexOf(strChr[right - 1]) > -1; right--);
    return left > 0 || right < strChr.length ? str.substring(left, right) : str;
  }

  /**
   * Returns 0 on success, 6 when the file, the section or the "@" entry is missing, 7 for a key
   * that decodes to a zero first byte, 10 for an invalid class, 8 for a missing node entry, a
   * lookup error or a bad signature, and otherwise the expiration check's result.
   */
  private static int readRegistryLicense(String keyname, byte[] oemcode, String[] licenseKeyStr, byte[][] basedLicenseKey) throws IOException {
    byte[] nodeid = new byte[20];
    String filename;
    // A '*' followed by a zero byte is the wildcard node ID, meaning the key is not locked to this
    // machine.
    nodeid[0] = '*';
    nodeid[1] = 0;
    // Read contents of license file.
    filename = findLicenseFile();
    if (filename == null) {
      return 6;
    }

    Hashtable hash = new Hashtable();
    BufferedReader in = new BufferedReader(new FileReader(filename));
    try {
      // The key name is wrapped in brackets with a fixed root prefix so it matches a section
      // header line exactly.
      keyname = "[HKEY_LOCAL_MACHINE\\" + keyname + "]";
      String line = in.readLine();
      while (line != null && !line.equals(keyname)) line = in.readLine();
      if (line == null) return 6;
      // Entries are read until end of file or the first empty line, which ends the section.
      while ( (line = in.readLine()) != null && line.length() != 0) {
        // Each entry is split at its first '='; the name is trimmed of quotes, and for a repeated
        // name the last line wins in the table.
        int p = line.indexOf("=");
        String n = line.substring(0, p);
        String v = line.substring(p+1);
        hash.put(trimChars(n, "\""), trimChars(v, "\""));
      }
    } finally {
      // Closing in finally also covers the early return when the section is missing.
      in.close();
    }

    // The "@" entry holds the license key itself.
    if (!hash.containsKey("@")) return 6;
    licenseKeyStr[0] = (String)hash.get("@");
    // The key is stored NUL-terminated and then decoded in place by compactBase32, so
    // basedLicenseKey[0] holds the decoded form.
    basedLicenseKey[0] = getBytes(licenseKeyStr[0] + '\0');
    // Decode license key.
    compactBase32(basedLicenseKey[0], 0);
    if (basedLicenseKey[0][0] == 0) {
      return 7;
    }
    // Byte 5 of the decoded key holds the class flags tested throughout this class.
    if (!LIC_CLASS_VALID(basedLicenseKey[0][5])) {
      return 10;
    }

    // Retrieve node ID.
    if (LIC_CLASS_NOACTIVATION(basedLicenseKey[0][5])) {
      // No-activation keys use the wildcard node ID; other keys use the node ID the inherited
      // helper reports for this machine.
      nodeid[0] = '*';
      nodeid[1] = 0;
    } else {
      nodeid = getBytes(LIC_GETNODEID());
    }

    // See if node-locked license.
    byte[] usernameBytes;
    try {
      String licKey = null;
      // The first 8 bytes of the node ID name the entry that holds the user name; a wildcard node
      // ID looks up the "*" entry instead.
      String lk = getString(nodeid, 0, 8);
      if (lk.charAt(0) == '*') {
        lk = "*";
      }
      if (hash != null) licKey = (String)hash.get(lk);
      if (licKey == null) return 8;
      usernameBytes = getBytes(licKey + '\0');
    } catch (Exception ex) {
      // Any exception while finding the user name entry is also reported as code 8.
      return 8;
    }

    // Check signature.
    return (nodeid[0] == '*' ? LIC_VERSIG(basedLicenseKey[0], null, usernameBytes, oemcode) : LIC_VERSIG(basedLicenseKey[0], nodeid, usernameBytes, oemcode)) != 0 ? 8 : LIC_CHECK_EXPIRATION(basedLicenseKey[0]);
  }

  private static int checkSingleControlLicense(String keyname, byte[] oemcode, int OEMKey, String[] licenseKeyStr, byte[][] basedLicenseKey) throws IOException {
    int ret = readRegistryLicense(keyname, oemcode, licenseKeyStr, basedLicenseKey);
    // Only a successful read of a single-control key goes through OEM matching; every other result
    // is returned as is.
    if (ret == 0 && basedLicenseKey[0] != null && LIC_CLASS_SINGLECONTROL(basedLicenseKey[0][5])) {
      // Read OEM code from the license key itself.
      // If it doesn't match, check for an override license under a subkey.
      int codeFromKey = (basedLicenseKey[0][6] - '0') * 10 +
                        basedLicenseKey[0][7] - '0';
      // Bytes 6 and 7 are ASCII digits forming a two-digit OEM code, e.g. '4' and '2' give 42; a
      // match accepts the main key.
      if (OEMKey == codeFromKey) {
        return 0;
      }
      else {
        // Otherwise the subsection named by the key name, a backslash and the OEMKey value is
        // read, e.g. ending in "\42"; this read replaces the contents of licenseKeyStr and
        // basedLicenseKey once it reaches the "@" entry.
        ret = readRegistryLicense(keyname + '\\' + OEMKey, oemcode, licenseKeyStr, basedLicenseKey);
        if (ret != 0) {
          // Only code 5 is turned into success here; any other failure of the override read is
          // returned, and in the code 5 case the arrays hold the override key that produced it.
          if (ret == 5) {
            // Code 5 keeps the result of the first read.
            ret = 0;
          }
        } else if (!LIC_CLASS_SINGLECONTROL(basedLicenseKey[0][5])) {
          // An override key that is not single-control is rejected with code 10.
          ret = 10;
        } else if (OEMKey != ((basedLicenseKey[0][6] - '0') * 10 + basedLicenseKey[0][7] - '0')) {
          // Single control key for a different OEM code.
          ret = 11;
        } else {
          // The override key is single-control and carries the requested OEM code, so it is
          // accepted.
          return 0;
        }
      }
    }
    return ret;
  }

  public static String checkMachineKey(int OEMKey, Class caller, int[] err) throws Exception {
    // Requests a run-time key and discards the raw key string.
    return checkMachineKey(OEMKey, caller, err, new String[1], true);
  }
  /**
   * Stores the result code in err[0] and throws on any failure; on success returns a run-time key,
   * a trial notice, the raw key text or null, depending on add_res_key and the key class.
   */
  public static String checkMachineKey(int OEMKey, Class caller, int[] err, String[] licenseKeyStr, boolean add_res_key) throws Exception {
    StringBuffer licErrSBuf = new StringBuffer(64);
    // The message prefix names the caller's class when one is given.
    if (caller != null) licErrSBuf.append("IP*Works! V8 (").append(caller.getName()).append(" component)");
    else licErrSBuf.append("IP*Works! V8");
    licErrSBuf.append(". ");
    String licErrStr = licErrSBuf.toString();
    String licStr = null;

    // Unlike the 17-byte run-time buffer, this 16-byte buffer has no room for a terminating zero.
    byte[] oemcode = new byte[16];
    fillLicenseOemCode(oemcode);
    byte[][] basedLicenseKey = new byte[1][];

    // The single-control check reads the fixed section path given here, trying its OEM subsection
    // when needed.
    err[0] = checkSingleControlLicense("SOFTWARE\\nsoftware\\RT\\IPG8V", oemcode, OEMKey, licenseKeyStr, basedLicenseKey);

    if (err[0] != 0) {
      // Codes 8 and 9 get specific messages; every other code shares the generic one.
      switch (err[0]) {
        case 8:
          licErrStr = licErrStr + "This system contains a license for IP*Works! V8 that has been installed but not activated.  You must run setup in order to activate the license on this system";
          break;
        case 9:
          licErrStr = licErrStr + "This system contains a trial license for IP*Works! V8 that has expired.  Please visit www.vendor.example or email support@vendor.example for information on purchasing a license or extending your trial";
          break;
        default:
          licErrStr = licErrStr + "Could not find a valid license for using IP*Works! V8 on this system.  To obtain a trial license, please visit www.vendor.example or email support@vendor.example";
          break;
      }
      // The code is shown as a letter counted from 'A', e.g. code 8 becomes 'I' and code 6 becomes
      // 'G'.
      char errChr = (char)('A' + err[0]);
      String nodeIdStr = LIC_GETNODEID();
      // err[0] keeps the failure code even though the caller gets the exception.
      throw new RuntimeException(licErrStr + " [code: " + errChr + ", nodeid: " + nodeIdStr + "].");
    } else {
      if (!add_res_key) {
        // Without a run-time key request, expiring trials report the days left and other keys
        // return the raw key text.
        if (LIC_CLASS_EXPIRING(basedLicenseKey[0][5])) {
          licStr = "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(basedLicenseKey[0]) + " DAYS LEFT]";
        } else {
          licStr = licenseKeyStr[0];
        }
      } else {
        // Add run-time key and put it in license string.
        if (LIC_CLASS_EXPIRING(basedLicenseKey[0][5])) {
          // No RT keys for expiring trials.
          licStr = null;
        } else if (!LIC_CLASS_EMBEDDABLE(basedLicenseKey[0][5])) {
          // No RT for non-embeddable.
          licStr = null;
        } else {
          // 129 bytes leaves a zero byte after the 128 bytes that are returned.
          byte[] rtkey = new byte[129];
          // The key text is padded with spaces and ends in a NUL before it is used as the user
          // name input.
          byte[] username = getBytes(licenseKeyStr[0] + "                                           " + '\0');
          // The same buffer is refilled with the run-time OEM code, which is the code
          // verifyRuntimeKey checks against, so a key made here can pass that check.
          fillRuntimeOemCode(oemcode);
          LIC_MAKE_RTKEY(rtkey, username, oemcode);
          // Only the first 128 bytes become the returned string.
          licStr = getString(rtkey, 0 , 128);
        }
      }
    }
    // Null means no run-time key is given for expiring or non-embeddable keys.
    return licStr;
  }


}
