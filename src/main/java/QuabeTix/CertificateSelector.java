/*
 * Holds a list of SecurityContext entries, each setting one or more store kinds (macState,
 * randomState, hashState, cipherState, keyState, paramState), plus a selected index.
 * setDataWithPassword passes this object to KeyStoreUtil.parseInto, which can add entries.
 * selectBySubject then chooses the entry, or with one entry the certificate inside it.
 * getCertificate, getKeyHolder and the is tests all read selectedEntry, which falls back to the
 * first entry while no valid index is set.
 */
package QuabeTix;

import java.util.Vector;

/**
 * Stores one or more container records.
 */
class CertificateSelector {

	private Vector entries    = new Vector();
	private String subject    = "";
	private byte[] data       = ProviderSettings.EMPTY_BYTES;
	private String text       = "";
	private ContentLines certChain = new ContentLines();
	/**
	 * -1 means no explicit choice, so selectedEntry falls back to entry 0.
	 */
	private int selectedIndex = -1;
	/**
	 * Stays -1 until setDataWithPassword stores the code that parseInto wrote; clear does not
	 * reset it.
	 */
	private int errorCode     = -1;

	/**
	 * Returns null only when the list is empty.
	 */
	private SecurityContext selectedEntry() {
		if (selectedIndex >= 0 && selectedIndex < entries.size()) {
			return (SecurityContext)entries.get(selectedIndex);
		}
		return entries.size() > 0 ? (SecurityContext)entries.get(0) : null;
	}

	public SecurityContext getSelectedEntry() {
		return selectedEntry();
	}

	/**
	 * The first non-null state in this order wins. When none of the earlier ones is set, hashState
	 * is returned as it stands, possibly null.
	 */
	public MessageHolder getCertificate() {
		SecurityContext se = selectedEntry();
		if (se == null) return null;
		if (se.macState != null) return se.macState.primaryCert;
		if (se.randomState != null) return se.randomState.firstCertificate;
		if (se.keyState != null) return se.keyState.certificate;
		if (se.paramState != null) return se.paramState.entry;
		return se.hashState;
	}

