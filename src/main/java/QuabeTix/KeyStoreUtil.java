package QuabeTix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/**
 * Certificate and key helpers shared by the certificate stores: PEM and DER forms, fingerprints,
 * distinguished names, certificate fields, key stores and key containers.
 */
class KeyStoreUtil {

	/** 1 gives key info text where the stores otherwise give PEM. */
	static int outputFormat = 0;

	static int keyFormat = 0;

	/**
	 * A PEM block. Groups: 3 the label, 5 the key label without "KEY" (as "RSA PRIVATE"), 7 PUBLIC
	 * or PRIVATE, 8 the RFC 1421 headers, 9 the base64 body.
	 */
	static final PatternWrapper pemPattern = new PatternWrapper(
			"-----BEGIN ((X509 |TRUSTED )?(CERTIFICATE|((((?:[A-Z0-9]+ )*?)(PRIVATE|PUBLIC)) KEY)))-----[ \\t]*\\r?\\n"
			+ "((?:[A-Za-z][A-Za-z0-9-]*:[^\\r\\n]*\\r?\\n)+\\s*)?"
			+ "([A-Za-z0-9+/=\\s]*?)-----END [^\\r\\n-]+-----");

	/** An OpenSSH public key line. Group 6 is the base64 key blob. */
	static final PatternWrapper sshPattern = new PatternWrapper(
			"(((ssh-(rsa|dss|ed25519|ed448))|(ecdsa-sha2-[a-z0-9]+)))\\s+([A-Za-z0-9+/=]+)");

	/** Lower-case hex digest of data; an empty algorithm name means MD5. */
	static String fingerprint(String algorithm, byte[] data) {
		String name = algorithm == null || algorithm.length() == 0 || algorithm.equalsIgnoreCase("MD5") ? "MD5"
				: algorithm.equalsIgnoreCase("SHA1") ? "SHA-1"
				: algorithm.equalsIgnoreCase("SHA256") ? "SHA-256" : algorithm;
		try {
			return StringUtil.bytesToHex(MessageDigest.getInstance(name).digest(data == null ? ProviderSettings.EMPTY_BYTES : data));
		}
		catch (Exception e) {
			throw new ProtocolException(272, "Unsupported thumbprint hash algorithm.");
		}
	}

	/** The DER bytes of PEM text, of base64 text, or the bytes as given. */
	static byte[] toDer(byte[] data) {
		String text = StringUtil.bytesToString(data);
		if (text.indexOf("-----BEGIN ") >= 0) {
			return StringUtil.fromPem(data, null);
		}
		if (data.length > 0 && data[0] != 0x30 && StringUtil.isBase64(data)) {
			return StringUtil.base64Decode(data);
		}
		return data;
	}

	static byte[] pemToBytes(String text) {
		return toDer(StringUtil.toBytes(text));
	}

	static byte[] decodeContents(String text) {
		return pemToBytes(text);
	}

	static byte[] decodePem(byte[] pem, String label) {
		return StringUtil.fromPem(pem, label);
	}

