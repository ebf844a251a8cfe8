/*
 * Loads a PKCS#12 store from a file path or from raw bytes, then serves its certificates and
 * private keys. open hands the bytes to parsePfx, which walks the content infos and decrypts the
 * encrypted ones with a password-derived key. parseSafeContents files certificate bags into the
 * inherited certificates list and encrypted key bags into entries. Keys stay encrypted until
 * getPrivateKey finds an entry by its localKeyId alias and decrypts it with the same
 * decryptContent routine, so the password stored by open serves both parsing and later key
 * lookups.
 */
package ZenreZa;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

public class Pkcs12Store extends CertificateStore
{
	/**
	 * Set by getPrivateKey to the algorithm OID of the last key it decoded.
	 */
	private String keyOid = "";
	/**
	 * Holds KeyEntry objects in the order their bags appear; findEntry returns the first one with
	 * a matching id.
	 */
	private Vector entries = new Vector<> ();
	
	protected Pkcs12Store ()
	{
	}


	@Override
	public void open (int location, byte [] data, String pwd)
	{
		// Stored first because decryptContent reads it while parsePfx runs.
		this.password = pwd;
		storeData = ByteUtil.copyOf (data);
		storeType = location;

		byte [] s;

		// Location 2 means data holds a file path, read as text in the default charset. A missing
		// file returns with nothing loaded, while a read failure throws 305.
		if (location == 2)
		{
			File f = new File (ByteUtil.toStringDefault (data));
			
			if (!f.exists ())
			{
				return;
			}

			ByteBuilder writer = new ByteBuilder ();
			byte [] buffer = new byte [1024 * 64];
			
			try
			{
				FileInputStream fis = new FileInputStream (f);				
				int count = -1;
				
				// read returns -1 at end of file, which ends the loop; each 64 KB chunk is
				// appended in order.
				while ((count = fis.read (buffer)) > 0)
				{
					writer.append (buffer, 0, count);
				}
				
				fis.close ();
				
			} catch (Exception e)
			{
				throw new ProtocolException (305, "Could not read file (" + f.getName () + ").");
			}
			
			s = writer.toByteArray ();
		}		
		else
		{
			// An empty array is not an error; the store is simply left empty.
			if (data.length == 0)
			{
				return;
			}

			s = data;
		}

		parsePfx (s);		
	}

	/**
	 * Only an outer DataContent is decoded; any other type leaves no content infos and an empty
	 * store. Plain and encrypted content infos both go to parseSafeContents; other kinds are
	 * skipped.
	 */
	private void parsePfx (byte [] s)
	{
		int i;
		Pfx pfx = new Pfx ();
		
		pfx.decode (s);
		
		AuthenticatedSafe authenticatedSafe = new AuthenticatedSafe ();
		
		if (pfx.authSafe.content.value instanceof DataContent)
		{
			DataContent data = (DataContent) pfx.authSafe.content.value;
			
			authenticatedSafe.decode (data.value);
		}
		
		for (i = 0; i < authenticatedSafe.contentInfos.size (); i ++)
		{
			ContentInfo curr = (ContentInfo) authenticatedSafe.contentInfos.get (i);
			
			if (curr.content.value instanceof DataContent)
			{
				DataContent sc = (DataContent) curr.content.value;
				
				parseSafeContents (sc.value);
			}
			else if (curr.content.value instanceof EncryptedData)
			{
				EncryptedData ed = (EncryptedData) curr.content.value;
				
				// The algorithm OID chooses the cipher, and its PBE parameters supply the salt and
				// iteration count for the key.
				String algoOID = ed.encryptedContentInfo.contentEncryptionAlgorithm.oid.value;
				EncodableBase algoParams = ed.encryptedContentInfo.contentEncryptionAlgorithm.parameters;
				
				byte [] encdata = ed.encryptedContentInfo.encryptedContent.value;
				byte [] cbdata = decryptContent (encdata, algoOID, algoParams);

				parseSafeContents (cbdata);
			}
		}
	}
	
