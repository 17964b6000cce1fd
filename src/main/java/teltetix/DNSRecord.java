package teltetix;

import QuabeTix.DnsRecord;
import QuabeTix.ProtocolException;

/**
 * Mostly read-only: only the field index can be set, and it chooses which field getFieldName and
 * getFieldValue return.
 */
public class DNSRecord implements Cloneable {

	/**
	 * These type codes are the numeric values compared with getRecordType.
	 */
	public static final int rtAAAA = 28;
	public static final int rtAFSDB = 18;
	public static final int rtAddress = 1;
	/**
	* The record type is an identification of a host that is the alias for another host.
	*/
	public static final int rtCName = 5;
	public static final int rtHostInfo = 13;
	public static final int rtISDN = 20;
	public static final int rtMD = 3;
	public static final int rtMF = 4;
	public static final int rtMR = 9;
	public static final int rtMX = 15;
	public static final int rtMailBox = 7;
	public static final int rtMailGroup = 8;
	public static final int rtMailInfo = 14;
	public static final int rtNAPTR = 35;
	public static final int rtNS = 2;
	public static final int rtNULL = 10;
	public static final int rtPointer = 12;
	public static final int rtRP = 17;
	public static final int rtRT = 21;
	/**
	* The record type is an indication that a domain name is legitimate and authoritative.
	*/
	public static final int rtSOA = 6;
	public static final int rtSRV = 33;
	public static final int rtText = 16;
	public static final int rtWKS = 11;
	public static final int rtX25 = 19;

	private DnsRecord core = null;

	public DNSRecord() {
		core = new DnsRecord();
	}

	DNSRecord(DnsRecord core) {
		this.core = core;
	}

	DnsRecord getCore() {
		return core;
	}

	public String getDomain() {
		return core.getName();
	}

	public int getFieldCount() {
		return core.getFieldCount();
	}

	public int getFieldIndex() {
		return core.getFieldIndex();
	}

	/**
	 * The field index selects the current field; the core may reject a value outside the field
	 * count by throwing, which arrives here as TelteTixException.
	 */
	public void setFieldIndex(int val) throws TelteTixException {
		try {
			core.setFieldIndex(val);
		} catch (ProtocolException e) {
			throw new TelteTixException(e);
		}
	}

	public String getFieldName() {
		return core.getFieldName();
	}

	public byte[] getFieldValue() {
		return core.getCurrentField();
	}

	public byte[] getRecordData() {
		return core.getBytes();
	}

	public int getRecordType() {
		return core.getRecordType();
	}

	public String getRecordTypeName() {
		return core.getTypeName();
	}

	public int getTTL() {
		return core.getTtl();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy wraps a cloned core, so changing its field index does not move this record's
		// index.
		DnsRecord coreClone = (DnsRecord)core.clone();
		return new DNSRecord(coreClone);
	}
}