	/**
	 * PEM text that arrived on one line, broken into lines; an empty string when the text holds no
	 * PEM armor.
	 */
	static String normalizePem(String text) {
		RegexMatcher m = new PatternWrapper("(-----BEGIN [^-]+-----)\\s*(.*?)\\s*(-----END [^-]+-----)", 1).matcher(text);
		if (!m.hasMatch()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		do {
			String body = m.group(2).replaceAll("\\s+", "");
			sb.append(m.group(1)).append('\n');
			for (int i = 0; i < body.length(); i += 64) {
				sb.append(body, i, Math.min(body.length(), i + 64)).append('\n');
			}
			sb.append(m.group(3)).append('\n');
		} while (m.find());
		return sb.toString();
	}

	/** The distinguished name with the blanks around its separators removed. */
	static String normalizeDn(String dn) {
		if (dn == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = dn.split("(?<!\\\\)[,;]");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			if (eq > 0) {
				part = part.substring(0, eq).trim() + "=" + part.substring(eq + 1).trim();
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	static String normalizeName(String name) {
		return normalizeDn(name);
	}

	static String normalize(String name) {
		return normalizeDn(name);
	}

	/** The name as "CN=..., O=..."; display gives the RFC 2253 form. */
	static String formatDn(byte[] dn) {
		return formatDn(dn, false);
	}

	static String formatDn(byte[] dn, boolean display) {
		if (dn == null || dn.length == 0) {
			return "";
		}
		X500Principal p = new X500Principal(dn);
		return display ? p.getName(X500Principal.RFC2253) : p.toString();
	}

	/** The value of the first attribute with the given OID in the name, or an empty string. */
	static String findRdn(byte[] dn, String oid) {
		String key = oid.equals("2.5.4.3") ? "CN" : oid.equals("2.5.4.10") ? "O" : "OID." + oid;
		String[] parts = formatDn(dn, false).split("(?<!\\\\),\\s*");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith(key + "=")) {
				return parts[i].substring(key.length() + 1);
			}
		}
		return "";
	}

	/** UTCTime (tag 0x17) or GeneralizedTime (0x18) contents as a date. */
	static Date toDate(byte[] value, int tag) {
		String s = StringUtil.bytesToString(value);
		try {
			SimpleDateFormat f = new SimpleDateFormat(tag == 0x17 ? "yyMMddHHmmss" : "yyyyMMddHHmmss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (tag == 0x17) {
				// RFC 5280: two-digit years from 50 on are 19xx.
				Date base = new SimpleDateFormat("yyyy").parse("1950");
				f.set2DigitYearStart(base);
			}
			return f.parse(s.endsWith("Z") ? s.substring(0, s.length() - 1) : s);
		}
		catch (Exception e) {
			throw new ProtocolException(271, "Invalid certificate date \"" + s + "\".");
		}
	}

	/** The extensions as NamedBytes of OID, value and critical flag. */
	static Vector toVector(ExtensionList list) {
		Vector ret = new Vector();
		for (int i = 0; i < list.elements.size(); i++) {
			HeaderCodec ext = (HeaderCodec) list.elements.get(i);
			boolean critical = ext.flagCoder.complete && ext.flagCoder.contents.length > 0 && ext.flagCoder.contents[0] != 0;
			ret.add(new NamedBytes(ext.headerCoder.oid, ext.trailerCoder.contents, critical));
		}
		return ret;
	}

	private static final String[][] OID_NAMES = {
		{ "1.2.840.113549.1.1.1", "RSA" }, { "1.2.840.10040.4.1", "DSA" }, { "1.2.840.10045.2.1", "ECC" },
		{ "1.3.101.112", "EdDSA" }, { "1.3.101.113", "EdDSA" },
		{ "1.2.840.113549.1.1.4", "MD5withRSA" }, { "1.2.840.113549.1.1.5", "SHA1withRSA" },
		{ "1.2.840.113549.1.1.11", "SHA256withRSA" }, { "1.2.840.113549.1.1.12", "SHA384withRSA" },
		{ "1.2.840.113549.1.1.13", "SHA512withRSA" }, { "1.2.840.113549.1.1.10", "RSASSA-PSS" },
		{ "1.2.840.10040.4.3", "SHA1withDSA" }, { "2.16.840.1.101.3.4.3.2", "SHA256withDSA" },
		{ "1.2.840.10045.4.1", "SHA1withECDSA" }, { "1.2.840.10045.4.3.2", "SHA256withECDSA" },
		{ "1.2.840.10045.4.3.3", "SHA384withECDSA" }, { "1.2.840.10045.4.3.4", "SHA512withECDSA" },
	};

	/** The usual name of an algorithm OID, or the OID itself. */
	static String formatOid(String oid) {
		for (int i = 0; i < OID_NAMES.length; i++) {
			if (OID_NAMES[i][0].equals(oid)) {
				return OID_NAMES[i][1];
			}
		}
		return oid;
	}

	/** The algorithm OID of a SubjectPublicKeyInfo. */
	static String algorithmOf(byte[] spki) {
		int[] seq = TrustedCertEntry.element(spki, 0, 0x30);
		int[] alg = TrustedCertEntry.element(spki, seq[1], 0x30);
		return TrustedCertEntry.oidOf(spki, alg[1]);
	}

	/** The key algorithm of a SubjectPublicKeyInfo: RSA, DSA, ECC or EdDSA. */
	static String paramsOf(byte[] spki) {
		return formatOid(algorithmOf(spki));
	}

	private static String jcaName(String oid) {
		String name = formatOid(oid);
		return name.equals("ECC") ? "EC" : oid.equals("1.3.101.112") ? "Ed25519" : oid.equals("1.3.101.113") ? "Ed448" : name;
	}

	static PublicKey publicKeyFrom(byte[] spki) {
		try {
			return KeyFactory.getInstance(jcaName(algorithmOf(spki))).generatePublic(new X509EncodedKeySpec(spki));
		}
		catch (Exception e) {
			return null;
		}
	}

	/** The key size in bits: the modulus for RSA, p for DSA, the field for EC. */
	static int keySizeOf(byte[] spki) {
		PublicKey key = publicKeyFrom(spki);
		if (key instanceof RSAPublicKey) {
			return ((RSAPublicKey) key).getModulus().bitLength();
		}
		if (key instanceof DSAPublicKey) {
			return ((DSAPublicKey) key).getParams().getP().bitLength();
		}
		if (key instanceof ECPublicKey) {
			return ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
		}
		String oid = algorithmOf(spki);
		return oid.equals("1.3.101.112") ? 256 : oid.equals("1.3.101.113") ? 456 : 0;
	}

	/** A certificate from DER or PEM bytes; null when the bytes hold none. */
	static X509Certificate certificateFrom(byte[] data) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(toDer(data)));
		}
		catch (Exception e) {
			return null;
		}
	}

	static X509Certificate parseCertificate(byte[] data) {
		return certificateFrom(data);
	}

	/** True when the issuer's public key verifies the signature on cert. */
	static boolean isIssuerOf(TrustedCertEntry.Certificate cert, CertHandle issuer) {
		X509Certificate c = certificateFrom(cert.encoded);
		X509Certificate i = certificateFrom(issuer.getRawCertBytes());
		if (c == null || i == null) {
			return false;
		}
		try {
			c.verify(i.getPublicKey());
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** The platform key store for a store type: PKCS#12 for 2 and 3, the default type otherwise. */
	static KeyStore createKeyStore(int storeType, String provider) throws Exception {
		String type = (storeType == 2 || storeType == 3) ? "PKCS12" : KeyStore.getDefaultType();
		if (provider != null && provider.length() > 0) {
			return KeyStore.getInstance(type, provider);
		}
		return KeyStore.getInstance(type);
	}

	static String storeTypeName(int storeType) {
		switch (storeType) {
			case 0: return "User";
			case 1: return "Machine";
			case 2: return "PFXFile";
			case 3: return "PFXBlob";
			case 4: return "JKSFile";
			case 5: return "JKSBlob";
			case 6: return "PEMKeyFile";
			case 7: return "PEMKeyBlob";
			case 8: return "PublicKeyFile";
			case 9: return "PublicKeyBlob";
			case 10: return "SSHPublicKeyBlob";
			case 11: return "P7BFile";
			case 12: return "P7BBlob";
			case 13: return "SSHPublicKeyFile";
			case 14: return "PPKFile";
			case 15: return "PPKBlob";
			case 16: return "XMLFile";
			case 17: return "XMLBlob";
			case 18: return "JWKFile";
			case 19: return "JWKBlob";
			case 20: return "SecurityKey";
			case 21: return "BCFKSFile";
			case 22: return "BCFKSBlob";
			case 99: return "Auto";
			default: return "Unknown";
		}
	}

	static byte[] readFile(String path) {
		try {
			InputStream in = new FileInputStream(new File(path));
			try {
				return in.readAllBytes();
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			throw new ProtocolException(271, "Cannot open certificate store: " + ProtocolException.describe(e));
		}
	}

	/** The key usage bits as text, the names joined by ", ". */
	static String formatKeyUsage(int bits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CertHandle.keyUsageBits.length; i++) {
			if ((bits & CertHandle.keyUsageBits[i]) != 0) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(CertHandle.keyUsageNames[i]);
			}
		}
		return sb.toString();
	}

	static int parseKeyUsage(String text) {
		int bits = 0;
		String[] parts = StringUtil.split(text == null ? "" : text, ",", true);
		for (int j = 0; j < parts.length; j++) {
			for (int i = 0; i < CertHandle.keyUsageNames.length; i++) {
				if (CertHandle.keyUsageNames[i].equalsIgnoreCase(parts[j])) {
					bits |= CertHandle.keyUsageBits[i];
				}
			}
		}
		return bits;
	}

	/**
	 * The index of the first certificate whose subject holds the given text (case-insensitive) or
	 * whose common name equals it; -1 when none does. Entries are certificates or holders of one.
	 */
	static int findBySubject(Vector certificates, String subject) {
		String wanted = normalizeDn(subject).toLowerCase();
		for (int i = 0; i < certificates.size(); i++) {
			Object o = certificates.get(i);
			if (o instanceof MessageHolder) {
				o = ((MessageHolder) o).message;
			}
			if (!(o instanceof TrustedCertEntry)) {
				continue;
			}
			byte[] dn = ((TrustedCertEntry) o).certificate.tbsCertificate.subject.dn;
			String name = normalizeDn(formatDn(dn)).toLowerCase();
			if (subject.equals("*") || name.indexOf(wanted) >= 0 || findRdn(dn, "2.5.4.3").equalsIgnoreCase(subject)) {
				return i;
			}
		}
		return -1;
	}

	/** Fills the key container from the public key of a SubjectPublicKeyInfo. */
	static void initialize(KeyContainer context, byte[] spki) {
		PublicKey key = spki == null || spki.length == 0 ? null : publicKeyFrom(spki);
		if (key != null) {
			fillFromKey(context, key, null);
		}
	}

	private static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		return (b.length > 1 && b[0] == 0) ? StringUtil.copyRange(b, 1, b.length - 1) : b;
	}

	/** Copies the values of a public and, when given, private key into the container. */
	static void fillFromKey(KeyContainer c, PublicKey pub, PrivateKey priv) {
		if (pub instanceof RSAPublicKey || priv instanceof RSAPrivateKey) {
			c.keyType = 1;
			if (pub instanceof RSAPublicKey) {
				c.rsaKey.modulus = unsigned(((RSAPublicKey) pub).getModulus());
				c.rsaKey.publicExponent = unsigned(((RSAPublicKey) pub).getPublicExponent());
			}
			if (priv instanceof RSAPrivateKey) {
				c.rsaKey.modulus = unsigned(((RSAPrivateKey) priv).getModulus());
				c.rsaKey.privateExponent = unsigned(((RSAPrivateKey) priv).getPrivateExponent());
			}
			if (priv instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey k = (RSAPrivateCrtKey) priv;
				c.rsaKey.publicExponent = unsigned(k.getPublicExponent());
				c.rsaKey.primeP = unsigned(k.getPrimeP());
				c.rsaKey.primeQ = unsigned(k.getPrimeQ());
				c.rsaKey.primeExponentP = unsigned(k.getPrimeExponentP());
				c.rsaKey.primeExponentQ = unsigned(k.getPrimeExponentQ());
				c.rsaKey.crtCoefficient = unsigned(k.getCrtCoefficient());
			}
		}
		else if (pub instanceof DSAPublicKey || priv instanceof DSAPrivateKey) {
			c.keyType = 2;
			DSAParams p = pub instanceof DSAPublicKey ? ((DSAPublicKey) pub).getParams() : ((DSAPrivateKey) priv).getParams();
			c.dsaKey.prime = unsigned(p.getP());
			c.dsaKey.subgroupOrder = unsigned(p.getQ());
			c.dsaKey.generator = unsigned(p.getG());
			if (pub instanceof DSAPublicKey) {
				c.dsaKey.publicKey = unsigned(((DSAPublicKey) pub).getY());
			}
			if (priv instanceof DSAPrivateKey) {
				c.dsaKey.privateKey = unsigned(((DSAPrivateKey) priv).getX());
			}
		}
		else if (pub instanceof ECPublicKey || priv instanceof ECPrivateKey) {
			c.keyType = 3;
			java.security.spec.ECParameterSpec params = pub instanceof ECPublicKey ? ((ECPublicKey) pub).getParams() : ((ECPrivateKey) priv).getParams();
			c.ecdsaKey.curveId = EcKeyData2.curveIdOf(params);
			if (pub instanceof ECPublicKey) {
				int n = c.ecdsaKey.getFieldSize();
				c.ecdsaKey.publicX = EcKeyData.padLeft(unsigned(((ECPublicKey) pub).getW().getAffineX()), n);
				c.ecdsaKey.publicY = EcKeyData.padLeft(unsigned(((ECPublicKey) pub).getW().getAffineY()), n);
			}
			if (priv instanceof ECPrivateKey) {
				c.ecdsaKey.privateKey = unsigned(((ECPrivateKey) priv).getS());
			}
		}
	}

	/** Reads a PEM or DER PKCS#8 private key into the container. */
	static void importKey(KeyContainer c, String pem) {
		byte[] der = toDer(StringUtil.toBytes(pem));
		try {
			// EdDSA (RFC 8410): SEQUENCE { version, AlgorithmIdentifier, OCTET STRING { OCTET STRING key } }
			int[] seq = TrustedCertEntry.element(der, 0, 0x30);
			int[] ver = TrustedCertEntry.element(der, seq[1], 0x02);
			int[] alg = TrustedCertEntry.element(der, ver[2], 0x30);
			String oid = TrustedCertEntry.oidOf(der, alg[1]);
			if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113")) {
				int[] outer = TrustedCertEntry.element(der, alg[2], 0x04);
				int[] inner = TrustedCertEntry.element(der, outer[1], 0x04);
				c.keyType = 4;
				c.eddsaKey.curveId = oid.equals("1.3.101.112") ? 3 : 4;
				c.eddsaKey.rawPrivateKey = StringUtil.copyRange(der, inner[1], inner[2] - inner[1]);
				completeEdKey(c.eddsaKey);
				return;
			}
		}
		catch (RuntimeException e) {
		}
		String[] algorithms = { "RSA", "EC", "DSA" };
		for (int i = 0; i < algorithms.length; i++) {
			try {
				PrivateKey key = KeyFactory.getInstance(algorithms[i]).generatePrivate(new PKCS8EncodedKeySpec(der));
				fillFromKey(c, null, key);
				return;
			}
			catch (Exception e) {
			}
		}
		throw new ProtocolException(280, "Error decoding key.");
	}

	private static BigInteger big(byte[] b) {
		return b == null || b.length == 0 ? null : new BigInteger(1, b);
	}

	/** A key holder built from the container's values: RSA, DSA, EC or EdDSA. */
	static KeyHolder buildKeyHolder(KeyContainer c, String provider) {
		KeyHolder result;
		switch (c.keyType) {
			case 1: {
				RsaKey k = new RsaKey();
				k.modulus = big(c.rsaKey.modulus);
				k.publicExponent = big(c.rsaKey.publicExponent);
				k.privateExponent = big(c.rsaKey.privateExponent);
				k.prime1 = big(c.rsaKey.primeP);
				k.prime2 = big(c.rsaKey.primeQ);
				k.exponent1 = big(c.rsaKey.primeExponentP);
				k.exponent2 = big(c.rsaKey.primeExponentQ);
				k.coefficient = big(c.rsaKey.crtCoefficient);
				k.initKey(provider);
				result = k;
				break;
			}
			case 2: {
				DsaKeyData k = new DsaKeyData();
				k.prime = big(c.dsaKey.prime);
				k.subprime = big(c.dsaKey.subgroupOrder);
				k.generator = big(c.dsaKey.generator);
				k.publicKey2 = big(c.dsaKey.publicKey);
				k.privateKey2 = big(c.dsaKey.privateKey);
				k.buildKeys(provider);
				result = k;
				break;
			}
			case 3: {
				EcKeyData2 k = new EcKeyData2();
				k.curveId = c.ecdsaKey.curveId;
				k.publicX = big(c.ecdsaKey.publicX);
				k.publicY = big(c.ecdsaKey.publicY);
				k.privateKey3 = big(c.ecdsaKey.privateKey);
				k.buildKeys(provider);
				result = k;
				break;
			}
			case 4:
				result = new EdDsaKey(c.eddsaKey.curveId, c.eddsaKey.rawPublicKey, c.eddsaKey.rawPrivateKey,
						EcKeyData.getCurveName(c.eddsaKey.curveId), provider);
				break;
			default:
				throw new ProtocolException(280, "Key data contained no known key.");
		}
		Object comment = c.attributes.get("comment");
		if (comment != null) {
			result.comment = (String) comment;
		}
		return result;
	}

	static void fillFromKey(KeyContainer c, KeyHolder key) {
		fillFromKey(c, key.getPublicKey(), key.getPrivateKey());
		if (key instanceof EdDsaKey) {
			EdDsaKey ed = (EdDsaKey) key;
			c.keyType = 4;
			c.eddsaKey.curveId = ed.curve;
			c.eddsaKey.rawPublicKey = ed.publicKey3;
			c.eddsaKey.rawPrivateKey = ed.privateKey4;
		}
	}

	/** The SubjectPublicKeyInfo DER of the container's public key. */
	static byte[] publicKeyBytes(KeyContainer c) {
		PublicKey key = buildKeyHolder(c, "").getPublicKey();
		return key == null ? ProviderSettings.EMPTY_BYTES : key.getEncoded();
	}

	/** The DER public key of PEM public key text. */
	static byte[] parsePublicKeyBytes(byte[] pem) {
		return toDer(pem);
	}

	/** The INTEGER elements of a DER SEQUENCE, as unsigned bytes; other elements give null. */
	private static Vector sequenceValues(byte[] der, int p) {
		Vector values = new Vector();
		int[] seq = TrustedCertEntry.element(der, p, 0x30);
		int i = seq[1];
		while (i < seq[2]) {
			int[] e = TrustedCertEntry.element(der, i, -1);
			values.add(der[i] == 0x02 ? unsigned(new BigInteger(StringUtil.copyRange(der, e[1], e[2] - e[1]))) : StringUtil.copyRange(der, i, e[2] - i));
			i = e[2];
		}
		return values;
	}

	/**
	 * Reads a traditional key: PKCS#1 RSAPrivateKey (type 1), OpenSSL DSA private key (2), SEC 1
	 * ECPrivateKey (3); any other type is read as PKCS#8.
	 */
	static void parseRawKey(KeyContainer c, int keyType, byte[] der) {
		try {
			if (keyType == 1) {
				Vector v = sequenceValues(der, 0);
				c.keyType = 1;
				c.rsaKey.modulus = (byte[]) v.get(1);
				c.rsaKey.publicExponent = (byte[]) v.get(2);
				c.rsaKey.privateExponent = (byte[]) v.get(3);
				c.rsaKey.primeP = (byte[]) v.get(4);
				c.rsaKey.primeQ = (byte[]) v.get(5);
				c.rsaKey.primeExponentP = (byte[]) v.get(6);
				c.rsaKey.primeExponentQ = (byte[]) v.get(7);
				c.rsaKey.crtCoefficient = (byte[]) v.get(8);
			}
			else if (keyType == 2) {
				Vector v = sequenceValues(der, 0);
				c.keyType = 2;
				c.dsaKey.prime = (byte[]) v.get(1);
				c.dsaKey.subgroupOrder = (byte[]) v.get(2);
				c.dsaKey.generator = (byte[]) v.get(3);
				c.dsaKey.publicKey = (byte[]) v.get(4);
				c.dsaKey.privateKey = (byte[]) v.get(5);
			}
			else if (keyType == 3) {
				int[] seq = TrustedCertEntry.element(der, 0, 0x30);
				int[] ver = TrustedCertEntry.element(der, seq[1], 0x02);
				int[] priv = TrustedCertEntry.element(der, ver[2], 0x04);
				c.keyType = 3;
				c.ecdsaKey.privateKey = StringUtil.copyRange(der, priv[1], priv[2] - priv[1]);
				int i = priv[2];
				while (i < seq[2]) {
					int[] e = TrustedCertEntry.element(der, i, -1);
					if (der[i] == (byte) 0xA0) {
						c.ecdsaKey.setCurve(TrustedCertEntry.oidOf(der, e[1]));
					}
					else if (der[i] == (byte) 0xA1) {
						int[] bits = TrustedCertEntry.element(der, e[1], 0x03);
						setEcPoint(c.ecdsaKey, StringUtil.copyRange(der, bits[1] + 1, bits[2] - bits[1] - 1));
					}
					i = e[2];
				}
			}
			else {
				parsePkcs(c, der, false, false, "");
			}
		}
		catch (ProtocolException e) {
			throw e;
		}
		catch (RuntimeException e) {
			throw new ProtocolException(280, "Error decoding key: " + ProtocolException.describe(e));
		}
	}

	/** Sets the public point from its uncompressed form 04 || X || Y. */
	private static void setEcPoint(EcKeyData key, byte[] point) {
		if (point.length > 1 && point[0] == 4) {
			int n = (point.length - 1) / 2;
			key.publicX = StringUtil.copyRange(point, 1, n);
			key.publicY = StringUtil.copyRange(point, 1 + n, n);
		}
	}

	/** Reads a PKCS#8 private key, or with encrypted an EncryptedPrivateKeyInfo under the password. */
	static void parsePkcs(KeyContainer c, byte[] der, boolean isPublic, boolean encrypted, String password) {
		try {
			if (isPublic) {
				PublicKey key = publicKeyFrom(der);
				if (key == null) {
					throw new ProtocolException(280, "Error decoding key.");
				}
				fillFromKey(c, key, null);
				return;
			}
			if (encrypted) {
				javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(der);
				java.security.AlgorithmParameters params = info.getAlgParameters();
				String name = info.getAlgName().startsWith("PBES2") || info.getAlgName().equals("1.2.840.113549.1.5.13")
						? params.toString() : info.getAlgName();
				javax.crypto.SecretKey key = javax.crypto.SecretKeyFactory.getInstance(name)
						.generateSecret(new javax.crypto.spec.PBEKeySpec(password == null ? new char[0] : password.toCharArray()));
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(name);
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, params);
				der = info.getKeySpec(cipher).getEncoded();
			}
		}
		catch (ProtocolException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
		}
		importKey(c, StringUtil.bytesToString(der));
	}

	/**
	 * Decrypts a traditional OpenSSL PEM body (DEK-Info): the key is EVP_BytesToKey with MD5 over
	 * the password and the first 8 IV bytes. Without a cipher the data is returned as given.
	 */
	static byte[] decryptPem(byte[] data, String password, String cipherName, byte[] iv, boolean encrypt) {
		if (cipherName == null || cipherName.length() == 0) {
			return data;
		}
		String c = cipherName.toUpperCase();
		int keyLength;
		String transformation;
		String algorithm;
		if (c.equals("DES-EDE3-CBC")) { keyLength = 24; algorithm = "DESede"; }
		else if (c.equals("DES-CBC")) { keyLength = 8; algorithm = "DES"; }
		else if (c.startsWith("AES-") && c.endsWith("-CBC")) { keyLength = Integer.parseInt(c.substring(4, 7)) / 8; algorithm = "AES"; }
		else {
			throw new ProtocolException(283, "Unsupported PEM encryption \"" + cipherName + "\".");
		}
		transformation = algorithm + "/CBC/PKCS5Padding";
		try {
			byte[] pass = StringUtil.toBytes(password == null ? "" : password);
			byte[] key = new byte[keyLength];
			byte[] prev = new byte[0];
			int filled = 0;
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			while (filled < keyLength) {
				md5.update(prev);
				md5.update(pass);
				md5.update(iv, 0, 8);
				prev = md5.digest();
				int n = Math.min(prev.length, keyLength - filled);
				System.arraycopy(prev, 0, key, filled, n);
				filled += n;
			}
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(transformation);
			cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new javax.crypto.spec.SecretKeySpec(key, algorithm), new javax.crypto.spec.IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
		}
	}

	/** Reads PEM public key text: SubjectPublicKeyInfo, or a PKCS#1 RSA public key. */
	static void readPublicInto(KeyContainer c, String pemText) {
		if (pemText == null || pemText.length() == 0) {
			throw new ProtocolException(280, "Cannot open certificate store: public key encoding method is unknown.");
		}
		byte[] der = toDer(StringUtil.toBytes(pemText));
		if (pemText.indexOf("RSA PUBLIC KEY") >= 0) {
			Vector v = sequenceValues(der, 0);
			c.keyType = 1;
			c.rsaKey.modulus = (byte[]) v.get(0);
			c.rsaKey.publicExponent = (byte[]) v.get(1);
			return;
		}
		parsePkcs(c, der, true, false, "");
	}

	/** Reads an SSH public key blob (RFC 4253 / RFC 5656 / RFC 8709 wire format). */
	static void parseSshPublic(KeyContainer c, byte[] blob) {
		int[] pos = { 0 };
		String type = StringUtil.bytesToString(sshField(blob, pos));
		if (type.equals("ssh-rsa")) {
			c.keyType = 1;
			c.rsaKey.publicExponent = sshField(blob, pos);
			c.rsaKey.modulus = sshField(blob, pos);
		}
		else if (type.equals("ssh-dss")) {
			c.keyType = 2;
			c.dsaKey.prime = sshField(blob, pos);
			c.dsaKey.subgroupOrder = sshField(blob, pos);
			c.dsaKey.generator = sshField(blob, pos);
			c.dsaKey.publicKey = sshField(blob, pos);
		}
		else if (type.startsWith("ecdsa-sha2-")) {
			c.keyType = 3;
			c.ecdsaKey.curveId = EcKeyData2.curveIdFromName(StringUtil.bytesToString(sshField(blob, pos)));
			setEcPoint(c.ecdsaKey, sshField(blob, pos));
		}
		else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
			c.keyType = 4;
			c.eddsaKey.curveId = type.equals("ssh-ed25519") ? 3 : 4;
			c.eddsaKey.rawPublicKey = sshRaw(blob, pos);
		}
		else {
			throw new ProtocolException(280, "Unsupported SSH key type \"" + type + "\".");
		}
	}

	/** The next length-prefixed field of SSH wire data; an mpint keeps no leading zero byte. */
	private static byte[] sshField(byte[] blob, int[] pos) {
		int len = StringUtil.readBigEndian(blob, pos[0], 4);
		if (len < 0 || pos[0] + 4 + len > blob.length) {
			throw new ProtocolException(280, "Error decoding key.");
		}
		byte[] value = StringUtil.copyRange(blob, pos[0] + 4, len);
		pos[0] += 4 + len;
		return value.length > 1 && value[0] == 0 ? StringUtil.copyRange(value, 1, value.length - 1) : value;
	}

	/** One DER element of the given tag around the concatenated parts. */
	static byte[] der(int tag, byte[]... parts) {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			body.write(parts[i], 0, parts[i].length);
		}
		int len = body.size();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(tag);
		if (len < 0x80) {
			out.write(len);
		}
		else {
			int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(len >>> (8 * i));
			}
		}
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	private static byte[] derOid(String oid) {
		String[] parts = oid.split("\\.");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		long first = Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]);
		for (int i = 1; i < parts.length; i++) {
			long v = i == 1 ? first : Long.parseLong(parts[i]);
			int n = 0;
			for (long t = v; t > 0x7F; t >>>= 7) n++;
			for (int k = n; k >= 0; k--) {
				out.write((int) ((v >>> (7 * k)) & 0x7F) | (k > 0 ? 0x80 : 0));
			}
		}
		return der(0x06, out.toByteArray());
	}

	private static byte[] derTime(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return der(0x17, StringUtil.toBytes(f.format(d)));
	}

	/**
	 * A version 3 certificate for the container's key, issued by its own subject: serial number as
	 * given, valid from now for the given days, signed with the private key and the named hash.
	 */
	static TrustedCertEntry.Certificate createSelfSignedCert(KeyContainer kh, String subject, int serialNumber, int keyUsage,
			int days, Vector extensions, CertHandle issuer, String hashAlgorithm) {
		KeyHolder key = buildKeyHolder(kh, "");
		if (key.getPrivateKey() == null || key.getPublicKey() == null) {
			throw new ProtocolException(280, "A private and public key are needed to sign a certificate.");
		}
		String hash = hashAlgorithm == null || hashAlgorithm.length() == 0 ? "SHA256" : hashAlgorithm.toUpperCase().replace("-", "");
		String keyAlg = kh.keyType == 1 ? "RSA" : kh.keyType == 2 ? "DSA" : kh.keyType == 3 ? "ECDSA" : "EdDSA";
		String sigName = kh.keyType == 4 ? (kh.eddsaKey.curveId == 3 ? "Ed25519" : "Ed448") : hash + "with" + keyAlg;
		String sigOid = null;
		for (int i = 0; i < OID_NAMES.length; i++) {
			if (OID_NAMES[i][1].equalsIgnoreCase(sigName)) {
				sigOid = OID_NAMES[i][0];
			}
		}
		if (kh.keyType == 4) {
			sigOid = kh.eddsaKey.curveId == 3 ? "1.3.101.112" : "1.3.101.113";
		}
		if (sigOid == null) {
			throw new ProtocolException(283, "Unsupported signature algorithm " + sigName + ".");
		}
		byte[] algId = kh.keyType == 1 ? der(0x30, derOid(sigOid), new byte[] { 5, 0 }) : der(0x30, derOid(sigOid));
		byte[] name = new X500Principal(subject).getEncoded();
		Date now = new Date();
		byte[] keyUsageExt = new byte[0];
		if (keyUsage > 0) {
			keyUsageExt = der(0xA3, der(0x30, der(0x30, derOid("2.5.29.15"), der(0x04, der(0x03, new byte[] { 0, (byte) keyUsage })))));
		}
		byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[] { 2 })), der(0x02, BigInteger.valueOf(serialNumber).toByteArray()), algId, name,
				der(0x30, derTime(now), derTime(new Date(now.getTime() + days * 86400000L))), name, key.getPublicKey().getEncoded(), keyUsageExt);
		try {
			TrustedCertEntry cert = new TrustedCertEntry();
			cert.setEncodedBytes(der(0x30, tbs, algId, sign(kh, sigName, tbs)));
			return cert.certificate;
		}
		catch (ProtocolException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ProtocolException(283, "Cannot sign the certificate: " + ProtocolException.describe(e));
		}
	}

	/** Sets the public key of an Ed25519 or Ed448 key from its private key (RFC 8032 5.1.5, 5.2.5). */
	static void completeEdKey(EcKeyData key) {
		if (key.isEd25519()) {
			byte[] d = CryptoFactory.createHash("SHA512").digest(key.rawPrivateKey);
			d[0] &= 0xf8;
			d[31] = (byte) ((d[31] & 0x3f) | 0x40);
			Ed25519Point a = new Ed25519Point();
			EdFieldOps.scalarMultBase(a, d);
			key.rawPublicKey = new byte[32];
			EdFieldOps.encodePoint(key.rawPublicKey, a);
		}
		else if (key.isEd448()) {
			HashParameters dg = new HashParameters();
			dg.setBitLength(912);
			byte[] d = dg.digestRange(key.rawPrivateKey, 0, 57);
			d[0] &= 0xfc;
			d[55] |= 0x80;
			int[] sc = new int[14];
			EdFieldOps.decodeScalar448(sc, d);
			CurvePoint a = new CurvePoint();
			EdFieldOps.scalarMultBase448(a, sc);
			key.rawPublicKey = new byte[57];
			EdFieldOps.encodePoint448(key.rawPublicKey, a);
		}
	}

	/** Reads a PKCS#8 private key of the given key type into the container. */
	static void populateKey(KeyContainer c, int keyType, byte[] pkcs8) {
		parsePkcs(c, pkcs8, false, false, "");
		if (c.keyType != keyType) {
			throw new ProtocolException(289, "Unable to parse private key");
		}
	}

	/**
	 * PBES2 (RFC 8018): PBKDF2 with the named HMAC over the password, then the CBC cipher with
	 * PKCS#7 padding.
	 */
	static byte[] decryptPbes2(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt, String hash,
			int iterations, byte[] iv) {
		String c = cipherName.toUpperCase();
		int keyLength = c.equals("DES-EDE3-CBC") ? 24 : Integer.parseInt(c.substring(4, 7)) / 8;
		String algorithm = c.equals("DES-EDE3-CBC") ? "DESede" : "AES";
		String hashName = hash.toLowerCase().startsWith("hmac") ? hash : "hmac" + hash;
		try {
			byte[] key = CryptoFactory.pbkdf2(iterations, hashName, StringUtil.toUtf8(password == null ? "" : password), salt, keyLength);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
			cipher.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new javax.crypto.spec.SecretKeySpec(key, algorithm), new javax.crypto.spec.IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			throw new ProtocolException(e, 271, "Cannot open certificate store: The specified password is not correct.");
		}
	}

	static byte[] pbes2Decrypt(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt, String hash,
			int iterations, byte[] iv) {
		return decryptPbes2(data, password, cipherName, salt, encrypt, hash, iterations, iv);
	}

	private static TrustedCertEntry certOf(Object o) {
		if (o instanceof CertificateEntry) {
			return ((CertificateEntry) o).certificate;
		}
		if (o instanceof MessageHolder) {
			return ((MessageHolder) o).message;
		}
		return (TrustedCertEntry) o;
	}

	/**
	 * Orders certificates as a chain from the top: the issuers first and last the certificate
	 * that issued none of the others, so a last-match scan ends on the end-entity certificate;
	 * certificates outside that chain keep their order before it.
	 */
	static void sortCertificates(Vector certificates) {
		Vector rest = new Vector(certificates);
		Vector sorted = new Vector();
		Object leaf = null;
		for (int i = 0; i < rest.size() && leaf == null; i++) {
			String subject = formatDn(certOf(rest.get(i)).certificate.tbsCertificate.subject.dn);
			boolean issuer = false;
			for (int j = 0; j < rest.size(); j++) {
				TrustedCertEntry other = certOf(rest.get(j));
				if (j != i && subject.equals(formatDn(other.certificate.tbsCertificate.issuer.dn))
						&& !subject.equals(formatDn(other.certificate.tbsCertificate.subject.dn))) {
					issuer = true;
				}
			}
			if (!issuer) {
				leaf = rest.get(i);
			}
		}
		while (leaf != null) {
			sorted.add(leaf);
			rest.remove(leaf);
			TrustedCertEntry cert = certOf(leaf);
			String issuer = formatDn(cert.certificate.tbsCertificate.issuer.dn);
			leaf = null;
			if (!issuer.equals(formatDn(cert.certificate.tbsCertificate.subject.dn))) {
				for (int j = 0; j < rest.size() && leaf == null; j++) {
					if (issuer.equals(formatDn(certOf(rest.get(j)).certificate.tbsCertificate.subject.dn))) {
						leaf = rest.get(j);
					}
				}
			}
		}
		java.util.Collections.reverse(sorted);
		certificates.clear();
		certificates.addAll(rest);
		certificates.addAll(sorted);
	}

	/**
	 * A PKCS#12 store holding the certificate's private key under the alias (the subject when
	 * empty) with the certificate and the chain, protected by the password.
	 */
	static byte[] buildStore(String subject, int keyType, String password, int keyBits, int keyUsage, CertHandle x509,
			CredentialBundle keyData, Vector chain, int hashAlg, String hashName, String alias) {
		try {
			X509Certificate cert;
			PrivateKey key;
			if (x509 == null) {
				// CertificateManager.createCertificate: subject, serial number, validity offset and days,
				// extensions, key length, signature and public key algorithm; a new self-signed certificate.
				KeyContainer k = generateKey(alias, hashAlg);
				cert = certificateFrom(createSelfSignedCert(k, subject, keyType, 0, keyUsage, chain, null, hashName).encoded);
				key = buildKeyHolder(k, "").getPrivateKey();
				chain = null;
			}
			else {
				cert = certificateFrom(x509.getRawCertBytes());
				key = x509.getPrivateKey();
			}
			if (cert == null || key == null) {
				throw new ProtocolException(291, "A certificate with a private key is needed.");
			}
			Vector certs = new Vector();
			certs.add(cert);
			for (int i = 0; chain != null && i < chain.size(); i++) {
				Object o = chain.get(i);
				X509Certificate c = o instanceof CertHandle ? certificateFrom(((CertHandle) o).getRawCertBytes())
						: o instanceof byte[] ? certificateFrom((byte[]) o) : null;
				if (c != null) {
					certs.add(c);
				}
			}
			char[] pwd = (password == null ? "" : password).toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(alias == null || alias.length() == 0 ? subject : alias, key, pwd,
					(java.security.cert.Certificate[]) certs.toArray(new java.security.cert.Certificate[0]));
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			ks.store(out, pwd);
			return out.toByteArray();
		}
		catch (ProtocolException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ProtocolException(291, ProtocolException.describe(e));
		}
	}

	/**
	 * Reads store data of any kind into the selector: PEM certificates and keys, PKCS#12, PKCS#7
	 * or a DER certificate, as text, base64 or binary. encoded[0] tells whether the data was text;
	 * type[0] receives the store type found (3 PKCS#12, 7 PEM, 9 certificate, 12 PKCS#7) or, when
	 * nothing could be read, the error code.
	 */
	static void parseInto(CertificateSelector selector, byte[] value, String password, ContentLines chain, boolean[] encoded, int[] type) {
		chain.clear();
		byte[] data = value == null ? ProviderSettings.EMPTY_BYTES : value;
		// a file store (PFX file, PEM file, ...) is given by its path
		if (data.length > 0 && data.length < 4096 && new File(StringUtil.bytesToString(data)).isFile()) {
			data = readFile(StringUtil.bytesToString(data));
		}
		String text = StringUtil.bytesToString(data);
		try {
			if (text.indexOf("-----BEGIN ") >= 0) {
				encoded[0] = true;
				RegexMatcher m = pemPattern.matcher(text);
				if (!m.hasMatch()) {
					throw new ProtocolException(271, "Cannot open certificate store: could not read store data.");
				}
				type[0] = 7;
				do {
					String label = m.group(3);
					byte[] der = StringUtil.decodeBase64(m.group(9));
					if (label.equals("CERTIFICATE")) {
						SecurityContext se = new SecurityContext();
						se.hashState = new MessageHolder(der);
						selector.addEntry(se);
						chain.append(m.group(0) + "\n");
					}
					else if (label.endsWith("PRIVATE KEY") && !label.startsWith("ENCRYPTED") && m.group(8) == null) {
						KeyContainer key = new KeyContainer();
						if (label.equals("PRIVATE KEY")) {
							importKey(key, m.group(0));
						}
						else {
							parseRawKey(key, label.startsWith("RSA") ? 1 : label.startsWith("DSA") ? 2 : 3, der);
						}
						selector.addKeyEntry(key);
					}
				} while (m.find());
				return;
			}
			if (data.length > 0 && data[0] != 0x30 && StringUtil.isBase64(data)) {
				encoded[0] = true;
				data = StringUtil.base64Decode(data);
			}
			if (isPkcs12(data)) {
				type[0] = 3;
				Pkcs12Store store = new Pkcs12Store();
				store.load(data, password);
				SecurityContext se = new SecurityContext();
				se.macState = store;
				selector.addEntry(se);
				return;
			}
			if (isPkcs7(data)) {
				type[0] = 12;
				Pkcs7Container p7 = new Pkcs7Container();
				p7.loadPkcs7(data);
				SecurityContext se = new SecurityContext();
				se.randomState = p7;
				selector.addEntry(se);
				return;
			}
			SecurityContext se = new SecurityContext();
			se.hashState = new MessageHolder(data);
			type[0] = 9;
			selector.addEntry(se);
		}
		catch (ProtocolException e) {
			if (type[0] == 0) {
				type[0] = e.getErrorCode() == 0 ? 271 : e.getErrorCode();
			}
		}
		catch (RuntimeException e) {
			if (type[0] == 0) {
				type[0] = 271;
			}
		}
	}

	/** A PFX: SEQUENCE { INTEGER 3, ContentInfo ... }. */
	private static boolean isPkcs12(byte[] der) {
		try {
			int[] seq = TrustedCertEntry.element(der, 0, 0x30);
			int[] ver = TrustedCertEntry.element(der, seq[1], 0x02);
			return ver[2] - ver[1] == 1 && der[ver[1]] == 3;
		}
		catch (RuntimeException e) {
			return false;
		}
	}

	/** A ContentInfo of type signedData (1.2.840.113549.1.7.2). */
	private static boolean isPkcs7(byte[] der) {
		try {
			int[] seq = TrustedCertEntry.element(der, 0, 0x30);
			return TrustedCertEntry.oidOf(der, seq[1]).equals("1.2.840.113549.1.7.2");
		}
		catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Adds the certificate and then each issuer found among the PEM certificates, until a
	 * self-issued certificate or one whose issuer is not there.
	 */
	static void buildChain(CertHandle self, String pem, Vector out) {
		Vector pool = new Vector();
		RegexMatcher m = pemPattern.matcher(pem == null ? "" : pem);
		if (m.hasMatch()) {
			do {
				X509Certificate c = certificateFrom(StringUtil.toBytes(m.group(0)));
				if (c != null) {
					pool.add(c);
				}
			} while (m.find());
		}
		out.add(self);
		X509Certificate current = certificateFrom(self.getRawCertBytes());
		while (current != null && !current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
			X509Certificate next = null;
			for (int i = 0; i < pool.size() && next == null; i++) {
				X509Certificate c = (X509Certificate) pool.get(i);
				if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
					next = c;
				}
			}
			if (next == null) {
				break;
			}
			pool.remove(next);
			try {
				out.add(new CertHandle(next.getEncoded()));
			}
			catch (java.security.cert.CertificateEncodingException e) {
				break;
			}
			current = next;
		}
	}

	private static final String[] ALT_NAME_TYPES = { "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
		"ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

	/** The names of a SubjectAltName extension as "type=value" pairs joined by ", ". */
	static String formatAltNames(byte[] ext) {
		ExtensionsType names = new ExtensionsType();
		names.decode(ext);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.elements.size(); i++) {
			AltNameExtension name = (AltNameExtension) names.elements.get(i);
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(ALT_NAME_TYPES[name.nameType & 0x0F]).append('=').append(name.altName);
		}
		return sb.toString();
	}

	/**
	 * The GeneralNames of comma-separated "type=value" pairs; a value without a type is a DNS
	 * name.
	 */
	static ExtensionsType parseAltNames(String text) {
		ExtensionsType names = new ExtensionsType();
		String[] parts = StringUtil.split(text == null ? "" : text, ",", true);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0) {
				continue;
			}
			int type = 2;
			String value = parts[i];
			int eq = value.indexOf('=');
			if (eq > 0) {
				String name = value.substring(0, eq).trim();
				value = value.substring(eq + 1).trim();
				type = -1;
				for (int t = 0; t < ALT_NAME_TYPES.length; t++) {
					if (ALT_NAME_TYPES[t].equalsIgnoreCase(name)) {
						type = t;
					}
				}
				if (type < 0) {
					throw new ProtocolException(202, "Unknown subject alternative name type \"" + name + "\".");
				}
			}
			AltNameExtension alt = new AltNameExtension();
			alt.expectedTag = 0x80 | type;
			alt.nameType = type;
			alt.altName = value;
			names.addItem(alt);
		}
		return names;
	}

	static ExtensionsType parseSubjectAltNames(String text) {
		return parseAltNames(text);
	}

	private static final String[][] EKU_NAMES = {
		{ "1.3.6.1.5.5.7.3.1", "serverAuth" }, { "1.3.6.1.5.5.7.3.2", "clientAuth" }, { "1.3.6.1.5.5.7.3.3", "codeSigning" },
		{ "1.3.6.1.5.5.7.3.4", "emailProtection" }, { "1.3.6.1.5.5.7.3.8", "timeStamping" }, { "1.3.6.1.5.5.7.3.9", "OCSPSigning" },
	};

	/** The key purposes of an ExtendedKeyUsage extension, by name or OID, joined by ", ". */
	static String formatExtendedKeyUsage(byte[] ext) {
		if (ext == null || ext.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int[] seq = TrustedCertEntry.element(ext, 0, 0x30);
		int i = seq[1];
		while (i < seq[2]) {
			String oid = TrustedCertEntry.oidOf(ext, i);
			String name = oid;
			for (int k = 0; k < EKU_NAMES.length; k++) {
				if (EKU_NAMES[k][0].equals(oid)) {
					name = EKU_NAMES[k][1];
				}
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(name);
			i = TrustedCertEntry.element(ext, i, 0x06)[2];
		}
		return sb.toString();
	}

	/** The ExtendedKeyUsage extension value of comma-separated purpose names or OIDs. */
	static byte[] parseExtendedKeyUsage(String text) {
		java.io.ByteArrayOutputStream oids = new java.io.ByteArrayOutputStream();
		String[] parts = StringUtil.split(text == null ? "" : text, ",", true);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0) {
				continue;
			}
			String oid = parts[i];
			for (int k = 0; k < EKU_NAMES.length; k++) {
				if (EKU_NAMES[k][1].equalsIgnoreCase(parts[i])) {
					oid = EKU_NAMES[k][0];
				}
			}
			byte[] b = derOid(oid);
			oids.write(b, 0, b.length);
		}
		return der(0x30, oids.toByteArray());
	}

	static byte[] encodeExtendedKeyUsage(String text) {
		return parseExtendedKeyUsage(text);
	}

	private static void xmlValue(StringBuilder sb, String name, byte[] value) {
		if (value != null && value.length > 0) {
			sb.append('<').append(name).append('>').append(StringUtil.toBase64(value)).append("</").append(name).append('>');
		}
	}

	/**
	 * The certificate's key as an XML Signature KeyValue (RSAKeyValue or DSAKeyValue), with the
	 * private values when includePrivate is set; empty for other key types.
	 */
	static String buildKeyInfo(CertHandle cert, boolean includePrivate) {
		KeyContainer c = new KeyContainer();
		fillFromKey(c, cert.getPublicKey(), includePrivate ? cert.getPrivateKey() : null);
		StringBuilder sb = new StringBuilder();
		if (c.keyType == 1) {
			sb.append("<RSAKeyValue>");
			xmlValue(sb, "Modulus", c.rsaKey.modulus);
			xmlValue(sb, "Exponent", c.rsaKey.publicExponent);
			if (includePrivate) {
				xmlValue(sb, "P", c.rsaKey.primeP);
				xmlValue(sb, "Q", c.rsaKey.primeQ);
				xmlValue(sb, "DP", c.rsaKey.primeExponentP);
				xmlValue(sb, "DQ", c.rsaKey.primeExponentQ);
				xmlValue(sb, "InverseQ", c.rsaKey.crtCoefficient);
				xmlValue(sb, "D", c.rsaKey.privateExponent);
			}
			sb.append("</RSAKeyValue>");
		}
		else if (c.keyType == 2) {
			sb.append("<DSAKeyValue>");
			xmlValue(sb, "P", c.dsaKey.prime);
			xmlValue(sb, "Q", c.dsaKey.subgroupOrder);
			xmlValue(sb, "G", c.dsaKey.generator);
			xmlValue(sb, "Y", c.dsaKey.publicKey);
			if (includePrivate) {
				xmlValue(sb, "X", c.dsaKey.privateKey);
			}
			sb.append("</DSAKeyValue>");
		}
		return sb.toString();
	}

	private static String jsonField(String json, String name) {
		RegexMatcher m = new PatternWrapper("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.hasMatch() ? m.group(1) : null;
	}

	private static byte[] base64Url(String value) {
		return value == null ? null : java.util.Base64.getUrlDecoder().decode(value.replace("=", ""));
	}

	/** Reads a JSON Web Key (RFC 7517/7518, RFC 8037): RSA, EC or OKP (Ed25519, Ed448). */
	static void readKeyInto(KeyContainer c, String json) {
		String kty = jsonField(json, "kty");
		if ("RSA".equals(kty)) {
			c.keyType = 1;
			c.rsaKey.modulus = base64Url(jsonField(json, "n"));
			c.rsaKey.publicExponent = base64Url(jsonField(json, "e"));
			c.rsaKey.privateExponent = base64Url(jsonField(json, "d"));
			c.rsaKey.primeP = base64Url(jsonField(json, "p"));
			c.rsaKey.primeQ = base64Url(jsonField(json, "q"));
			c.rsaKey.primeExponentP = base64Url(jsonField(json, "dp"));
			c.rsaKey.primeExponentQ = base64Url(jsonField(json, "dq"));
			c.rsaKey.crtCoefficient = base64Url(jsonField(json, "qi"));
		}
		else if ("EC".equals(kty)) {
			c.keyType = 3;
			String crv = jsonField(json, "crv");
			c.ecdsaKey.curveId = EcKeyData2.curveIdFromName("nistp" + (crv == null ? "" : crv.replace("P-", "")));
			c.ecdsaKey.publicX = base64Url(jsonField(json, "x"));
			c.ecdsaKey.publicY = base64Url(jsonField(json, "y"));
			c.ecdsaKey.privateKey = base64Url(jsonField(json, "d"));
		}
		else if ("OKP".equals(kty)) {
			c.keyType = 4;
			c.eddsaKey.curveId = "Ed448".equals(jsonField(json, "crv")) ? 4 : 3;
			c.eddsaKey.rawPublicKey = base64Url(jsonField(json, "x"));
			c.eddsaKey.rawPrivateKey = base64Url(jsonField(json, "d"));
		}
		else {
			throw new ProtocolException(271, "Cannot open certificate store: unsupported JWK key type \"" + kty + "\".");
		}
		String[] names = { "alg", "kid", "use" };
		for (int i = 0; i < names.length; i++) {
			String v = jsonField(json, names[i]);
			if (v != null) {
				c.attributes.put("JWK_2_" + names[i], v);
			}
		}
		RegexMatcher ops = new PatternWrapper("\"key_ops\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
		if (ops.hasMatch()) {
			c.attributes.put("JWK_1_key_ops", ops.group(1).replace("\"", "").replaceAll("\\s", ""));
		}
	}

	/**
	 * Fills the container from the public and private SSH blobs of a key; the RSA private values
	 * come as d, iqmp, p, q in OpenSSH keys and as d, p, q, iqmp in PuTTY keys.
	 */
	private static void readSshPrivate(KeyContainer c, byte[] pub, byte[] priv, int[] pos, boolean openSsh) {
		parseSshPublic(c, pub);
		if (c.keyType == 1) {
			c.rsaKey.privateExponent = sshField(priv, pos);
			if (openSsh) {
				c.rsaKey.crtCoefficient = sshField(priv, pos);
			}
			c.rsaKey.primeP = sshField(priv, pos);
			c.rsaKey.primeQ = sshField(priv, pos);
			if (!openSsh) {
				c.rsaKey.crtCoefficient = sshField(priv, pos);
			}
		}
		else if (c.keyType == 2) {
			c.dsaKey.privateKey = sshField(priv, pos);
		}
		else if (c.keyType == 3) {
			c.ecdsaKey.privateKey = sshField(priv, pos);
		}
		else {
			byte[] k = sshRaw(priv, pos);
			c.eddsaKey.rawPrivateKey = StringUtil.copyRange(k, 0, c.eddsaKey.curveId == 3 ? 32 : 57);
		}
	}

	/**
	 * Reads a PuTTY private key file (version 2): the public and private blobs, decrypted with
	 * aes256-cbc when the file says so (key from SHA-1 of a counter and the password, zero IV).
	 */
	static void readEncryptedInto(KeyContainer c, String text, String password) {
		String[] lines = text.replace("\r", "").split("\n");
		String encryption = "none";
		String comment = "";
		StringBuilder pub = new StringBuilder();
		StringBuilder priv = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("PuTTY-User-Key-File-3")) {
				throw new ProtocolException(271, "Cannot open certificate store: PuTTY key files of version 3 are not supported.");
			}
			if (line.startsWith("Encryption:")) {
				encryption = line.substring(11).trim();
			}
			else if (line.startsWith("Comment:")) {
				comment = line.substring(8).trim();
			}
			else if (line.startsWith("Public-Lines:") || line.startsWith("Private-Lines:")) {
				int n = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
				StringBuilder target = line.startsWith("Public") ? pub : priv;
				for (int k = 0; k < n && i + 1 < lines.length; k++) {
					target.append(lines[++i].trim());
				}
			}
		}
		byte[] privBlob = StringUtil.decodeBase64(priv.toString());
		if (encryption.equals("aes256-cbc")) {
			try {
				byte[] pass = StringUtil.toUtf8(password == null ? "" : password);
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				byte[] key = new byte[32];
				for (int n = 0; n < 2; n++) {
					sha1.update(new byte[] { 0, 0, 0, (byte) n });
					sha1.update(pass);
					byte[] h = sha1.digest();
					System.arraycopy(h, 0, key, 20 * n, Math.min(20, 32 - 20 * n));
				}
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
						new javax.crypto.spec.IvParameterSpec(new byte[16]));
				privBlob = cipher.doFinal(privBlob);
			}
			catch (Exception e) {
				throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
			}
		}
		else if (!encryption.equals("none")) {
			throw new ProtocolException(271, "Cannot open certificate store: unsupported PuTTY encryption \"" + encryption + "\".");
		}
		try {
			readSshPrivate(c, StringUtil.decodeBase64(pub.toString()), privBlob, new int[] { 0 }, false);
		}
		catch (RuntimeException e) {
			throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
		}
		c.attributes.put("comment", comment);
	}

	/**
	 * Reads an OpenSSH private key ("openssh-key-v1"), decrypting it with the bcrypt KDF and
	 * aes256-ctr or aes256-cbc when it is protected.
	 */
	static void readOpenSshPrivate(KeyContainer c, byte[] data, String password) {
		byte[] magic = StringUtil.toBytes("openssh-key-v1\0");
		if (data.length < magic.length || !StringUtil.bytesEqual(StringUtil.copyRange(data, 0, magic.length), magic)) {
			throw new ProtocolException(280, "Error decoding key: not an OpenSSH private key.");
		}
		int[] pos = { magic.length };
		String cipherName = StringUtil.bytesToString(sshField(data, pos));
		String kdfName = StringUtil.bytesToString(sshField(data, pos));
		byte[] kdfOptions = sshRaw(data, pos);
		int keys = StringUtil.readBigEndian(data, pos[0], 4);
		pos[0] += 4;
		byte[] pub = null;
		for (int i = 0; i < keys; i++) {
			pub = sshRaw(data, pos);
		}
		byte[] priv = sshRaw(data, pos);
		if (!cipherName.equals("none")) {
			int[] kp = { 0 };
			byte[] salt = sshRaw(kdfOptions, kp);
			int rounds = StringUtil.readBigEndian(kdfOptions, kp[0], 4);
			byte[] key = new byte[32];
			byte[] iv = new byte[16];
			CertificateStore2.deriveBcryptKey(password == null ? "" : password, kdfName, salt, rounds, key, iv);
			String mode = cipherName.equals("aes256-ctr") ? "CTR" : cipherName.equals("aes256-cbc") ? "CBC" : null;
			if (mode == null) {
				throw new ProtocolException(283, "Unsupported OpenSSH key encryption \"" + cipherName + "\".");
			}
			try {
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/" + mode + "/NoPadding");
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
				priv = cipher.doFinal(priv);
			}
			catch (Exception e) {
				throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
			}
		}
		int[] pp = { 0 };
		if (StringUtil.readBigEndian(priv, 0, 4) != StringUtil.readBigEndian(priv, 4, 4)) {
			throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
		}
		pp[0] = 8;
		String type = StringUtil.bytesToString(sshField(priv, pp));
		if (type.startsWith("ecdsa-sha2-")) {
			sshField(priv, pp);
			sshField(priv, pp);
		}
		else if (type.equals("ssh-rsa")) {
			sshField(priv, pp);
			sshField(priv, pp);
		}
		else if (type.equals("ssh-dss")) {
			for (int i = 0; i < 4; i++) {
				sshField(priv, pp);
			}
		}
		else {
			sshField(priv, pp);
		}
		readSshPrivate(c, pub, priv, pp, true);
		c.attributes.put("comment", StringUtil.bytesToString(sshField(priv, pp)));
	}

	/** The next length-prefixed field of SSH wire data, as it is. */
	private static byte[] sshRaw(byte[] blob, int[] pos) {
		int len = StringUtil.readBigEndian(blob, pos[0], 4);
		byte[] value = StringUtil.copyRange(blob, pos[0] + 4, len);
		pos[0] += 4 + len;
		return value;
	}

	/** An ssh.com multiple-precision integer: a 32-bit bit count, then the bytes. */
	private static byte[] sshComInt(byte[] blob, int[] pos) {
		int bits = StringUtil.readBigEndian(blob, pos[0], 4);
		int len = (bits + 7) / 8;
		byte[] value = StringUtil.copyRange(blob, pos[0] + 4, len);
		pos[0] += 4 + len;
		return value;
	}

	/**
	 * Reads an ssh.com ("SSH2 ENCRYPTED PRIVATE KEY") RSA or DSA key, decrypting it with 3des-cbc
	 * (key from MD5 of the password, zero IV) when it is protected.
	 */
	static void parseSshEncrypted(KeyContainer c, byte[] data, String password) {
		if (StringUtil.readBigEndian(data, 0, 4) != 0x3f6ff9eb) {
			throw new ProtocolException(280, "Error decoding key: not an SSH2 private key.");
		}
		int[] pos = { 8 };
		String keyType = StringUtil.bytesToString(sshRaw(data, pos));
		String cipherName = StringUtil.bytesToString(sshRaw(data, pos));
		byte[] blob = sshRaw(data, pos);
		if (cipherName.equals("3des-cbc")) {
			try {
				byte[] pass = StringUtil.toBytes(password == null ? "" : password);
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] h1 = md5.digest(pass);
				md5.update(pass);
				md5.update(h1);
				byte[] h2 = md5.digest();
				byte[] key = StringUtil.copyRange(StringUtil.concat(h1, h2), 0, 24);
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DESede"), new javax.crypto.spec.IvParameterSpec(new byte[8]));
				blob = cipher.doFinal(blob);
			}
			catch (Exception e) {
				throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
			}
		}
		else if (!cipherName.equals("none")) {
			throw new ProtocolException(283, "Unsupported SSH2 key encryption \"" + cipherName + "\".");
		}
		int[] p = { 4 };
		if (blob.length < 4 || StringUtil.readBigEndian(blob, 0, 4) > blob.length - 4) {
			throw new ProtocolException(280, "Error decoding key: Password was incorrect.");
		}
		if (keyType.startsWith("if-modn")) {
			c.keyType = 1;
			c.rsaKey.publicExponent = sshComInt(blob, p);
			c.rsaKey.privateExponent = sshComInt(blob, p);
			c.rsaKey.modulus = sshComInt(blob, p);
			c.rsaKey.crtCoefficient = sshComInt(blob, p);
			c.rsaKey.primeQ = sshComInt(blob, p);
			c.rsaKey.primeP = sshComInt(blob, p);
		}
		else if (keyType.startsWith("dl-modp")) {
			p[0] += 4;
			c.keyType = 2;
			c.dsaKey.prime = sshComInt(blob, p);
			c.dsaKey.generator = sshComInt(blob, p);
			c.dsaKey.subgroupOrder = sshComInt(blob, p);
			c.dsaKey.publicKey = sshComInt(blob, p);
			c.dsaKey.privateKey = sshComInt(blob, p);
		}
		else {
			throw new ProtocolException(280, "Unsupported SSH2 key type \"" + keyType + "\".");
		}
	}

	/** A new key pair of the algorithm (RSA, DSA, ECDSA/EC with a NIST curve size, Ed25519, Ed448). */
	static KeyContainer generateKey(String algorithm, int bits) throws Exception {
		String a = algorithm == null ? "RSA" : algorithm.toUpperCase();
		java.security.KeyPairGenerator g;
		KeyContainer c = new KeyContainer();
		if (a.equals("ED25519") || a.equals("ED448") || a.equals("EDDSA")) {
			EcKeyData k = EcKeyData.generate(a.equals("ED448") ? 4 : 3);
			c.keyType = 4;
			c.eddsaKey = k;
			return c;
		}
		if (a.startsWith("EC")) {
			g = java.security.KeyPairGenerator.getInstance("EC");
			g.initialize(new java.security.spec.ECGenParameterSpec(bits <= 256 ? "secp256r1" : bits <= 384 ? "secp384r1" : "secp521r1"));
		}
		else {
			g = java.security.KeyPairGenerator.getInstance(a.equals("DSA") ? "DSA" : "RSA");
			g.initialize(bits);
		}
		java.security.KeyPair pair = g.generateKeyPair();
		fillFromKey(c, pair.getPublic(), pair.getPrivate());
		return c;
	}

	private static String signatureName(KeyContainer key, String hash) {
		String h = hash == null || hash.length() == 0 ? "SHA256" : hash.toUpperCase().replace("-", "");
		if (h.indexOf("WITH") > 0) {
			h = h.substring(0, h.indexOf("WITH"));
		}
		switch (key.keyType) {
			case 1: return h + "withRSA";
			case 2: return h + "withDSA";
			case 3: return h + "withECDSA";
			default: return key.eddsaKey.curveId == 4 ? "Ed448" : "Ed25519";
		}
	}

	private static byte[] algorithmId(String signatureName) {
		for (int i = 0; i < OID_NAMES.length; i++) {
			if (OID_NAMES[i][1].equalsIgnoreCase(signatureName)) {
				byte[] oid = derOid(OID_NAMES[i][0]);
				return OID_NAMES[i][1].endsWith("RSA") ? der(0x30, oid, new byte[] { 5, 0 }) : der(0x30, oid);
			}
		}
		if (signatureName.startsWith("Ed")) {
			return der(0x30, derOid(signatureName.equals("Ed448") ? "1.3.101.113" : "1.3.101.112"));
		}
		throw new ProtocolException(283, "Unsupported signature algorithm " + signatureName + ".");
	}

	/** The signature over data as a DER BIT STRING; EdDSA keys sign with the library's own EdDSA. */
	private static byte[] sign(KeyContainer key, String signatureName, byte[] data) throws Exception {
		byte[] sig;
		if (key.keyType == 4) {
			sig = CryptoFactory.sign(key.eddsaKey, data, "");
		}
		else {
			java.security.Signature signer = java.security.Signature.getInstance(signatureName);
			signer.initSign(buildKeyHolder(key, "").getPrivateKey());
			signer.update(data);
			sig = signer.sign();
		}
		byte[] bits = new byte[sig.length + 1];
		System.arraycopy(sig, 0, bits, 1, sig.length);
		return der(0x03, bits);
	}

	/** A PKCS#10 certification request (RFC 2986) for the key, signed with it. */
	static byte[] createCertificateRequest(KeyContainer key, String subjectDN, String hashAlgorithm, Vector attributes) throws Exception {
		java.io.ByteArrayOutputStream attrs = new java.io.ByteArrayOutputStream();
		for (int i = 0; attributes != null && i < attributes.size(); i++) {
			byte[] a = ((AsnObject) attributes.get(i)).toBytes();
			attrs.write(a, 0, a.length);
		}
		byte[] info = der(0x30, der(0x02, new byte[] { 0 }), new X500Principal(subjectDN).getEncoded(), publicKeyBytes(key),
				der(0xA0, attrs.toByteArray()));
		String sigName = signatureName(key, hashAlgorithm);
		return der(0x30, info, algorithmId(sigName), sign(key, sigName, info));
	}

	/**
	 * Issues a certificate for a PEM or DER certification request, signed by the issuer's private
	 * key (the request's own key when no issuer is given), valid from validityOffset days from now
	 * for validityDays days, carrying the requested extensions. Gives the certificate as PEM.
	 */
	static String signCertificateRequest(byte[] request, int hashAlg, int validityOffset, int validityDays, CertHandle issuer,
			String hashAlgorithm) throws Exception {
		byte[] csr = toDer(request);
		int[] seq = TrustedCertEntry.element(csr, 0, 0x30);
		int[] info = TrustedCertEntry.element(csr, seq[1], 0x30);
		int[] ver = TrustedCertEntry.element(csr, info[1], 0x02);
		int[] name = TrustedCertEntry.element(csr, ver[2], 0x30);
		int[] spki = TrustedCertEntry.element(csr, name[2], 0x30);
		byte[] subject = StringUtil.copyRange(csr, ver[2], name[2] - ver[2]);
		byte[] publicKey = StringUtil.copyRange(csr, name[2], spki[2] - name[2]);
		byte[] extensions = new byte[0];
		if (spki[2] < info[2] && csr[spki[2]] == (byte) 0xA0) {
			int[] attrs = TrustedCertEntry.element(csr, spki[2], 0xA0);
			int p = attrs[1];
			while (p < attrs[2]) {
				int[] attr = TrustedCertEntry.element(csr, p, 0x30);
				if (TrustedCertEntry.oidOf(csr, attr[1]).equals("1.2.840.113549.1.9.14")) {
					int[] oid = TrustedCertEntry.element(csr, attr[1], 0x06);
					int[] set = TrustedCertEntry.element(csr, oid[2], 0x31);
					extensions = der(0xA3, StringUtil.copyRange(csr, set[1], set[2] - set[1]));
				}
				p = attr[2];
			}
		}
		KeyContainer signer = new KeyContainer();
		byte[] issuerName = subject;
		if (issuer != null && issuer.getPrivateKey() != null) {
			fillFromKey(signer, issuer.getPublicKey(), issuer.getPrivateKey());
			X509Certificate ic = certificateFrom(issuer.getRawCertBytes());
			if (ic != null) {
				issuerName = ic.getSubjectX500Principal().getEncoded();
			}
		}
		else {
			throw new ProtocolException(272, "A certificate with a private key must be specified to sign the request.");
		}
		String hash = hashAlg == 1 ? "SHA1" : hashAlg == 3 ? "SHA384" : hashAlg == 4 ? "SHA512" : hashAlg == 5 ? "MD5" : hashAlgorithm;
		String sigName = signatureName(signer, hash);
		byte[] algId = algorithmId(sigName);
		Date from = new Date(System.currentTimeMillis() + validityOffset * 86400000L);
		byte[] serial = new BigInteger(63, new java.security.SecureRandom()).add(BigInteger.ONE).toByteArray();
		byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[] { 2 })), der(0x02, serial), algId, issuerName,
				der(0x30, derTime(from), derTime(new Date(from.getTime() + validityDays * 86400000L))), subject, publicKey, extensions);
		byte[] cert = der(0x30, tbs, algId, sign(signer, sigName, tbs));
		return StringUtil.bytesToString(StringUtil.toPem(cert, "CERTIFICATE"));
	}

	/** The certificate in a file (or in the text itself), detecting its store type. */
	static CertHandle loadCertificate(String file, String[] result) {
		byte[] data = new File(file).exists() ? readFile(file) : StringUtil.toBytes(file);
		CertHandle cert = new CertHandle(99, data, "", "*");
		result[0] = cert.getSubjectName();
		return cert;
	}

	/** Comparable text of a SubjectPublicKeyInfo: its base64. */
	static String publicKeyInfoToString(byte[] spki) {
		return StringUtil.toBase64(spki);
	}

	static String publicKeyToString(KeyContainer key) {
		return publicKeyInfoToString(publicKeyBytes(key));
	}

	/** The private key as PKCS#8 PEM text; the password is not used. */
	static String privateKeyToString(KeyContainer key, String password) {
		PrivateKey k = buildKeyHolder(key, "").getPrivateKey();
		if (k == null) {
			return "";
		}
		byte[] der = k.getEncoded();
		if (key.keyType == 4) {
			der = der(0x30, der(0x02, new byte[] { 0 }), der(0x30, derOid(key.eddsaKey.curveId == 4 ? "1.3.101.113" : "1.3.101.112")),
					der(0x04, der(0x04, key.eddsaKey.rawPrivateKey)));
		}
		return StringUtil.bytesToString(StringUtil.toPem(der, "PRIVATE KEY"));
	}

	static String keyToString(KeyContainer key) {
		return privateKeyToString(key, "");
	}

	/** Reads PEM key text: PKCS#8, traditional RSA/DSA/EC, or a public key. */
	static void parseKey(KeyContainer key, String text) {
		RegexMatcher m = pemPattern.matcher(text);
		if (!m.hasMatch()) {
			importKey(key, text);
			return;
		}
		String label = m.group(3);
		if (label.equals("PRIVATE KEY")) {
			importKey(key, m.group(0));
		}
		else if (label.endsWith("PRIVATE KEY")) {
			parseRawKey(key, label.startsWith("RSA") ? 1 : label.startsWith("DSA") ? 2 : 3, StringUtil.decodeBase64(m.group(9)));
		}
		else {
			readPublicInto(key, m.group(0));
		}
	}

	/**
	 * The selected certificate in a format: PEM (with the private key when asked), CER or DER,
	 * PFX or PKCS12 (the key and certificate under the password). Other formats give error 292.
	 */
	static byte[] exportCertificate(CertificateSelector keys, String format, boolean includePrivate, String password, Hashtable props) {
		MessageHolder cert = keys.getCertificate();
		KeyContainer key = keys.getKeyHolder();
		byte[] der = cert == null ? ProviderSettings.EMPTY_BYTES : cert.toBytes();
		String f = format == null ? "" : format.toUpperCase();
		if (f.equals("CER") || f.equals("DER")) {
			return der;
		}
		if (f.equals("PEM")) {
			String pem = der.length > 0 ? StringUtil.bytesToString(StringUtil.toPem(der, "CERTIFICATE")) : "";
			if (includePrivate && key != null && key.hasPrivateKey()) {
				pem += privateKeyToString(key, password);
			}
			return StringUtil.toBytes(pem);
		}
		if (f.equals("PFX") || f.equals("PKCS12")) {
			try {
				X509Certificate c = certificateFrom(der);
				char[] pwd = (password == null ? "" : password).toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(null, null);
				String alias = props != null && props.get("FakeCertSubject") != null ? (String) props.get("FakeCertSubject") : "certificate";
				if (includePrivate && key != null && key.hasPrivateKey()) {
					ks.setKeyEntry(alias, buildKeyHolder(key, "").getPrivateKey(), pwd, new java.security.cert.Certificate[] { c });
				}
				else {
					ks.setCertificateEntry(alias, c);
				}
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				ks.store(out, pwd);
				return out.toByteArray();
			}
			catch (Exception e) {
				throw new ProtocolException(291, ProtocolException.describe(e));
			}
		}
		throw new ProtocolException(292, "Unsupported export format \"" + format + "\".");
	}

	/** True when the public key of the issuer certificate verifies the signature on cert (DER or PEM). */
	static boolean isSignedBy(byte[] cert, byte[] issuer) {
		X509Certificate c = certificateFrom(cert);
		X509Certificate i = certificateFrom(issuer);
		if (c == null || i == null) {
			return false;
		}
		try {
			c.verify(i.getPublicKey());
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	static X509Certificate toX509Certificate(byte[] cert) {
		return certificateFrom(cert);
	}

	/** The certificate's keys in a key container; EdDSA keys are read from their encodings. */
	private static KeyContainer keysOf(CertHandle cert) {
		KeyContainer c = new KeyContainer();
		PublicKey pub = cert.getPublicKey();
		PrivateKey priv = cert.getPrivateKey();
		fillFromKey(c, pub, priv);
		if (c.keyType == 0 && priv != null && priv.getEncoded() != null) {
			importKey(c, StringUtil.bytesToString(priv.getEncoded()));
		}
		if (c.keyType == 0 && pub != null) {
			parsePkcs(c, pub.getEncoded(), true, false, "");
		}
		return c;
	}

	/** The private key data of the certificate's key, as the signing routines take it. */
	static Object toPrivateKey(CertHandle cert) {
		KeyContainer c = keysOf(cert);
		switch (c.keyType) {
			case 1: return c.rsaKey;
			case 2: return c.dsaKey;
			case 3: return c.ecdsaKey;
			case 4: return c.eddsaKey;
			default: throw new ProtocolException(278, "No private key available.");
		}
	}

	static EcKeyData loadEcKey(CertHandle cert) {
		return keysOf(cert).ecdsaKey;
	}

	static EcKeyData loadEdDsaKey(CertHandle cert) {
		KeyContainer c = keysOf(cert);
		return c.eddsaKey;
	}

	/**
	 * Checks that a chain can be built from the certificate through the extra certificates (DER,
	 * PEM or base64 each) to a self-signed one, every link verified, and, when a host is given,
	 * that the certificate names it (CN or DNS subject alternative name, "*." wildcards allowed).
	 * Gives 0 when it holds; otherwise an error code, also put with its message into the out
	 * arrays. Revocation is not checked.
	 */
	static int validateChain(CertHandle cert, Vector extra, String host, String usage, int flags, String issuer, String serial,
			String[] errorCode, String[] errorMessage, boolean checkRevocation) {
		X509Certificate current = certificateFrom(cert.getRawCertBytes());
		Vector pool = new Vector();
		for (int i = 0; extra != null && i < extra.size(); i++) {
			Object o = extra.get(i);
			X509Certificate c = certificateFrom(o instanceof byte[] ? (byte[]) o : StringUtil.toBytes(String.valueOf(o)));
			if (c != null) {
				pool.add(c);
			}
		}
		int code = 0;
		String message = "";
		if (current == null) {
			code = 271;
			message = "No certificate to validate.";
		}
		else if (host != null && host.length() > 0 && !namesHost(current, host)) {
			code = 301;
			message = "The certificate does not match the host name " + host + ".";
		}
		else {
			for (int guard = 0; guard <= pool.size(); guard++) {
				if (current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
					if (!isSignedBy(encoded(current), encoded(current))) {
						code = 302;
						message = "The self-signed certificate's signature does not verify.";
					}
					break;
				}
				X509Certificate next = null;
				for (int i = 0; i < pool.size() && next == null; i++) {
					X509Certificate c = (X509Certificate) pool.get(i);
					if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && isSignedBy(encoded(current), encoded(c))) {
						next = c;
					}
				}
				if (next == null) {
					code = 303;
					message = "No certificate chain can be built.";
					break;
				}
				current = next;
			}
		}
		if (errorCode != null && errorCode.length > 0) {
			errorCode[0] = String.valueOf(code);
		}
		if (errorMessage != null && errorMessage.length > 0) {
			errorMessage[0] = message;
		}
		return code;
	}

	private static byte[] encoded(X509Certificate c) {
		try {
			return c.getEncoded();
		}
		catch (Exception e) {
			return ProviderSettings.EMPTY_BYTES;
		}
	}

	private static boolean hostMatches(String pattern, String host) {
		pattern = pattern.toLowerCase();
		host = host.toLowerCase();
		if (pattern.startsWith("*.")) {
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equals(pattern.substring(1));
		}
		return pattern.equals(host);
	}

	private static boolean namesHost(X509Certificate c, String host) {
		try {
			java.util.Collection names = c.getSubjectAlternativeNames();
			if (names != null) {
				for (Object o : names) {
					java.util.List n = (java.util.List) o;
					if (((Integer) n.get(0)).intValue() == 2 && hostMatches((String) n.get(1), host)) {
						return true;
					}
				}
			}
		}
		catch (Exception e) {
		}
		return hostMatches(findRdn(c.getSubjectX500Principal().getEncoded(), "2.5.4.3"), host);
	}

	/** The contents of the OCTET STRING that X509Certificate.getExtensionValue gives. */
	static byte[] extensionValue(byte[] octets) {
		if (octets == null || octets.length < 2 || octets[0] != 0x04) {
			return octets;
		}
		int[] e = TrustedCertEntry.element(octets, 0, 0x04);
		return StringUtil.copyRange(octets, e[1], e[2] - e[1]);
	}
}
