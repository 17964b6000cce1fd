/*
 * Exposes one DNS resource record in one of two modes: wire mode, from a response's bytes (rawData
 * with rawOffset and rdLength), or text mode, from an owner name, type code, TTL and a
 * space-separated value string. RDATA fields are decoded on demand. The static table maps each
 * type code to a display name and field names, which drive getFieldCount, getFieldName and
 * getFieldBytes. A caller selects a field with setFieldIndex or getFieldBytes, then reads it with
 * getCurrentField, getFieldValue or formatField. The decoded bytes stay in buffer until
 * setFieldIndex moves to a different index.
 */
package QuabeTix;

/**
  <p>The <b> DnsRecord </b> type represents an individual record returned by a DNS server.</p>

  <p>Each <b> DnsRecord </b> stores information for a single <i>resource record </i>. The fields stored in each <i>resource record </i> differ, depending on the type of record.</p>
 */
public class DnsRecord extends BaseRecord implements Cloneable {
	/**
	 * Indexed by type code 0..255. A null slot means the type has no field layout, so hasKnownType
	 * is false and lookups give 0, "" or an exception.
	 */
	private static NamedValues[] recordTypes = new NamedValues[256];

	/**
	 * Starts at -1, meaning no field is selected. In text mode formatField treats a negative index
	 * as the last token.
	 */
	private int fieldIndex;
	/**
	 * A non-null value puts the record in wire mode, where getters read text, ttl and recordType.
	 * When null they read ownerName, typeCode, ownerTtl and textName.
	 */
	private byte[] rawData;
	/**
	 * Start of this record's RDATA inside rawData. Name pointers are resolved as offsets into
	 * rawData itself, so it has to hold the whole message.
	 */
	private int rawOffset;
	private String text;
	private int ttl;
	private int recordType;
	/**
	 * RDATA length, used to find the end of the data for TXT, the WKS bitmap and CERT.
	 */
	private int rdLength;
	private String ownerName;
	private int typeCode;
	private int ownerTtl;
	private String textName;
	/**
	 * Holds the last decoded field; formatField returns it unchanged while it is non-empty.
	 */
	private ByteBuilder buffer;

	static {
		for (int i = 0; i < 256; i++) {
			recordTypes[i] = null;
		}
		recordTypes[1] = new NamedValues("", new String[] { "ADDRESS" } );
		recordTypes[2] = new NamedValues("", new String[] { "DNAME" } );
		recordTypes[3] = new NamedValues("", new String[] { "MADNAME" } );
		recordTypes[4] = new NamedValues("", new String[] { "MADNAME" } );
		recordTypes[5] = new NamedValues("CNAME", new String[] { "CNAME" } );
		recordTypes[6] = new NamedValues("", new String[] { "MNAME", "RNAME", "SERIAL", "REFRESH", "RETRY", "EXPIRE", "MINIMUM" } );
		recordTypes[7] = new NamedValues("", new String[] { "MADNAME" } );
		recordTypes[8] = new NamedValues("", new String[] { "MGMNAME" } );
		recordTypes[9] = new NamedValues("", new String[] { "NEWNAME" } );
		recordTypes[10] = new NamedValues("NULL", new String[] { } );
		recordTypes[11] = new NamedValues("", new String[] { "ADDRESS", "PROTOCOL", "SERVICEMAP" } );
		recordTypes[12] = new NamedValues("PTR", new String[] { "PTRDNAME" } );
		recordTypes[13] = new NamedValues("HINFO", new String[] { "CPU", "" } );
		recordTypes[14] = new NamedValues("MINFO", new String[] { "", "" } );
		recordTypes[15] = new NamedValues("", new String[] { "PREFERENCE", "EXCHANGE" } );
		recordTypes[16] = new NamedValues("TXT", new String[] { "TXT" } );
		recordTypes[17] = new NamedValues("", new String[] { "MBOXDNAME", "" } );
		recordTypes[18] = new NamedValues("", new String[] { "SUBTYPE", "HOSTNAME" } );
		recordTypes[19] = new NamedValues("", new String[] { "PSDNADDRESS" } );
		recordTypes[20] = new NamedValues("", new String[] { "ISDNADDRESS" } );
		recordTypes[21] = new NamedValues("", new String[] { "PREFERENCE", "INTERMEDIATE" } );
		recordTypes[28] = new NamedValues("AAAA", new String[] { "ADDRESS" } );
		recordTypes[33] = new NamedValues("", new String[] { "PRIORITY", "WEIGHT", "PORT", "TARGET" } );
		recordTypes[35] = new NamedValues("NAPTR", new String[] { "ORDER", "PRIORITY", "FLAGS", "SERVICES", "REGEXP", "REPLACEMENT" } );
		recordTypes[37] = new NamedValues("CERT", new String[] { "TYPE", "KEYTAG", "ALGORITHM", "CERTIFICATE" } );
		recordTypes[38] = new NamedValues("", new String[] { "PREFIX_LEN", "ADDRESS_SUFFIX", "PREFIX_NAME" } );
		recordTypes[39] = new NamedValues("DNAME", new String[] { "DNAME" } );
	}

