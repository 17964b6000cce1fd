/*
 * Builds and parses HTTP/2 HEADERS frames by turning header lists into an HPACK-style header block
 * and back. encode writes these in order: the optional pad length, the priority fields, the header
 * block taken from the stream's pending headers, and zero padding; it then hands that payload to
 * the base record. decode strips the same layout and fills the headers Vector. Each direction adds
 * incrementally indexed fields to the session's encoding or decoding HeaderTable and evicts from
 * it, so frames must be encoded and decoded in the order they travel.
 */
package QuabeTix;

import java.util.Vector;

/**
 * Class representing a HTTP/2.0 header frame record.
 */
class HeadersFrame extends RecordHeader 
{
	/**
	 * These names count as connection-specific whatever their value; te is tested separately in
	 * isConnectionSpecific.
	 */
	private static final String[] connectionHeaders = new String[] {"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"};

	private boolean useHuffman = true;
	private int padLength = 0;
	private int weight = 0;
	private int streamDependency = 0;
	private Vector headers = new Vector();
	
	private CertificateContext stream = null;

    /**
     * Creates a new HeadersFrame instance.
     */
	public HeadersFrame(CertificateContext stream)
	{
		this.stream = stream;
	}

	public void setUseHuffman(boolean value)
	{
		useHuffman = value;
	}

	public Vector getHeaders()
	{
		return headers;
	}

	/**
	 * Frame flags are kept in the minor version: 0x1 end stream, 0x4 end headers, 0x8 padded and
	 * 0x20 priority.
	 */
	public boolean isEndStream()
	{
		return ((getMinorVersion() & 0x1) == 0x1);
	}
	
	public boolean isEndHeaders()
	{
		return ((getMinorVersion() & 0x4) == 0x4);
	}
	
	public boolean isPriority()
	{
		return ((getMinorVersion() & 0x20) == 0x20);
	}

	public void setEndStream()
	{
		setMinorVersion(getMinorVersion() | 0x1);
	}
	
	public void setEndHeaders()
	{
		setMinorVersion(getMinorVersion() | 0x4);
	}

	public static boolean isConnectionSpecific(String name, String value)
	{
		for (int i = 0; i < connectionHeaders.length; i++)
		{
			if (name.equalsIgnoreCase(connectionHeaders[i]))
				return true;
			// te counts only when its value is not trailers, so ("TE", "gzip") gives true and
			// ("te", "trailers") gives false.
			if (name.equalsIgnoreCase("te") && !value.equalsIgnoreCase("trailers"))
				return true;
		}
		return false;
	}

	@Override
	public byte[] encode()
	{
		BinaryBuffer buf = new BinaryBuffer();
		// Padding sets the padded flag and puts the pad length byte first, ahead of the priority
		// fields.
		if (padLength > 0)
		{
			buf.writeByte(padLength);
			setMinorVersion(getMinorVersion() | 0x8);
		}
		if (isPriority())
		{
			buf.writeInt(streamDependency);
			buf.writeByte(weight);
		}
		// The block comes from stream.pendingHeaders, not from this frame's headers field.
		buf.writeBytes(encodeHeaders(useHuffman, stream.pendingHeaders, stream.getSession().getEncodingTable(), stream.getSession().getSensitiveHeaders()));
		if (padLength > 0)
			buf.writeBytes(new byte[padLength]);

		setMajorVersion(1); // Always HeadersFrame

		setPayload(buf.toBytes());

		return super.encode();
	}

	@Override
	public void decode(byte[] ba)
	{
		super.decode(ba);

		BinaryBuffer buf = new BinaryBuffer(getPayload());
		if ((getMinorVersion() & 0x8) == 0x8)
		{
			int padLen = buf.readByte();
			padLength = (padLen & 0xFF);
			// The pad length must be below the frame length; otherwise PROTOCOL_ERROR is thrown
			// before any header is decoded.
			if (padLength >= getLength())
				throw new ProtocolException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
		}
		if (isPriority())
		{
			streamDependency = buf.readInt();
			weight = (buf.readByte() & 0xFF);
		}
		byte[] bytes = buf.readRemaining();
		// The trailing padLength bytes are cut off, so padding is never parsed as header data.
		headers = decodeHeaders(bytes, 0, bytes.length - padLength, stream);
	}

