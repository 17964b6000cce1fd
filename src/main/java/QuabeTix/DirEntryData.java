package QuabeTix;

/**
 * One entry of a directory listing as the FTP engine parsed it: the full listing line and the
 * name, size, time and directory flag taken from it.
 */
public class DirEntryData implements Cloneable {

	private String entry = "";
	private String fileName = "";
	private long fileSize = 0;
	private String fileTime = "";
	private boolean dir = false;

	public DirEntryData() {
	}

	public DirEntryData(String entry, String fileName, long fileSize, String fileTime, boolean dir) {
		this.entry = entry;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileTime = fileTime;
		this.dir = dir;
	}

	public String getEntry() {
		return entry;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileTime() {
		return fileTime;
	}

	public boolean isDir() {
		return dir;
	}

	@Override
	public Object clone() {
		return new DirEntryData(entry, fileName, fileSize, fileTime, dir);
	}
}
