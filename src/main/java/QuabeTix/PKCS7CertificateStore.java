/*
 * Loads a PKCS #7 certificate bundle into the inherited certificates list and looks up entries by
 * alias or encoding. load may first read a file, strips one of two armor forms and base64-decodes
 * the body, then certificateFromBytes parses the SignedData and orderChain arranges the entries by
 * issuer links. getEntryByAlias fills a CredentialBundle from the chosen certificate. The static
 * helpers build or extend a SignedData container.
 */
package QuabeTix;

import java.io.File;
import java.util.Vector;

public class PKCS7CertificateStore extends CertificateStore2 implements KeyStoreAccess {

  protected PKCS7CertificateStore() {}

  @Override
  public void load(int storeType, byte[] privateKey, String password) {
    // store type 11: the data holds the name of the file to read
    if (storeType == 11) {
      String filename = StringUtil.bytesToString(privateKey);
      File savedFile = new File(filename);
      // A missing file fails with 303 before any read, and any read failure becomes 305; both
      // messages name only the file's last path element.
      if (!savedFile.exists()) throw new ProtocolException(303,
          "Could not open file (" + savedFile.getName() + ").");
      try {
        privateKey = KeyStoreUtil.readFile(filename);
      } catch (Exception e) {
        throw new ProtocolException(305,
            "Could not read file (" + savedFile.getName() + ").");
      }
    }
    byte[] beginFileDelimiter = StringUtil.toBytes("-----BEGIN PKCS7-----");
    byte[] endFileDelimiter = StringUtil.toBytes("-----END PKCS7-----");
    // The first armor form must start at byte 0. The body runs from after the begin marker and any
    // CR/LF bytes, so a 21-byte marker plus CRLF puts begin at 23, up to the last end marker.
    if (ByteBuilder.regionMatches(beginFileDelimiter, 0, privateKey, 0,
        beginFileDelimiter.length)) {
      int begin = beginFileDelimiter.length;
      while (begin < privateKey.length && (privateKey[begin] == 13 || privateKey[begin] == 10)) begin++;
      int last = ByteBuilder.lastIndexOf(privateKey, endFileDelimiter);
      if (last < 0) throw new ProtocolException(0,
          "Cannot find '-----END PKCS7-----' in the P7B file.");
      // last now points at the byte before the end marker, and trailing CR and LF are walked back,
      // so the range begin..last inclusive has no line break at either end.
      last--;
      while (last >= 0 && (privateKey[last] == 13 || privateKey[last] == 10)) last--;
      privateKey = StringUtil.base64Decode(StringUtil.copyRange(privateKey, begin, last - begin + 1));
    } else if (!StringUtil.isBinary(privateKey)) {
      String pk = StringUtil.bytesToString(privateKey);
      String begin = "-----BEGIN PKCS #7 SIGNED DATA-----";
      String end = "-----END PKCS #7 SIGNED DATA-----";
      int idx = pk.indexOf(begin);
      if (idx >= 0) {
        int i = pk.indexOf(end, idx);
        if (i > idx) {
          pk = pk.substring(idx + begin.length(), i);
          pk = pk.replace("\r", "");
          pk = pk.replace("\n", "");
          pk = pk.replace("\t", "");
          pk = pk.replace(" ", "");
          try {
            privateKey = StringUtil.decodeBase64(pk);
          } catch (Exception e) { /* ignore: assume it is binary */ }
        }
      }
    }

    // Input that matched neither armor form reaches the parser unchanged.
    certificateFromBytes(privateKey);
  }

  private void certificateFromBytes(byte[] privateKey) {
    ContentInfoCodec pkcs7 = new ContentInfoCodec();
    pkcs7.decode(privateKey);

    // Only SignedData content is accepted (error 271). Each of its certificates is appended to the
    // inherited list with its subject common name, and then the whole list is reordered.
    if (!(pkcs7.content.inner instanceof SignedData))
      throw new ProtocolException(271, "Blob is not a correct PKCS7 structure.");

    SignedData sigdata = (SignedData) pkcs7.content.inner;
    for (int i = 0; i < sigdata.certificates.getItemCount(); i++) {
      CertificateEntry entry = new CertificateEntry();
      entry.certificate = (TrustedCertEntry) (sigdata.certificates.getItem(i));
      entry.subjectName = getSubjectCommonName(entry.certificate);
      certificates.add(entry);
    }
    orderChain(certificates);
  }

  /**
   * Builds one chain around the first entry. The forward pass prepends the entry whose subject
   * common name equals the current issuer, and the backward pass appends entries issued by the
   * last one. For [A, B, C, D], where B issued A, C issued B and A issued D, the result is [C, B,
   * A, D]. Entries not linked into this chain are not put back into the list.
   */
  private void orderChain(Vector certificates) {
    if (certificates.size() <= 1) return;
    Vector chain = new Vector();
    CertificateEntry entry = (CertificateEntry) (certificates.get(0));
    certificates.removeElementAt(0);
    chain.add(entry);
    // traverse forward
    while (true) {
      entry = findChainNeighbor(entry, certificates, true);
      if (entry == null) break;
      chain.insertElementAt(entry, 0);
    }
    entry = (CertificateEntry) (chain.get(chain.size() - 1));
    // traverse backwards
    while (true) {
      entry = findChainNeighbor(entry, certificates, false);
      if (entry == null) break;
      chain.add(entry);
    }
    certificates.clear();
    for (int i = 0; i < chain.size(); i++) certificates.add(chain.get(i));
  }

