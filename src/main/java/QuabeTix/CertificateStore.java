/*
 * Wraps a java.security.KeyStore opened either from a file path (store types 2 and 4) or from
 * in-memory bytes that may be base64 text (types 3 and 5); most overridden methods hand store
 * types 6 and above to the base class. load opens the store and records its type, data and
 * password. Lookups go through findCertificate, which scans the aliases, and toCertificateInfo,
 * which copies the match into a CredentialBundle and caches it in the certificate field. delete
 * and setKeyEntry change the store, but saveStore writes the result back only for in-memory types.
 * When no store is open, several methods fall back to the single cached certificate.
 */
package QuabeTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Certificate store backed by a Java KeyStore; store types 6 and above
 * are handled by the base class.
 */
public class CertificateStore extends CertificateStore2 implements KeyStoreAccess
{
  //KeyStore
  private KeyStore keyStore = null;
  /**
   * Cached certificate. It is set by setCertificate, lazily by getCertificate, or by
   * toCertificateInfo, and cleared by close; without a loaded store, findCertificate and
   * listAliases work only from it.
   */
  private X509Certificate certificate = null;
  protected String storeName = "";
  /**
   * Used only by getPrivateKey to unlock key entries; an empty value unlocks with an empty char
   * array.
   */
  private String keyPassword = "";

  /**
   * Store data recorded at the last successful load: the file path bytes for types 2 and 4, the
   * decoded store bytes for types 3 and 5. saveStore replaces it after changes, and each
   * CertHandle built here receives it.
   */
  private byte[] storeData2 = CertificateStore.EMPTY_BYTES;
  private Vector certificates2 = new Vector();

  @Override
  public void onFinished(boolean force)
  {
    // Only a forced finish closes the store; a normal finish keeps it open for further calls.
    if (force)
      close();

    super.onFinished(force);
  }

  public void setKeyPassword(String value)
  {
    keyPassword = value;
  }

  @Override
  public X509Certificate getCertificate()
  {
    // Parses encodedCertificate, which getEntryByAlias fills, at most once; later calls return the
    // cached object until close or setCertificate replaces it.
    if (certificate == null && encodedCertificate != null &&
        encodedCertificate.length > 0)
        certificate = KeyStoreUtil.parseCertificate(encodedCertificate);
    return certificate;
  }

  @Override
  public void setCertificate(X509Certificate value)
  {
    certificate = value;
  }

  @Override
  public int getKeyType()
  {
    // For keystore-backed types the result is -1 while a certificate is cached and 0 otherwise.
    if (storeType >= 6)
      return super.getKeyType();

    if (certificate != null)
      return -1;
    return 0;
  }

  @Override
  public CertHandle[] getCertificateChain(String password)
  {
    if (storeType >= 6)
      return super.getCertificateChain(password);
    Vector certs = new Vector();
    // The argument is handed to getCertificates, which uses it as a keystore alias, so this is
    // that alias's chain; a null chain or a failure yields an empty array.
    Certificate[] certs2 = getCertificates(password);
    for (int i = 0; certs2 != null && i < certs2.length; i++)
    {
      Certificate cert = certs2[i];
      if (cert instanceof X509Certificate)
      {
        // Each handle names its certificate by subject DN and carries the store type, recorded
        // data and load password of this store.
        certs.add(new CertHandle(storeType, storeData2, this.password,
          ((X509Certificate)cert).getSubjectDN().getName()));
      }
    }
    return (CertHandle[])certs.toArray(new CertHandle[0]);
  }

