package ZenreZa;

/** PKCS#7 data content: an OCTET STRING. */
class DataContent extends OctetString {
}