	private void parseSafeContents (byte [] bdata)
	{
		SafeContents bagSeq = new SafeContents ();
		
		bagSeq.decode (bdata);
		
		for (int i = 0; i < bagSeq.bags.size (); i ++)
		{
			SafeBag bag = (SafeBag) bagSeq.bags.get (i);
			
			if (bag.bagValue.value instanceof CertBag)
			{
				CertBag certBag = (CertBag) bag.bagValue.value;
				
				// Only certificate bags with this type id are kept; bags of any other type are
				// skipped without error.
				if (certBag.certId.value.equals ("1.2.840.113549.1.9.22.1"))
				{
					CertificateData certData = new CertificateData ();
					certData.decode (((OctetString) certBag.certValue.value).value);

					CertificateEntry entry = new CertificateEntry ();

					// The localKeyId links this certificate to the key bag that carries the same
					// id.
					entry.localKeyId = findAttribute (bag.bagAttributes.elements, "1.2.840.113549.1.9.21");
					entry.certificate = certData;

					certificates.add (entry);
				}
			}
			else if (bag.bagValue.value instanceof EncryptedPrivateKeyInfo)
			{
				KeyEntry entry = new KeyEntry ();
				
				entry.localKeyId = findAttribute (bag.bagAttributes.elements, "1.2.840.113549.1.9.21");
				entry.friendlyName = findAttribute (bag.bagAttributes.elements, "1.2.840.113549.1.9.20");
				// Kept encrypted; decryption waits until getPrivateKey is called for this entry.
				entry.encryptedKey = (EncryptedPrivateKeyInfo) bag.bagValue.value;
				
				entries.add (entry);
			}
		}
	}

	private String findAttribute (Vector attrSeq, String oid)
	{
		int i;

		for (i = 0; i < attrSeq.size (); i ++)
		{
			Attribute curr = (Attribute) attrSeq.get (i);
			
			// Only the first value of the first attribute with this OID is examined. If its tag
			// does not match the expected encoding, the search goes on to later attributes and
			// ends with "".
			if (curr.type.value.equals (oid))
			{
				EncodableBase attrValue = (EncodableBase) curr.values.elements.get (0);
				byte [] vdata = attrValue.contents;
				
				// Two attrs we care about are "localKeyID" and "friendlyName". They're
				// both encoded differently, unfortunately; localID is an OCTETSTRING and
				// friendly name is a BMPString.
				
				if (oid.equals ("1.2.840.113549.1.9.21") && attrValue.tag == 4)
				{
					// The key id bytes go through readUnsignedInt, and string concatenation turns
					// the result into decimal text; findEntry compares aliases against this text.
					return "" + ByteUtil.readUnsignedInt (vdata, 0, vdata.length);
				}
				else if (oid.equals ("1.2.840.113549.1.9.20") && attrValue.tag == 30)
				{
					return ByteUtil.bytesToString (attrValue.contents, "UTF-16BE");
				}
			}
		}
		
		return "";
	}