  @Override
  public void load(int storeType, byte[] storeData, String password)
  {
    if (storeType >= 6)
    {
      super.load(storeType, storeData, password);
      return;
    }

    // Closing first means a failed load leaves no store open instead of the previous one.
    close();

    // Types 0 and 1 have no Java implementation and fail with code 702.
    if (storeType < 2)
    {
      String msg = "Functionality not available: cannot open " +
        "certificate store type \"" + storeType + "\" in Java.";

      throw new ProtocolException(702, msg);
    }

    InputStream is = null;
    switch (storeType)
    {
      case 2:
      case 4:
        try
        {
          is = new FileInputStream(StringUtil.bytesToString(storeData));
        }
        catch(Exception ex)
        {
          String msg = "Cannot open certificate store: " +
            ProtocolException.describe(ex);
          throw new ProtocolException(271, msg);
        }
        break;
      case 3:
      case 5:
        // Raw store bytes are accepted as they are; base64 text is decoded first, and the decoded
        // bytes are what storeData2 keeps.
        if (StringUtil.isBase64(storeData))
          storeData = StringUtil.base64Decode(storeData);

        is = new ByteArrayInputStream(storeData);
        break;
    }
    try
    {
      keyStore = KeyStoreUtil.createKeyStore(storeType, defaultPassword);
      char[] pwd = null;

      if (password != null && password.length() > 0)
      {
        pwd = password.toCharArray();
      }
      else
      {
        // Types 2 and 3 refuse a null or empty password before loading; types 4 and 5 load with a
        // null password instead. The ProtocolException thrown here is caught below and rethrown as
        // 271 with the described message.
        if (storeType == 2 || storeType == 3)
        {
          String msg = "Cannot open PFX files using empty passwords: " +
            "this functionality is unavailable when using JDK-provided " +
            "keystores.";
          throw new ProtocolException(271, msg);
        }
      }

      keyStore.load(is, pwd);
    }
    catch (Exception ex)
    {
      String msg = "Cannot open certificate store: " +
        ProtocolException.describe(ex);
      throw new ProtocolException(271, msg);
    }
    finally
    {
      // The input stream is closed after both success and failure; errors while closing are
      // ignored.
      try
      {
        if (is != null)
          is.close();
      }
      catch(IOException ex0)
      {
      }
    }
    // These fields change only after the keystore has loaded; on failure they keep their earlier
    // values while keyStore stays null.
    this.storeType = storeType;
    this.storeData2 = storeData;
    this.password = password;
    this.defaultPassword = defaultPassword;
  }

  @Override
  public CredentialBundle getEntryByAlias(String hostAlias, byte[] encoded)
  {
    // Set before the branch so that the base class, getCertificate and the later exports all see
    // this alias and certificate.
    this.alias = hostAlias;
    this.encodedCertificate = StringUtil.fromPem(encoded, "CERTIFICATE");
    if (storeType >= 6)
      return super.getEntryByAlias(hostAlias, encoded);
    // hostAlias is matched as a subject substring, not as a keystore alias, and the encoded
    // argument serves as the thumbprint.
    return toCertificateInfo(findCertificate("", "",
            hostAlias, encoded));
  }

  /**
   * Returns the first X.509 entry matching issuer plus serial number (when both are given), else a
   * subject substring, or the thumbprint bytes; it returns null only for the early cases and
   * throws 272 when a scan finds nothing.
   */
  public X509Certificate findCertificate(
      String issuer, String serialNumber,
      String subjectContains, byte[] thumbprintSha1)
  {
    if (keyStore == null)
    {
      // Without a store, only the cached certificate can match, and only when its subject name
      // equals the text exactly and no other criterion is set.
      if (certificate != null && certificate.getSubjectDN().
          getName().equals(subjectContains) && issuer.length() == 0 &&
          serialNumber.length() == 0 && thumbprintSha1.length == 0)
        return certificate;
      return null;
    }

    // With no usable criterion the method returns null rather than throwing; issuer and serial
    // number count only when both are present.
    if ((issuer == null || issuer.length() == 0 ||
         serialNumber == null || serialNumber.length() == 0) &&
        (subjectContains == null || subjectContains.length() == 0) &&
        (thumbprintSha1 == null || thumbprintSha1.length == 0))
      return null;

    // Both this text and each entry's subject are normalized and lowercased, so the substring test
    // ignores case.
    if (subjectContains != null)
      subjectContains = KeyStoreUtil.normalizeDn(subjectContains).toLowerCase();

    try
    {
      for (Enumeration<String> e = keyStore.aliases();
        e.hasMoreElements();)
      {
        String alias = e.nextElement();

        // Aliases that are neither key nor certificate entries are skipped.
        if (!keyStore.isKeyEntry(alias) &&
            !keyStore.isCertificateEntry(alias))
          continue;
        Certificate cert = keyStore.getCertificate(alias);

        if (cert == null || !(cert instanceof X509Certificate))
          continue;

        X509Certificate xC = (X509Certificate)cert;

        // Issuer must equal getIssuerDN().toString() and the serial number must be given in the
        // lowercase hex of toString(16); for example serial 255 must be passed as "ff".
        if (issuer != null && issuer.length() > 0 &&
            serialNumber != null && serialNumber.length() > 0)
        {
          if (issuer.equals(xC.getIssuerDN().toString()))
          {
            if (serialNumber.equals(xC.getSerialNumber().toString(16)))
              return xC;
          }
        }
        else
        {
          if (subjectContains != null && subjectContains.length() > 0)
          {
            // "*" returns the first X.509 entry in alias order.
            if (subjectContains.equals("*"))
              return xC;
            String subject = KeyStoreUtil.normalizeDn(xC.getSubjectDN().
                toString()).toLowerCase();
            if (subject.indexOf(subjectContains) >= 0)
              return xC;
          }
        }
        // These two thumbprint comparisons run for each entry, whichever criteria were given
        // above.
        if (StringUtil.bytesEqual(StringUtil.encode(7, xC.getEncoded()), thumbprintSha1))
          return xC;

        if (ByteBuilder.equalsArray(xC.getEncoded(), thumbprintSha1))
          return xC;
      }
    }
    catch (Exception ex)
    {
      String msg = "Cannot find specified certificate: " +
        ProtocolException.describe(ex);
      throw new ProtocolException(272, msg);
    }
    // Reached when no entry matched, so the null checks in callers cover only the early returns.
    throw new ProtocolException(272, "Cannot find specified certificate.");
  }