  /**
   * Removes the match before returning it, so each entry is used at most once and both loops in
   * orderChain end, even for a self-issued certificate.
   */
  private CertificateEntry findChainNeighbor(CertificateEntry e, Vector certificates,
      boolean forward) {
    String name = getSubjectCommonName(e.certificate);
    String issuer = getIssuer(e.certificate);
    if (forward) {
      for (int i = 0; i < certificates.size(); i++) {
        CertificateEntry entry = (CertificateEntry) (certificates.get(i));
        String cn = getSubjectCommonName(entry.certificate);
        if (issuer.equals(cn)) {
          certificates.removeElementAt(i);
          return entry;
        }
      }
    } else {
      for (int i = 0; i < certificates.size(); i++) {
        CertificateEntry entry = (CertificateEntry) (certificates.get(i));
        // Going backward, the candidate's issuer is compared with the current entry's subject
        // common name.
        issuer = getIssuer(entry.certificate);
        if (name.equals(issuer)) {
          certificates.removeElementAt(i);
          return entry;
        }
      }
    }
    return null;
  }

  @Override
  public CredentialBundle getEntryByAlias(String aliasName, byte[] encoded) {
    CertificateEntry match = null;
    for (int i = 0; i < this.certificates.size(); i++) {
      CertificateEntry entry = (CertificateEntry) (this.certificates.get(i));
      String name = getSubjectCommonName(entry.certificate);
      if (aliasName.equals("*")
          || StringUtil.equalsIgnoreCase(name, aliasName)
          || StringUtil.equalsIgnoreCase(KeyStoreUtil.normalizeName(name),
              KeyStoreUtil.normalizeName(aliasName))
          || match == null
              && (name.toLowerCase().indexOf(aliasName.toLowerCase()) > -1
                  || KeyStoreUtil.normalizeName(name).toLowerCase().indexOf(
                      KeyStoreUtil.normalizeName(aliasName.toLowerCase())) > -1)
      ) {
        match = entry;
      }
      byte[] e = getEncoded(entry.certificate);
      if (StringUtil.bytesEqual(encoded, e)) match = entry;
    }
    CredentialBundle cb = new CredentialBundle();
    // A match fills the bundle from the certificate and also sets this.alias and
    // encodedCertificate; no match throws 272.
    if (match != null) {
      this.alias = getSubjectCommonName(match.certificate);
      encoded = getEncoded(match.certificate);
      cb.setPayload(encoded);
      cb.setNotBefore(getNotBefore(match.certificate));
      cb.setNotAfter(getNotAfter(match.certificate));
      cb.setExtensions(getExtensions(match.certificate));
      cb.setIssuer(getIssuer(match.certificate));
      cb.setIssuerRfc2253(getIssuerDisplay(match.certificate));
      cb.setEntryAlias(match.subjectName);
      cb.setKeyAlgorithm(getPublicKeyParameters(match.certificate));
      cb.setKeySize(getKeySize(match.certificate));
      cb.setSerialNumber(getSerialNumberHex(match.certificate));
      cb.setSignatureAlgorithm(getSignatureAlgorithm(match.certificate));
      cb.setSubject(this.alias);
      cb.setLabel(getSubjectCommonNameDisplay(match.certificate));
      cb.setMd5Thumbprint(KeyStoreUtil.fingerprint("MD5", encoded));
      cb.setSha1Thumbprint(KeyStoreUtil.fingerprint("SHA1", encoded));
      cb.setSha256Thumbprint(KeyStoreUtil.fingerprint("SHA256", encoded));
      cb.setVersion(getVersion(match.certificate));
      cb.setIssuerDN(match.issuerName);
      this.encodedCertificate = cb.getPayload();
    } else {
      throw new ProtocolException(272, "Cannot find specified certificate.");
    }
    return cb;
  }

  /**
   * The outer content type is the PKCS #7 signedData identifier and the encapsulated type is the
   * data identifier, with checks turned off on the encapsulated fields.
   */
  public static ContentInfoCodec createEmptySignedData() {
    ContentInfoCodec pkcs7 = new ContentInfoCodec();
    pkcs7.content = new NestedCodec();
    SignedData sigdata = new SignedData();
    pkcs7.content.inner = sigdata;
    sigdata.encapContent.contentType.oid = "1.2.840.113549.1.7.1";
    sigdata.encapContent.contentType.setCheckEnabled(false);
    sigdata.encapContent.content.setCheckEnabled(false);
    pkcs7.contentType.oid = "1.2.840.113549.1.7.2";
    return pkcs7;
  }

  /**
   * Creates the nested content and SignedData only when they are missing, using the same
   * encapsulated settings as createEmptySignedData but leaving the outer content type untouched.
   * The value is then parsed into a TrustedCertEntry and appended.
   */
  public static void addCertificate(ContentInfoCodec pkcs7, byte[] value) {
    if (pkcs7.content == null) pkcs7.content = new NestedCodec();
    SignedData sigdata = (SignedData) pkcs7.content.inner;
    if (sigdata == null) {
      sigdata = new SignedData();
      pkcs7.content.inner = sigdata;
      sigdata.encapContent.contentType.oid = "1.2.840.113549.1.7.1";
      sigdata.encapContent.contentType.setCheckEnabled(false);
      sigdata.encapContent.content.setCheckEnabled(false);
    }
    TrustedCertEntry choice = new TrustedCertEntry();
    choice.parse(value);
    sigdata.certificates.addItem(choice);
  }

}
