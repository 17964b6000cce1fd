/*
 * Implements AES-CCM in place over a range of data. computeMac builds the CBC-MAC over a first
 * block of flags, nonce and length, then the optional additional data, then the plaintext.
 * processCcm runs counter-mode encryption from a counter block built from the nonce. On encryption
 * the MAC is encrypted with the first keystream block to form the tag in params.output. On
 * decryption the tag is decrypted first and compared with a MAC recomputed over the decrypted
 * data.
 */
package QuabeTix;

public class CcmCipher extends AesProvider {
	public CcmCipher() throws ProtocolException {
	}

	static void processCcm(CipherParams params, byte[] data, int offset,
			int length, boolean encrypt) throws ProtocolException {
		if (params.iv == null || params.iv.length < 7 || params.iv.length > 13)
			throw new ProtocolException("Invalid nonce.");

		if (params.output == null || params.output.length != params.tagLength)
			throw new ProtocolException("Invalid parameter: tag.");

		// q is the byte width of the length field; a 13-byte nonce gives q 2, so the data must
		// stay under 65536 bytes.
		int q = 15 - params.iv.length;

		if (q < 4) {
			int limit = 1 << (8 * q);

			if (length >= limit)
				throw new ProtocolException("The data is too large.");
		}

		byte[] b0 = new byte[16];
		// Counter block layout: a flags byte of q - 1, then the nonce, then zero counter bytes.
		b0[0] = (byte) ((q - 1) & 0x07);
		System.arraycopy(params.iv, 0, b0, 1, params.iv.length);

		AesCipherSpec coder = new AesCipherSpec();
		coder.setKey(params.key);
		coder.setIV(b0);
		coder.setFeedbackSize(6);
		coder.setRounds(1);

		CbcMac header = new CbcMac(new AesCipherSpec(), params.key);
		header.init();

		// s is the block size divided by 8, used as the step between data blocks.
		int s = coder.getBlockSize() / 8;

		if (encrypt) {
			CipherTransform encryptor = coder.createEncryptor();

			byte[] mac1 = computeMac(params, header, data, offset, length);

			try {
				// The first transform uses the starting counter block, so the tag takes that
				// keystream block.
				encryptor.transformInto(mac1, 0, mac1.length, mac1, 0);
			} catch (Exception e) {
				throw new ProtocolException(e.toString());
			}

			System.arraycopy(mac1, 0, params.output, 0, params.tagLength);

			int end = offset + length;
			int pos = offset;

			// Every full block except the last is handled here; with length 40 and s 16 the loop
			// covers offsets 0 and 16 and the last 8 bytes go through the tail below, while length
			// 32 leaves a full 16-byte tail.
			while (pos < end - s) {
				try {
					encryptor.transformInto(data, pos, mac1.length, data, pos);
				} catch (Exception e) {
					throw new ProtocolException(e.toString());
				}

				pos += s;
			}

			int rem = end - pos;
			byte[] p2;

			// The tail is zero-padded to one block, and only rem bytes are copied back.
			if (rem > 0) {
				p2 = new byte[s];
				System.arraycopy(data, pos, p2, 0, rem);
			} else
				p2 = new byte[0];

			try {
				p2 = encryptor.transform(p2, 0, p2.length);
			} catch (Exception e) {
				throw new ProtocolException(e.toString());
			}

			System.arraycopy(p2, 0, data, pos, rem);
		} else {
			CipherTransform decryptor = coder.createDecryptor();

			byte[] p1 = new byte[s];

			try {
				// Recovers the unencrypted MAC from the received tag using the first keystream
				// block.
				System.arraycopy(params.output, 0, p1, 0, params.tagLength);
				decryptor.transformInto(p1, 0, s, p1, 0);

				int end = offset + length;
				int pos = offset;

				// transformInto reports how many bytes it processed; the rest is handled as a tail
				// block.
				pos += decryptor.transformInto(data, offset, length, data,
						offset);

				int rem = end - pos;

				byte[] p2 = new byte[s];
				System.arraycopy(data, pos, p2, 0, rem);

				p2 = decryptor.transform(p2, 0, s);
				System.arraycopy(p2, 0, data, pos, rem);
			} catch (Exception e) {
				throw new ProtocolException(e.toString());
			}

			byte[] mac1 = computeMac(params, header, data, offset, length);

			boolean ok = true;

			// Every tag byte is compared, and any mismatch fails the check.
			for (int i = 0; i < params.tagLength; i++) {
				if (mac1[i] != p1[i])
					ok = false;
			}

			if (!ok)
				throw new ProtocolException("Failed to decrypt. Invalid Mac.");
		}
	}

	static byte[] computeMac(CipherParams params, CbcMac header, byte[] data,
			int offset, int length) throws ProtocolException {
		byte[] b0 = new byte[16];
		int flags = 0;

		if (params.aad != null && params.aad.length > 0)
			flags = 1;

		if (flags != 0)
			b0[0] |= (1 << 6);

		// Flag bits: bit 6 marks additional data, bits 3-5 hold (tagLength - 2) / 2 and bits 0-2
		// hold q - 1; a 16-byte tag puts 7 into bits 3-5.
		b0[0] |= (((params.tagLength - 2) / 2) & 0x07) << 3;
		b0[0] |= (15 - params.iv.length - 1) & 0x07;

		System.arraycopy(params.iv, 0, b0, 1, params.iv.length);

		int q1 = length;
		int k = 1;

		// Writes the data length big-endian into the trailing bytes of the first block.
		while (q1 > 0) {
			b0[16 - k] = (byte) (q1 & 0xFF);
			q1 = q1 >>> 8;
			k++;
		}

		header.processBlock(b0, 0, 16, null, 0);

		if (flags != 0) {
			int headerSize = 0;

			// Additional data shorter than 0xFF00 bytes gets a 2-byte length prefix; longer data
			// gets 0xFF 0xFE followed by a 4-byte length.
			if (params.aad.length < 0xFF00) {
				headerSize = 2;

				header.update((byte) (params.aad.length >> 8));
				header.update((byte) (params.aad.length));
			} else {
				headerSize = 6;

				header.update((byte) (0xFF));
				header.update((byte) (0xFE));

				header.update((byte) (params.aad.length >> 24));
				header.update((byte) (params.aad.length >> 16));
				header.update((byte) (params.aad.length >> 8));
				header.update((byte) (params.aad.length));
			}

			header.processBlock(params.aad, 0, params.aad.length, null, 0);

			// Pads prefix plus data to a block boundary; 20 bytes with a 2-byte prefix make 22, so
			// 10 zero bytes follow.
			int rem = (headerSize + params.aad.length) % 16;

			if (rem != 0)
				for (int i = rem; i != 16; i++)
					header.update((byte) 0);
		}

		header.update(data, offset, length);
		return header.finish();
	}
}