	private byte [] decryptContent (byte [] encdata, String algoOID, EncodableBase algoParams)
	{
		int keySize = 0;
		
		// The six OIDs map to key sizes in bits. Any other OID leaves keySize at 0, and the result
		// later becomes an empty array.
		if (algoOID.equals ("1.2.840.113549.1.12.1.1"))
		{
			keySize = 128;			
		}
		else if (algoOID.equals ("1.2.840.113549.1.12.1.2"))
		{
			keySize = 40;			
		}
		else if (algoOID.equals ("1.2.840.113549.1.12.1.3"))
		{
			keySize = 192;			
		}
		else if (algoOID.equals ("1.2.840.113549.1.12.1.4"))
		{
			keySize = 128;			
		}
		else if (algoOID.equals ("1.2.840.113549.1.12.1.5"))
		{
			keySize = 128;			
		}
		else if (algoOID.equals ("1.2.840.113549.1.12.1.6"))
		{
			keySize = 40;			
		}
		
		// The parameters are re-encoded and then decoded as PbeParameters to get the salt and the
		// iteration count.
		byte [] paramData = algoParams.getEncoded ();
		PbeParameters pbeParams = new PbeParameters ();
		
		pbeParams.decode (paramData);
		
		PbeKeyGenerator keyGenerator = new PbeKeyGenerator ();
		
		keyGenerator.setSalt (pbeParams.salt.value);
		keyGenerator.setHashAlgorithm ("SHA1");
		keyGenerator.setPassword (password);
		
		try
		{
			// For example, 40 bits gives a 5-byte key, and 192 bits gives a 24-byte key, which
			// makes TripleDesCipher use three separate key schedules. An 8-byte IV is derived for
			// every algorithm, though only the block ciphers use it.
			int keyBytes = keySize / 8;
			byte [] key = keyGenerator.deriveKey (pbeParams.iterations.value, keyBytes);
			byte [] IV = keyGenerator.deriveIv (pbeParams.iterations.value, 8);				
			
			byte [] result = null;
			
			// The first two OIDs use RC4, the next two Triple DES, and the last two RC2 with the
			// explicit key size.
			if (algoOID.equals ("1.2.840.113549.1.12.1.1") || 
				algoOID.equals ("1.2.840.113549.1.12.1.2"))
			{
				result = Rc4.crypt (encdata, key);
			}
			else if (algoOID.equals ("1.2.840.113549.1.12.1.3") || 
					 algoOID.equals ("1.2.840.113549.1.12.1.4"))
			{
				BlockCipher cipher = DigestUtils.getCipher ("3des");
				
				DigestUtils.setMode (cipher, 1);
				DigestUtils.setPadding (cipher, 1);
				
				BlockCipherTransform cipherSpec = cipher.init (key, IV);
								
				result = cipherSpec.process (encdata, 0, encdata.length);
			}
			else if (algoOID.equals ("1.2.840.113549.1.12.1.5") || 
					 algoOID.equals ("1.2.840.113549.1.12.1.6"))
			{
				BlockCipher cipher = DigestUtils.getCipher ("rc2");
				
				DigestUtils.setMode (cipher, 1);
				DigestUtils.setPadding (cipher, 1);
				DigestUtils.setKeySize (cipher, keySize);
				
				BlockCipherTransform cipherSpec = cipher.init (key, IV);
								
				result = cipherSpec.process (encdata, 0, encdata.length);
			}			
			else
			{
				result = ComponentBase.EMPTY_BYTES;
			}
			
			return result;
		}
		catch (Exception ex)
		{
			// Any exception during key derivation or decryption is reported with this single
			// wrong-password message.
			throw new ProtocolException (271, "Cannot open certificate store: The specified password is not correct.");
		}
		
	}
	
	private KeyEntry findEntry (String alias)
	{
		int i;
		
		for (i = 0; i < entries.size (); i ++)
		{
			KeyEntry entry = (KeyEntry) entries.get (i);				
			
			// Exact text match against the decimal id built by findAttribute; the first match
			// wins.
			if (entry.localKeyId.equals (alias))
				return entry;
		}
		
		return null;
	}
	
	@Override
	public boolean containsKey (String mAlias)
	{
		KeyEntry entry = findEntry (mAlias);
		
		return entry != null;
	}
	
	@Override
	public String getFriendlyName (String mAlias)
	{
		KeyEntry entry = findEntry (mAlias);
		
		return entry == null ? "" : entry.friendlyName;
	}
	
