/*
 * Holds certificates and at most one key read from a single store image, and answers lookups
 * against them. load records the password and type, then parseStore turns PEM blocks, raw DER, SSH
 * public keys, XML key values or a BCFKS container into CertificateEntry items in certificates and
 * a KeyHolder in key. When a private key arrives without any certificate, it generates a
 * self-signed certificate for it. findEntry picks a certificate by thumbprint, by issuer and
 * serial, or by subject text, and stores the chosen payload in encodedCertificate and the subject
 * in alias, which getCertificate and getPassword later return. The chain, PEM and key accessors
 * read the same shared fields, and encodeOpenSshKey with deriveBcryptKey writes a key out in the
 * openssh-key-v1 layout.
 */
package QuabeTix;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class CertificateStore2 extends ProviderSettings implements KeyStoreAccess {

    /**
     * Passed only to KeyStoreUtil.buildKeyHolder as its second argument, separately from the load
     * password that decrypts store data.
     */
    protected String defaultPassword = "";
    /**
     * CertificateEntry items in load order; load does not clear this list, so a second load
     * appends to what the first one found.
     */
    protected Vector certificates = new Vector();
    /**
     * Formatted subject of the certificate last chosen by findEntry; getPassword returns it, and
     * it stays empty until a certificate is chosen.
     */
    protected String alias = "";
    protected int storeType = 0;
    /**
     * Copy of the bytes given to load; parsing works on the caller's array, not on this field.
     */
    protected byte[] storeData = EMPTY_BYTES;
    protected String password = "";
    /**
     * Bytes of a bare public key: decoded base64, raw SSH data or PEM text, depending on the
     * branch that set it. When non-empty, findEntry describes this key instead of any certificate.
     */
    protected byte[] publicKeyData = EMPTY_BYTES;
    /**
     * Payload of the last bundle returned by findEntry, which getCertificate parses.
     */
    protected byte[] encodedCertificate = EMPTY_BYTES;
    /**
     * Key attributes, taken from a type 18/19 store or from the BCFKS key chosen in findEntry;
     * later loads and lookups replace the table rather than merge into it.
     */
    protected Hashtable attributes = new Hashtable();
    /**
     * Set only for store types 20 and 21; findEntry uses it to switch key to the one matching the
     * chosen certificate.
     */
    private CertificateSelector bcfksStore = null;
    /**
     * The store's single key; each key block parsed overwrites it, so the last one wins.
     */
    protected KeyHolder key = null;

    protected CertificateStore2() {
        super(new Object());
    }

    /**
     * Must run before any lookup. password is set before parsing because parseStore reads
     * this.password to choose PRIVATE or PUBLIC for unlabeled blocks and to decrypt key data.
     */
    @Override
    public void load(int storeType, byte[] data, String password) {
        this.password = password;
        this.storeType = storeType;
        storeData = StringUtil.copyBytes(data);
        parseStore(storeType, data);
    }

    /**
     * Fills the certificates and the key from one store image. The file types read their file
     * first. Blank input leaves the store empty without error.
     */
    private void parseStore(int type, byte[] data) {
        RegexMatcher match;
        String text = StringUtil.bytesToString(data);
        byte[] content = data;
        // The file types are given by their path: the file is read first (CertHandle(String) gives
        // type 8 the encoded text itself). content keeps its bytes for the binary branches below.
        if ((type == 6 || type == 8 || type == 13 || type == 14 || type == 16 || type == 18 || type == 20) && new java.io.File(text).isFile()) {
            content = KeyStoreUtil.readFile(text);
            text = StringUtil.bytesToString(content);
        }
        // Blank text, including a file whose contents read as blank, ends parsing before any type
        // checks, so no type raises an error for empty input.
        if (StringUtil.isBlank(text)) {
            return;
        }
        boolean xmlStore = false;
        // Types 14 to 21 are kept out of PEM handling: their text is neither normalized nor
        // matched against the PEM pattern.
        if (type == 18 || type == 19 || type == 16 || type == 17 || type == 14 || type == 15 || type == 20 || type == 21) {
            xmlStore = true;
        }
        // Single-line non-XML input is rebuilt by normalizePem; an empty result leaves the text as
        // it was read.
        if (!(xmlStore || text.contains("\n"))) {
            String newText = KeyStoreUtil.normalizePem(text);
            if (newText.length() > 0) {
                text = newText;
            }
        }
        // Certificate count before this parse, compared at the end to tell whether this image
        // added any certificate.
        int certs = this.certificates.size();
        if (xmlStore) {
            // XML types are not matched against the PEM pattern; they get a matcher over an empty
            // pattern and null input.
            match = new RegexMatcher("", null);
        } else {
            match = KeyStoreUtil.pemPattern.matcher(text);
        }
        // Each PEM block is handled in turn: group 3 gives the label, group 5 the name, group 7
        // the encoding, group 8 the headers and group 9 the base64 body.
        if (match.hasMatch()) {
            do {
                String derData = match.group(0);
                String type2 = match.group(3);
                String name = match.group(5);
                String encType = match.group(7);
                String headers = match.group(8);
                String text2 = match.group(9);
                // A block without a label is refused for types 6 to 9. For types 10 and 13, the
                // name becomes "SSH2 " plus the encoding read from the block. For every type, the
                // encoding is then set from whether a load password was given.
                if (type2 == null || type2.length() == 0) {
                    switch (type) {
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            throw new ProtocolException(271, "Cannot open certificate store: public key encoding method is unknown.");
                        case 10:
                        case 13:
                            name = "SSH2 " + encType;
                            break;
                    }
                    if (this.password != null && this.password.length() > 0) {
                        encType = "PRIVATE";
                    } else {
                        encType = "PUBLIC";
                    }
                }
                // Any block whose label is missing or is not CERTIFICATE is treated as a key. Only
                // an encoding of PUBLIC also stores the decoded body in publicKeyData.
                if (type2 == null || !type2.equalsIgnoreCase("CERTIFICATE")) {
                    if (StringUtil.textEquals(encType, "PUBLIC")) {
                        this.publicKeyData = StringUtil.decodeBase64(text2);
                    }
                    this.key = parseKeyFromString(text2, this.password, headers, encType, name, this.defaultPassword);
                } else {
                    // Certificate bodies are base64-decoded, passed through toDer and appended
                    // together with their formatted subject.
                    CertificateEntry entry = new CertificateEntry();
                    entry.certificate = certificateFromBytes(KeyStoreUtil.toDer(StringUtil.decodeBase64(text2)));
                    entry.subjectName = getSubjectCommonName(entry.certificate);
                    this.certificates.add(entry);
                }
            } while (match.find());
        } else {
            // No PEM block was found, so the binary types below work on content, the raw bytes,
            // rather than on the decoded text.
            if (type == 8 || type == 9) {
                try {
                    CertificateEntry entry2 = new CertificateEntry();
                    entry2.certificate = certificateFromBytes(KeyStoreUtil.toDer(content));
                    entry2.subjectName = getSubjectCommonName(entry2.certificate);
                    this.certificates.add(entry2);
                } catch (ProtocolException e) {
                    throw new ProtocolException(e, 271, "Invalid certificate.");
                }
            } else if (type == 13 || type == 10) {
                // publicKeyData defaults to the whole input; when the SSH pattern matches, group 6
                // is base64-decoded and used instead.
                RegexMatcher sshMatch = KeyStoreUtil.sshPattern.matcher(text);
                this.publicKeyData = content;
                if (sshMatch.hasMatch()) {
                    this.publicKeyData = StringUtil.decodeBase64(sshMatch.group(6));
                }
                this.key = parseKey(this.publicKeyData, "", "", "PUBLIC", "SSH2 PUBLIC", this.defaultPassword);
            } else if (type == 14 || type == 15) {
                KeyContainer kh2 = new KeyContainer();
                // Decoding uses the load password; the resulting holder is built with
                // defaultPassword.
                KeyStoreUtil.readEncryptedInto(kh2, text, this.password);
                this.key = KeyStoreUtil.buildKeyHolder(kh2, this.defaultPassword);
            } else if (type == 16 || type == 17) {
                // Only text naming one of these three XML elements is parsed. parseXmlKeys appends
                // certificates straight to this.certificates, and the first key it collects
                // becomes this.key.
                if (text.indexOf("DSAKeyValue") >= 0 || text.indexOf("RSAKeyValue") >= 0 || text.indexOf("X509Data") >= 0) {
                    XmlParser xml = new XmlParser(null, new Object());
                    xml.setBuildDom(true);
                    xml.parseString(text);
                    Vector keyNodes = new Vector();
                    parseXmlKeys(xml.rootNode, this.defaultPassword, this.certificates, keyNodes);
                    // An XML document that yields neither a certificate nor a key is refused.
                    if (this.certificates.size() > 0 || keyNodes.size() > 0) {
                        if (keyNodes.size() > 0) {
                            this.key = (KeyHolder) keyNodes.get(0);
                        }
                    } else {
                        throw new ProtocolException(271, "Cannot open certificate store: XML encoding method is unknown.");
                    }
                } else {
                    throw new ProtocolException(271, "Cannot open certificate store: XML encoding method is unknown.");
                }
            } else if (type == 19 || type == 18) {
                KeyContainer kh3 = new KeyContainer();
                KeyStoreUtil.readKeyInto(kh3, text);
                this.attributes = kh3.attributes;
                // With no private key, publicKeyData holds the public key as PEM text, which
                // findEntry later detects through the PEM pattern.
                if (!kh3.hasPrivateKey()) {
                    this.publicKeyData = StringUtil.toPem(KeyStoreUtil.publicKeyBytes(kh3), "PUBLIC KEY");
                }
                this.key = KeyStoreUtil.buildKeyHolder(kh3, this.defaultPassword);
            } else if (type == 7 || type == 6) {
                try {
                    CertificateEntry entry3 = new CertificateEntry();
                    entry3.certificate = certificateFromBytes(KeyStoreUtil.toDer(content));
                    entry3.subjectName = getSubjectCommonName(entry3.certificate);
                    this.certificates.add(entry3);
                } catch (ProtocolException e2) {
                    // Any read failure maps to this single message, and the cause is not passed
                    // on, unlike in the type 8/9 branch.
                    throw new ProtocolException(271, "Cannot open certificate store: could not read store data.");
                }
            } else if (type == 22) {
                throw new ProtocolException(702, "PKCS#11 store type is not supported in Java");
            } else if (type == 21 || type == 20) {
                try {
                    // The container is opened with the load password and must yield a key holder.
                    // Every certificate it lists is copied here, while the matching key is taken
                    // later in findEntry once a certificate is chosen. Every failure, including
                    // the missing key holder, surfaces as the one BCFKS message.
                    this.bcfksStore = new CertificateSelector();
                    this.bcfksStore.setDataWithPassword(content, this.password);
                    if (this.bcfksStore.getKeyHolder() == null) {
                        throw new ProtocolException("Invalid BCFKS certificate data");
                    }
                    Vector entries = this.bcfksStore.getAllCertificates();
                    for (int i = 0; i < entries.size(); i++) {
                        MessageHolder entry4 = (MessageHolder) entries.get(i);
                        CertificateEntry cert = new CertificateEntry();
                        cert.certificate = entry4.message;
                        cert.subjectName = getSubjectCommonName(entry4.message);
                        this.certificates.add(cert);
                    }
                } catch (ProtocolException e3) {
                    throw new ProtocolException(271, "Cannot open certificate store: Invalid BCFKS certificate data.");
                }
            } else {
                throw new ProtocolException(271, "Cannot open certificate store: could not read store data.");
            }
        }
        // A bare private key gets a generated self-signed certificate so it can be selected like a certificate
        if (this.certificates.size() == certs) {
            KeyHolder keyHolder = this.key;
            // Only a key with a private part gets a generated certificate; a public key on its own
            // leaves the list unchanged.
            if (keyHolder != null && keyHolder.getPrivateKey() != null) {
                CertificateEntry entry5 = new CertificateEntry();
                entry5.certificate = createSelfSigned(this.key);
                // The generated certificate's encoding is checked before it is used, and a bad
                // encoding fails the whole load.
                if (!DerEncoder.isValidEncoding(getEncoded(entry5.certificate))) throw new ProtocolException(271, "Invalid certificate.");
                entry5.subjectName = getSubjectCommonName(entry5.certificate);
                // Marked self-signed, since it is generated locally rather than read from input.
                entry5.selected = true;
                this.certificates.add(entry5);
            }
        }
    }

    /**
     * Copies the key into a KeyContainer and asks KeyStoreUtil for a certificate whose DN is
     * CN=pem_key_ followed by a random non-negative int, so the subject is not fixed per key.
     * Failures are rethrown wrapped.
     */
    private static TrustedCertEntry createSelfSigned(KeyHolder key2) {
        TrustedCertEntry entry = new TrustedCertEntry();
        KeyContainer kh = new KeyContainer();
        KeyStoreUtil.fillFromKey(kh, key2);
        try {
            entry.certificate = KeyStoreUtil.createSelfSignedCert(kh, "CN=pem_key_" + new Random().nextInt(Integer.MAX_VALUE), 1, 0, 365, null, null, "SHA1");
            return entry;
        } catch (ProtocolException e) {
            throw new ProtocolException(e);
        }
    }

    private static TrustedCertEntry certificateFromBytes(byte[] encoded) {
        TrustedCertEntry cert = new TrustedCertEntry();
        cert.setEncodedBytes(encoded);
        return cert;
    }

    /**
     * Walks the DOM depth-first. An X509Data node adds at most its X509Certificate child as a
     * certificate, and RSAKeyValue and DSAKeyValue nodes add one key each. Any other node is
     * searched through its children. Children of a matched node are not searched further, and
     * unknown child elements inside a key value are ignored, which leaves those key fields unset.
     */
    private static void parseXmlKeys(XmlNode n, String password2, Vector certificates2, Vector keys) {
        int i;
        if (n == null) {
            return;
        }
        if (n.matchesName("X509Data")) {
            XmlNode child = n.findChild("X509Certificate");
            if (child != null) {
                CertificateEntry cert = new CertificateEntry();
                cert.certificate = certificateFromBytes(StringUtil.decodeBase64(child.getText()));
                cert.subjectName = getSubjectCommonName(cert.certificate);
                certificates2.add(cert);
            }
        } else if (n.matchesName("RSAKeyValue")) {
            KeyContainer holder = new KeyContainer();
            holder.keyType = 1;
            for (int i2 = 0; i2 < n.getChildCount(); i2++) {
                XmlNode sub = n.childAt(i2);
                if (sub.matchesName("Modulus")) {
                    holder.rsaKey.modulus = StringUtil.decodeBase64(sub.getText());
                } else if (sub.matchesName("Exponent")) {
                    holder.rsaKey.publicExponent = StringUtil.decodeBase64(sub.getText());
                } else if (sub.matchesName("D")) {
                    holder.rsaKey.privateExponent = StringUtil.decodeBase64(sub.getText());
                } else if (sub.matchesName("P")) {
                    holder.rsaKey.primeP = StringUtil.decodeBase64(sub.getText());
                } else if (sub.matchesName("Q")) {
                    holder.rsaKey.primeQ = StringUtil.decodeBase64(sub.getText());
                } else if (sub.matchesName("InverseQ")) {
                    holder.rsaKey.crtCoefficient = StringUtil.decodeBase64(sub.getText());
                }
            }
            keys.add(KeyStoreUtil.buildKeyHolder(holder, password2));
        } else if (n.matchesName("DSAKeyValue")) {
            KeyContainer holder2 = new KeyContainer();
            holder2.keyType = 2;
            for (int i3 = 0; i3 < n.getChildCount(); i3++) {
                XmlNode sub2 = n.childAt(i3);
                if (sub2.matchesName("P")) {
                    holder2.dsaKey.prime = StringUtil.decodeBase64(sub2.getText());
                } else if (sub2.matchesName("Q")) {
                    holder2.dsaKey.subgroupOrder = StringUtil.decodeBase64(sub2.getText());
                } else if (sub2.matchesName("G")) {
                    holder2.dsaKey.generator = StringUtil.decodeBase64(sub2.getText());
                } else if (sub2.matchesName("Y")) {
                    holder2.dsaKey.publicKey = StringUtil.decodeBase64(sub2.getText());
                } else if (sub2.matchesName("X")) {
                    holder2.dsaKey.privateKey = StringUtil.decodeBase64(sub2.getText());
                }
            }
            keys.add(KeyStoreUtil.buildKeyHolder(holder2, password2));
        } else {
            for (i = 0; i < n.getChildCount(); i++) {
                parseXmlKeys(n.childAt(i), password2, certificates2, keys);
            }
        }
    }

    /**
     * Base64-decodes the PEM body and passes everything else to parseKey unchanged.
     */
    private static KeyHolder parseKeyFromString(String text, String password2, String headers, String encType, String pemType, String defaultPassword2) {
        return parseKey(StringUtil.decodeBase64(text), password2, headers, encType, pemType, defaultPassword2);
    }

    /**
     * Turns decoded key bytes into a KeyHolder, choosing the parser from pemType and encType. The
     * SSH2 names are checked first; otherwise encType PRIVATE, in any case, selects the
     * private-key paths. A null holder from any path ends in a store-format error.
     */
    private static KeyHolder parseKey(byte[] data, String password2, String headers, String encType, String pemType, String defaultPassword2) {
        boolean isPrivate = encType != null && encType.equalsIgnoreCase("PRIVATE");
        KeyContainer holder = new KeyContainer();
        String cipherName = null;
        String pemText = "";
        byte[] iv;
        if (headers != null && headers.length() > 0) {
            iv = null;
            int pos = 0;
            // Reads "Name: value" header lines of an encrypted PEM block
            while (headers.indexOf(':', pos) > 0) {
                String headerName = "";
                for (; headers.charAt(pos) != ':'; pos++) {
                    headerName = headerName + headers.charAt(pos);
                }
                // Skips the colon and any spaces between the header name and its value.
                for (; headers.charAt(pos) == ':' || headers.charAt(pos) == ' '; pos++) {}
                String headerValue = "";
                for (; headers.charAt(pos) != '\r' && headers.charAt(pos) != '\n'; pos++) {
                    // A backslash before a line break continues the value on the next line. The
                    // index moves past the newline, the backslash is dropped, and the first
                    // character of the next line is appended.
                    if (headers.charAt(pos) == '\\') {
                        int length = headers.length();
                        int next = pos + 1;
                        if (length > next && (headers.charAt(next) == '\n' || headers.charAt(next) == '\r')) {
                            for (; headers.charAt(pos) != '\n'; pos++) {}
                            pos++;
                        }
                    }
                    headerValue = headerValue + headers.charAt(pos);
                }
                for (; headers.charAt(pos) == ' ' || (headers.charAt(pos) == '\r' || headers.charAt(pos) != '\n'); pos++) {}
                pos++;
                headerName = headerName.trim();
                headerValue = headerValue.trim();
                // Only DEK-Info is used. For "DEK-Info: DES-EDE3-CBC,0123456789ABCDEF", cipherName
                // becomes DES-EDE3-CBC and iv becomes the 8 bytes from the hex part.
                if (headerName.equalsIgnoreCase("DEK-Info")) {
                    String[] parts = StringUtil.split(headerValue, ",", true);
                    cipherName = parts[0];
                    iv = StringUtil.hexToBytes(parts[1]);
                }
            }
        } else {
            iv = null;
        }
        KeyHolder result;
        if (pemType.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")) {
            KeyStoreUtil.parseSshEncrypted(holder, data, password2);
            result = KeyStoreUtil.buildKeyHolder(holder, defaultPassword2);
        } else if (pemType.equalsIgnoreCase("SSH2 PUBLIC")) {
            KeyStoreUtil.parseSshPublic(holder, data);
            result = KeyStoreUtil.buildKeyHolder(holder, defaultPassword2);
        } else if (isPrivate) {
            byte[] der = KeyStoreUtil.toDer(data);
            // With no DEK-Info header, PRIVATE and ENCRYPTED PRIVATE bodies go to parsePkcs, which
            // receives the password and is told the body is encrypted only for ENCRYPTED PRIVATE.
            if (cipherName == null && iv == null
                    && (pemType.equalsIgnoreCase("ENCRYPTED PRIVATE") || pemType.equalsIgnoreCase("PRIVATE"))) {
                KeyStoreUtil.parsePkcs(holder, der, false, pemType.equalsIgnoreCase("ENCRYPTED PRIVATE"), password2);
                result = KeyStoreUtil.buildKeyHolder(holder, defaultPassword2);
            } else if (pemType.equalsIgnoreCase("OPENSSH PRIVATE")) {
                result = parseOpenSshPrivate(der, password2, defaultPassword2);
            } else {
                // Other private labels, for example RSA PRIVATE with a DEK-Info header, are
                // decrypted with the header's cipher and iv (both null when absent). They are then
                // parsed by the key type chosen from the label, where 0 covers any other label.
                byte[] decrypted = KeyStoreUtil.decryptPem(der, password2, cipherName, iv, false);
                int keyType = pemType.equalsIgnoreCase("RSA PRIVATE") ? 1
                        : pemType.equalsIgnoreCase("DSA PRIVATE") ? 2 : pemType.equalsIgnoreCase("EC PRIVATE") ? 3 : 0;
                try {
                    KeyStoreUtil.parseRawKey(holder, keyType, decrypted);
                } catch (ProtocolException e) {
                    throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
                }
                result = KeyStoreUtil.buildKeyHolder(holder, defaultPassword2);
            }
        } else {
            // Public keys are rewrapped as PEM under a label matching pemType; an unlisted pemType
            // leaves pemText empty for readPublicInto.
            if (pemType.equalsIgnoreCase("RSA PUBLIC")) {
                pemText = StringUtil.bytesToString(StringUtil.toPem(data, "RSA PUBLIC KEY"));
            } else if (pemType.equalsIgnoreCase("DSA PUBLIC")) {
                pemText = StringUtil.bytesToString(StringUtil.toPem(data, "DSA PUBLIC KEY"));
            } else if (pemType.equalsIgnoreCase("EC PUBLIC")) {
                pemText = StringUtil.bytesToString(StringUtil.toPem(data, "EC PUBLIC KEY"));
            } else if (pemType.equalsIgnoreCase("PUBLIC")) {
                pemText = StringUtil.bytesToString(StringUtil.toPem(data, "PUBLIC KEY"));
            }
            KeyStoreUtil.readPublicInto(holder, pemText);
            result = KeyStoreUtil.buildKeyHolder(holder, defaultPassword2);
        }
        if (result == null) {
            throw new ProtocolException(271, "Cannot open certificate store: the private key format is unknown.");
        }
        return result;
    }

    /**
     * Returns the field itself, which load and findEntry may replace.
     */
    @Override
    public Hashtable getAttributes() {
        return this.attributes;
    }

    // bcrypt_pbkdf key derivation used by OpenSSH private keys: 32 key bytes followed by 16 IV bytes
    static void deriveBcryptKey(String passphrase, String kdf, byte[] salt, int rounds, byte[] key2, byte[] iv2) throws ProtocolException {
        // Refused when useFipsApi is set. Any kdf other than bcrypt returns without writing to
        // key2 or iv2.
        if (useFipsApi) {
            throw new ProtocolException("OpenSSH formatted keys are not supported in FIPS compliance mode.");
        }
        if (StringUtil.textEquals(kdf, "bcrypt")) {
            // ret collects all of the output; the copies at the end read key2.length bytes from
            // offset 0 and iv2.length bytes from offset 32.
            byte[] ret = new byte[48];
            byte[] b = new byte[32];
            byte[] tmp = new byte[32];
            DigestBase digest = CryptoFactory.createHash("sha512");
            digest.reset();
            // The passphrase's UTF-8 bytes are hashed once with SHA-512, and that hash is reused
            // in every round.
            byte[] passKey = StringUtil.toUtf8(passphrase);
            digest.transform(passKey, 0, passKey.length);
            byte[] passHash = CryptoFactory.getDigest(digest);
            int saltedLength = salt.length + 4;
            byte[] salted = new byte[saltedLength];
            NetworkUtils.copyBytes(salt, 0, salted, 0, salt.length);
            int remaining = 48;
            int blockSize = 24;
            int round = 1;
            while (remaining > 0) {
                // The 1-based round counter is written big-endian after the salt, so round 1
                // appends the bytes 00 00 00 01.
                salted[salt.length] = (byte) ((round & -16777216) >> 24);
                salted[salt.length + 1] = (byte) ((16711680 & round) >> 16);
                salted[salt.length + 2] = (byte) ((65280 & round) >> 8);
                salted[salt.length + 3] = (byte) (round & 255);
                digest.reset();
                digest.transform(salted, 0, saltedLength);
                // The first pass uses the hash of the salted input. Each later pass hashes the
                // previous 32-byte output and XORs the result into b, so rounds 16 means 15 extra
                // passes and rounds 1 means none.
                Hasher.process(passHash, CryptoFactory.getDigest(digest), b);
                System.arraycopy(b, 0, tmp, 0, 32);
                for (int i = 1; i < rounds; i++) {
                    digest.reset();
                    digest.transform(tmp, 0, 32);
                    Hasher.process(passHash, CryptoFactory.getDigest(digest), tmp);
                    for (int j = 0; j < 32; j++) {
                        b[j] ^= tmp[j];
                    }
                }
                int count;
                if (blockSize > remaining) {
                    count = remaining;
                } else {
                    count = blockSize;
                }
                // Output bytes are interleaved, with byte x going to position 2x + round - 1. With
                // 48 bytes and blockSize 24, round 1 fills the even positions 0 to 46 from
                // b[0..23], round 2 fills the odd positions 1 to 47, and then remaining reaches 0.
                // Only 24 of b's 32 bytes are used in each round.
                int x = 0;
                while (true) {
                    if (x >= count) {
                        // After a full block, x is set to blockSize, so remaining drops by the
                        // block length.
                        x = blockSize;
                        break;
                    }
                    int xi = x * 2 + (round - 1);
                    if (xi >= 48) {
                        break;
                    }
                    ret[xi] = b[x];
                    x++;
                }
                remaining -= x;
                round++;
                blockSize = count;
            }
            System.arraycopy(ret, 0, key2, 0, key2.length);
            System.arraycopy(ret, 32, iv2, 0, iv2.length);
        }
    }

    /**
     * Decoding, and any decryption with password2, happen in readOpenSshPrivate; the holder is
     * then built with the default password.
     */
    private static KeyHolder parseOpenSshPrivate(byte[] enc, String password2, String defaultPassword2) {
        KeyContainer holder = new KeyContainer();
        KeyStoreUtil.readOpenSshPrivate(holder, enc, password2);
        return KeyStoreUtil.buildKeyHolder(holder, defaultPassword2);
    }

    /**
     * Defaults to aes256-cbc with 16 bcrypt rounds.
     */
    public static byte[] encodeOpenSshKey(KeyHolder key2, String password2, String comment) {
        return encodeOpenSshKey(key2, password2, comment, "aes256-cbc", 16);
    }

    /**
     * Writes an openssh-key-v1 image in this order: magic, cipher and kdf names, kdf options, a
     * key count of 1, the public key blob, and the padded, possibly encrypted private section. The
     * layout follows key2.getKeySize(): 1 RSA, 2 DSA, 3 ECDSA, 4 Ed25519 or Ed448; any other value
     * fails. A rounds value of zero or less becomes 16.
     */
    public static byte[] encodeOpenSshKey(KeyHolder key2, String password2, String comment, String algorithm, int rounds) {
        String cipherName = algorithm;
        if (rounds <= 0) {
            rounds = 16;
        }
        String kdfName;
        // A blank password forces an unencrypted image even when an algorithm is given, and a
        // blank algorithm with a password defaults to aes256-cbc. Any algorithm other than
        // aes256-cbc is refused before the try block, so that error is not rewrapped.
        if (StringUtil.isBlank(password2)) {
            cipherName = "none";
            kdfName = "none";
        } else if (StringUtil.isBlank(algorithm)) {
            kdfName = "bcrypt";
            cipherName = "aes256-cbc";
        } else {
            if (!StringUtil.textEquals(algorithm, "aes256-cbc")) {
                throw new ProtocolException(283, "Cannot encode certificate: unsupported encryption algorithm " + algorithm);
            }
            kdfName = "bcrypt";
        }
        // delim and iv2 receive the derived AES key and IV; with kdf none they are not used,
        // because cipherName is none.
        byte[] delim = new byte[32];
        byte[] iv2 = new byte[16];
        BinaryBuffer file = new BinaryBuffer();
        file.putAscii("openssh-key-v1");
        file.putString(cipherName);
        file.putString(kdfName);
        try {
            if (StringUtil.textEquals(kdfName, "bcrypt")) {
                // A fresh 16-byte random salt and the rounds count form the kdf options, which are
                // written as one field.
                byte[] kdfSalt = new byte[16];
                CryptoFactory.fillRandom(kdfSalt);
                deriveBcryptKey(password2, kdfName, kdfSalt, rounds, delim, iv2);
                BinaryBuffer kdfOptions = new BinaryBuffer();
                kdfOptions.putBytes(kdfSalt);
                kdfOptions.putInt(rounds);
                file.putBytes(kdfOptions.toBytes());
            } else if (StringUtil.textEquals(kdfName, "none")) {
                // With no kdf, an empty field is written in place of the options.
                file.putString("");
            }
            file.putInt(1);
            // The same random int is written twice as the private section's check pair.
            int nextInt = new Random().nextInt();
            BinaryBuffer pubBuffer = new BinaryBuffer();
            BinaryBuffer privBuffer = new BinaryBuffer();
            privBuffer.putInt(nextInt);
            privBuffer.putInt(nextInt);
            int keySize = key2.getKeySize();
            if (keySize == 1) {
                // The public blob puts e before n, while the private section holds n, e, d,
                // coefficient and then the two primes.
                RsaKey r = (RsaKey) key2;
                pubBuffer.putString("ssh-rsa");
                pubBuffer.putBytes(r.publicExponent.toByteArray());
                pubBuffer.putBytes(r.modulus.toByteArray());
                file.putBytes(pubBuffer.toBytes());
                privBuffer.putString("ssh-rsa");
                privBuffer.putBytes(r.modulus.toByteArray());
                privBuffer.putBytes(r.publicExponent.toByteArray());
                privBuffer.putBytes(r.privateExponent.toByteArray());
                privBuffer.putBytes(r.coefficient.toByteArray());
                privBuffer.putBytes(r.prime1.toByteArray());
                privBuffer.putBytes(r.prime2.toByteArray());
            } else if (keySize == 2) {
                pubBuffer.putString("ssh-dss");
                DsaKeyData dsa = (DsaKeyData) key2;
                pubBuffer.putBytes(dsa.prime.toByteArray());
                pubBuffer.putBytes(dsa.subprime.toByteArray());
                pubBuffer.putBytes(dsa.generator.toByteArray());
                pubBuffer.putBytes(dsa.publicKey2.toByteArray());
                file.putBytes(pubBuffer.toBytes());
                privBuffer.putString("ssh-dss");
                privBuffer.putBytes(dsa.prime.toByteArray());
                privBuffer.putBytes(dsa.subprime.toByteArray());
                privBuffer.putBytes(dsa.generator.toByteArray());
                privBuffer.putBytes(dsa.publicKey2.toByteArray());
                privBuffer.putBytes(dsa.privateKey2.toByteArray());
            } else if (keySize == 3) {
                // curveId 0, 1 and 2 map to nistp256, nistp384 and nistp521; any other id fails
                // and is rewrapped below.
                EcKeyData2 ec = (EcKeyData2) key2;
                int curveId = ec.curveId;
                String curveName;
                if (curveId == 0) {
                    pubBuffer.putString("ecdsa-sha2-nistp256");
                    privBuffer.putString("ecdsa-sha2-nistp256");
                    curveName = "nistp256";
                } else if (curveId == 1) {
                    pubBuffer.putString("ecdsa-sha2-nistp384");
                    privBuffer.putString("ecdsa-sha2-nistp384");
                    curveName = "nistp384";
                } else {
                    if (curveId != 2) {
                        throw new ProtocolException(283, "Unsupported algorithm.");
                    }
                    pubBuffer.putString("ecdsa-sha2-nistp521");
                    privBuffer.putString("ecdsa-sha2-nistp521");
                    curveName = "nistp521";
                }
                EcKeyData pointKey = new EcKeyData();
                pointKey.curveId = curveId;
                // X and Y are left-padded to the curve's field size, because BigInteger bytes may
                // be shorter, so that encodePoint(false) gets fixed-length coordinates.
                pointKey.publicX = EcKeyData.padLeft(ec.publicX.toByteArray(), pointKey.getFieldSize());
                pointKey.publicY = EcKeyData.padLeft(ec.publicY.toByteArray(), pointKey.getFieldSize());
                byte[] pubPoint = pointKey.encodePoint(false);
                pubBuffer.putString(curveName);
                pubBuffer.putBytes(pubPoint);
                file.putBytes(pubBuffer.toBytes());
                privBuffer.putString(curveName);
                privBuffer.putBytes(pubPoint);
                privBuffer.putBytes(ec.privateKey3.toByteArray());
            } else {
                if (keySize != 4) {
                    throw new ProtocolException("Unsupported key algorithm.");
                }
                EdDsaKey ed = (EdDsaKey) key2;
                byte[] pubData = ((EdPublicKey) ed.getPublicKey()).getKeyBytes();
                String keyName;
                // curve 3 selects ssh-ed25519; every other curve value is written as ssh-ed448.
                if (ed.curve == 3) {
                    keyName = "ssh-ed25519";
                } else {
                    keyName = "ssh-ed448";
                }
                pubBuffer.putString(keyName);
                pubBuffer.putBytes(pubData);
                file.putBytes(pubBuffer.toBytes());
                byte[] secretData = ((EdDsaPrivateKey) ed.getPrivateKey()).getKeyBytes();
                BinaryBuffer edBuffer = new BinaryBuffer();
                edBuffer.putString(keyName);
                edBuffer.putBytes(pubData);
                // The private field is the secret bytes followed by the public bytes, and the
                // whole sub-buffer is appended raw after the check ints.
                byte[] privData = new byte[secretData.length + pubData.length];
                System.arraycopy(secretData, 0, privData, 0, secretData.length);
                System.arraycopy(pubData, 0, privData, secretData.length, pubData.length);
                edBuffer.putBytes(privData);
                privBuffer.putRaw(edBuffer.toBytes());
            }
            privBuffer.putString(comment);
            // Pads to a multiple of 16 with the bytes 1, 2, 3 and so on: a 37-byte section gets 11
            // bytes (1 to 11), and an already aligned 48-byte section gets a full 16.
            int padding = 16 - privBuffer.length() % 16;
            byte[] padBytes = new byte[padding];
            int next;
            for (int i = 0; i < padding; i = next) {
                next = i + 1;
                padBytes[i] = (byte) next;
            }
            privBuffer.putRaw(padBytes);
            byte[] encPriv = privBuffer.toBytes();
            // Only with aes256-cbc is the section passed through the AES transform built from the
            // derived key and IV; with cipher none it is written as is.
            if (StringUtil.textEquals(cipherName, "aes256-cbc")) {
                SymmetricAlgorithm alg = CryptoFactory.getSymmetricAlgorithm("aes");
                CryptoFactory.setFeedbackSize(alg, 1);
                CryptoFactory.setRounds(alg, 1);
                CipherTransform transform = alg.createDecryptor(delim, iv2);
                try {
                    encPriv = transform.transform(encPriv, 0, encPriv.length);
                } catch (Exception e) {
                    throw new ProtocolException(283, ProtocolException.describe(e));
                }
            }
            file.putBytes(encPriv);
        } catch (ProtocolException e) {
            throw new ProtocolException(271, "Failed to encode OpenSSH private key: " + ProtocolException.describe(e));
        }
        return file.toBytes();
    }

    /**
     * Blank issuer, serial and CN together with a thumbprint steer findEntry into its fingerprint
     * branch.
     */
    @Override
    public CredentialBundle findByThumbprint(String certId) {
        return findEntry("", "", "", null, certId);
    }

    /**
     * Matches by subject text or by exact encoded bytes; issuer and serial are left blank, so the
     * issuer/serial branch is skipped.
     */
    @Override
    public CredentialBundle getEntryByAlias(String certCN, byte[] certSignature) {
        return findEntry("", "", certCN, certSignature, null);
    }

    /**
     * Chooses at most one certificate and builds the bundle. It also sets alias and
     * encodedCertificate, and for a BCFKS store it replaces key and attributes with those of the
     * chosen certificate's key.
     */
    protected CredentialBundle findEntry(String certIssuer, String certSN, String certCN, byte[] certSignature, String certId) {
        // The thumbprint is lowercased before it is compared with the entry's fingerprint string.
        if (certId != null) {
            certId = certId.toLowerCase();
        }
        CertificateEntry cert = null;
        for (int i = 0; i < this.certificates.size(); i++) {
            CertificateEntry entry = (CertificateEntry) this.certificates.get(i);
            if (certId == null || certId.length() <= 0) {
                // When both issuer and serial are given, the issuer must match exactly and the
                // serial must match ignoring case. The loop keeps going after a match, so the last
                // matching entry wins.
                if (certIssuer.length() > 0 && certSN.length() > 0) {
                    String issuer = getIssuer(entry.certificate);
                    String serial = getSerialNumberHex(entry.certificate);
                    if (!issuer.equals(certIssuer) || !serial.toUpperCase().equals(certSN.toUpperCase())) {
                        continue;
                    }
                    cert = entry;
                    continue;
                }
                String cn = getSubjectCommonName(entry.certificate);
                // A CN of *, an exact match, or a match after normalizeName takes the entry and
                // stops the loop. Otherwise a substring match, raw or normalized, is kept only if
                // nothing has been chosen yet, and identical encoded bytes replace any earlier
                // choice.
                if (!certCN.equals("*") && !StringUtil.textEquals(cn, certCN)
                        && !StringUtil.textEquals(KeyStoreUtil.normalizeName(cn), KeyStoreUtil.normalizeName(certCN))) {
                    if (cert == null && (cn.toLowerCase().indexOf(certCN.toLowerCase()) > -1
                            || KeyStoreUtil.normalizeName(cn).toLowerCase().indexOf(KeyStoreUtil.normalizeName(certCN.toLowerCase())) > -1)) {
                        cert = entry;
                    }
                    if (!StringUtil.bytesEqual(certSignature, getEncoded(entry.certificate))) {
                        continue;
                    }
                    cert = entry;
                    continue;
                }
            } else {
                String fingerprintHex;
                // The hash is chosen by thumbprint length in hex characters: 32 means MD5, 40
                // SHA-1 and 64 SHA-256; any other length throws.
                if (certId.length() == 32) {
                    fingerprintHex = entry.getMd5Fingerprint();
                } else if (certId.length() == 40) {
                    fingerprintHex = entry.getSha1Fingerprint();
                } else {
                    if (certId.length() != 64) {
                        throw new ProtocolException(272, "Unsupported thumbprint hash algorithm.");
                    }
                    fingerprintHex = entry.getSha256Fingerprint();
                }
                if (!fingerprintHex.equals(certId)) {
                    continue;
                }
            }
            cert = entry;
            break;
        }
        CredentialBundle cred = new CredentialBundle();
        byte[] keyBytes = this.publicKeyData;
        // A stored bare public key takes priority over any certificate found. The bundle then
        // holds the key bytes, its algorithm name from key.getKeySize(), and thumbprints of its
        // DER form.
        if (keyBytes != null && keyBytes.length > 0) {
            cred.setPayload(keyBytes);
            if (this.key.getKeySize() == 1) {
                cred.setKeyAlgorithm("RSA");
            } else if (this.key.getKeySize() == 2) {
                cred.setKeyAlgorithm("DSA");
            } else if (this.key.getKeySize() == 3) {
                cred.setKeyAlgorithm("ECC");
            } else if (this.key.getKeySize() == 4) {
                cred.setKeyAlgorithm("EdDSA");
            }
            byte[] effectiveKey;
            // publicKeyData that is not PEM text is converted with toDer; PEM text, as stored for
            // types 18 and 19, goes through parsePublicKeyBytes.
            if (!KeyStoreUtil.pemPattern.matcher(StringUtil.bytesToString(this.publicKeyData)).hasMatch()) {
                effectiveKey = KeyStoreUtil.toDer(this.publicKeyData);
            } else {
                effectiveKey = KeyStoreUtil.parsePublicKeyBytes(this.publicKeyData);
            }
            cred.setMd5Thumbprint(KeyStoreUtil.fingerprint("MD5", effectiveKey));
            cred.setSha1Thumbprint(KeyStoreUtil.fingerprint("SHA1", effectiveKey));
            cred.setSha256Thumbprint(KeyStoreUtil.fingerprint("SHA256", effectiveKey));
            KeyHolder keyHolder = this.key;
            if (keyHolder != null) {
                cred.setLabel(keyHolder.getComment());
            }
        } else if (cert != null) {
            // alias is set only here, so getPassword reflects the last certificate chosen.
            this.alias = getSubjectCommonName(cert.certificate);
            // In a BCFKS store the chosen subject decides which key this.key and this.attributes
            // now refer to, so the key accessors depend on the last lookup.
            if (this.bcfksStore != null) {
                this.bcfksStore.selectBySubject(this.alias);
                this.key = KeyStoreUtil.buildKeyHolder(this.bcfksStore.getKeyHolder(), this.defaultPassword);
                this.attributes = this.bcfksStore.getKeyHolder().attributes;
            }
            byte[] valBytes = getEncoded(cert.certificate);
            cred.setPayload(valBytes);
            cred.setNotBefore(getNotBefore(cert.certificate));
            cred.setNotAfter(getNotAfter(cert.certificate));
            cred.setExtensions(getExtensions(cert.certificate));
            cred.setIssuer(getIssuer(cert.certificate));
            cred.setIssuerRfc2253(getIssuerDisplay(cert.certificate));
            // A PKCS#12 entry is named by its local key id, which its key entry carries too.
            cred.setEntryAlias(cert.localKeyId.length() > 0 ? cert.localKeyId : cert.subjectName);
            cred.setKeyAlgorithm(getPublicKeyParameters(cert.certificate));
            cred.setKeySize(getKeySize(cert.certificate));
            cred.setSerialNumber(getSerialNumberHex(cert.certificate));
            cred.setSignatureAlgorithm(getSignatureAlgorithm(cert.certificate));
            cred.setSubject(this.alias);
            cred.setLabel(getSubjectCommonNameDisplay(cert.certificate));
            cred.setMd5Thumbprint(KeyStoreUtil.fingerprint("MD5", valBytes));
            cred.setSha1Thumbprint(KeyStoreUtil.fingerprint("SHA1", valBytes));
            cred.setSha256Thumbprint(KeyStoreUtil.fingerprint("SHA256", valBytes));
            cred.setVersion(getVersion(cert.certificate));
            cred.setIssuerDN(cert.issuerName);
            // Within this class, selected is set only for a generated certificate.
            cred.setSelfSigned(cert.selected);
        } else if (this.key == null) {
            throw new ProtocolException(272, "Cannot find specified certificate.");
        }
        // Every call that returns overwrites encodedCertificate, including with public key bytes
        // or an unset payload.
        this.encodedCertificate = cred.getPayload();
        return cred;
    }

    /**
     * Unsupported: every call throws with code 702, as do setKeyEntry, createEntry and
     * setCertificate.
     */
    @Override
    public void delete(String thumbprint) {
        throw new ProtocolException(702, "Not implemented.");
    }

    protected byte[] getEncoded(TrustedCertEntry entry) {
        return StringUtil.copyBytes(entry.getEncodedBytes());
    }

    protected String getNotBefore(TrustedCertEntry entry) {
        return DateTime.formatDate(KeyStoreUtil.toDate(entry.certificate.tbsCertificate.validity.notBefore.value, entry.certificate.tbsCertificate.validity.notBefore.tag), "dd-MMM-yyyy HH:mm:ss");
    }

    protected String getNotAfter(TrustedCertEntry entry) {
        return DateTime.formatDate(KeyStoreUtil.toDate(entry.certificate.tbsCertificate.validity.notAfter.value, entry.certificate.tbsCertificate.validity.notAfter.tag), "dd-MMM-yyyy HH:mm:ss");
    }

    /**
     * Returns an empty Vector when the certificate has no extensions field.
     */
    protected Vector getExtensions(TrustedCertEntry entry) {
        Vector ret = new Vector();
        if (entry.certificate.tbsCertificate.extensions.present) {
            ExtensionList extensionList = new ExtensionList();
            extensionList.decode(entry.certificate.tbsCertificate.extensions.encoded);
            ret = KeyStoreUtil.toVector(extensionList);
        }
        return ret;
    }

    /**
     * This plain formatDn form is the one that findEntry and buildChain compare against.
     */
    protected String getIssuer(TrustedCertEntry entry) {
        return KeyStoreUtil.formatDn(entry.certificate.tbsCertificate.issuer.dn);
    }

    protected String getIssuerDisplay(TrustedCertEntry entry) {
        return KeyStoreUtil.formatDn(entry.certificate.tbsCertificate.issuer.dn, true);
    }

    protected static String getPublicKeyAlgorithm(TrustedCertEntry entry) {
        return KeyStoreUtil.algorithmOf(entry.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    protected String getPublicKeyParameters(TrustedCertEntry entry) {
        return KeyStoreUtil.paramsOf(entry.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    protected int getKeySize(TrustedCertEntry entry) {
        return KeyStoreUtil.keySizeOf(entry.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    /**
     * Pads to two hex digits per serial byte so leading zeros survive: bytes 00 0A give "A" from
     * BigInteger, which is padded to "000A".
     */
    protected String getSerialNumberHex(TrustedCertEntry entry) {
        byte[] data = entry.certificate.tbsCertificate.serialNumber.value;
        String ret = new BigInteger(1, data).toString(16).toUpperCase();
        int numbytes = data.length;
        while (ret.length() < numbytes * 2) {
            ret = "0" + ret;
        }
        return ret;
    }

    protected String getSignatureAlgorithm(TrustedCertEntry entry) {
        return KeyStoreUtil.formatOid(entry.certificate.signatureAlgorithm.identifier.oid);
    }

    /**
     * Formats subject.dn with formatDn; this string is what subjectName, alias and every subject
     * comparison in this class use.
     */
    protected static String getSubjectCommonName(TrustedCertEntry entry) {
        return KeyStoreUtil.formatDn(entry.certificate.tbsCertificate.subject.dn);
    }

    protected static String getSubjectCommonNameDisplay(TrustedCertEntry entry) {
        return KeyStoreUtil.formatDn(entry.certificate.tbsCertificate.subject.dn, true);
    }

    /**
     * Maps the encoded version number 0, 1 or 2 to V1, V2 or V3; any other value gives an empty
     * string.
     */
    protected String getVersion(TrustedCertEntry entry) {
        int i = ((VersionValue) entry.certificate.tbsCertificate.version.versionValue).number;
        if (i == 0) {
            return "V1";
        }
        if (i == 1) {
            return "V2";
        }
        if (i != 2) {
            return "";
        }
        return "V3";
    }

    /**
     * certCN is ignored, because the store holds at most one key.
     */
    @Override
    public PrivateKey getPrivateKey(String certCN) {
        KeyHolder keyHolder = this.key;
        if (keyHolder != null) {
            return keyHolder.getPrivateKey();
        }
        return null;
    }

    /**
     * A loaded key wins over certificates. Otherwise, a subject of * or an exact subject match
     * replaces the choice each time, so the last such entry wins; a substring match is taken only
     * while nothing is chosen; and identical encoded bytes override both. No match returns null.
     */
    @Override
    public PublicKey getPublicKey(String certCN, byte[] certSignature) {
        KeyHolder keyHolder = this.key;
        if (keyHolder != null) {
            return keyHolder.getPublicKey();
        }
        CertificateEntry entry = null;
        for (int i = 0; i < this.certificates.size(); i++) {
            CertificateEntry entry2 = (CertificateEntry) this.certificates.get(i);
            if (certCN.equals("*") || getSubjectCommonName(entry2.certificate).equals(certCN) || (entry == null && getSubjectCommonName(entry2.certificate).indexOf(certCN) > -1)) {
                entry = entry2;
            }
            if (StringUtil.bytesEqual(certSignature, getEncoded(entry2.certificate))) {
                entry = entry2;
            }
        }
        return toPublicKey(entry != null ? entry.certificate : null);
    }

    protected PublicKey toPublicKey(TrustedCertEntry entry) {
        if (entry == null) {
            return null;
        }
        return KeyStoreUtil.publicKeyFrom(entry.certificate.tbsCertificate.subjectPublicKeyInfo);
    }

    /**
     * Looks at certificates first and the key second, the reverse of getPublicKey. With neither, a
     * PEM with an empty body is returned.
     */
    @Override
    public String getPublicKeyPem(String certCN, byte[] certSignature) {
        PublicKey publicKey = null;
        CertificateEntry entry = null;
        for (int i = 0; i < this.certificates.size(); i++) {
            CertificateEntry entry2 = (CertificateEntry) this.certificates.get(i);
            if (certCN.equals("*") || getSubjectCommonName(entry2.certificate).equals(certCN) || (entry == null && getSubjectCommonName(entry2.certificate).indexOf(certCN) > -1)) {
                entry = entry2;
            }
            if (StringUtil.bytesEqual(certSignature, getEncoded(entry2.certificate))) {
                entry = entry2;
            }
        }
        if (entry != null && entry.certificate != null) {
            publicKey = toPublicKey(entry.certificate);
            getPublicKeyParameters(entry.certificate);
        } else {
            KeyHolder keyHolder = this.key;
            if (keyHolder != null) {
                publicKey = keyHolder.getPublicKey();
                if (!(this.key.getKeySize() == 1 || this.key.getKeySize() == 2 || this.key.getKeySize() == 3)) {
                    this.key.getKeySize();
                }
            }
        }
        return StringUtil.bytesToString(StringUtil.toPem(publicKey != null ? publicKey.getEncoded() : EMPTY_BYTES, "PUBLIC KEY"));
    }

    /**
     * A key without a private part yields an empty PEM body, and any exception yields null.
     */
    @Override
    public String getPrivateKeyPem(String certCN) {
        try {
            if (this.key == null) {
                return null;
            }
            byte[] privateKeyBytes = EMPTY_BYTES;
            PrivateKey privateKey = this.key.getPrivateKey();
            if (privateKey != null) {
                privateKeyBytes = privateKey.getEncoded();
            }
            return StringUtil.bytesToString(StringUtil.toPem(privateKeyBytes, "PRIVATE KEY"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * certCN is ignored, and any exception from the key counts as having no private key.
     */
    @Override
    public boolean hasPrivateKey(String certCN) {
        try {
            if (this.key == null) {
                return false;
            }
            if (this.key.getPrivateKey() != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the key's getKeySize() code, -1 when there are certificates but no key, and 0 for an
     * empty store.
     */
    @Override
    public int getKeyType() {
        KeyHolder keyHolder = this.key;
        if (keyHolder != null) {
            return keyHolder.getKeySize();
        }
        if (this.certificates.size() > 0) {
            return -1;
        }
        return 0;
    }

    /**
     * The chain starts from the last entry whose subjectName equals certCN, or from the first
     * entry when none does, and buildChain then appends issuers. An empty store gives an empty
     * array.
     */
    @Override
    public CertHandle[] getCertificateChain(String certCN) {
        Vector ret = new Vector();
        TrustedCertEntry base = null;
        for (int i = 0; i < this.certificates.size(); i++) {
            CertificateEntry entry = (CertificateEntry) this.certificates.get(i);
            if (entry.subjectName.equals(certCN)) {
                base = entry.certificate;
            }
        }
        if (base == null && this.certificates.size() > 0) {
            base = ((CertificateEntry) this.certificates.get(0)).certificate;
        }
        if (base != null) {
            ret.add(new CertHandle(StringUtil.toPem(getEncoded(base), "CERTIFICATE")));
            buildChain(base, ret);
        }
        return (CertHandle[]) ret.toArray(new CertHandle[0]);
    }

    /**
     * Follows issuer names. It stops at a certificate whose subject equals its issuer; otherwise
     * it appends the first entry with that subject that isIssuerOf confirms, and recurses from it.
     * Entries that fail the check or throw are skipped, and when no issuer is found the chain
     * simply ends.
     */
    private void buildChain(TrustedCertEntry cert, Vector chain) {
        String subject = getSubjectCommonName(cert);
        String issuer = getIssuer(cert);
        if (subject.equals(issuer)) {
            return;
        }
        for (int j = 0; j < this.certificates.size(); j++) {
            CertificateEntry next = (CertificateEntry) this.certificates.get(j);
            if (issuer.equals(getSubjectCommonName(next.certificate))) {
                CertHandle nextPem = new CertHandle(StringUtil.toPem(getEncoded(next.certificate), "CERTIFICATE"));
                try {
                    if (KeyStoreUtil.isIssuerOf(cert.certificate, nextPem)) {
                        chain.add(nextPem);
                        buildChain(next.certificate, chain);
                        return;
                    }
                } catch (ProtocolException e) {
                }
            }
        }
    }

    /**
     * Reports each certificate in list order with its PEM, subject, issuer and hex serial; the
     * last argument is always false.
     */
    @Override
    public void enumerate(CertificateManager mgr) throws Exception {
        for (int i = 0; i < this.certificates.size(); i++) {
            TrustedCertEntry entry = ((CertificateEntry) this.certificates.get(i)).certificate;
            mgr.notifyCertList(StringUtil.toPem(getEncoded(entry), "CERTIFICATE"), getSubjectCommonName(entry), getIssuer(entry), getSerialNumberHex(entry), false);
        }
    }

    /**
     * Returns the same chain as getCertificateChain, converted from the PEM handles through
     * getRawCertBytes.
     */
    @Override
    public Certificate[] getCertificates(String certCN) {
        CertHandle[] chain = getCertificateChain(certCN);
        Certificate[] ret = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            ret[i] = KeyStoreUtil.certificateFrom(chain[i].getRawCertBytes());
        }
        return ret;
    }

    @Override
    public void setKeyEntry(String thumbprint, Certificate cert, PrivateKey privateKey, String password2, Certificate[] chain) {
        throw new ProtocolException(702, "Functionality not available");
    }

    @Override
    public void createEntry(String thumbprint, int keyMode, int keyEncryption, int keySize, CertHandle pki, CredentialBundle credential, Vector cust, String password2, int iterations, String caPassword, String kdf) {
        throw new ProtocolException(702, "Functionality not available");
    }

    /**
     * Parses the payload of the last findEntry result; returns null before any lookup or when that
     * payload was empty.
     */
    @Override
    public X509Certificate getCertificate() {
        byte[] b = this.encodedCertificate;
        if (b != null && b.length > 0) {
            return KeyStoreUtil.certificateFrom(b);
        }
        return null;
    }

    @Override
    public void setCertificate(X509Certificate cert) {
        throw new ProtocolException(702, "Functionality not available");
    }

    @Override
    public void close() {
    }

    /**
     * Returns alias, the subject set by the last findEntry call that chose a certificate, rather
     * than any stored password.
     */
    @Override
    public String getPassword(String certCN) {
        return this.alias;
    }

    @Override
    public String getFriendlyName(String certCN) {
        return "";
    }
}
