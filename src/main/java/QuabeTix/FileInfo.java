/*
 * Parses a listing line into a file name, size and time. The header line's tokens, separated by
 * spaces or semicolons, name the fields in order.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

class FileInfo {
	private String[] fieldNames = null;
	private String header = null;
	private boolean complete = false;
	private long fileSize = 0;
	private String fileTime = "";
	private String fileName = "";

	FileInfo(String header) {
		setHeader(header);
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String s) {
		Vector parts = new Vector();
		// Splits on spaces and semicolons, so runs of separators yield no empty tokens.
		StringTokenizer tokenizer = new StringTokenizer(s, " ;");
		while (tokenizer.hasMoreTokens()) {
			parts.add(tokenizer.nextToken().trim());
		}

		this.fieldNames = (String[])parts.toArray(new String[0]);
		this.header = s;
	}

	public boolean isComplete() {
		return complete;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileTime() {
		return fileTime;
	}

	public String getFileName() {
		return fileName;
	}

	public void parseValues(String s) {
		StringTokenizer tokenizer = new StringTokenizer(s, " ;");
		int i = 0;
		// Values are matched to field names by position, and extras on either side are ignored.
		// For example, header "filename;filesize" with the line "a.txt 42" sets the name to a.txt
		// and the size to 42.
		while ((i < fieldNames.length) && (tokenizer.hasMoreTokens())) {
			String value = tokenizer.nextToken();
			String tag = fieldNames[i];
			if (tag.equalsIgnoreCase("filename")) {
				fileName = value;
			} else if (tag.equalsIgnoreCase("filetime")) {
				// Several filetime fields are joined with single spaces, and the text keeps
				// accumulating over repeated parseValues calls.
				if (fileTime.length() > 0) {
					fileTime += " ";
				}
				fileTime += value;
			} else if (tag.equalsIgnoreCase("filesize")) {
				// A non-numeric size throws NumberFormatException.
				fileSize = Long.parseLong(value);
			}
			i++;
		}
	}
}
