/*
 * Copies one file to or from a remote host by running the rcp exchange through a remotely executed
 * command. getFile and putFile run performAction synchronously. It claims the idle state, checks
 * both paths and runs the exchange. Whatever the outcome, it then closes the local file, returns
 * state to 0 and rethrows any error. Each stdout chunk is either a reply, counted in replies and
 * taken by readReply under syncObject, or raw file data, written while remaining is not -1.
 */
package QuabeTix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTransfer extends ProcessSession
{
	private String permissions;
	// -1 while no file data is being received
	private int remaining;
	private String remotePath;
	private ByteBuilder stderrBuffer;
	private FileOutputStream outputFile;
	private int protocol;
	private int state;
	private ChannelEvents listener;
	private String localFile = "";
	// replies received and not yet read
	private int replies;

	// replies: a line ending in LF, a NUL byte, or the raw file data
	private static final byte[] DEFAULT_REPLY = LF_BYTES;
	/**
	 * A single zero byte, sent as the rcp acknowledgement and, during uploads, used as the end of
	 * each reply.
	 */
	private static final byte[] ack = { 0 };
	private static final byte[] dataReply = EMPTY_BYTES;

	public FileTransfer(Object listener_, Object target)
	{
		super(target);
		listener = null;

		permissions = "0600";
		remaining = 0;
		remotePath = "";
		stderrBuffer = new ByteBuilder();
		outputFile = null;
		protocol = 0;
		state = 0;
		if (listener_ instanceof ChannelEvents)
			listener = (ChannelEvents)listener_;
		
		clearFields();
	}

	@Override
	public void reset()
	{
		clearFields();
	}

	private void clearFields()
	{
		permissions = "0600";
		remaining = 0;
		remotePath = "";
		stderrBuffer = new ByteBuilder();
		outputFile = null;
		protocol = 0;
		state = 0;
	}
	
	public void getFile() throws ProtocolException
	{
		startAction(1);
	}
	
	public void putFile() throws ProtocolException
	{
		startAction(2);
	}

	public String getLocalFile()
	{
		return localFile;
	}

	public void setLocalFile(String value)
	{
		localFile = value == null ? "" : value;
	}

	/** The end of a reply from now on. */
	private void expect(byte[] end)
	{
		setEol(end);
	}

	/** A reply before the file data: kept in response. */
	private void onReply(byte[] data)
	{
		synchronized(syncObject)
		{
			response = StringUtil.bytesToString(data);
			replies++;
			NetworkUtils.notifyAllWaiters(syncObject);
		}
	}

	/** Sends data and waits for the reply to it. */
	private void sendAndRead(byte[] data) throws ProtocolException
	{
		synchronized(syncObject)
		{
			sendBytes(data);
			readReply();
		}
	}

	/** Waits for the next reply not yet read. */
	private void readReply() throws ProtocolException
	{
		synchronized(syncObject)
		{
			while(replies == 0 && isConnected())
				waitRemaining();
			if(replies == 0)
				throw new ProtocolException(311, "RCP protocol error. The connection closed.");
			replies--;
		}
	}

	/** Waits until the file data has come in and the connection closed. */
	private void waitForCompletion() throws ProtocolException
	{
		synchronized(syncObject)
		{
			while(!isClosed())
				waitRemaining();
		}
	}

	public String getPermissions()
	{
		return permissions;
	}

	public void setPermissions(String value) throws ProtocolException
	{
		permissions = value == null ? "" : value;
	}

	public String getRemotePath()
	{
		return remotePath;
	}

	public void setRemotePath(String value) throws ProtocolException
	{
		remotePath = value == null ? "" : value;
	}

	public String getRemoteUser()
	{
		return getUser();
	}

	public void setRemoteUser(String value)
	{
		setUser(value);
	}

	public String getRemotePassword()
	{
		return sendSocks5AuthRequest();
	}

	public void setRemotePassword(String value)
	{
		setPassword(value);
	}

	public int getProtocol()
	{
		return protocol;
	}

	/**
	 * 0 sets remote port 512 and 1 sets 514. Any other value throws before protocol changes.
	 */
	public void setProtocol(int value) throws ProtocolException
	{
		switch(value)
		{
			case 0: // '\0'
				setRemotePort(512);
				break;

			case 1: // '\001'
				setRemotePort(514);
				break;

			default:
				throw new ProtocolException(202, "Invalid protocol.");
		}
		protocol = value;
	}

	public boolean isIdle()
	{
		return state == 0;
	}

	public void startAction(int action) throws ProtocolException
	{
		performAction(action);
	}

	private void performAction(int action) throws ProtocolException
	{
		// Action 0 only interrupts a running wait, without checking or changing state.
		if(action == 0)
		{
			interruptWait();
			return;
		}
		synchronized(syncObject)
		{
			if(state != 0)
				throw new ProtocolException(305, "Busy performing current action.");
			resetWaiter();
			// Replies left from an earlier action are discarded, so readReply counts only this
			// action's.
			replies = 0;
			state = action;
		}
		try
		{
			if(getLocalFile().length() == 0)
				throw new ProtocolException(306, "A valid local file is required for this operation.");
			if(remotePath.length() == 0)
				throw new ProtocolException(307, "A valid remote file is required for this operation.");
			stderrBuffer.reset();
			expect(DEFAULT_REPLY);
			remaining = -1;
			switch(action)
			{
			case 1: // '\001'
				execute("rcp -f " + quoteArgument(remotePath), false);
				// An acknowledgement starts the source. A reply starting with D is answered with
				// one more before the C header is expected.
				sendAndRead(ack);
				if(response.startsWith("D"))
					sendAndRead(ack);
				if(!response.startsWith("C"))
					throw new ProtocolException(311, (new StringBuilder("RCP protocol error. ")).append(response.startsWith("\000") ? response : stderrBuffer.decode()).toString());
				// The size is the header's second field. For "C0644 1234 name", start is 6 and end
				// 10, giving remaining 1234.
				int start = response.indexOf(' ') + 1;
				int end = response.indexOf(' ', start);
				try
				{
					remaining = Integer.parseInt(response.substring(start, end));
				}
				catch(Exception ex)
				{
					throw new ProtocolException(311, "RCP protocol error. Invalid server response");
				}
				try
				{
					outputFile = new FileOutputStream(getLocalFile());
				}
				catch(IOException ex)
				{
					throw new ProtocolException(304, (new StringBuilder("Cannot write to file \"")).append(getLocalFile()).append("\".").toString());
				}
				// With an empty reply end, stdout arrives as raw chunks that onStdout writes to
				// the file, starting after the acknowledgement below.
				expect(dataReply);
				sendBytes(ack);
				setReadEnabled(true);
				waitForCompletion();
				break;

			case 2: // '\002'
				execute("rcp -t " + quoteArgument(remotePath), false);
				File file = new File(localFile);
				// From here a reply ends at a NUL byte. Two replies are consumed before the header
				// is sent.
				expect(ack);
				// The rshd status byte and the sink's ready byte come before the header.
				readReply();
				readReply();
				// The header carries permissions, the local file's length and remotePath as the
				// name. Any reply text fails the upload.
				sendAndRead(StringUtil.toBytes((new StringBuilder("C")).append(permissions).append(" ").append(file.length()).append(" ").append(remotePath).append("\n").toString()));
				if(response.length() > 0)
					throw new ProtocolException(311, (new StringBuilder("RCP protocol error. ")).append(response).append(".").toString());
				sendFile(localFile);
				sendAndRead(ack);
				openConnection(false, false);
				break;

			default:
				break;
			}
		}
		catch(ProtocolException ex)
		{
			setError(ex);
		}
		finally
		{
			if(errors.length() > 0)
				setError(new ProtocolException(311, (new StringBuilder("RCP protocol error. ")).append(errors).append(".").toString()));
			synchronized(syncObject)
			{
				if(outputFile != null)
					try
					{
						outputFile.close();
					}
					catch(IOException ex)
					{
						setError(new ProtocolException(304, "Cannot write to local file."));
					}
				// The error is captured before openConnection(false, false) runs and state returns
				// to 0, so a new action can start even after a failure.
				ProtocolException pex = error;
				openConnection(false, false);
				state = 0;
				endAction();
				if(pex != null)
					throw pex;
			}
		}
	}

	/** The action's timeout clock stops. */
	private void endAction()
	{
		timeoutStartTime = 0L;
	}

	private static String quoteArgument(String value)
	{
		// Single-quotes the argument for the remote shell, closing and reopening the quotes around
		// each embedded quote, so it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public void fireConnectedEvent(int statusCode, String description)
	{
		if(listener != null)
			listener.fireConnected(statusCode, description);
	}

	@Override
	public void fireConnectionStatusEvent(String host, int port, String Host2, String port2)
	{
		if(listener != null)
			listener.fireConnectionStatus(host, port, Host2);
	}

	@Override
	public void fireDisconnectedEvent(int statusCode, String description)
	{
		if(listener != null)
			listener.fireDisconnected(statusCode, description);
	}

	@Override
	public void onStdout(byte cdata[], boolean endOfLine)
	{
		if(remaining == -1)
		{
			onReply(cdata);
			return;
		}
		try
		{
			// Only the remaining bytes are written. With 10 left and a 15-byte chunk, 10 are
			// written and remaining becomes -5, which ends the download.
			outputFile.write(cdata, 0, Math.min(cdata.length, remaining));
		}
		catch(IOException ex)
		{
			setError(new ProtocolException(304, "Cannot write to file."));
			try
			{
				openConnection(false, false);
			}
			catch(ProtocolException ex2) { }
			return;
		}
		remaining -= cdata.length;
		if(remaining <= 0)
		{
			try
			{
				sendBytes(ack);
			}
			catch(ProtocolException ex) { }
			try
			{
				openConnection(false, false);
			}
			catch(ProtocolException ex) { }
		}
	}

	@Override
	public void onStderr(byte lastData[], boolean done)
	{
		// Collected only to explain a failed download header.
		stderrBuffer.append(lastData);
	}
}
