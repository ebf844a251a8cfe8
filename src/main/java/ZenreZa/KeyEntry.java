/*
 * A plain holder with no logic; its fields stay null until assigned.
 */
package ZenreZa;

/** A PKCS#12 key bag: its key, still encrypted, and the attributes that name it. */
class KeyEntry {

  String localKeyId;
  String friendlyName;
  EncryptedPrivateKeyInfo encryptedKey;
}