	/**
	 * Prefix integer: n=1337 with prefix 5 gives 31, then 1306 split into 7-bit groups, 154 (26
	 * plus the 0x80 continuation bit) and 10. The flag bits of the first byte stay clear, and
	 * callers OR them in.
	 */
	public static byte[] encodeInteger(int n, int prefix)
	{
		TextBuffer result = new TextBuffer();
		int maxPrefix = ((1 << prefix) - 1);
		
		if (n < maxPrefix)
			result.appendByte((byte)(n & 0xFF));
		else
		{
			result.appendByte((byte)(maxPrefix & 0xFF));
			n = n - maxPrefix;

			while (n >= 128)
			{
				int v = n % 128;
				result.appendByte((byte)((v + 128) & 0xFF));
				n = n / 128;
			}
			result.appendByte((byte)(n & 0xFF));
		}
		
		return result.getBytes();
	}

	public static int decodeInteger(BinaryBuffer ba, int size)
	{
		int maxPrefix = ((1 << size) - 1);
		int ret = (ba.readByte() & 0xFF) & maxPrefix;
		
		if (ret < maxPrefix)
			return ret;

		// Continuation bytes carry 7 bits each, lowest group first: 31, 154, 10 with size 5 gives
		// 31+26+10*128=1337. A sixth continuation byte, or a sum past Integer.MAX_VALUE, raises
		// COMPRESSION_ERROR.
		int b = 0;
		int i = 0;
		do
		{
			b = ba.readByte() & 0xFF;
			if (i > 28 || (long)ret + ((long)(b & 0x7F) << i) > Integer.MAX_VALUE)
				throw new ProtocolException(1, "COMPRESSION_ERROR: Received header integer exceeds the allowed range");
			ret += ((b & 0x7F)*(1 << i));
			i += 7;
		}
		while ((b & 0x80) == 0x80);

		return ret;
	}

	public static byte[] encodeHeaders(boolean useHuffman, Vector list, HeaderTable table, String sensitiveHeaders)
	{
		String[] names;
		// Sensitive names are comma-separated and compared without case; such fields are sent as
		// never-indexed literals and kept out of the table.
		if (sensitiveHeaders.length() > 0)
			names = StringUtil.split(sensitiveHeaders, ",", true);
		else
			names = new String[0];

		BinaryBuffer buf = new BinaryBuffer();
		for (int i = 0; i < list.size(); i++)
		{
			String name = ((HeaderField)list.get(i)).getName();
			name = name.toLowerCase();
			String value = ((HeaderField)list.get(i)).getValue();

			boolean sensitive = false;
			for (int l = 0; l < names.length; l++)
			{
				if (name.equalsIgnoreCase(names[l]))
				{
					sensitive = true;
					break;
				}
			}

			// Tried in order: a full match goes out as 0x80 with a 7-bit index; a name-only match
			// goes out as the name index plus a literal value; otherwise both the name and the
			// value are literals.
			int idx = table.indexOf(new HeaderField(name, value));
			if (idx != -1)
			{
				byte[] bytes = encodeInteger(idx, 7);
				bytes[0] = (byte)(bytes[0] | 0x80);
				buf.writeBytes(bytes);
			}
			else
			{
				idx = table.indexOfName(name);
				if (idx != -1)
				{
					byte[] bytes;
					if (sensitive)
					{
						bytes = encodeInteger(idx, 4);
						// 0x10 marks a literal never indexed, here or by any intermediary.
						bytes[0] |= 0x10;
					}
					else
					{
						bytes = encodeInteger(idx, 6);
						bytes[0] |= 0x40;
					}
					buf.writeBytes(bytes);
				}
				else
				{
					// A zero index in the first byte means the name follows as a literal string.
					if (sensitive)
						buf.writeRawByte((byte)0x10);
					else
						buf.writeRawByte((byte)0x40);

					// Huffman strings set 0x80 on the length byte, and that length counts the
					// encoded bytes.
					if (useHuffman)
					{
						byte[] encoded = HuffmanCodec.encode(name);
						int len = encoded.length;
						byte[] bytes = encodeInteger(len, 7);
						bytes[0] = (byte)(bytes[0] | 0x80);
						buf.writeBytes(bytes);
						buf.writeBytes(encoded, 0, len);
					}
					else
					{
						buf.writeBytes(encodeInteger(name.length(), 7));
						buf.writeBytes(StringUtil.stringToBytes(name));
					}
				}

				if (useHuffman)
				{
					byte[] encoded = HuffmanCodec.encode(value);
					int len = encoded.length;
					byte[] bytes = encodeInteger(len, 7);
					bytes[0] = (byte)(bytes[0] | 0x80);
					buf.writeBytes(bytes);
					buf.writeBytes(encoded, 0, len);
				}
				else
				{
					buf.writeBytes(encodeInteger(value.length(), 7));
					buf.writeBytes(StringUtil.stringToBytes(value));
				}

				// Only non-sensitive literals enter the encoding table, which is then trimmed to
				// 4096.
				if (!sensitive)
				{
					table.add(name, value);
					table.evict(4096);
				}
			}
		}
		return buf.toBytes();
	}

