package teltetix;

import QuabeTix.DirEntryData;

/**
 * Public wrapper around a DirEntryData; every getter reads through to that shared data object.
 */
public class DirEntry implements Cloneable {
	
	private DirEntryData data = null;
	DirEntryData getData(){return data;}
	
	public DirEntry() {
		data = new DirEntryData();
	}
	
	/**
	 * Wraps the given data without copying it, so changes to either side show in both.
	 */
	DirEntry(DirEntryData core) {
		data = core;
	}

	/**
	 * Full directory entry.
	*/
	public String getEntry() {
		return data.getEntry();
	}
	
	/**
	 * File name.
	 * The name of the file.
	*/
	public String getFileName() {
		return data.getFileName();
	}
	
	/**
	 * File size.
	 * The size of the file.
	*/
	public long getFileSize() {
		return data.getFileSize();
	}
	
	/**
	 * File time.
	 * Last modified time of the file.
	*/
	public String getFileTime() {
		return data.getFileTime();
	}
	
	/**
	 * If True, this DirEntry represents a directory.
	*/
	public boolean getIsDir() {
		return data.isDir();
	}
	

	/**
	 * Deep copy: the clone wraps its own cloned DirEntryData instead of sharing this one.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new DirEntry((DirEntryData) data.clone());
	}

	
}