	public DnsRecord() {
		fieldIndex = -1;
		rawData = null;
		rawOffset = 0;
		text = "";
		ttl = 0;
		recordType = 0;
		rdLength = 0;
		ownerName = null;
		typeCode = 0;
		ownerTtl = 0;
		textName = null;
		buffer = new ByteBuilder();
	}

	public DnsRecord(String _ownerName, int _typeCode, int _ownerTtl, String _textName) {
		this();
		ownerName = _ownerName;
		typeCode = _typeCode;
		ownerTtl = _ownerTtl;
		textName = _textName;
	}

	/**
	 * Wire-mode constructor: _text becomes the record name and _rdLength bounds the RDATA starting
	 * at _rawOffset.
	 */
	public DnsRecord(byte[] _rawData, int _rawOffset, int _rdLength, String _text, int _ttl, int _recordType) {
		this();
		rawData = _rawData;
		rawOffset = _rawOffset;
		text = _text;
		ttl = _ttl;
		recordType = _recordType;
		rdLength = _rdLength;
	}

	public byte[] getBytes() throws ProtocolException {
		// Text mode returns the value string's bytes. Wire mode returns the whole rawData array,
		// not only this record's bytes.
		if (rawData == null) {
			return StringUtil.toBytes(textName);
		} else {
			return rawData;
		}
	}

	/**
	  The <i>resource record </i>'s name.
	 */

	public String getName() throws ProtocolException {
		if (rawData == null) {
			return ownerName;
		} else {
			return text;
		}
	}

	private boolean hasKnownType() {
		// A type is known only for codes 1..255 that have a table entry, e.g. 28 is known and 29
		// is not.
		return ((getRecordType() <= 0) || (getRecordType() >= 256)
				|| (recordTypes[getRecordType()] == null)) ? false : true;
	}

	/**
	  <p>The number of fields for the record.</p>

	  <p>The number of fields available is determined by the current record type (see <b> RecordType </b>).</p>
	 */
	public int getFieldCount() throws ProtocolException {
		return hasKnownType() ? recordTypes[getRecordType()].count : 0;
	}

	/**
	  Index of the current field to process.

      The index of the first field is 0. The number of fields available is determined by the current record type &mdash; see the
      <a href="DnsRecord.html#FieldCount">FieldCount</a> property for details.
	 */
	public int getFieldIndex() throws ProtocolException {
		return fieldIndex;
	}

	public void setFieldIndex(int _fieldIndex) throws ProtocolException {
		// The valid range is 0 to getFieldCount() - 1, so an unknown type (count 0) rejects every
		// index with error 221.
		if ((_fieldIndex < 0) || (_fieldIndex >= getFieldCount())) {
			throw new ProtocolException(221, "Field index out of range.");
		}

		// Clearing buffer only on a real change keeps the decoded value when the same index is set
		// again. Moving to another index must clear it, or formatField would return the previous
		// field.
		if (fieldIndex == _fieldIndex) {
			return;
		} else {
			fieldIndex = _fieldIndex;
			buffer.reset();
		}
	}

	public String getFieldName() throws ProtocolException {
		// Reads the name at fieldIndex. Because fieldIndex starts at -1, a valid index has to be
		// set before calling this for a known type.
		return hasKnownType() ? recordTypes[getRecordType()].values[fieldIndex] : "";
	}

	/**
	  Time to live of the current record, in seconds.
	 */
	public int getTtl() throws ProtocolException {
		return (rawData == null) ? ownerTtl : ttl;
	}

	/**
	  Type of the current record.
	 */
	public int getRecordType() throws ProtocolException {
		return (rawData == null) ? typeCode : recordType;
	}

	public String getTypeName() throws ProtocolException {
		return hasKnownType() ? recordTypes[getRecordType()].name : "";
	}

	/**
	  The current field's value in its raw format.

	  <p>The field is determined by the <a href="DnsRecord.html#FieldIndex">FieldIndex</a> property.</p>
	 */
	public byte[] getCurrentField() throws ProtocolException {
		return formatField(fieldIndex);
	}