	/**
	 * The selection is reset first. A null, empty or "*" subject, or an empty list, leaves it at
	 * -1, so the first entry is used.
	 */
	public void selectBySubject(String value) {
		selectedIndex = -1;
		//filter
		subject = value;
		if (subject == null || subject.length() == 0 || subject.equals("*") || entries.size() == 0) {
			return;
		}
		//if there is just one then seek internal
		if (entries.size() == 1) {
			if (((SecurityContext)entries.get(0)).macState != null) {
				Pkcs12Store pks = ((SecurityContext)entries.get(0)).macState;
				int index = KeyStoreUtil.findBySubject(pks.certBags, value);
				if (index < 0) {
					throw new ProtocolException(271, "No certificate in the store matches the given subject.");
				}
				// When the matching certificate has a non-empty id, the key stored under that id
				// is also imported into the store's key container.
				pks.primaryCert = new MessageHolder((TrustedCertEntry)pks.certBags.get(index));
				if (!StringUtil.isNullOrEmpty((String)pks.certIds.get(index))) {
					KeyStoreUtil.importKey(pks.store, pks.getKeyBlob((String)pks.certIds.get(index)));
				}
			}
			if (((SecurityContext)entries.get(0)).randomState != null) {
				Pkcs7Container pks = ((SecurityContext)entries.get(0)).randomState;
				int index = KeyStoreUtil.findBySubject(pks.certificates, value);
				if (index < 0) {
					throw new ProtocolException(271, "No certificate in the store matches the given subject.");
				}
				pks.firstCertificate = new MessageHolder((TrustedCertEntry)pks.certificates.get(index));
			}
			if (((SecurityContext)entries.get(0)).paramState != null) {
				BcfksKeyStore pks = ((SecurityContext)entries.get(0)).paramState;
				int index = KeyStoreUtil.findBySubject(pks.certificates, value);
				// Here a missing match returns quietly, unlike the two cases above that throw 271.
				if (index < 0) {
					return;
				}
				pks.entry = new MessageHolder((TrustedCertEntry)pks.certificates.get(index));
				KeyStoreUtil.importKey(pks.keyContainer, ((String)pks.privateKeys.get(index)));
			}
			return;
		}
		//extract certs and filter with subjects
		Vector iss = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			SecurityContext se = (SecurityContext)entries.get(i);
			if (se.macState != null) iss.add(se.macState.primaryCert.message);
			if (se.randomState != null) iss.add(se.randomState.firstCertificate.message);
			if (se.hashState != null) iss.add(se.hashState.message);
			if (se.cipherState != null) iss.add(null);
			if (se.keyState != null) iss.add(se.keyState.certificate);
			if (se.paramState != null) iss.add(se.paramState.entry);
		}
		// The index from findBySubject becomes the selection; a negative result throws 271.
		selectedIndex = KeyStoreUtil.findBySubject(iss, value);
		if (selectedIndex < 0) {
			throw new ProtocolException(271, "No certificate in the store matches the given subject.");
		}
	}
	public byte[] getEncodedCertificate() {
		// Returns an empty array when no certificate is reachable.
		return getCertificate() == null ? ProviderSettings.EMPTY_BYTES : getCertificate().toBytes();
	}
	public byte[] getData() {
		return data;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public boolean isEmpty() {
		return entries.size() == 0;
	}
	public boolean isPkcs12Entry() {
		return selectedEntry() != null && selectedEntry().macState != null;
	}
	public boolean isPkcs7Entry() {
		return selectedEntry() != null && selectedEntry().randomState != null;
	}
	public boolean isSingleCertEntry() {
		return selectedEntry() != null && selectedEntry().hashState != null;
	}
	public boolean isKeyEntry() {
		return selectedEntry() != null && selectedEntry().cipherState != null;
	}
	public boolean isTaggedEntry() {
		return selectedEntry() != null && selectedEntry().keyState != null;
	}
	public boolean isBcfksEntry() {
		return selectedEntry() != null && selectedEntry().paramState != null;
	}
	public boolean hasRsaKey() {
		return getKeyHolder() != null && getKeyHolder().isRsa();
	}
	public boolean hasDsaKey() {
		return getKeyHolder() != null && getKeyHolder().isDsa();
	}
	public boolean hasPrivateKey() {
		return getKeyHolder() != null && getKeyHolder().hasPrivateKey();
	}
	public RsaKeyData getRsaPublicKey() {
		if (!hasRsaKey()) {
			throw new ProtocolException(288, "Cannot export RSA key.");
		}
		return getKeyHolder().exportRsaPublic();
	}
	public RsaKeyData getRsaPrivateKey() {
		if (!hasRsaKey()) {
			throw new ProtocolException(288, "Cannot export RSA key.");
		}
		return getKeyHolder().exportRsaPrivate();
	}
	public DsaKeyData2 getDsaPublicKey() {
		if (!hasDsaKey()) {
			throw new ProtocolException(288, "Cannot export DSA key.");
		}
		return getKeyHolder().exportDsaPublic();
	}
	public DsaKeyData2 getDsaPrivateKey() {
		if (!hasDsaKey()) {
			throw new ProtocolException(288, "Cannot export DSA key.");
		}
		return getKeyHolder().exportDsaPrivate();
	}
	/**
	 * A key entry is checked first, so its cipherState wins over any other state in the same
	 * entry.
	 */
	public KeyContainer getKeyHolder() {
		if (isKeyEntry()) {
			return selectedEntry().cipherState;
		}
		else if (isPkcs12Entry()) {
			return selectedEntry().macState.store;
		}
		else if (isPkcs7Entry()) {
			return selectedEntry().randomState.firstCertificate.context;
		}
		else if (isSingleCertEntry()) {
			return selectedEntry().hashState.context;
		}
		else if (isTaggedEntry()) {
			return selectedEntry().keyState.privateKey;
		}
		else if (isBcfksEntry()) {
			return selectedEntry().paramState.keyContainer;
		}
		return null;
	}
	public void clear() {
		entries.clear();
		subject = "";
		data = ProviderSettings.EMPTY_BYTES;
		text = "";
		certChain.clear();
		selectedIndex = -1;
	}
	public void setDataFromString(String value) {
		setData(StringUtil.toBytes(value));
	}
	public void setData(byte[] value) {
		setDataWithPassword(value, "");
	}
	/**
	 * parseInto reports through one-element arrays: exception[0] holds the error code and
	 * encoded[0] marks text input. Text input is kept in text and decoded into data; other input
	 * is stored as given.
	 */
	public void setDataWithPassword(byte[] value, String password) {
		int[] exception = new int[] { 0 };
		boolean[] encoded = new boolean[1];
		KeyStoreUtil.parseInto(this, value, password, certChain, encoded, exception);
		this.errorCode = exception[0];
		if (encoded[0]) {
			text = StringUtil.bytesToString(value);
			data = KeyStoreUtil.decodeContents(text);
		}
		else {
			data = value;
		}
	}
	public void addEntry(SecurityContext value) {
		entries.add(value);
	}
	public void addKeyEntry(KeyContainer value) {
		SecurityContext se = new SecurityContext();
		se.cipherState = value;
		this.entries.add(se);
	}
	/**
	 * Only the first entry with that key name is removed. An earlier index shifts the selection
	 * down, e.g. selected 3, remove 1, selection becomes 2. Removing the selected entry resets it
	 * to -1.
	 */
	public void removeKeyEntry(String value) {
		for (int i = 0; i < entries.size(); i++) {
			SecurityContext se = (SecurityContext)entries.get(i);
			if (se.cipherState != null && se.cipherState.getKeyName().equals(value)) {
				entries.removeElementAt(i);
				if (i < selectedIndex) {
					selectedIndex--;
				}
				else if (i == selectedIndex) {
					selectedIndex = -1;
				}
				break;
			}
		}
	}
	/**
	 * Returns the first key entry whose name matches, or null.
	 */
	public KeyContainer findKeyEntry(String value) {
		for (int i = 0; i < entries.size(); i++) {
			SecurityContext se = (SecurityContext)entries.get(i);
			if (se.cipherState != null && se.cipherState.getKeyName().equals(value)) {
				return se.cipherState;
			}
		}
		return null;
	}
	/**
	 * Each entry contributes from one state only, by else-if order. Store kinds add every
	 * certificate wrapped in a new MessageHolder; single and tagged entries add their existing
	 * holder; key-only entries add nothing.
	 */
	public Vector getAllCertificates() {
		Vector xce = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			SecurityContext se = (SecurityContext)entries.get(i);
			if (se.macState != null) {
				for (int x = 0; x < se.macState.certBags.size(); x++) {
					xce.add(new MessageHolder((TrustedCertEntry)se.macState.certBags.get(x)));
				}
			}
			else if (se.randomState != null) {
				for (int x = 0; x < se.randomState.certificates.size(); x++) {
					xce.add(new MessageHolder((TrustedCertEntry)se.randomState.certificates.get(x)));
				}
			}
			else if (se.hashState != null) {
				xce.add(se.hashState);
			}
			else if (se.keyState != null && se.keyState.certificate != null) {
				xce.add(se.keyState.certificate);
			}
			else if (se.paramState != null) {
				for (int x = 0; x < se.paramState.certificates.size(); x++) {
					xce.add(new MessageHolder((TrustedCertEntry)se.paramState.certificates.get(x)));
				}
			}
		}
		return xce;
	}
	/**
	 * Acts only when the selected entry has macState.
	 */
	public void loadFirstKey() {
		if (isPkcs12Entry()) selectedEntry().macState.loadFirstKey();
	}
}