  /**
   * Also replaces the cached certificate, which becomes null when foundCert is null; a null input
   * yields an empty bundle.
   */
  private CredentialBundle toCertificateInfo(X509Certificate foundCert)
  {
    certificate = foundCert;
    CredentialBundle i = new CredentialBundle();

    if (foundCert == null)
      return i;

    // Encoded.
    byte[] encoded = CertificateStore.EMPTY_BYTES;
    try
    {
      // An encoding failure leaves empty bytes, and the thumbprints are then computed over those.
      encoded = foundCert.getEncoded();
    }
    catch(Exception ex)
    {
    }
    i.setPayload(encoded);

    // Hash(es).
    i.setMd5Thumbprint(KeyStoreUtil.fingerprint("", encoded));
    i.setSha1Thumbprint(KeyStoreUtil.fingerprint("SHA1", encoded));
    i.setSha256Thumbprint(KeyStoreUtil.fingerprint("SHA256", encoded));

    //dates.
    i.setNotBefore(DateTime.formatDate(
        foundCert.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
    i.setNotAfter(DateTime.formatDate(
        foundCert.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));

    // Extensions.
    Vector exes = new Vector();
    // Critical extensions are added first, flagged true, then non-critical ones, flagged false.
    Set set = foundCert.getCriticalExtensionOIDs();
    if (set != null)
    {
      for (Iterator it = set.iterator(); it.hasNext(); )
      {
        String s = (String)it.next();
        exes.add(new NamedBytes(s, KeyStoreUtil.extensionValue(foundCert.getExtensionValue(s)), true));
      }
    }
    set = foundCert.getNonCriticalExtensionOIDs();
    if (set != null)
    {
      for (Iterator it = set.iterator(); it.hasNext(); )
      {
        String s = (String)it.next();
        exes.add(new NamedBytes(s, KeyStoreUtil.extensionValue(foundCert.getExtensionValue(s)), false));
      }
    }
    i.setExtensions(exes);

    i.setIssuer(foundCert.getIssuerDN().toString());
    i.setIssuerRfc2253(foundCert.getIssuerX500Principal().getName("RFC2253"));
    if (keyStore != null)
    {
      try
      {
        // The alias comes from getCertificateAlias; for a provider whose name is empty, the first
        // alias in enumeration order replaces it. Any failure leaves the alias unset.
        i.setEntryAlias(keyStore.getCertificateAlias(foundCert));

        if (keyStore.getProvider() != null &&
            "".equals(keyStore.getProvider().getName()))
        {
          for (Enumeration<String> e = keyStore.aliases();
            e.hasMoreElements();)
          {
            i.setEntryAlias(e.nextElement());
            break;
          }
        }
      }
      catch(Exception ex0)
      {
      }
    }

    byte[] privateExp = CertificateStore.EMPTY_BYTES;

    PublicKey publicKey = foundCert.getPublicKey();
    if (publicKey != null)
      publicKey.getEncoded();

    i.setKeyAlgorithm(publicKey == null ? "" : publicKey.getAlgorithm());

    publicKey = foundCert.getPublicKey();

    if (publicKey instanceof RSAPublicKey)
    {
      // Key size is the bit length of the RSA modulus (for example 2048) or of the DSA public
      // value Y; other algorithms report 0.
      i.setKeySize(((RSAPublicKey)publicKey).getModulus().bitLength());
    }
    else if (publicKey instanceof DSAPublicKey)
    {
      i.setKeySize(((DSAPublicKey)publicKey).getY().bitLength());
    }
    else
      i.setKeySize(0);

    // A negative serial is reread as unsigned: -1 gives toByteArray() = {0xff}, and BigInteger(1,
    // {0xff}) = 255, reported as "ff".
    if (foundCert.getSerialNumber().signum() < 0) // can be negative.
    {
      BigInteger bi = new BigInteger(1, foundCert.getSerialNumber().
              toByteArray());
      i.setSerialNumber(bi.toString(16));
    }
    else
      i.setSerialNumber(foundCert.getSerialNumber().toString(16));
    i.setSignatureAlgorithm(foundCert.getSigAlgName());
    i.setSubject(foundCert.getSubjectDN().toString());
    // The label is the RFC 2253 form of the subject, while subject uses getSubjectDN().toString().
    i.setLabel(foundCert.getSubjectX500Principal().getName("RFC2253"));

    i.setVersion(Integer.toString(foundCert.getVersion()));

    return i;
  }

  @Override
  public String getPublicKeyPem(String serial, byte[] payload)
  {
    if (storeType >= 6)
      return super.getPublicKeyPem(serial, payload);

    // serial is used as the subject substring and payload as the thumbprint; a null result gives a
    // PEM wrapping of empty bytes.
    X509Certificate cert = findCertificate("", "", serial, payload);

    byte[] rawKey = CertificateStore.EMPTY_BYTES;
    PublicKey key = cert == null ? null :
        cert.getPublicKey();
    if (key != null)
      rawKey = key.getEncoded();

    return StringUtil.bytesToString(StringUtil.toPem(rawKey, "PUBLIC KEY"));
  }

  /**
   * Without a store, the enumeration yields Certificate objects rather than alias strings;
   * enumerate accepts both.
   */
  public Enumeration listAliases() throws KeyStoreException
  {
    if (keyStore != null)
      return keyStore.aliases();

    Vector temp = new Vector();
    if (certificate != null)
      temp.addElement(certificate);
    return temp.elements();
  }

  public Certificate getCertificateByAlias(String alias) throws KeyStoreException
  {
    if (keyStore != null)
      return keyStore.getCertificate(alias);

    return null;
  }

  @Override
  public String getPassword(String hostAlias)
  {
    if (storeType >= 6)
      return super.getPassword(hostAlias);

    try
    {
      // Returns the alias under which the certificate stored at hostAlias is found, or null when
      // no store is open or the lookup fails.
      if (keyStore != null)
        return keyStore.getCertificateAlias(keyStore.getCertificate(hostAlias));
    }
    catch(Exception ex0)
    {
    }

    return null;
  }

  @Override
  public boolean hasPrivateKey(String hostAlias)
  {
    if (storeType >= 6)
      return super.hasPrivateKey(hostAlias);

    try
    {
      // Any exception, including the one raised when no store is loaded, yields false.
      return keyStore.isKeyEntry(hostAlias);
    }
    catch (Exception ex)
    {
    }
    return false;
  }

  @Override
  public PrivateKey getPrivateKey(String hostAlias)
  {
    if (storeType >= 6)
      return super.getPrivateKey(hostAlias);

    try
    {
      // A missing alias or a non-key entry returns null before any password is used.
      if (hostAlias == null || hostAlias.length() <= 0 ||
          !keyStore.isKeyEntry(hostAlias))
        return null;

      char[] pwd = CertificateStore.EMPTY_CHARS;
      if (keyPassword != null && keyPassword.length() > 0)
        pwd = keyPassword.toCharArray();
      return (PrivateKey)keyStore.getKey(hostAlias, pwd);
    }
    catch(UnrecoverableKeyException uex)
    {
      // A wrong key password raises 289 only for types 4 and 5; for other types the method returns
      // null.
      if (storeType == 4 || storeType == 5)
      {
        String msg = "Error decoding key: The specified password is not " +
                "correct. KeyPassword mismatched. " + uex.getMessage();
        throw new ProtocolException(289, msg);
      }
    }
    catch (Exception ex)
    {
    }
    return null;
  }

  @Override
  public String getPrivateKeyPem(String hostAlias)
  {
    // Null when there is no key or when encoding fails.
    PrivateKey key = getPrivateKey(hostAlias);
    try
    {
      byte[] rawKey = CertificateStore.EMPTY_BYTES;
      if (key != null)
        return StringUtil.bytesToString(StringUtil.toPem(key.getEncoded(), "PRIVATE KEY"));
    }
    catch (Exception ex1)
    {
    }
    return null;
  }

  @Override
  public void enumerate(CertificateManager r) throws Exception
  {
    if (storeType >= 6)
    {
      super.enumerate(r);
      return;
    }

    Enumeration list = listAliases();
    while (list.hasMoreElements())
    {
      Object alias = list.nextElement();
      // Keystore aliases are resolved to certificates, while cached certificates are used as they
      // are; non-X.509 entries are skipped.
      Certificate obj = alias instanceof Certificate ? (Certificate)alias : getCertificateByAlias((String)alias);

      if (!(obj instanceof X509Certificate))
        continue;

      X509Certificate cert = (X509Certificate)obj;
      // Without a store the handle is built from the encoded bytes; otherwise it is built as in
      // getCertificateChain.
      CertHandle handle = keyStore == null ? new CertHandle(cert.getEncoded()) :
         new CertHandle(storeType, storeData2, password, cert.getSubjectDN().getName());

      r.notifyCertList(handle.getEncoded(), handle.getSubjectName(),
          handle.getIssuerName(), handle.getSerialNumber(), handle.hasPrivateKey());
    }
  }

  @Override
  public Certificate[] getCertificates(String subject)
  {
    if (storeType >= 6)
      return super.getCertificates(subject);

    try
    {
      // subject is used as the keystore alias; the result is null when there is no chain or no
      // store.
      return keyStore.getCertificateChain(subject);
    }
    catch(Exception ex0)
    {
    }
    return null;
  }

  @Override
  public void delete(String password)
  {
    if (storeType >= 6)
    {
      super.delete(password);
      return;
    }

    try
    {
      // The argument is the alias of the entry to delete; null skips the deletion, but the store
      // is still saved.
      if (password != null)
        keyStore.deleteEntry(password);

      saveStore();
      return;
    }
    catch (Exception e)
    {
      String msg = "Cannot delete certificate: " + ProtocolException.describe(e);
      throw new ProtocolException(287, msg);
    }
  }

  private void saveStore()
  {
    if (keyStore == null)
      return;
    OutputStream os = null;
    try
    {
      // An empty load password is passed to store as null.
      char[] password = this.password != null &&
        this.password.length() > 0 ?
        this.password.toCharArray() : null;
      switch (storeType)
      {
        // File-based stores are not written back.
        case 2:
        case 4:
          return;
        case 3:
        case 5:
          // In-memory stores are serialized to a byte buffer.
          os = new ByteArrayOutputStream();
          break;
      }
      keyStore.store(os, password);
      if (storeType == 3 || storeType == 5)
        storeData2 = ((ByteArrayOutputStream)os).toByteArray();
    }
    catch(Exception e)
    {
      String msg = "Cannot modify cert store: " + ProtocolException.describe(e);
      throw new ProtocolException(304, msg);
    }
    finally
    {
      try
      {
        if (os != null)
          os.close();
      }
      catch(Exception ex0)
      {
      }
    }
  }

  @Override
  public void setKeyEntry(String alias, Certificate certificate, PrivateKey privateKey,
    String pkPassword, Certificate[] certChain)
  {
    if (storeType >= 6)
    {
      throw new ProtocolException(282, "Cannot add certificate to store: PEMKey and PublicKey " +
        "certificate stores cannot be modified.");
    }

    try
    {
      // Without a private key a trusted certificate entry is stored and pkPassword and certChain
      // are ignored; with one, pkPassword must be non-null.
      if (privateKey == null)
        keyStore.setCertificateEntry(alias, certificate);
      else
        keyStore.setKeyEntry(alias, privateKey, pkPassword.toCharArray(),
          certChain);

      saveStore();
      return;
    }
    catch (Exception e)
    {
      String msg = "Cannot add certificate to store: " + ProtocolException.describe(e);
      throw new ProtocolException(282, msg);
    }
  }

  @Override
  public void close()
  {
    // storeType, storeData2 and password are left as they are.
    keyStore = null;
    certificate = null;
    storeName = "";
  }

  @Override
  public PublicKey getPublicKey(String subject, byte[] payload)
  {
    if (storeType >= 6)
      return super.getPublicKey(subject, payload);

    // The arguments are ignored; the cached certificate's key, or null, is returned.
    return certificate != null ? certificate.getPublicKey() : null;
  }

  public byte[] exportPfx(String password)
  {
    // password must be non-null; it protects both the key entry and the exported file.
    char[] pwd = password.toCharArray();
    KeyStore ks = null;
    ByteArrayOutputStream os = null;
    try
    {
      // A fresh type 2 keystore is built in memory; load(null, null) makes it empty.
      ks = KeyStoreUtil.createKeyStore(2, defaultPassword);

      ks.load(null, null);
      // Looks up the certificate by the alias field that getEntryByAlias set, used as a subject
      // substring; failures here surface as 288.
      X509Certificate cert = findCertificate("", "", alias, EMPTY_BYTES);
      String publicAlias = getAliasOf(cert);
      PrivateKey privateKey = getPrivateKey(publicAlias);
      Certificate[] chain = getCertificates(publicAlias);
      // The entry is stored under the certificate's subject DN string, with the private key and
      // chain taken from the source alias.
      ks.setKeyEntry(cert.getSubjectDN().toString(), privateKey, pwd, chain);
      os = new ByteArrayOutputStream();
      ks.store(os, pwd);
      return os.toByteArray();
    }
    catch(Exception e1)
    {
      String msg = "Cannot export PFX certificate: " +
          ProtocolException.describe(e1);
      throw new ProtocolException(288, msg);
    }
    finally
    {
      try
      {
        if (os != null)
          os.close();
      }
      catch(IOException ex0)
      {
      }
    }
  }

  public String exportCertificatePem()
  {
    X509Certificate cert = findCertificate("", "", alias, EMPTY_BYTES);
    if (cert != null)
    {
      try
      {
        return StringUtil.bytesToString(StringUtil.toPem(cert.getEncoded(), "CERTIFICATE"));
      }
      catch (Exception e)
      {
        String msg = "Cannot export certificate: " + ProtocolException.describe(e);
        throw new ProtocolException(288, msg);
      }
    }
    // Reached when findCertificate returns null.
    throw new ProtocolException(288, "Cannot export certificate.");
  }

  public String exportKey()
  {
    X509Certificate cert = findCertificate("", "", alias, EMPTY_BYTES);
    if (cert != null)
    {
      try
      {
        // Any failure or an empty PEM falls through to the 288 error below.
        String pem = getPrivateKeyPem(getAliasOf(cert));
        if (!StringUtil.isNullOrEmpty(pem))
          return pem;
      }
      catch(Exception e1)
      {
      }
    }
    throw new ProtocolException(288, "Cannot export key.");
  }

  /**
   * Resolves the alias as toCertificateInfo does; it returns "" when no store is open or the
   * lookup fails.
   */
  private String getAliasOf(X509Certificate cert)
  {
    String publicAlias = "";
    try
    {
      if (keyStore != null)
      {
        publicAlias = keyStore.getCertificateAlias(cert);
        if (keyStore.getProvider() != null &&
            "".equals(keyStore.getProvider().getName()))
        {
          for (Enumeration<String> e = keyStore.aliases();
            e.hasMoreElements();)
          {
            publicAlias = e.nextElement();
            break;
          }
        }
      }
    }
    catch(Exception ex0)
    {
    }
    return publicAlias;
  }
}
