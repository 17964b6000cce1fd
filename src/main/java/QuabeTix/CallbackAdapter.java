/*
 * Wraps a SecureSocketClient in an anonymous SslSocketConnector whose callbacks all forward to
 * that client. Data-in and data-out events both go to forwardSslServerAuthentication, log messages
 * go to forwardSslStatus, and handshake completion goes to onSslError.
 */
package QuabeTix;

class CallbackAdapter {
	public static SslConnectionBase adapt(SecureSocketClient client, Object obj) {
		return newAdapter(client, obj);
	}

	private static SslConnectionBase newAdapter(final SecureSocketClient client,
			final Object obj) {
		try {
			return new SslSocketConnector(client, obj) {
				@Override
				public void onDataIn(byte[] input, String algorithm,
						String cipher, String cipherStrength, boolean[] cancel) {
					client.forwardSslServerAuthentication(input, algorithm, cipher,
							cipherStrength, cancel);
				}

				@Override
				public void onDataOut(byte[] input, String algorithm,
						String cipher, String cipherStrength, boolean[] cancel) {
					client.forwardSslServerAuthentication(input, algorithm, cipher,
							cipherStrength, cancel);
				}

				@Override
				public void logMessage(String message) {
					client.forwardSslStatus(message);
				}

				@Override
				public void onHandshakeComplete(ProtocolException error,
						Object initArgs, Object arg) {
					client.onSslError(error, initArgs, arg);
				}
			};
		} catch (Throwable e) {
			// Any Throwable while constructing the connector, Errors included, makes adapt return
			// null, so callers must check for null.
			return null;
		}
	}
}
