package ZenreZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Certificate store that reads keys and certificates from a Java KeyStore
 * for store types 2 to 5. Store types 6 and above are handled by the base class.
 */
public class CertificateStore
extends
  ZenreZa.CertificateStoreBase
implements
  CertificateStoreApi
{


  private KeyStore keyStore   = null;

  private X509Certificate certificate = null;

  protected String alias  = "";

  protected byte[] storeData = DEFAULT_BYTES;
  
  private Vector entries = new Vector();

  @Override
  public void setActive(boolean b) {
    // Activating always calls clear() first, so a reactivated store starts with no key store,
    // cached certificate or alias. Deactivating keeps them.
    if (b) {
      clear();
    }
    super.setActive(b);
  }

  /**
   * Returns the current certificate, parsing the stored encoded bytes
   * when no certificate object has been set yet.
   */
  @Override
  public X509Certificate getCertificate() {
    // The certificate is parsed from certEncoded on first use and kept. After clear() or
    // setCertificate(null), the next call parses certEncoded again.
    if (certificate == null && certEncoded != null && certEncoded.length > 0) {
      certificate = CertificateUtils.parseCertificate(certEncoded);
    }
    return certificate;
  }

  @Override
  public void setCertificate(X509Certificate value) {
    certificate = value;
  }

  /**
   * Returns one entry for each X.509 certificate in the chain of the given alias.
   */
  @Override
  public CertificateEntry[] getCertificateEntries(String storeName) {
    CertificateEntry[] ret;
    // Store types 6 and above belong to the base class. Lower types are read from the Java
    // KeyStore opened here.
    if (storeType >= 6) {
      ret = super.getCertificateEntries(storeName);
    }
    else {
      Vector al = new Vector();
      int i;
      // storeName is used as a key store alias. Only X.509 members of its chain produce entries;
      // other members are skipped. An alias with no chain (or no store open) gives no entries.
      Certificate[] cc = getCertificateChain(storeName);
      for (i = 0; cc != null && i < cc.length; i++) {
        if (cc[i] instanceof X509Certificate) {
          // Each entry records this store's type, data and password, together with the
          // certificate's subject name.
          al.add(new CertificateEntry(storeType, storeData, storePassword, 
              ((X509Certificate)cc[i]).getSubjectDN().getName()));
        }
      }
      ret = (CertificateEntry[])al.toArray(new CertificateEntry[0]);
    }
    return ret;
  }

  /**
   * Opens a certificate store.
   *
   * Types 2 and 4 take the name of a store file, types 3 and 5 take the
   * store contents. Types 2 and 3 cannot be opened with an empty password.
   */
  @Override
  public void open(int aStoreType, byte[] aStore, String aPassword)
  {
    if (aStoreType >= 6) {
      super.open(aStoreType, aStore, aPassword);
    }
    else {
      // Any previously opened store is dropped before the new one is read.
      clear();
      
      // Types 0 and 1 cannot be opened here and fail with error 702.
      if (aStoreType < 2) {
        throw
          new ProtocolException(702, 
            "Functionality not available: cannot open certificate store type \"" 
            + Integer.toString(aStoreType) 
            + "\" in Java.");
      }

      InputStream inputStream;
      switch(aStoreType) {
        // For types 2 and 4, aStore holds a file name, which is converted to a string with the
        // default charset.
        case 2:
        case 4:
          try {
            inputStream
                = new FileInputStream(ByteUtil.toStringDefault(aStore));
          }
          catch (Exception ex) {
            throw
              new ProtocolException(
                271, 
                "Cannot open certificate store: " + ProtocolException.describe(ex));
          }
          break;

        // For types 3 and 5, aStore holds the store contents themselves.
        case 3:
        case 5:
          inputStream = new ByteArrayInputStream(aStore);
          break;

        default:
          inputStream = null;
          break;
      }
  
      try {
        keyStore = CertificateUtils.openKeyStore(aStoreType, storeProvider);
        // A null or empty password reaches load() as null. Only types 4 and 5 accept this; for
        // example, an empty password with type 3 fails with error 271.
        char[] pwd = null;
        if (aPassword != null && aPassword.length() > 0) {
          pwd = aPassword.toCharArray();
        }
        else if (aStoreType == 2
            || aStoreType == 3) {
          // This is thrown inside the try, so the catch below rewraps it with the "Cannot open
          // certificate store: " prefix.
          throw
            new ProtocolException(
              271, 
              "Cannot open PFX files using empty passwords: this functionality is unavailable when using JDK-provided keystores.");
        }
        keyStore.load(inputStream, pwd);
      }
      catch (Exception ex) {
        throw
          new ProtocolException(
            271, 
            "Cannot open certificate store: " + ProtocolException.describe(ex));
      }
      finally {
        // The stream is closed whether or not loading succeeded. A failure to close is ignored.
        if (inputStream != null) {
          try { inputStream.close(); } catch (java.io.IOException ex) {  }
        }
      }
  
      // These settings change only after a successful load. If the open fails, the previous type,
      // data and password stay recorded.
      storeType = aStoreType;
      storeData = aStore;
      storePassword = aPassword;
      storeProvider = storeProvider;
    }
  }

  /**
   * Looks up the certificate by subject or encoded bytes and returns its details.
  */
  @Override
  public CertificateInfo loadCertificate(String aCertStore, byte[] aCert) {
    // The subject and bytes are recorded before dispatching, so getCertificate can later parse
    // certEncoded for either kind of store.
    certSubject = aCertStore;
    certEncoded = ByteUtil.copyOf(aCert);
    
    if (storeType >= 6) {
      return super.loadCertificate(aCertStore, aCert);
    }
    else {
      return buildInfo(findCertificate(aCertStore, aCert));
    }
  }

  /**
   * Finds and returns the certificate specified by subjectName or bytes.
   */
  public X509Certificate findCertificate(String subjectName, byte[] bytes) {
    // With no store open, or with neither a subject nor bytes given, this returns null without
    // searching. Once a search runs, a miss throws instead.
    if (keyStore == null
        || (subjectName == null || subjectName.length() == 0)
          && (bytes == null || bytes.length == 0)) {
      return null;
    }
    // Subject matching ignores case and looks for a substring of the subject DN. For example,
    // "cn=test" matches "CN=Test, O=Org". The value "*" matches any certificate.
    if (subjectName != null) {
      subjectName = subjectName.toLowerCase();
    }
    try {
      Enumeration e = keyStore.aliases();
      while (e.hasMoreElements()) {
        String alias = (String)e.nextElement();
        if (keyStore.isKeyEntry(alias) || keyStore.isCertificateEntry(alias)) {
          Certificate c = keyStore.getCertificate(alias);
          if (c != null && c instanceof X509Certificate) {
            X509Certificate x = (X509Certificate)c;
            // The first alias in enumeration order that matches by subject or by encoded bytes
            // wins.
            if ((subjectName != null && subjectName.length() > 0) 
                && ((subjectName.equals("*") || x.getSubjectDN().toString().toLowerCase()
                    .indexOf(subjectName) >= 0))
                || (ByteUtil.certificatesEqual(x.getEncoded(), bytes))
                || ByteUtil.arraysEqual(x.getEncoded(), bytes)) {
              return x;
            }
          }
        }
      }
    }
    catch (Exception ex) {
      throw new ProtocolException(272, "Cannot find specified certificate: " 
          + ProtocolException.describe(ex));
    }
    // When the search finds nothing, this throws error 272 rather than returning null.
    throw new ProtocolException(272, "Cannot find specified certificate.");
  }

  private CertificateInfo buildInfo(X509Certificate x) {
    // The result also becomes the current certificate, even when it is null.
    certificate = x;

    CertificateInfo retval = new CertificateInfo();
    // A null certificate yields a CertificateInfo with no fields set.
    if (x != null) {
      // Encoded certificate (bytes).
      byte[] encoded = DEFAULT_BYTES;
      // If encoding fails, the fingerprints are computed over DEFAULT_BYTES.
      try { 
        encoded = x.getEncoded();
      } 
      catch (Exception ex) {
      }
      retval.setEncoded(encoded);

      // MD5 and SHA1 fingerprints of the encoded certificate.
      retval.setMd5Fingerprint(CertificateUtils.fingerprint("MD5", encoded));
      retval.setSha1Fingerprint(CertificateUtils.fingerprint("SHA1", encoded));

      // Certificate validity period (string).
      retval.setEffectiveDate(DateTime.formatDate(x.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
      retval.setExpirationDate(DateTime.formatDate(x.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));

      // Critical and non-critical extensions.
      Vector xces = new Vector();
      Set extIds = x.getCriticalExtensionOIDs();
      if (extIds != null) {
        Iterator i = extIds.iterator();
        while (i.hasNext()) {
          String oid = (String)i.next();
          xces.add(
              new CertificateExtension(oid, x.getExtensionValue(oid)));
        }
      }

      extIds = x.getNonCriticalExtensionOIDs();
      if (extIds != null) {
        Iterator i = extIds.iterator();
        while (i.hasNext()) {
          String oid = (String)i.next();
          xces.add(
              new CertificateExtension(oid, x.getExtensionValue(oid)));
        }
      }
      retval.setExtensions(xces);

      // Issuer distinguished name (string).
      retval.setIssuer(x.getIssuerDN().toString());

      // Alias of the certificate in the key store.
      try {
        // A failed alias lookup leaves the alias unset.
        if (keyStore != null) {
          retval.setAlias(keyStore.getCertificateAlias(x));
        }
      }
      catch (Exception ex) { 
      }

      // Encoded public key (bytes).
      byte[] pubEnc = DEFAULT_BYTES;
      PublicKey pubKey = x.getPublicKey();
      if (pubKey != null) {
        pubEnc = pubKey.getEncoded();
      }
      // Name of the algorithm used for the public key (string).
      retval.setPublicKeyAlgorithm(pubKey == null ? "" : pubKey.getAlgorithm());

      // Public key size, in bits (integer).
      int keySize = 0;
      pubKey = x.getPublicKey();
      // For RSA the key size is the modulus bit length, so a 2048-bit modulus gives 2048. For DSA
      // it is the bit length of Y. Any other algorithm reports 0.
      if (pubKey instanceof java.security.interfaces.RSAPublicKey) {
        keySize 
          = ((java.security.interfaces.RSAPublicKey)pubKey).getModulus().bitLength();
      }
      else if (pubKey instanceof java.security.interfaces.DSAPublicKey) { 
        keySize 
          = ((java.security.interfaces.DSAPublicKey)pubKey).getY().bitLength();
      }
      retval.setPublicKeyLength(keySize);

      // Certificate serial number (string).
      retval.setSerialNumber(x.getSerialNumber().toString(16));

      // String representation of the algorithm used to create the signature (string).
      retval.setSignatureAlgorithm(x.getSigAlgName());

      // Subject distinguished name (string).
      retval.setSubject(x.getSubjectDN().toString());

      // The X.509 version is stored as text, for example "3" for a v3 certificate.
      retval.setVersion(Integer.toString(x.getVersion()));
    }
    return retval;     
  }
  
  /**
   * Returns the alias of the certificate stored under the given alias.
   */
  @Override
  public String getAlias(String certNameOrAlias) {
    if (storeType >= 6) {
      return super.getAlias(certNameOrAlias);
    }
    else {
      String ret = null;
      try {
        if (keyStore != null) {
          // The alias is mapped to its certificate and back again. Any exception yields null.
          ret = keyStore.getCertificateAlias(keyStore.getCertificate(certNameOrAlias));
        }
      }
      catch (Exception ex) { 
        // No action required.
      }
      return ret;
    }
  }

  /**
   * Returns true if the given alias names a key entry.
   */
  @Override
  public boolean hasKey(String alias) {
    boolean retval = false;
    if (storeType >= 6) {
      retval = super.hasKey(alias);
    }
    else {
      retval = false;
      try {
        // With no store open this call throws, and the catch returns false.
        retval = keyStore.isKeyEntry(alias);
      }
      catch (Exception ex) { 
        retval = false;
      }
    }
    return retval;
  }
  
  /**
   * Returns a private key entry based on the given alias and password.
   */
  @Override
  public PrivateKey getPrivateKey(String alias, String password) {
    PrivateKey retval = null;
    if (storeType >= 6) {
      retval = super.getPrivateKey(alias, password);
    }
    else {
      try {
        // With no store open this throws, and the catch returns null.
        if (alias == null || keyStore.isKeyEntry(alias) == false) {
          return null;
        }
        else {
          // A null or empty password falls back to defaultKeyPassword.
          char[] pwd = defaultKeyPassword;
          if (password != null) {
            if (password.length() > 0) {
              pwd = password.toCharArray();
            }
          }
          Key key = keyStore.getKey(alias, pwd);
          if (key instanceof PrivateKey) {
            retval = (PrivateKey)key;
          }
        }
      }
      catch (Exception ex) {
        retval = null;
      }
    }
    
    return retval;
  }

  /**
   * Returns the certificate chain for a private key entry.
   */
  @Override
  public Certificate[] getCertificateChain(String certAlias) {
    Certificate[] retval = null;
    if (storeType >= 6) {
      retval = super.getCertificateChain(certAlias);
    }
    else {
      try {
        // The result is null when no store is open or the alias has no chain.
        retval = keyStore.getCertificateChain(certAlias);
      }
      catch (Exception ex) { 
        // No action required.
      }
    }
    return retval;
  }

  /**
   * Close the store and release related resources.
   */
  @Override
  public void clear() {
    // storeType, storeData and storePassword are kept. Only the open store, the cached certificate
    // and the alias are reset.
    keyStore = null;
    certificate = null;

    alias  = "";
  }

  /**
   * Returns null for key store types; other store types are handled by the base class.
   */
  @Override
  public PublicKey getPublicKey(String certNameOrAlias, byte[] blob) {
    if (storeType >= 6) {
      return super.getPublicKey(certNameOrAlias, blob);
    }
    else {
      // Key store types never return a public key here.
      return null;
    }
  }

}
