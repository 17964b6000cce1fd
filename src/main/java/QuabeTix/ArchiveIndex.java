/*
 * Decodes the bytes in rawData and splits them into a version, a flags word and a list of
 * PacketHeader entries, then lets a caller pick one entry by id and directory and copies its
 * directory, name and joined name path into the selected fields. load must run first, because
 * selectEntry only searches entries that load has filled. selectEntry also returns false while
 * rawData is empty.
 */
package QuabeTix;

/*
 * ArchiveIndex is used internally.
 */
class ArchiveIndex {
	public int version;
	public int flags;
	public java.util.Vector entries = new java.util.Vector();

	public TextBuffer rawData = new TextBuffer();
	public TextBuffer selectedDir = new TextBuffer();
	public TextBuffer selectedName = new TextBuffer();
	public ContentLines selectedPath = new ContentLines();

	public void load() {
		byte[] data = KeyStoreUtil.toDer(rawData.getBytes());
		BinaryBuffer buf = new BinaryBuffer(data);

		version = buf.readInt();
		flags = buf.readInt();

		// Headers are parsed one after another until the buffer is used up. Every header is parsed
		// with the same flags value read from the start of the data.
		while (buf.remaining() > 0) {
			PacketHeader hdr = new PacketHeader();
			hdr.parse(flags, buf);
			entries.add(hdr);
		}
	}

	/**
	 * Returns false when rawData is empty or when no entry has packetId. Otherwise it returns true
	 * and replaces selectedDir, selectedName and selectedPath.
	 */
	public boolean selectEntry(int packetId, String dir) {
		if (rawData.length() > 0) {
			java.util.Vector filtered = new java.util.Vector();

			// build list of matching files
			for (int i = 0; i < entries.size(); i++)
				if (packetId == ((PacketHeader) entries.get(i)).id)
					filtered.add(Integer.valueOf(i));

			// filter matching files by directory
			if (filtered.size() > 1 && !StringUtil.isNullOrEmpty(dir)) {
				// The loop walks backward so that removing an element does not shift indices that
				// are still to be visited. It stops once one match is left, so one entry always
				// survives even if none has the requested table. Example: matches [3, 7, 9] where
				// none fit dir: index 9 is removed, then 7, and 3 is kept.
				for (int i = filtered.size() - 1; i >= 0 && filtered.size() > 1; i--)
					if (!((PacketHeader) entries.get((Integer) filtered.get(i))).table.contentEquals(dir))
						filtered.removeElementAt(i);
			}

			if (filtered.size() > 0) {
				// When several matches are left, the first one wins.
				PacketHeader h = (PacketHeader) entries.get((Integer) filtered.get(0));
				selectedDir = new TextBuffer();
				selectedName = new TextBuffer();
				selectedDir.appendBytesAt(h.attributes.getBytes(), h.attributes.length());
				selectedName.appendBytes(h.table.getBytes());
				selectedPath.clear();

				// build path from names list
				for (int i = 0; i < h.entryCount; i++) {
					if (i != 0)
						selectedPath.append("/");
					selectedPath.append(h.names.getString(i));
				}

				return true;
			}
		}

		return false;
	}
}
