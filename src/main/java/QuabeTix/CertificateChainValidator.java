/*
 * Checks an X.509 certificate chain against trust anchors: either a list given to setTrustAnchors
 * or the platform's trusted certificates. verify hands the leaf to a CertificateManager.
 * fireCertChain records status, subject, issuer and the current certificate, and stops once one of
 * them matches an anchor. If nothing matched and no error bit is set, buildChain walks upward by
 * issuer name through the anchors. Platform certificates are loaded into the static systemCerts,
 * guarded by lock; while getTrustedCertificates lists the keystore, fireCertList collects them.
 */
package QuabeTix;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateChainValidator implements CertEventListener
{
	/**
	 * The options are stored on the instance, so they also apply to every later verify call on
	 * this object until changed.
	 */
	public int verifyWithFlags(CertHandle leaf, String keyValue, int verifyOptions)
	{
		this.validationFlags = verifyOptions;
		return this.verify(leaf, keyValue);
	}
	
	/**
	 * State from an earlier call is reset first, because the callbacks write into the same fields.
	 * A result of 0 means no error bits remain.
	 */
	public int verify(CertHandle leaf, String trustedCert)
	{
		// This instance is passed for both constructor arguments; the fields read after
		// getCertificateChain are the ones fireCertChain writes.
		CertificateManager certMan = new CertificateManager(this, this);
        status = 0;
        chainVerified = false;
        subject = "";
        issuer = "";
		certMan.setCertificate(leaf);
		certMan.getCertificateChain();
		
		// no error reported and no trust anchor matched: look the issuer up in the trusted certificates
		if (status == 0 && !chainVerified)
		{
			// Starts from the issuer recorded by the last fireCertChain call; an empty issuer
			// makes buildChain throw ProtocolException instead of setting a status.
			buildChain(this.issuer, trustAnchors);
		}
		
		return status;
	}
	
	/**
	 * Serialises the null check and copying of systemCerts in buildChain.
	 */
	private static Object lock = new Object();
	/**
	 * Shared by all instances; filled from the keystore listing or the platform TrustManager, and
	 * copied as the default anchor list by buildChain.
	 */
	private static Vector systemCerts = null;

	/**
	 * With a null list, fireCertChain does no direct anchor matching and buildChain falls back to
	 * a copy of the system certificates.
	 */
	public void setTrustAnchors(Vector trustAnchors)
	{
		this.trustAnchors = trustAnchors;	
	}
	
	/**
	 * Loads trust data only while certsByName is still null; later calls rebuild the result from
	 * that map. Each returned element is the byte array encodeName made for one distinct subject,
	 * not a certificate object.
	 */
	public Vector getTrustedCertificates()
	{
		if (certsByName == null)
		{
			// oidNames must be filled before listCertificates, because fireCertList calls
			// encodeName, which looks attribute names up in it.
			initAttributeOids();
			CertificateManager mgr = new CertificateManager(this, this);
			certsByName = new Hashtable();
			
			if (!ProviderSettings.isDalvik())
			{
				// loadingSystemCerts is raised only when systemCerts is created here, so
				// fireCertList appends to the shared list just during that first load.
				if (systemCerts == null)
				{
					loadingSystemCerts = true;
					systemCerts = new Vector();
				}
				
				try 
				{
					String javaKs = System.getProperty("javax.net.ssl.trustStore");
					// Uses the javax.net.ssl.trustStore system property when set, otherwise the
					// cacerts file under java.home's lib\security folder.
					mgr.setStoreContents(StringUtil.toBytes(StringUtil.isNullOrEmpty(javaKs) ? NetworkUtils.joinPath(System.getProperty("java.home"), "lib\\security\\cacerts") : javaKs));
					mgr.setStoreType(4);
					mgr.listCertificates();
				}
				catch (Exception ex)
				{
					return new Vector();
				}
				finally
				{
					// Cleared in finally, even after a failure, so later listings by this instance
					// no longer append to the shared systemCerts.
					loadingSystemCerts = false;
				}
			}
			else 
			{
				if (systemCerts == null)
				{
					systemCerts = new Vector();
				}
				
				try
				{
					// Initialising with a null KeyStore makes the factory use the platform's
					// default trust store; the accepted issuers of the first manager are copied.
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					factory.init((KeyStore)null);
					TrustManager[] tms = factory.getTrustManagers();
					if (tms.length > 0)
					{
						X509TrustManager mgr1 = (X509TrustManager)tms[0];
						X509Certificate[] certs = mgr1.getAcceptedIssuers();
						for (int i = 0; i < certs.length; i++)
						{
							systemCerts.add(certs[i]);
						}
					}
				}
				catch (Exception ex)
				{
					return new Vector();
				}
			}
		}
		
		Vector trustedCerts = new Vector();
		Awaitable iterator = NetworkUtils.enumerateKeys(certsByName);
		while (iterator.isReady())
		{
			trustedCerts.add(NetworkUtils.mapGet(certsByName, iterator.getResult()));
		}
		return trustedCerts;
	}
	
	private boolean loadingSystemCerts = false;		
	private String issuer = "";
    private String subject = "";
	
	@Override
	public void fireCertChain(byte[] certificate, String subject, String issuer, String serialNumber, int status, int totalErrors)
    {
		// After an anchor has matched, later chain certificates are ignored, so the recorded
		// fields keep the values from the match.
		if (chainVerified) return;
		// Each call overwrites these; after the chain is reported they describe the last
		// certificate received, which verify and buildChain continue from.
		this.status = status;
        this.issuer = issuer;
        this.subject = subject;
        this.chainCertificate = certificate;
        
        // With option bit 0x10, bit 0x20 is removed from the status of a certificate whose subject
        // and issuer strings are equal.
        if ((this.validationFlags & 0x10) == 0x10)
        {
        	// self-signed certificates are trusted directly
        	if (subject.equals(issuer))
        	{	        	        		
        		this.status &= ~0x20;
        	}
        }
        
    	// Option bit 0x01 removes the same bit from the reported status.
    	if ((this.validationFlags & 0x01) == 0x01)
    	{
    		this.status &= ~0x01;	        		
    	}
    	
    	//compare the certificate with the trust anchors
    	if (this.trustAnchors != null && !chainVerified)
    	{
	    	// An anchor matches if it is identical to the certificate. It also matches if its
	    	// subject equals the certificate's issuer and its key verifies the certificate's
	    	// signature. An exception in either test skips that anchor.
	    	for (int i = 0; i < trustAnchors.size(); i++)
	    	{
	        	X509Certificate anchor = (X509Certificate)trustAnchors.get(i);
	        	try
	        	{
	        		if (!matchesCertificate(certificate, subject, issuer, serialNumber, anchor))
		    		{
	        			if (anchor.getSubjectDN().getName().equals(issuer))
		        		{
	        				if (!(KeyStoreUtil.isSignedBy(certificate, anchor.getEncoded()))) continue;
	        				// A self-named anchor must also verify its own signature. Otherwise
	        				// the method returns without marking the chain verified and tries no
	        				// further anchors.
	        				if (anchor.getSubjectDN().getName().equals(anchor.getIssuerDN().getName()))
	        				{
	        					if (!(KeyStoreUtil.isSignedBy(anchor.getEncoded(), anchor.getEncoded())))
	        					{
	        						return;
	        					}
	        				}
	        				// Marking the chain verified clears bit 0x20 and blocks both later
	        				// callbacks and the buildChain fallback.
	        				this.chainVerified = true;
	        				this.status &= ~0x20;
	        				return;
		        		} 
		    			continue;
		    		}
	        		this.chainVerified = true;
	        		this.status &= ~0x20;
	        		return;        		
	        	} catch (Exception ex) {}
	    	}
    	}
    }
	
	 /**
	  * True only when subject, issuer and serial number match exactly, case included, and the two
	  * DER encodings are equal byte for byte.
	  */
	 private boolean matchesCertificate(byte[] certificate, String subject, String issuer, String serialNumber, X509Certificate cert)
		throws Exception
	    {			
			String certSubject = cert.getSubjectDN().getName();
			String certIssuer = cert.getIssuerDN().getName();
			String certSerial = cert.getSerialNumber().toString();		
			
			return (subject.equals(certSubject)
					&& issuer.equals(certIssuer)
					&& serialNumber.equals(certSerial)
					&& StringUtil.bytesEqual(certificate, cert.getEncoded()));
	    }
	
	 
	/**
	 * Maps subject name to encoded name; it stays null until getTrustedCertificates runs, so list
	 * events cannot be handled before then.
	 */
	private Hashtable certsByName = null;
	@Override
    public void fireCertList(byte[] certificate, String subject, String issuer, String serialNumber, boolean moreData)
    {
    	// The first certificate seen for a subject wins. Later ones with the same subject are
    	// dropped and are not added to systemCerts either.
    	if (!certsByName.containsKey(subject)) //Avoid duplicates as the enumeration may not be singular
		{
    		NetworkUtils.mapPut(certsByName, subject, encodeName(subject));			
			if (this.loadingSystemCerts)
			{
				systemCerts.add(KeyStoreUtil.toX509Certificate(certificate));
			}
		}
    }
    
    /**
     * Splits a comma-separated name into attribute=value pairs and builds one encoded attribute
     * per pair, each wrapped by wrapInSet, inside an outer container tagged 48. Spaces are dropped
     * from attribute names but kept in values. Double quotes are removed and let a value hold
     * commas or '='. Example "CN=A, O=\"B, C\"": (CN, A) is emitted at the comma. ' O' becomes
     * 'O', and "B, C" is emitted at the final character. A trailing name without '=' produces
     * nothing.
     */
    private byte[] encodeName(String name)
    {
    	DerEncoder container = new DerEncoder();
		    	
    	StringBuffer nameSB = new StringBuffer();
    	StringBuffer valueSB = new StringBuffer();
    	boolean name1 = true;
    	boolean quoted = false;
    	boolean split = false;
    	
    	//Split and encode the subject
    	for (int i = 0; i < name.length(); i++)
    	{
    		char ch = name.charAt(i);
    		    		
    		if (name1)
    		{
    			if (ch == '=')
    			{
    				name1 = false;
    			}
    			else
    			{
    				if (ch != ' ')
    				{
    					nameSB.append(ch);
    				}
    			}
    		}
    		else
    		{
    			if (quoted)
    			{
    				if (ch == '"')
    				{
    					quoted = false;
    				}
    				else
    				{
    					valueSB.append(ch);
    				}
    			}
    			else
    			{
    				if (ch == '"')
    				{
    					quoted = true;
    				}
    				else if (ch == ',')
    				{
    					split = true;
    					name1 = true;
    				}
    				else
    				{
    					valueSB.append(ch);
    				}
    			}
    			
    			// The final character always ends the current pair, so the last value needs no
    			// trailing comma.
    			if (i == name.length() - 1) split = true;
    			
    			if (split)
    			{
					String nm = nameSB.toString();
					String val = valueSB.toString();
					container.writeChild(wrapInSet(encodeAttribute(nm, val)));
					valueSB.setLength(0);
					nameSB.setLength(0);
					split = false;
				}
    		}
    	}
		
		container.setTag(48);

		return container.toBytes();
    }
    
    /**
     * Wraps a single attribute in a container tagged 49.
     */
    private DerEncoder wrapInSet(DerEncoder item)
	{
		DerEncoder b = new DerEncoder();
    	b.setTag(49);
    	b.writeChild(item);	
    	return b;
	}
    
    /**
     * Writes the resolved OID under tag 6, then the value's UTF-8 bytes under the tag chosen by
     * getStringTag, and marks the whole as a sequence.
     */
    private DerEncoder encodeAttribute(String key, String value)
	{
    	DerEncoder b = new DerEncoder();
    	
    	key = resolveOid(key);
    	b.writeOidWithTag(key, 6);
    	b.writeTagged(StringUtil.toUtf8(value), getStringTag(key));
    	b.setSequenceTag();
    	
    	return b;
	}
    
    /**
     * Keys match case-sensitively, as entered in initAttributeOids; an unknown key, such as an OID
     * already in dotted form, is used unchanged.
     */
    private String resolveOid(String key)
    {
    	String oid = (String)NetworkUtils.mapGet(oidNames, key);
    	if (oid == null) oid = key;
    	return oid;
	}

    /**
     * Through the short names, C, SERIALNUMBER and UNSTRUCTUREDADDRESS get 19. E, DC and
     * UNSTRUCTUREDNAME get 22. CN, O, OU and the other names fall through to 12.
     */
    private int getStringTag(String oid)
    {
    	switch (oid)
    	{
    		case "2.5.4.6":
    		case "2.5.4.5":
    		case "1.2.840.113549.1.9.8":
    			return 19;
    		case "1.2.840.113549.1.9.1":
    		case "0.9.2342.19200300.100.1.2.25":
    		case "0.9.2342.19200300.100.1.3":
    		case "1.2.840.113549.1.9.2":
    			return 22;
    	}

    	return 12;
	}
    
    private Hashtable oidNames;
    /**
     * Rebuilt on each first load; the keys are the short attribute names encodeName accepts.
     */
    private void initAttributeOids()
	{
		oidNames = new Hashtable();
		NetworkUtils.mapPut(oidNames, "E", "1.2.840.113549.1.9.1");
		NetworkUtils.mapPut(oidNames, "DC", "0.9.2342.19200300.100.1.2.25");
		NetworkUtils.mapPut(oidNames, "CN", "2.5.4.3");
		NetworkUtils.mapPut(oidNames, "C", "2.5.4.6");
		NetworkUtils.mapPut(oidNames, "L" , "2.5.4.7");
		NetworkUtils.mapPut(oidNames, "S", "2.5.4.8");
		NetworkUtils.mapPut(oidNames, "STREET", "2.5.4.9");
		NetworkUtils.mapPut(oidNames, "O", "2.5.4.10");
		NetworkUtils.mapPut(oidNames, "OU", "2.5.4.11");
		NetworkUtils.mapPut(oidNames, "T", "2.5.4.12");
		NetworkUtils.mapPut(oidNames, "PostalCode", "2.5.4.17");
		NetworkUtils.mapPut(oidNames, "SERIALNUMBER", "2.5.4.5");
		NetworkUtils.mapPut(oidNames, "UNSTRUCTUREDNAME", "1.2.840.113549.1.9.2");
		NetworkUtils.mapPut(oidNames, "UNSTRUCTUREDADDRESS", "1.2.840.113549.1.9.8");
	}
    
	 /**
	  * Looks for an anchor named subject that signed chainCertificate, then repeats with that
	  * anchor's issuer until a self-named anchor ends the search, leaving status untouched. Names
	  * are compared ignoring case. Example: a leaf issued by "CN=Inter", with anchors Inter
	  * (issuer "CN=Root") and Root. Inter is found, then the search for "CN=Root" stops at Root.
	  * Without Root nothing matches, so status becomes 32.
	  */
	 private void buildChain(String subject, Vector trustAnchors)
	    { 
	    	if (subject.length() != 0)
	    	{
	    		if (trustAnchors == null)
	    		{
	    			// Under the lock, loads systemCerts if it is still null, then works on a fresh
	    			// copy of it.
	    			synchronized (lock)
	    			{
		    			if (systemCerts == null)
		    			{
		    				try 
		    				{
		    					getTrustedCertificates();
		    				}
		    				catch (Exception ex) { }
		    			}
		    			
	    				trustAnchors = new Vector();
	    				trustAnchors.addAll(systemCerts);
	    			}
	    		}
	    		
	    		for (int i = 0; i < trustAnchors.size(); i++)
	    		{
	    			X509Certificate trustCert = (X509Certificate)trustAnchors.get(i);
	    			String trustSubject = trustCert.getSubjectDN().getName();
	    			
	    			if (trustSubject.equalsIgnoreCase(subject))
	    			{
	    				byte[] trustEncoded;
	    				try
	    				{
	    					trustEncoded = trustCert.getEncoded();
	    					// Anchors that fail to encode or that did not sign the current
	    					// certificate are skipped.
	    					if (!KeyStoreUtil.isSignedBy(chainCertificate, trustEncoded)) continue;
	    				}
	    				catch (Exception ex)
	    				{
	    					continue;
	    				}
	    				String trustIssuer = trustCert.getIssuerDN().getName();
	    				if (trustIssuer.equalsIgnoreCase(trustSubject))
	    				{
	    					return;
	    				}
	    				// The matched anchor is removed from the list being searched and becomes
	    				// the certificate whose issuer is sought next.
	    				trustAnchors.remove(i);
	    				chainCertificate = trustEncoded;
	    				buildChain(trustIssuer, trustAnchors);
	    				return;
	    			}
	    		}
	    	} else throw new ProtocolException(32, "Cannot find certificate chain.");
	    	
	    	// Reached when no anchor matched the name. With option 0x10, a last reported
	    	// certificate whose subject equals its issuer is accepted with status 0.
	    	if ((this.validationFlags & 0x10) == 0x10)
	    	{
	    		if (this.subject.equals(this.issuer))
	    		{
	    			this.status = 0; //self-signed certificate is trusted directly
	    			return;
	    		}
	    	}
	    	
	    	status = 32;
	    }

		/**
		 * Outcome of the last verify: bits left by fireCertChain, 0 when accepted, or 32 when
		 * buildChain finds no anchor.
		 */
		private int status = 0;
		 
		/**
		 * Log events are ignored.
		 */
		@Override
		public void fireLog(int logLevel, String logId, String logMessage)
		{	
		}
	    
	    private boolean chainVerified = false;
	    /**
	     * Certificate whose issuer is being looked for; starts as the last reported certificate
	     * and moves up with each matched anchor.
	     */
	    private byte[] chainCertificate = null;
	    private int validationFlags = 0;
	    private Vector trustAnchors = null;
}