	private static String decodeString(BinaryBuffer data)
	{
		// The Huffman bit is read before decodeInteger consumes the byte, and the 7-bit mask keeps
		// that bit out of the length.
		boolean Huffman = ((data.byteAt(data.position()) & 0x80) == 0x80);

		int length = decodeInteger(data, 7);
		if (Huffman)
			return HuffmanCodec.decode(data.readBytes(length));
		else
			return StringUtil.bytesToString(data.readBytes(length));
	}

	public static Vector decodeHeaders(byte[] ba, int off, int lgh, CertificateContext stream)
	{
		HeaderTable table = stream.getSession().getDecodingTable();

		Vector result = new Vector();

		BinaryBuffer data = new BinaryBuffer(ba);
		while (data.position() + off < lgh) 
		{
			byte b = data.byteAt(data.position());
			String name = "";
			String value = "";

			// 0x80 is a fully indexed field, 0x40 a literal that is added to the table, 0x1X
			// never-indexed, 0x0X without indexing, and 0x2X a table size update.
			if ((b & 0x80) == 0x80)
			{
				int idx = decodeInteger(data, 7);
				name = table.getEntry(idx).getName();
				value = table.getEntry(idx).getValue();
			}
			else if ((b & 0x40) == 0x40)
			{
				// A first byte of exactly 0x40 means index 0, so that byte is skipped and a
				// literal name is read.
				if (b != 0x40)
					name = table.getEntry(decodeInteger(data, 6)).getName();
				else
				{
					data.readByte();
					name = decodeString(data);
				}
				
				value = decodeString(data);
				// Only this form is added to the decoding table, which is trimmed to the session's
				// current table size.
				table.add(name, value);
				table.evict(stream.getSession().getHeaderTableSize());
			}
			else if ((b & 0xF0) == 0x10)
			{
				if (b != 0x10)
					name = table.getEntry(decodeInteger(data, 4)).getName();
				else
				{
					data.readByte();
					name = decodeString(data);
				}
				
				value = decodeString(data);
			}
			else if ((b & 0xF) == b)
			{
				if (b != 0x0)
					name = table.getEntry(decodeInteger(data, 4)).getName();
				else
				{
					data.readByte();
					name = decodeString(data);
				}
				
				value = decodeString(data);
			}
			else if ((b & 0x20) == 0x20) // HTTP/2 HeaderTableSize record.
			{
				// A size update produces no header field; it is checked against the maximum,
				// applied to the session and the table, and then skipped with continue.
				int tablesize = decodeInteger(data, 5);
				if (tablesize > stream.getSession().getMaxTableSize())
					throw new ProtocolException(1, "COMPRESSION_ERROR: Received header table size update exceeds SETTINGS_HEADER_TABLE_SIZE");
				stream.getSession().setHeaderTableSize(tablesize);
				table.evict(tablesize);
				stream.getSession().log("HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + tablesize + ".", "Info");
				continue;
			}

			result.add(new HeaderField(name, value));
		}

		return result;
	}
}
