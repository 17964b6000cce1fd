/*
 * Queries a time server over UDP and stores the answer as GMT and local strings. runAction builds
 * the request, marks the control busy, sends it and waits on syncObject. The reply arrives through
 * dispatchData, which decodes the timestamp and fills ntpTime, ending that wait. The busy flag
 * allows only one action at a time.
 */
package QuabeTix;

import java.text.DecimalFormat;
import java.util.Date;

public class NtpClient extends UdpControl {
	/**
	 * 1 sends a 48-byte NTP request to port 123. 0 sends the text "time?", and setProtocol moves
	 * the port to 37.
	 */
	protected int protocol = 1;
	/**
	 * Holds the flags of the running action. 0 means idle.
	 */
	private int busy = 0;
	private String ntpTime = "";
	private String localTime = "";
	private int port = 123;
	private String server = "pool.ntp.org";
	private boolean secondsFraction = false;
	private ErrorListener errorListener = null;

	public NtpClient(Object listener, Object handler) {
		super(listener, handler);

		if (listener instanceof ErrorListener) {
			errorListener = (ErrorListener) listener;
		}

		resetFields();
	}

	@Override
	public void dispose() {
		resetFields();
	}

	private void resetFields() {
		protocol = 1;
		busy = 0;
		ntpTime = "";
		localTime = "";
		port = 123;
		server = "pool.ntp.org";
		secondsFraction = false;
	}

	public void getAndSetTime() throws ProtocolException {
		startAction(2);
	}

	public void getTime() throws ProtocolException {
		startAction(1);
	}

	@Override
	protected String processConfigProperty(ConfigEntry config) throws ProtocolException {
		if (config.matchesName("ReturnSecondsFraction")) {
			if (config.isNameOnly()) {
				return "" + secondsFraction;
			} else {
				secondsFraction = config.getBoolean();
				return "";
			}
		} else {
			return super.processConfigProperty(config);
		}
	}

	@Override
	void resetWaiter() {
		localTime = "";
		ntpTime = "";
		super.resetWaiter();
	}

	@Override
	void interruptWait() {
		synchronized (syncObject) {
			super.interruptWait();
			localTime = "";
			ntpTime = "";
			NetworkUtils.notifyAllWaiters(syncObject);
		}
	}

	public boolean isIdle() {
		return busy == 0;
	}

	public void startAction(int flags) throws ProtocolException {
		runAction(flags);
	}

	private void runAction(int flags) throws ProtocolException {
		// Flags 0 do not start a request: they interrupt a pending wait.
		if (flags == 0) {
			interruptWait();
		} else {
			synchronized (syncObject) {
				// The busy check and the update happen under the same lock, so two callers cannot
				// both start an action.
				if (busy != 0) {
					throw new ProtocolException(1000, "Control is busy performing current action.");
				}

				resetWaiter();
				busy = flags;
			}

			setRemotePort(port);
			setRemoteHost(server);
			ByteBuilder b = new ByteBuilder();

			try {
				if (protocol == 1) {
					// 48-byte NTP request: LI=0, VN=3, Mode=3 (client)
					b.appendByte((byte) 27);

					for (int i = 1; i < 48; ++i) {
						b.appendByte((byte) 0);
					}
				} else {
					b.append(StringUtil.toBytes("time?"));
				}

				setActive(true);
				sendChecked(b.toArray());

				synchronized (syncObject) {
					// Loops until dispatchData sets a non-empty ntpTime. An empty ntpTime means no
					// reply has arrived yet.
					while (ntpTime.length() == 0) {
						waitRemaining();
					}
				}
			} finally {
				// Runs even if the send or the wait throws, so the control never stays busy.
				busy = 0;
				setActive(false);
			}
		}
	}

	public String getLocalTime() {
		return localTime;
	}

	public String getNtpTime() {
		return ntpTime;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int value) throws ProtocolException {
		port = value;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String dest) throws ProtocolException {
		server = dest;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int value) throws ProtocolException {
		// Only 0 and 1 are accepted. Choosing a protocol also resets the port to that protocol's
		// default.
		if (value >= 0 && value <= 1) {
			protocol = value;
			if (value == 1) {
				setPort(123);
			} else {
				setPort(37);
			}

		} else {
			throw new ProtocolException(202, "Invalid Protocol.");
		}
	}

	@Override
	public void onError(int errorCode, String message) {
		ErrorListener target = errorListener;
		if (target != null) {
			target.fireError(errorCode, message);
		}

	}

	@Override
	public void dispatchData(byte[] data, String address, int port) {
		try {
			setActive(false);
		} catch (ProtocolException ignored) {
		}

		int secondsOffset;
		int frac;
		if (protocol == 1) {
			// In an NTP reply, the transmit timestamp's seconds start at byte 40 and its fraction
			// at byte 44. Protocol 0 reads 4 seconds bytes at offset 0 and has no fraction.
			secondsOffset = 40;
			frac = 44;
		} else {
			frac = -1;
			secondsOffset = 0;
		}

		// Masks to 32 unsigned bits, so seconds past 2^31 do not become negative.
		long seconds = StringUtil.readBigEndian(data, secondsOffset, 4) & 4294967295L;
		long ms = 0L;
		// frac is -1 for protocol 0, so no fraction is read. The length check skips replies too
		// short to hold one.
		if (frac > 0 && data.length >= frac + 4) {
			// fractional seconds as ten-thousandths, rounded
			ms = (long) (((double) ((long) StringUtil.readBigEndian(data, frac, 4) & 4294967295L) / 4.294967296E9 + 0.00005) * 10000.0);
		}

		// seconds since 1900 converted to milliseconds since 1970
		Date dt = new Date(seconds * 1000L - 2208988800000L);
		ntpTime = dt.toGMTString();
		localTime = dt.toString();
		if (secondsFraction) {
			// Removes the trailing " GMT" (4 characters), then adds a four-digit fraction and puts
			// the suffix back. ms 42 gives ".0042 GMT".
			ntpTime = ntpTime.substring(0, ntpTime.length() - 4);
			DecimalFormat formatter = new DecimalFormat("0000");
			ntpTime = ntpTime + "." + formatter.format(new Long(ms)) + " GMT";
		}

	}
}