	public byte[] getFieldBytes(String name) throws ProtocolException {
		// Matches the name case-insensitively against the type's field names. The match becomes
		// current through setFieldIndex, which clears an old value before decoding.
		String[] fields = hasKnownType() ? recordTypes[getRecordType()].values : new String[0];
		for (int i = 0; i < fields.length; i++) {
			if (name.equalsIgnoreCase(fields[i])) {
				setFieldIndex(i);
				return formatField(i);
			}
		}

		throw new ProtocolException(221, "No such field exists for this record type.");
	}

	/**
	 * Writes the 16-bit group at buf[offset] and buf[offset + 1] as lowercase hex without leading
	 * zeros, e.g. 01 00 gives "100", 00 0a gives "a" and 00 00 gives "0".
	 */
	private void appendHexByte(ByteBuilder value, byte[] buf, int offset) {
		byte[] hexdigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		if ((buf[offset] & 240) != 0) {
			value.appendByte(hexdigits[((buf[offset] >> 4) & 15)]);
		}
		if (((buf[offset] & 240) != 0) || ((buf[offset] & 15) != 0)) {
			value.appendByte(hexdigits[(buf[offset] & 15)]);
		}
		if (((buf[offset] & 255) != 0) || ((buf[offset + 1] & 240) != 0)) {
			value.appendByte(hexdigits[((buf[offset + 1] >> 4) & 15)]);
		}
		value.appendByte(hexdigits[(buf[offset + 1] & 15)]);
	}

