/*
 * Runs a stepped challenge and response exchange: processChallenge parses comma-separated
 * name/value pairs, on step 1 keeping charset, qop, algorithm, realm, nonce and opaque and
 * deriving a client nonce, and on step 2 keeping rspauth. computeResponse turns the user name,
 * password and those values into HA1, HA2 and a response, then formats a header string. Every
 * digest and conversion goes through one static codec engine chosen by a numeric format index, and
 * a non -1 inherited index also transforms the incoming challenge and the outgoing header.
 */
package QuabeTix;

import java.util.Vector;

class DigestAuth extends IndexedSetting {
	private static final byte[] COLON = {':'};

	// Shared codec engine; every use is synchronized on it.
	private static MultiFormatCodec digestEngine = new MultiFormatCodec(null,
		new Object());

	static {
		digestEngine.setEncodeHash(false);
	}

	private static String hashString(int index, String value,
		String charset) {
		byte[] bytes = StringUtil.encodeCharset(value, charset);

		return hashHex(index, bytes, charset);
	}

	private static String hashHex(int index, byte[] bytes, String charset) {
		return StringUtil.decodeCharset(hashBytes(index, bytes),
			charset);
	}

	/**
	 * Format and both buffers are engine state, so the lock is held across set, run and read;
	 * input goes in the decode buffer and the result comes from the encode buffer.
	 */
	private static byte[] hashBytes(int index, byte[] bytes) {
		synchronized (digestEngine) {
			digestEngine.setFormat(index);
			digestEngine.setDecodeBuffer(bytes);
			digestEngine.decode();
			return digestEngine.getEncodeBuffer();
		}
	}

	private static String hmacHex(int index, byte[] bytes, String charset) {
		return StringUtil.decodeCharset(hmacBytes(index, bytes),
			charset);
	}

	/**
	 * Same locking as hashBytes with the direction reversed: input in the encode buffer, result
	 * from the decode buffer.
	 */
	private static byte[] hmacBytes(int index, byte[] bytes) {
		synchronized (digestEngine) {
			digestEngine.setFormat(index);
			digestEngine.setEncodeBuffer(bytes);
			digestEngine.encode();
			return digestEngine.getDecodeBuffer();
		}
	}

	private static byte[] hmacMd5Bytes(byte[] bytes) {
		return hmacBytes(8, bytes);
	}

	private static byte[] macBytes(int index, byte[] bytes) {
		return hmacBytes(index, bytes);
	}

	/**
	 * 1 before the first challenge, 2 before the reply; any later value makes processChallenge
	 * only advance the counter.
	 */
	private int step = 1;
	private String saslCommand = "AUTHENTICATE";
	private String digestUri = "";
	private String realm = "";
	private String nonce = "";
	private String opaque = "";
	private String algorithm = "MD5";
	private String qop = "";
	private String cnonce = "";
	private String charset = "utf-8";
	private int nonceCount = 1;
	private String emptyEntityHash = "00000000000000000000000000000000";
	private String rspAuth = "";

	public void setStep(int step) {
		this.step = step;
	}

	public String getRspAuth() {
		return rspAuth;
	}

	public void setCnonce(String value) {
		// A leading '*' marks a fixed client nonce: processChallenge keeps it and computeResponse
		// sends it without the star. Setting a cnonce restarts the nonce count at 1.
		this.cnonce = value;
		this.nonceCount = 1;
	}

	public void setDigestUri(String uri) {
		this.digestUri = uri;
	}

	public void processChallenge(String response) {
		// An empty challenge returns before step advances.
		if (response.length() == 0) {
			return;
		} else if (index != -1) {
			response = hashString(index, response,
					charset);
		}

		Vector challenge = NameValuePair.parseWithSeparator(response, ',');

		if (step == 1) {
			charset = NameValuePair.findValue(challenge, "charset");

			if (charset.length() == 0) {
				charset = "utf-8";
			}
			qop = NameValuePair.findValue(challenge, "qop");
			algorithm = NameValuePair.findValue(challenge, "algorithm");

			if (algorithm.length() == 0) {
				algorithm = "MD5";
			}

			realm = NameValuePair.findValue(challenge, "realm");
			nonce = NameValuePair.findValue(challenge, "nonce");
			opaque = NameValuePair.findValue(challenge, "opaque");

			if (qop.length() > 0) {
				// Keep the first offered qop value that is supported.

				String[] qopList = StringUtil.split(qop, ",", true);
				// Example: an offered 'auth-conf,auth-int,auth' yields auth-int; if no entry is
				// supported, qop ends empty.
				qop = "";

				for (int i = 0; i < qopList.length; i++) {
					if (qopList[i].equals("auth")
							|| qopList[i].equals("auth-int")) {
						qop = qopList[i];
						break;
					}
				}
			}

			// With no usable qop an MD5-family algorithm still gets auth; since algorithm defaults
			// to MD5, a challenge naming none does too.
			if (qop.length() == 0 && algorithm.toLowerCase().startsWith("md5")) {
				qop = "auth";
			}

			// Derive a client nonce unless a fixed one was supplied.

			if (qop.length() > 0 && !(cnonce.startsWith("*"))) {
				ByteBuilder buffer = new ByteBuilder();

				buffer.setEncoding(charset);
				buffer.appendEncoded(qop);
				buffer.appendEncoded(algorithm);
				buffer.appendEncoded(realm);
				buffer.appendEncoded(nonce);
				buffer.appendEncoded(opaque);
				buffer.appendLong(System.currentTimeMillis());

				byte[] buf = buffer.toArray();

				// The current time in the input makes each derived cnonce differ even for
				// identical challenges; format 6 digests it, then format 1 output is read as text
				// in the challenge charset.
				buf = macBytes(6, buf);
				setCnonce(hmacHex(1, buf,
						charset));
			}
		} else if (step == 2) {
			rspAuth = NameValuePair.findValue(challenge, "rspauth");
		}

		step++;
	}

