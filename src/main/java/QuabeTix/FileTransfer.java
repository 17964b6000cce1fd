package QuabeTix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies one file over an rcp-style exchange: action 1 fetches a remote file and action 2 sends a
 * local one.
 */
public class FileTransfer extends ProcessSession
{
	private String permissions;
	// -1 while no file data is being received
	private int remaining;
	private String remoteData;
	private ByteBuilder buffer2;
	private FileOutputStream outputFile;
	private int protocol;
	private int state;
	private ChannelEvents listener;

	public FileTransfer(Object listener_, Object target)
	{
		super(target);
		listener = null;

		permissions = "0600";
		remaining = 0;
		remoteData = "";
		buffer2 = new ByteBuilder();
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
		remoteData = "";
		buffer2 = new ByteBuilder();
		outputFile = null;
		protocol = 0;
		state = 0;
	}
	
	public void sendSocks5ConnectIp() throws ProtocolException
	{
		startAction(1);
	}
	
	public void sendSocks5ConnectDomain() throws ProtocolException
	{
		startAction(2);
	}

	public String applySocketOptions()
	{
		return permissions;
	}

	public void setPermissions(String value) throws ProtocolException
	{
		permissions = value == null ? "" : value;
	}

	public String onTunnelEstablished()
	{
		return remoteData;
	}

	public void setRemotePath(String value) throws ProtocolException
	{
		remoteData = value == null ? "" : value;
	}

	public String markReadyToSend()
	{
		return sendSocks4aConnect();
	}

	public void setData(String value)
	{
		setUser(value);
	}

	public String getRemoteData()
	{
		return sendSocks5AuthRequest();
	}

	public void setRemoteData(String value)
	{
		setPassword(value);
	}

	public int getProtocol()
	{
		return protocol;
	}

	/**
	 * Protocol 0 selects port 512 and protocol 1 selects port 514; any other value throws and
	 * leaves the protocol unchanged.
	 */
	public void bindServerSocket(int value) throws ProtocolException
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
		// Action 0 only interrupts the running wait and does not claim the busy state.
		if(action == 0)
		{
			interruptWait();
			return;
		}
		// Claiming the state under the lock makes a second concurrent action fail with "busy".
		synchronized(lock)
		{
			if(state != 0)
				throw new ProtocolException(305, "Busy performing current action.");
			beginAction();
			state = action;
		}
		try
		{
			if(getLocalFile().length() == 0)
				throw new ProtocolException(306, "A valid local file is required for this operation.");
			if(remoteData.length() == 0)
				throw new ProtocolException(307, "A valid remote file is required for this operation.");
			buffer2.reset();
			expect(DEFAULT_REPLY);
			remaining = -1;
			switch(action)
			{
			case 1: // '\001'
				execute("rcp -f " + quoteArgument(remoteData), false);
				sendAndRead(ack);
				// A "D" directory line is acknowledged and skipped; the next line must be a "C"
				// header with the size as its second field.
				if(response.startsWith("D"))
					sendAndRead(ack);
				if(!response.startsWith("C"))
					throw new ProtocolException(311, (new StringBuilder("RCP protocol error. ")).append(response.startsWith("\000") ? response : buffer2.decode()).toString());
				int start = response.indexOf(' ') + 1;
				int end = response.indexOf(' ', start);
				try
				{
					// For example, "C0644 1234 name" gives remaining 1234.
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
					reportError(new ProtocolException(304, (new StringBuilder("Cannot write to file \"")).append(getLocalFile()).append("\".").toString()));
				}
				expect(dataReply);
				send(ack);
				setReceiving(true);
				waitForCompletion();
				break;

			case 2: // '\002'
				execute("rcp -t " + quoteArgument(remoteData), false);
				File file = new File(localFile);
				expect(ack);
				// The header is "C<perms> <size> <name>\n"; any reply text other than empty counts
				// as a refusal.
				sendAndRead(StringUtil.stringToBytes((new StringBuilder("C")).append(permissions).append(" ").append(file.length()).append(" ").append(remoteData).append("\n").toString()));
				if(response.length() > 0)
					throw new ProtocolException(311, (new StringBuilder("RCP protocol error. ")).append(response).append(".").toString());
				sendFile(localFile, 2, 1, false);
				closeChannel(false);
				break;

			default:
				break;
			}
		}
		catch(ProtocolException ex)
		{
			reportError(ex);
		}
		finally
		{
			if(text.length() > 0)
				reportError(new ProtocolException(311, (new StringBuilder("RCP protocol error. ")).append(text).append(".").toString()));
			synchronized(lock)
			{
				if(outputFile != null)
					try
					{
						outputFile.close();
					}
					catch(IOException ex)
					{
						reportError(new ProtocolException(304, "Cannot write to local file."));
					}
				ProtocolException pex = pendingError;
				openConnection(false, false);
				state = 0;
				endAction();
				if(pex != null)
					throw pex;
			}
		}
	}

	/**
	 * Single quotes are closed, escaped and reopened, so for example a'b becomes 'a'\''b'.
	 */
	private static String quoteArgument(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public void onConnected(int statusCode, String description)
	{
		if(listener != null)
			listener.fireConnected(statusCode, description);
	}

	@Override
	public void onConnectionStatus(String host, int port, String Host2, String port2)
	{
		if(listener != null)
			listener.fireConnectionStatus(host, port, Host2);
	}

	@Override
	public void onDisconnected(int statusCode, String description)
	{
		if(listener != null)
			listener.fireDisconnected(statusCode, description);
	}

	@Override
	public void onData(byte cdata[], boolean endOfLine)
	{
		// Before the header has been parsed, data goes to the normal reply handling.
		if(remaining == -1)
		{
			super.onData(cdata, endOfLine);
			return;
		}
		try
		{
			outputFile.write(cdata);
		}
		catch(IOException ex)
		{
			reportError(new ProtocolException(304, "Cannot write to file."));
			try
			{
				openConnection(false, false);
			}
			catch(ProtocolException ex2) { }
			return;
		}
		remaining -= cdata.length;
		// Once the declared size is reached, a final ack is sent and the channel closed; errors
		// there are ignored.
		if(remaining <= 0)
		{
			try
			{
				send(ack);
			}
			catch(ProtocolException ex) { }
			try
			{
				closeChannel(false);
			}
			catch(ProtocolException ex) { }
		}
	}

	@Override
	public void onErrorData(byte lastData[], boolean done)
	{
		// The error stream is collected for the protocol error text.
		buffer2.append(lastData);
	}
}