	public byte[] formatField(int field) throws ProtocolException {
		// In text mode the field is the token at that index of textName split on spaces; a
		// negative index picks the last token, e.g. -1 on "10 mx" gives "mx".
		if (rawData == null) {

			String[] fields;

			if (buffer.length() == 0) {
				fields = StringUtil.split(textName, " ", true);
				String value = (field >= 0) ? fields[field] : fields[fields.length - 1];
				buffer.appendBytes(StringUtil.toBytes(StringUtil.trim(value, new char[] {} )));
			}

			return buffer.toArray();
		}

		// Decoding runs only when nothing is held; a non-empty buffer is returned whatever field
		// is passed.
		if (buffer.length() == 0) {
			// Wire fields are read in order from the start of RDATA. Reaching field n parses
			// fields 0 to n-1 and resets buffer before each later field, so only field n remains.
			int offset = rawOffset;
			switch (recordType) {

			// Four bytes in unsigned dotted decimal, e.g. C0 A8 00 01 gives 192.168.0.1.
			case 1:
			{
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255))).appendByte((byte)46);
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255))).appendByte((byte)46);
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255))).appendByte((byte)46);
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255)));
				break;
			}

			// Sixteen bytes form eight hex groups. The longest run of zero groups, at least two
			// long, becomes "::". On a tie the first run wins, because the comparison is strict.
			case 28:
			{
				byte[] separator = StringUtil.toBytes(":");
				byte[] separator2 = StringUtil.toBytes("::");
				int maxLen = 0;
				int start = -1;
				int maxStart = -1;
				int len = 0;
				// find the longest run of all-zero groups
				for (int i = 0; i < 8; i++) {
					if ((rawData[offset + i * 2] == (byte)0) && (rawData[offset + i * 2 + 1] == (byte)0)) {
						if (start == -1) {
							start = i;
							len = 1;
						} else {
							len++;
						}
					} else {
						if (start != -1) {
							if ((maxStart == -1) || (len > maxLen)) {
								maxLen = len;
								maxStart = start;
							}
							start = -1;
						}
					}
				}

				// A run that reaches the last group is never closed inside the loop, so it is
				// compared here.
				if ((start != -1) && ((maxStart == -1) || (len > maxLen))) {
					maxLen = len;
					maxStart = start;
				}
				// A single zero group stays written as "0" instead of "::".
				if ((maxStart != -1) && (maxLen < 2)) {
					maxStart = -1;
				}
				// address with an embedded IPv4 address in the last four bytes
				if ((maxStart == 0) && (
						(maxLen == 6) || ((maxLen == 5) && (rawData[offset + 10] == -1) && (rawData[offset + 11] == -1))
						)) {
					// A zero run from group 0 of length 6, or of length 5 followed by ffff, prints
					// the last four bytes as dotted decimal, e.g. ::ffff:10.0.0.1.
					buffer.set(separator2);
					if (maxLen == 5) {
						buffer.append(StringUtil.toBytes("ffff:"));
					}
					buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset + 12] & 255)));
					buffer.appendByte((byte)46);
					buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset + 13] & 255)));
					buffer.appendByte((byte)46);
					buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset + 14] & 255)));
					buffer.appendByte((byte)46);
					buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset + 15] & 255)));
					break;
				}
				// Trace for 2001:db8:0:0:0:0:0:1: the run is groups 2 to 6, so at i=2 one ':' is
				// added and i jumps to 7. Group 7's own separator completes "::", giving
				// "2001:db8::1". A run ending at group 8 adds its second ':' itself, so all zeros
				// gives "::".
				for (int i = 0; i < 8; i++) {
					if (i == maxStart) {
						buffer.append(separator);
						if ((i += maxLen) == 8) {
							buffer.append(separator);
							break;
						}
					}
					if (i != 0) {
						buffer.append(separator);
					}
					appendHexByte(buffer, rawData, offset + i * 2);
				}
				break;
			}
			// Types whose only field is one domain name.
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 12:
			case 19:
			case 20:
			case 39:
			{
				readName(rawData, offset, buffer);
				break;
			}

			// Two names, then five 32-bit big-endian numbers. readName resets buffer itself, and
			// each number resets it too, so only the requested field is left.
			case 6:
			{
				offset = readName(rawData, offset, buffer);
				if (field == 0) {
					break;
				}
				offset = readName(rawData, offset, buffer);
				if (field == 1) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 4))));
				offset += 4;
				if (field == 2) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 4))));
				offset += 4;
				if (field == 3) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 4))));
				offset += 4;
				if (field == 4) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 4))));
				offset += 4;
				if (field == 5) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 4))));
				break;
			}

			// Two names; for field 1 the first name is read only to find where the second starts.
			case 14:
			case 17:
			{
				offset = readName(rawData, offset, buffer);
				if (field == 0) {
					break;
				}
				readName(rawData, offset, buffer);
				break;
			}
			// A 16-bit number followed by a name.
			case 15:
			case 18:
			case 21:
			{
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 0) {
					break;
				}
				readName(rawData, offset, buffer);
				break;
			}
			// 16-bit, 16-bit and 8-bit numbers, then the remaining rdLength - 5 bytes as raw data;
			// getFieldValue hex-encodes that last field.
			case 37:
			{
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 0) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 1) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 1))));
				offset += 1;
				if (field == 2) {
					break;
				}
				buffer.reset();
				buffer.appendRange2(rawData, offset, rdLength + offset - 5);
				break;
			}

			// Length-prefixed character strings, with each length byte read unsigned.
			case 13:
			{
				buffer.reset();
				buffer.append(StringUtil.copyRange(rawData, offset + 1, rawData[offset] & 255));
				offset += (rawData[offset] & 255) + 1;

				if (field == 0) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.copyRange(rawData, offset + 1, rawData[offset] & 255));
				byte firstByte = rawData[offset];
				offset += firstByte;
				break;
			}

			// An address in dotted decimal, then a protocol byte, then a port bitmap.
			case 11:
			{
				byte firstByte;
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255))).appendByte((byte)46);
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255))).appendByte((byte)46);
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255))).appendByte((byte)46);
				buffer.append(StringUtil.toBytes(String.valueOf(rawData[offset++] & 255)));
				if (field == 0) {
					break;
				}

				buffer.reset();
				firstByte = rawData[offset++];
				buffer.append(StringUtil.toBytes(String.valueOf(firstByte & 255)));
				if (field == 1) {
					break;
				}

				buffer.reset();
				// one bit per port, most significant bit first
				for (int i = 0; offset < rawOffset + rdLength; offset++) {
					for (int b = 0; b < 8; b++) {
						if ((rawData[offset] & (128 >> b)) != 0) {
							if (buffer.length() > 0) {
								buffer.appendByte((byte)32);
							}
							buffer.append(StringUtil.toBytes(String.valueOf(i)));
						}
						i++;
					}
				}
				break;
			}

			// Three 16-bit numbers, then a name.
			case 33:
			{
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 0) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 1) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 2) {
					break;
				}
				readName(rawData, offset, buffer);
				break;
			}

			// Two 16-bit numbers, three length-prefixed strings, then a name.
			case 35:
			{
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 0) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(StringUtil.readBigEndian(rawData, offset, 2))));
				offset += 2;
				if (field == 1) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.copyRange(rawData, offset + 1, rawData[offset] & 255));
				offset += (rawData[offset] & 255) + 1;
				if (field == 2) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.copyRange(rawData, offset + 1, rawData[offset] & 255));
				offset += (rawData[offset] & 255) + 1;
				if (field == 3) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.copyRange(rawData, offset + 1, rawData[offset] & 255));
				offset += (rawData[offset] & 255) + 1;
				if (field == 4) {
					break;
				}
				readName(rawData, offset, buffer);
				break;
			}

			case 16:
			{
				buffer.reset();
				// Concatenates every length-prefixed string up to rawOffset + rdLength, with no
				// separator.
				while (offset < rawOffset + rdLength) {
					buffer.append(StringUtil.copyRange(rawData, offset + 1, rawData[offset] & 255));
					byte firstByte = rawData[offset];
					offset += (firstByte & 255) + 1;
				}
				break;
			}

			case 38:
			{
				// The suffix fills 16 - prefixLength/8 bytes and the prefix name follows it. E.g.
				// 64 gives an 8-byte suffix and a name at offset + 9; a length of 0 reads no name.
				int prefixLength = StringUtil.readBigEndian(rawData, offset, 1);
				buffer.reset();
				buffer.append(StringUtil.toBytes(String.valueOf(prefixLength)));
				if (field == 0) {
					break;
				}
				buffer.reset();
				buffer.append(StringUtil.toBytes("" + StringUtil.readRange(rawData, offset + 1, 16 - prefixLength / 8)));
				if (field == 1) {
					break;
				}
				buffer.reset();
				if (prefixLength > 0) {
					readName(rawData, offset + 17 - prefixLength / 8, buffer);
				}
				break;
			}

			default:
				// Codes with no decoder end here with error 223.
				throw new ProtocolException(223, "Unknown record type (can't parse fields).");
			}
		}

		return buffer.toArray();
	}

	public String getFieldValue() throws ProtocolException {
		byte[] bytes = formatField(fieldIndex);
		// The CERT data field (type 37, index 3) is binary, so it is returned as hex text; other
		// fields are converted directly.
		if ((recordType == 37) && (fieldIndex == 3)) {
			return StringUtil.bytesToString(MultiFormatCodec.hexEncode(bytes, false));
		} else {
			return StringUtil.bytesToString(bytes);
		}
	}

	/**
	 * Clears output first, so the name replaces any held value. Returns the offset just past the
	 * name in rawData, which callers use to read the next field.
	 */
	private static int readName(byte[] rawData, int offset, ByteBuilder output) {
		output.reset();
		return readNameInternal(rawData, offset, output, true);
	}

	private static int readNameInternal(byte[] rawData, int offset, ByteBuilder output, boolean recurse) {
		// The starting offset is the first limit, so any pointer must target an earlier position.
		return readNameFrom(rawData, offset, output, recurse, offset);
	}

	// limit: each compression pointer must point before the start of the data read so far
	private static int readNameFrom(byte[] rawData, int offset, ByteBuilder output, boolean recurse, int limit) {
		// An out-of-range offset ends the name and returns rawData.length, so later fields start
		// past the data.
		if ((offset >= rawData.length) || (offset < 0)) {
			return rawData.length;
		}
		if (rawData[offset] == 0) {
			return offset + 1;
		}
		// Top two bits set mark a 2-byte pointer whose low 14 bits are an offset into rawData,
		// e.g. C0 0C points to 12. It is followed only when below limit, and its target becomes
		// the new limit, so chains move strictly backward and cannot loop. The return value is
		// just past the pointer, not past the target name.
		if ((rawData[offset] & 192) != 0) {
			// compression pointer to a name earlier in the message
			if (offset + 1 >= rawData.length) {
				return rawData.length;
			}
			int newoffset = ((rawData[offset] & 63) * 256) + (rawData[offset + 1] & 255);
			if (newoffset < limit) {
				readNameFrom(rawData, newoffset, output, recurse, newoffset);
			}
			return offset + 2;
		}
		if (rawData[offset] == 0) {
			return offset + 1;
		}
		// A label that would run past the array ends the name.
		if (offset + 1 + rawData[offset] > rawData.length) {
			return rawData.length;
		}
		// Labels are joined with '.'; nothing goes before the first text in output.
		if (output.length() > 0) {
			output.appendByte((byte)46);
		}
		offset++;
		output.appendRange2(rawData, offset, offset + rawData[offset - 1]);

		if (!recurse) {
			return offset + rawData[offset - 1];
		}
		// Continues with the next label; with recurse false, only one label is read.
		return readNameFrom(rawData, offset + rawData[offset - 1], output, recurse, limit);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
