/*
 * Parses a text description of a PKCS#11 token key into a property table and a key container. The
 * first line names the Cryptoki library. The rest is a PEM block labelled SECURITY KEY whose DER
 * body must hold exactly 14 elements, which are read by position into properties. Element 9 is
 * either a certificate PEM, which then supplies the key container, or a public key loaded into a
 * new container. Every failure is reported as ProtocolException 202.
 */
package QuabeTix;

import java.util.Hashtable;

/**
 * <strong>For internal use only.</strong>
 * 
 */
class Pkcs11Store {

	/**
	 * Contains read certificate. If this property is not null,
	 * then <code>privateKey</code> is set to the certificate's context.
	 */
	public MessageHolder certificate = null;

	/**
	 * Corresponding key container. It is taken from {@link #certificate}
	 * or, if the store holds no certificate, loaded from the public key PEM.
	 */
	public KeyContainer privateKey = null;
	
	/**
	 * Parsed properties of the PKCS#11 store.
	 * Supported properties are:
	 * <ul>
	 * <li>PKCS11_DLL_PATH</li>
	 * <li>PKCS11_SLOT_ID</li>
	 * <li>PKCS11_SLOT_DESC</li>
	 * <li>PKCS11_MANUFACTURER_ID</li>
	 * <li>PKCS11_HARDWARE_VERSION</li>
	 * <li>PKCS11_FIRMWARE_VERSION</li>
	 * <li>PKCS11_TOKEN_LABEL</li>
	 * <li>PKCS11_TOKEN_MANUFACTURER_ID</li>
	 * <li>PKCS11_TOKEN_MODEL</li>
	 * <li>PKCS11_SERIAL_NUMBER</li>
	 * <li>PKCS11_PUBLIC_KEY_PEM</li>
	 * <li>PKCS11_KEY_ID</li>
	 * <li>PKCS11_CERT_NAME</li>
	 * <li>PKCS11_PRIVATE_KEY_HANDLE</li>
	 * <li>PKCS11_PUBLIC_KEY_HANDLE</li>
	 * </ul>
	 */
	public Hashtable properties = new Hashtable();

	public void parsePkcs11Store(String storeString, String version) throws ProtocolException
	{
        try
        {
            // Normalizes CRLF and lone CR to LF so that the library line splits the same way
            // whatever line endings the input uses.
            String pkcs = storeString.replace("\r\n", "\n").replace("\r", "\n");

            int p = pkcs.indexOf("\n");
            // Without a line break there is no library line and no body.
            if (p < 0)
            	throw new ProtocolException(202, "Invalid PKCS#11 certificate store: PKCS#11 Cryptoki library missed.");
            
            String library = pkcs.substring(0, p);
            
            pkcs = StringUtil.substring(pkcs, p + 1, pkcs.length());
            
           	// Everything after the first line must be the PEM-wrapped DER body.
           	byte[] body = StringUtil.fromPem(StringUtil.toBytes(pkcs), "SECURITY KEY");
           	
           	DerEncoder info = new DerEncoder(body);
           	info.parseAll();
           	
           	// Elements are read by fixed index below, so any other count is rejected.
           	if (info.childCount() != 14) 
				throw new ProtocolException(202, "Invalid PKCS#11 certificate store");
           	
           	NetworkUtils.mapPut(properties, "PKCS11_DLL_PATH", library);
           	// The slot ID is stored as an Integer, the two handles as Longs parsed from text, the
           	// certificate name as decoded UTF-8, and the other fields as raw values.
           	NetworkUtils.mapPut(properties, "PKCS11_SLOT_ID", Integer.valueOf(info.getChild(0).readInt()));
           	NetworkUtils.mapPut(properties, "PKCS11_SLOT_DESC", info.getChild(1).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_MANUFACTURER_ID", info.getChild(2).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_HARDWARE_VERSION", info.getChild(3).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_FIRMWARE_VERSION", info.getChild(4).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_TOKEN_LABEL", info.getChild(5).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_TOKEN_MANUFACTURER_ID", info.getChild(6).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_TOKEN_MODEL", info.getChild(7).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_SERIAL_NUMBER", info.getChild(8).readValue());
           	String certificate = StringUtil.bytesToString(info.getChild(9).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_PUBLIC_KEY_PEM", certificate);
           	NetworkUtils.mapPut(properties, "PKCS11_KEY_ID", info.getChild(10).readValue());
           	NetworkUtils.mapPut(properties, "PKCS11_CERT_NAME", StringUtil.decodeUtf8(info.getChild(11).readValue()));
           	NetworkUtils.mapPut(properties, "PKCS11_PRIVATE_KEY_HANDLE", Long.valueOf(StringUtil.parseNumber(StringUtil.bytesToString(info.getChild(12).readValue()))));
           	NetworkUtils.mapPut(properties, "PKCS11_PUBLIC_KEY_HANDLE", Long.valueOf(StringUtil.parseNumber(StringUtil.bytesToString(info.getChild(13).readValue()))));
           	
           	// Only this branch sets certificate; otherwise it stays null and only privateKey is
           	// filled.
           	if (certificate.startsWith("-----BEGIN CERTIFICATE-----")) {
        	   	this.certificate = new MessageHolder(StringUtil.fromPem(StringUtil.toBytes(certificate), "CERTIFICATE"));
        	   	this.privateKey = this.certificate.context;
           	} else {
        	   	this.privateKey = new KeyContainer();
        	   	
        	   	KeyStoreUtil.readPublicInto(this.privateKey, certificate);
           	}
           	
        	// The key container gets this same properties table, so later changes made through
        	// either reference are seen by both.
        	this.privateKey.attributes = this.properties;
	    } catch (Exception e) {
			// This also wraps the ProtocolExceptions thrown above, so callers see this message
			// with the inner description appended.
			throw new ProtocolException(202, "Failed to parse PKCS11 certificate: " + ProtocolException.describe(e));
		}
	}
}
