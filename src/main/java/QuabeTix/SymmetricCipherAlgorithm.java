/*
 * Adapts javax.crypto to the SymmetricAlgorithm interface for AES and Triple DES. The constructor
 * normalizes the algorithm name and sets the key, block and IV sizes, and generateKey and
 * generateIV fill in the key and IV. createEncryptor and createDecryptor return inner transforms
 * that build a Cipher transformation string from mode and padding codes, and start the Cipher on
 * first use. transformInto streams data through update, and transform finishes with doFinal.
 */
package QuabeTix;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SymmetricCipherAlgorithm extends SymmetricAlgorithm {
  
	private KeyGenerator keyGenerator = null;
	
	private String algorithm;
	
	
	private String provider = null;


	/**
	 * Algorithm names are case-insensitive, and 3DES and TRIPLEDES both map to the JCA name
	 * DESede. Any other name keeps the base class's size defaults.
	 */
	public SymmetricCipherAlgorithm(String symmetricAlgorithmChoice, String _provider) {
		
		algorithm = symmetricAlgorithmChoice.toUpperCase();
		
		this.provider = _provider;
		
		if (algorithm.equals("AES")) {
			decryptionKeySizes = new TagRange[] { new TagRange(128, 256, 64), };
			encryptionKeySizes = new TagRange[] { new TagRange(128, 128, 0), };
			blockSize = 128;
			ivSize = 128;
			keySize = 256;
			feedbackSize = 1;
			rounds = 1;
		} else if (algorithm.equals("3DES") || algorithm.equals("TRIPLEDES")) {
			algorithm = "DESede";
			decryptionKeySizes = new TagRange[] { new TagRange(128, 192, 64), };
			keySize = 128;
			blockSize = 64;
			ivSize = 64;
		}
		
	}
	
	

	@Override
	public void generateKey() throws ProtocolException {
		// The generator is created and initialized once, then reused for every later key.
		if ( null == keyGenerator ){
			try{
				if(null != provider){
					keyGenerator = KeyGenerator.getInstance(algorithm,provider);
				} else {
					keyGenerator = KeyGenerator.getInstance(algorithm);
				}
				
			} catch(Exception e ){
				// Lookup failures, such as an unknown algorithm or provider, become a
				// ProtocolException carrying the original message.
				throw new ProtocolException(e.getMessage());
			}
			// For AES this is 256 bits, so the generated key is 32 bytes. DESede counts its sizes
			// without the parity bits, so 128 and 192 are given as 112 and 168.
			keyGenerator.init(algorithm.equals("DESede") ? keySize * 7 / 8 : keySize);
		}
		
		SecretKey symmetricKey = keyGenerator.generateKey();
		setKey(symmetricKey.getEncoded());
	}

	@Override
	public void generateIV() throws ProtocolException {
	  // The random nonce is blockSize / 8 bytes, e.g. 128 / 8 = 16 for AES.
	  this.setIV(SecureRandomSource2.generateNonce(this.blockSize / 8));
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new Encryptor(key, iv, this.feedbackSize, this.rounds, this.ivSize, algorithm, provider);
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new Decryptor(key, iv, this.feedbackSize, this.rounds, this.ivSize, algorithm, provider);
	}
	
	
	public static String getPaddingName(int paddingMode,String providerName) throws ProtocolException {
		// Code 2 gives PKCS5Padding when no provider is named and PKCS7Padding when one is. Code 3
		// is rejected, and unknown codes give an empty string, so the transformation string ends
		// in a slash.
		switch (paddingMode) {
		case 1:
			return "NoPadding";
		case 2:
			if (providerName == null) return "PKCS5Padding";
			return "PKCS7Padding";
		case 3:
			throw new ProtocolException("Invalid padding mode.");
		case 4:
			return "X9.23Padding";
		case 5:
			return "ISO10126-2Padding";
		}
		return "";
	 }
	
	/**
	 * Unknown mode codes give an empty string.
	 */
	public static String getModeName(int cipherMode) {
	    switch (cipherMode) {
	      case 1:
	        return "CBC";
	      case 2:
	        return "ECB";
	      case 3:
	        return "OFB";
	      case 4:
	        return "CFB";
	      case 5:
	        return "CTS";
	      case 6:
	        return "CTR";
	      }
	      return "";
	  }
	
	
	/**
	 * Wraps a javax.crypto Cipher in DECRYPT_MODE.
	 */
	class Decryptor extends BlockCipherMode2{

		private Cipher cipher = null;
		
		private String transformation = null;
		
		private String providerName = null;
		
		private String keyAlgorithm;
		
		private byte[] keyBytes;
		
		
		Decryptor(byte[] symKey, byte[] iv, int feedbackSize, int rounds, int blockSize, String algorithm, String providerName) throws ProtocolException{
			super(iv, 16, 16, feedbackSize, rounds, blockSize);
			
			this.keyAlgorithm = algorithm;
			
			// The transformation has the form algorithm/mode/padding, so AES with feedbackSize 1
			// and rounds 1 gives AES/CBC/NoPadding.
			this.transformation = algorithm + "/" + getModeName(feedbackSize) + "/" + getPaddingName(rounds,this.providerName);
			
			this.keyBytes = symKey;
			
			this.providerName = providerName;
		}

		

		@Override
		public int transformInto(byte[] input, int offset, int count, byte[] output, int dstOffset) throws Exception {

			// The Cipher is built on first use, so errors in the transformation or key show up at
			// the first transform call.
			initCipher();

			
			byte[] output2 = cipher.update(input, offset, count);
			
			// update returns null when it has no output yet, and that is reported as zero bytes
			// written.
			if(null == output2){
				return 0;
			}
			
			System.arraycopy(output2, 0, output, dstOffset, output2.length);
			return(output2.length);
		}

		@Override
		public byte[] transform(byte[] input, int offset, int count) throws Exception {
			
			initCipher();
			
			// doFinal processes the last of the input, applies padding, and resets the cipher so
			// it can be reused.
			byte[] output = cipher.doFinal(input, offset, count);
			return(output);
		}
		
		private void initCipher() throws Exception {
			if(null != cipher){
				return;
			}
			
			if(null != this.providerName){
				this.cipher = Cipher.getInstance(transformation,providerName);
			} else {
				this.cipher = Cipher.getInstance(transformation);
			}
		
			SecretKeySpec symKeySpec = new SecretKeySpec(keyBytes, keyAlgorithm);

			// When cipherMode is 2, which getModeName maps to ECB, no IV spec is passed.
			this.cipher.init( Cipher.DECRYPT_MODE, symKeySpec, cipherMode == 2 ? null : new IvParameterSpec(this.iv));
		}


		@Override
		protected void cryptBlock() throws Exception {
			// The per-block hook always throws, since data goes through transformInto and
			// transform instead.
			throw new ProtocolException("Fips should not call decrypt.");
			
		}

	}//end: class Decryptor//
	
	
	
	/**
	 * Same structure as Decryptor, but the Cipher is started in ENCRYPT_MODE.
	 */
	class Encryptor  extends BlockCipherMode3 {
		
		private Cipher cipher = null;
		
		private String transformation = null;
		
		private String providerName = null;
		
		private String keyAlgorithm;
		
		private byte[] keyBytes;
		
		
		Encryptor(byte[] symKey, byte[] iv, int feedbackSize, int rounds, int blockSize, String algorithm, String providerName) throws ProtocolException{
			super(iv, 16, 16, feedbackSize, rounds, blockSize);
			
			this.keyAlgorithm = algorithm;
			
			this.transformation = algorithm + "/" + getModeName(feedbackSize) + "/" +getPaddingName(rounds,this.providerName);
			
			this.keyBytes = symKey;
			
			this.providerName = providerName;
			
		}

		

		

		@Override
		public int transformInto(byte[] input, int offset, int count, byte[] output, int dstOffset) throws Exception {
			
			initCipher();
			
			byte[] output2 = cipher.update(input, offset, count);
			
			if(null == output2){
				return 0;
			}
			
			System.arraycopy(output2, 0, output, dstOffset, output2.length);
			return(output2.length);
		}
		
		
		@Override
		public byte[] transform(byte[] input, int offset, int count) throws Exception {
			
				initCipher();
                
				byte[] output = cipher.doFinal(input, offset, count);
				return(output);
		}
		
		private void initCipher() throws Exception {
			if(null != cipher){
				return;
			}
			
			if(null != this.providerName){
				this.cipher = Cipher.getInstance(transformation,providerName);
			} else {
				this.cipher = Cipher.getInstance(transformation);
			}
		
			SecretKeySpec symKeySpec =  new SecretKeySpec(keyBytes, keyAlgorithm);

			// As in Decryptor, cipherMode 2 passes no IV spec.
			cipher.init(Cipher.ENCRYPT_MODE, symKeySpec, cipherMode == 2 ? null : new IvParameterSpec(this.iv));
		}


		@Override
		protected void processBlock()
				throws Exception {
			// The per-block hook always throws, since all data passes through the Cipher.
			throw new ProtocolException("Fips should not call encrypt.");
			
		}

	}//end : class Encryptor//

}//end: class SymmetricCipherAlgorithm//