	public String computeResponse(String userName, String passWord,
		String authZid) {
		String cn = cnonce;

		if (cn.startsWith("*")) {
			cn = cn.substring(1);
		}

		// nonceCount is read then incremented, so the first call after setCnonce uses 1 and the
		// next 2; the 4-byte value goes through format 8.
		byte[] nc = hmacBytes(8,
				StringUtil.intToBytes(nonceCount++, 4));
		int digestIndex = -1;
		ByteBuilder buffer = new ByteBuilder();

		// The test is on the uppercased name, so 'md5-sess' also selects format 6; other
		// algorithms leave -1.
		if (algorithm.toUpperCase().startsWith("MD5")) {
			digestIndex = 6;
		}

		buffer.setEncoding(charset);

		byte ha1[];
		byte ha2[];

		buffer.appendEncoded(userName);
		buffer.append(COLON);
		buffer.appendEncoded(realm);
		buffer.append(COLON);
		buffer.appendEncoded(passWord);

		// For md5-sess the user:realm:password bytes are replaced by their digest, then nonce,
		// cnonce and an optional authzid follow, each after a colon.
		if (algorithm.equalsIgnoreCase("md5-sess")) {
			buffer.set(macBytes(digestIndex,
					buffer.toArray()));
			buffer.append(COLON);
			buffer.appendEncoded(nonce);
			buffer.append(COLON);
			buffer.appendEncoded(cn);

			if ((authZid != null) && (authZid.length() > 0)) {
				buffer.append(COLON);
				buffer.appendEncoded(authZid);
			}
		}

		ha1 = buffer.toArray();

		// The buffer is cleared after HA1, so HA2 holds only its own input.
		buffer.set(new byte[0]);
		buffer.appendText(saslCommand);
		buffer.append(COLON);
		buffer.appendEncoded(digestUri);

		// The entity hash part is added only for auth-int and auth-conf; plain auth leaves HA2 as
		// command:digest-uri.
		if (qop.equalsIgnoreCase("auth-int")
				|| qop.equalsIgnoreCase("auth-conf")) {
			buffer.append(COLON);
			buffer.appendEncoded(emptyEntityHash);
		}

		ha2 = buffer.toArray();

		// Response input is digest(HA1):nonce:nc:cnonce:qop:digest(HA2), each digest taken with
		// digestIndex and then format 8; the response repeats that chain over the whole input.
		buffer.set(hmacMd5Bytes(macBytes(digestIndex, ha1)));
		buffer.append(COLON);
		buffer.appendEncoded(nonce);
		buffer.append(COLON);
		buffer.append(nc);
		buffer.append(COLON);
		buffer.appendEncoded(cn);
		buffer.append(COLON);
		buffer.appendEncoded(qop);
		buffer.append(COLON);
		buffer.append(hmacMd5Bytes(macBytes(digestIndex, ha2)));

		byte[] response = hmacMd5Bytes(macBytes(digestIndex, buffer.toArray()));

		// The buffer is cleared here, so it holds only the header text.
		buffer.set(new byte[0]);
		buffer.appendText("username=\"" + userName + "\"");
		buffer.appendEncoded(",realm=\"" + realm + "\"");
		buffer.appendEncoded(",nonce=\"" + nonce + "\"");
		buffer.appendEncoded(",cnonce=\"" + cn + "\"");
		buffer.appendEncoded(",nc=").append(nc);

		if (qop.length() > 0) {
			buffer.appendEncoded(",qop=" + qop);
		}

		if (digestUri.length() > 0) {
			buffer.appendEncoded(",digest-uri=\"" + digestUri + "\"");
		}

		buffer.appendEncoded(",response=").append(response);
		buffer.appendEncoded(",charset=" + charset);

		// When index is set the header goes through the engine's encode direction, while
		// processChallenge passes the challenge through decode.
		if (index != -1) {
			buffer.set(hmacBytes(index,
					buffer.toArray()));
		}

		return buffer.toString();
	}
}