	@Override
	public PrivateKey getPrivateKey (String mAlias, String mPassword)
	{
		KeyEntry entry = findEntry (mAlias);
		
		if (entry == null)
		{
			// An unknown alias fails with the same code as a key that cannot be decoded.
			throw new ProtocolException (289, "Unable to parse private key");
		}

		try
		{
			PrivateKey result = null;

			byte [] keyInfoBytes = null;

			if (entry.encryptedKey != null)
			{
				String algoOID = entry.encryptedKey.algorithm.oid.value;
				EncodableBase algoParams = entry.encryptedKey.algorithm.parameters;

				byte [] encdata = entry.encryptedKey.encryptedData.value;
				keyInfoBytes = decryptContent (encdata, algoOID, algoParams);				
			}

			PrivateKeyInfo privKeyInfo = new PrivateKeyInfo ();

			privKeyInfo.decode (keyInfoBytes);

			// The key algorithm OID decides the key type; any OID other than the RSA and DSA ones
			// leaves result null.
			keyOid = privKeyInfo.privateKeyAlgorithm.oid.value;			

			if (keyOid.equals ("1.2.840.113549.1.1.1"))
			{
				RsaPrivateKey privKey = new RsaPrivateKey ();

				privKey.decode (privKeyInfo.privateKey.value);

				// Signum 1 reads each big-endian field as unsigned, so a set top bit does not make
				// the number negative.
				BigInteger modulus = new BigInteger (1, privKey.modulus.value);
				BigInteger publicExponent = new BigInteger (1, privKey.publicExponent.value);
				BigInteger privateExponent = new BigInteger (1, privKey.privateExponent.value);
				BigInteger primeP = new BigInteger (1, privKey.prime1.value);
				BigInteger primeQ = new BigInteger (1, privKey.prime2.value);
				BigInteger primeExponentP = new BigInteger (1, privKey.exponent1.value);
				BigInteger primeExponentQ = new BigInteger (1, privKey.exponent2.value);
				BigInteger crtCoefficient = new BigInteger (1, privKey.coefficient.value);
				
				RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec (modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);

				KeyFactory keyFactory = KeyFactory.getInstance ("RSA");

				result = keyFactory.generatePrivate (privSpec);				
			}
			else if (keyOid.equals ("1.2.840.10040.4.1"))
			{
				DsaParameters dsaParams = new DsaParameters ();

				// For DSA, p, q and g come from the algorithm parameters, while the private octets
				// hold only the integer x.
				dsaParams.decode (privKeyInfo.privateKeyAlgorithm.parameters.getEncoded ());

				Asn1Integer xval = new Asn1Integer ();

				xval.decode (privKeyInfo.privateKey.value);

				BigInteger X = new BigInteger (1, xval.value);
				BigInteger P = new BigInteger (1, dsaParams.p.value);
				BigInteger Q = new BigInteger (1, dsaParams.q.value);
				BigInteger G = new BigInteger (1, dsaParams.g.value);
				
				DSAPrivateKeySpec privSpec = new DSAPrivateKeySpec (X, P, Q, G);

				KeyFactory keyFactory = KeyFactory.getInstance ("DSA");

				result = keyFactory.generatePrivate (privSpec);				
			}

			return result;
		}
		catch (Exception ex)
		{
			throw new ProtocolException (289, "Unable to parse private key");
		}
	}

	@Override
	public PublicKey findPublicKey (String mAlias, byte [] thumb)
	{
		int i;
		CertificateEntry matching = null;
		
		for (i = 0; i < certificates.size (); i ++)
		{
			CertificateEntry entry = (CertificateEntry) certificates.get (i);				
			
			// The loop never stops early, so the last matching certificate wins. "*" matches every
			// entry and therefore selects the last one. Any other alias matches as a substring of
			// the subject.
			if (mAlias.equals ("*"))
				matching = entry;
			else if (getSubject (entry.certificate).indexOf (mAlias) > -1)
				matching = entry;
					
			// a matching thumbprint selects the entry as well
			if (ByteUtil.arraysEqual (thumb, getThumbprint (entry.certificate)))
				matching = entry;				
		}		
		
		// Null when nothing matched.
		return matching == null ? null : getPublicKey (matching.certificate);		
	}
	
}
