/*
 * Exposes a TlsConnection core as a set of connection properties. Each getter reads straight from
 * the core, and each setter forwards to it and rethrows any ProtocolException as
 * TelteTixException. Byte-array setters come in three forms: a whole array, which is cloned before
 * it reaches the core; a range, which passes the caller's array as it is; and a String, which is
 * converted with getBytes. Instances are built only inside the package around an existing core,
 * and clone wraps a clone of that core rather than sharing it.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.TlsConnection;

import java.io.InputStream;

/**
* The connection object representing an individual connection.
*/
public class Connection implements Cloneable {
	/**
	 * Set once by the constructor and dereferenced by every member without a null check, so a
	 * Connection must be built around a non-null core.
	 */
	private TlsConnection core = null;
	Connection(TlsConnection core) {
		this.core = core;
	}

	TlsConnection getCore() {
		return core;
	}

	public boolean getAcceptData() {
		return core.isReadEnabled();
	}

	/**
	 * Each setter turns the core's ProtocolException into TelteTixException, so callers handle a
	 * single checked exception type.
	 */
	public void setAcceptData(boolean val) throws TelteTixException {
		try {
			core.setReadEnabled(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	/**
	 * The count comes from the core's getAvailableBytes.
	 */
	public int getBytesSent() {
		return core.getAvailableBytes();
	}

	public boolean getConnected() {
		return core.isConnected();
	}

	public void setConnected(boolean val) throws TelteTixException {
		try {
			core.doConnect(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getConnectionId() {
		return core.getConnectionId();
	}

	public void setDataToSend(byte[] val) throws TelteTixException {
		try {
			// Cloning keeps later edits to the caller's array from reaching the core; null is
			// passed through as null, since calling clone on it would throw.
			core.sendData(val==null?null:val.clone());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void setDataToSend(byte[] begin, int offset, int length) throws TelteTixException {
		try {
			// No copy is made here; begin, offset and length are handed to sendDataRange
			// unchanged.
			core.sendDataRange(begin, offset, length);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void setDataToSend(String val) throws TelteTixException {
		try {
			// getBytes uses the platform default charset, and a null val throws
			// NullPointerException before the core is called.
			core.sendData(val.getBytes());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public byte[] getEOL() {
		return core.getEol();
	}

	public void setEOL(byte[] val) throws TelteTixException {
		try {
			core.setEol(val==null?null:val.clone());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void setEOL(byte[] begin, int offset, int length) throws TelteTixException {
		try {
			core.setEolRange(begin, offset, length);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void setEOL(String val) throws TelteTixException {
		try {
			core.setEol(val.getBytes());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public int getIdleTimeout() {
		return core.getIdleTimeout();
	}

	public void setIdleTimeout(int val) throws TelteTixException {
		try {
			core.setIdleTimeout(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getLocalAddress() {
		return core.getLocalAddress();
	}

	public int getMaxLineLength() {
		return core.getMaxLineLength();
	}

	public void setMaxLineLength(int val) throws TelteTixException {
		try {
			core.setMaxLineLength(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public boolean getReadyToSend() {
		return core.isReadyToSend();
	}

	public int getRecordLength() {
		// The record length is the core's fixed block size.
		return core.getFixedBlockSize();
	}

	public void setRecordLength(int val) throws TelteTixException {
		try {
			core.setFixedBlockSize(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getRemoteHost() {
		return core.getRemoteHost();
	}

	public int getRemotePort() {
		return core.getRemotePort();
	}

	public boolean getSingleLineMode() {
		return core.isSingleLineMode();
	}

	public void setSingleLineMode(boolean val) throws TelteTixException {
		try {
			core.setSingleLineMode(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public int getTimeout() {
		return core.getTimeout();
	}

	public void setTimeout(int val) throws TelteTixException {
		try {
			core.setTimeout(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void setUploadStream(InputStream val) throws TelteTixException {
		try {
			// The stream object itself is handed to the core; nothing is read from it here.
			core.sendStream(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public byte[] getUserData() {
		return core.getUserData();
	}

	public void setUserData(byte[] val) throws TelteTixException {
		try {
			core.setUserData(val==null?null:val.clone());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void setUserData(byte[] begin, int offset, int length) throws TelteTixException {
		try {
			core.setUserDataRange(begin, offset, length);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public void setUserData(String val) throws TelteTixException {
		try {
			core.setUserData(val.getBytes());
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy gets its own core from core.clone(), so setting the copy's properties does not
		// go through the original's core object.
		return new Connection((TlsConnection) core.clone());
	}
}
