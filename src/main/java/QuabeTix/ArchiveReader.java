/*
 * Rebuilds an XML DOM from a binary archive and hands the root to an XmlParser. The stream starts
 * with the bytes 0x07 0x02 and then holds one element, written recursively. Each element has a
 * qualified name, a namespace URI and text as strings, then an attribute count followed by name,
 * namespace and value strings for each attribute, then a child count followed by the children.
 * Every string and count is prefixed by a 4-byte big-endian length. Each distinct prefix and
 * namespace pair is kept in entryNames, which is shared by every node built and grows across calls
 * on the same reader.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class ArchiveReader {
	
	/**
	 * Every readLength call reuses this buffer, so concurrent reads on one reader would share it.
	 */
	private byte[] lengthBuffer = new byte[4];
	private Vector entryNames = new Vector(); 

	/**
	 * Opens the named file and closes it when reading ends, because shouldClose is passed as true.
	 * A failure to open is rethrown as ProtocolException.
	 */
	public void read(XmlParser parser, String arcName) throws ProtocolException {
		BufferedInputStream fs;
		try {
			fs = new BufferedInputStream(new FileInputStream(new File(arcName)));
		} catch (Exception ex) {
			throw new ProtocolException(ex);
		}
		readStream(parser, fs, true);
	}

	public void readStream(XmlParser parser, InputStream fs, boolean shouldClose) throws ProtocolException {
		try {
			checkSignature(fs);
			// The parser is reset and switched to DOM building before the tree is read. Any
			// exception, including format errors, is rethrown wrapped in a ProtocolException.
			parser.resetParser();
			parser.setBuildDom(true);
			XmlNode root = readEntry(fs, parser, null);
			parser.setRootNode(root);
		} catch (Exception ex) {
			throw new ProtocolException(ex);
		} finally {
			if (shouldClose && (fs != null)) {
				try {
					fs.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private void checkSignature(InputStream fs) throws IOException {
		byte[] signature = new byte[2]; 
		// A single read that returns fewer than two bytes counts as a bad signature.
		boolean signatureOk = fs.read(signature, 0, signature.length) == signature.length;

		if (signatureOk) {
			signatureOk = (signature[0] == 0x07) && (signature[1] == 0x02);
		}

		if (! signatureOk) {
			throw new ProtocolException(204, "Invalid signature found in file");
		}
	}

	private XmlNode readEntry(InputStream fs, XmlParser parser, XmlNode parent) throws IOException {
		ElementInfo elementInfo = parseHeader(parser, readString(fs), readString(fs));
		String textNodeValue = readString(fs);
		Vector attList = readEntries(fs, parser);

		XmlNode newNode = new XmlNode(parent, elementInfo, attList, entryNames, 0, 0);
		// The text is appended to whatever the node's text already holds.
		newNode.text += textNodeValue;

		int childCount = readLength(fs);
		for (int i = 0; i < childCount; i++) {
			XmlNode child = readEntry(fs, parser, newNode);
			newNode.appendChild(child);
		}

		return newNode;
	}

	private Vector readEntries(InputStream fs, XmlParser parser) throws IOException {
		int count = readLength(fs);
		Vector result = new Vector();

		for (int i = 0; i < count; i++) {
			result.add(readEntryHeader(fs, parser));
		}

		return result;
	}

	private XmlAttribute readEntryHeader(InputStream fs, XmlParser parser) throws IOException {
		ElementInfo elementInfo = parseHeader(parser, readString(fs), readString(fs));
		String value = readString(fs);
		return new XmlAttribute(elementInfo.prefix, elementInfo.namespaceUri, elementInfo.localName, value);
	}

	private String readString(InputStream fs) throws IOException {
		int size = readLength(fs);
		// A zero length returns an empty string without touching the stream.
		if (size == 0) {
			return "";
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Reads in chunks of at most 4096 bytes. If the stream ends early, the bytes read so far
		// are returned.
		byte[] chunk = new byte[Math.min(size, 4096)];
		int remaining = size;
		while (remaining > 0) {
			int n = fs.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				break;
			}
			data.write(chunk, 0, n);
			remaining -= n;
		}

		byte[] bytes = data.toByteArray();
		return StringUtil.bytesToString(bytes, 0, bytes.length);
	}

	private ElementInfo parseHeader(XmlParser parser, String path, String namespaceURI) throws IOException {
		int i = path.indexOf(':');
		String prefix, tag;
		// Only a colon after the first character splits the name. "x:item" gives prefix x and tag
		// item, while ":item" keeps the whole name as the tag with an empty prefix.
		if (i > 0) {
			prefix = path.substring(0, i);
			tag = path.substring(i + 1);
		} else {
			prefix = "";
			tag = path;
		}

		registerName(prefix, namespaceURI);
		return new ElementInfo(prefix, tag, namespaceURI, path);
	}

	private void registerName(String prefix, String namespaceURI) {
		for (int i = 0; i < entryNames.size(); i++) {
			XmlNamespace xmlNamespace = (XmlNamespace)entryNames.get(i);
			// Duplicate pairs are skipped, so the first registration of each pair is the one kept.
			if (prefix.equals(xmlNamespace.getPrefix()) && namespaceURI.equals(xmlNamespace.getUri())) {
				return;
			}
		}
		entryNames.add(new XmlNamespace(namespaceURI, prefix));
	}

	private int readLength(InputStream fs) throws IOException {
		int total = 0;
		// This loops because read may return fewer than four bytes. If the stream ends partway
		// through a length, EOFException is thrown.
		while (total < 4) {
			int n = fs.read(lengthBuffer, total, 4 - total);
			if (n < 0) {
				throw new EOFException();
			}
			total += n;
		}
		int length = StringUtil.readBigEndian(lengthBuffer, 0, 4);
		// Negative lengths are rejected with code 204.
		if (length < 0) {
			throw new ProtocolException(204, "Invalid length found in file");
		}
		return length;
	}
}
