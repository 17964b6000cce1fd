package QuabeTix;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/** 
 * DirListing provides static methods for directory listing related tasks,
 * such as file name wildcard patterns and LIST entry formatting.
 */
class DirListing
{

	/** 
	 * For converting numeric permissions to letter format.
	 */
	private static final String[] permissionStrings = {"---", "--x", "-w-", "-wx",
													   "r--", "r-x", "rw-", "rwx",
													   "---", "--x"};

	/**
	 * Generates the listing for the local directory.
	 * The listing is put into contentSocket[0]; on error returnCode[0] and
	 * returnMessage[0] are set instead.
	 */
	public static void listDirectory(String localPath, String virtualPath, String command, 
			String lineEnd, String[] contentSocket, FileEntry fileEntry, int recentDays, 
			int[] returnCode, String[] returnMessage)
	{
		int pos;
		String wildCards;
		String localDir;
		String displayPath;

		// check the LIST/MLSD argument for the wildcards * ? and [...]
		if ((pos = virtualPath.lastIndexOf("/")) >= 0 && (command.equals("LIST") || command.equals("MLSD")))
		{
			// assume everything after the last slash could be a wildcard
			displayPath = virtualPath.substring(0, pos);
			localDir = localPath.substring(0, localPath.length() - (virtualPath.length() - displayPath.length()));
			wildCards = virtualPath.substring(pos + 1);

			boolean hasStar = wildCards.contains("*");
			boolean hasQuestion = wildCards.contains("?");
			// A bracket pair counts only when a "]" follows the first "["; a lone "[" or "]" is
			// not treated as a pattern.
			boolean hasBrackets = (wildCards.indexOf("[") >= 0 && wildCards.indexOf("]") > wildCards.indexOf("["));

			// if there are wildcards and the path does not exist but the part before the last slash does, then list that part with the pattern
			if ((hasStar || hasQuestion || hasBrackets) && !new File(localPath).exists() && new File(localDir).exists())
			{
				// A wildcard directly under the root leaves an empty directory part, so it is
				// mapped back to "/".
				if (localDir.length() == 0)
					localDir = "/";
				if (displayPath.length() == 0)
					displayPath = "/";
			}
			else
			{
				// An existing path, or one with no wildcard, is listed as given, even if its name
				// contains wildcard characters.
				localDir = localPath;
				displayPath = virtualPath;
				wildCards = "";
			}
		}
		else
		{
			localDir = localPath;
			displayPath = virtualPath;
			wildCards = "";
		}

		File targetSubDirSourceFile = new File(localDir);
		if (!targetSubDirSourceFile.exists())
		{
			returnCode[0] = 303;
			returnMessage[0] = "The directory \"" + localDir + "\" does not exist.";
			return;
		}

		// MLST is the only command that may target a single file; the other commands need a
		// directory.
		if (targetSubDirSourceFile.isFile() && !command.equals("MLST"))
		{
			returnCode[0] = 303;
			returnMessage[0] = "The \"" + localDir + "\" is a file, not a directory.";
			return;
		}

		// generate listing
		StringBuffer b = new StringBuffer();

		if (command.equals("MLST"))
		{
			// get the modification date/time
			DateTime dt = new DateTime(targetSubDirSourceFile.lastModified());
			// MLST and MLSD timestamps are always in GMT, in the 14-digit yyyyMMddHHmmss form.
			String fileTime = dt.formatGmt("yyyyMMddHHmmss");

			b.append("250-Listing " + displayPath + lineEnd);

			if (targetSubDirSourceFile.isDirectory())
			{
				// type=dir;modify=<time>; <path>
				b.append(" type=dir;modify=" + fileTime + "; " + displayPath
						+ lineEnd);
			}
			else
			{
				// type=file;size=<size>;modify=<time>; <path>
				b.append(" type=file;size=" + targetSubDirSourceFile.length() + ";modify="
						+ fileTime + "; " + displayPath + lineEnd);
			}

			b.append("250 End");
			contentSocket[0] = b.toString();
			return;
		}

		// get the list of files in the directory
		File[] files = targetSubDirSourceFile.listFiles();
		if (files == null)
		{
			returnCode[0] = 303;
			returnMessage[0] = "The directory \"" + localDir + "\" cannot be read.";
			return;
		}

		// NLST ignores any wildcard pattern and lists every entry by name.
		if (command.equals("NLST"))
		{
			// single value per line
			for (int i = 0; i < files.length; i++)
			{
				b.append(files[i].getName());
				b.append(lineEnd);
			}

			contentSocket[0] = b.toString();
			return;
		}

		if (command.equals("MLSD"))
		{
			for (int i = 0; i < files.length; i++)
			{
				// if there is a wildcard pattern for listing and file name does not match it then skip
				if (wildCards.length() > 0 && !WildcardMatcher.matches(files[i].getName(), wildCards))
					continue;

				b.append("type=");

				if (files[i].isFile())
				{
					b.append("file;");
					b.append("size=" + files[i].length() + ";");
				}
				else
					b.append("dir;");
				b.append("modify=");

				// get the modification date/time of the file
				DateTime dt = new DateTime(files[i].lastModified());
				b.append(dt.formatGmt("yyyyMMddHHmmss"));
				b.append("; " + files[i].getName());
				b.append(lineEnd);
			}

			contentSocket[0] = b.toString();
			return;
		}

		if (command.equals("LIST"))
		{
			long monthThreshold;

			// A negative recentDays falls back to 30 days. For example, recentDays 7 gives
			// 604800000 ms.
			if (recentDays >= 0)
				monthThreshold = recentDays * 86400000L;
			else
				monthThreshold = 30L * 86400 * 1000;

			// add up file details to do inline alignment
			Vector permissions = new Vector();
			Vector userNames = new Vector();
			Vector groupNames = new Vector();
			Vector sizes = new Vector();
			Vector times = new Vector();
			Vector names = new Vector();

			ContentLines inlineFormatter = new ContentLines();

			for (int i = 0; i < files.length; i++)
			{
				// if there is a wildcard pattern for listing and file name does not match it then skip
				if (wildCards.length() > 0 && !WildcardMatcher.matches(files[i].getName(), wildCards))
					continue;

				collectEntryInfo(files[i], fileEntry, permissions, userNames, groupNames);
				// Directories are shown with size 0.
				sizes.add("" + (files[i].isFile() ? files[i].length() : 0L));

				// entries older than the threshold show the year instead of the time
				String timeMsgFormat = (System.currentTimeMillis() - files[i].lastModified() < monthThreshold ? "MMM dd HH:mm" : "MMM dd  yyyy");

				// get the modification date/time of the file
				DateTime dt = new DateTime(files[i].lastModified());
				times.add(dt.formatGmt(timeMsgFormat));

				names.add(files[i].getName());
			}

			// now build the formatted string for listing
			String format = "%s 1 %" + maxLength(userNames) + "s %" + maxLength(groupNames) + "s %20s %s %s" + lineEnd;

			for (int i = 0; i < permissions.size(); i++)
			{
				inlineFormatter.appendFormatted(format, (String) permissions.get(i), (String) userNames.get(i),
						(String) groupNames.get(i), (String) sizes.get(i),
						(String) times.get(i), (String) names.get(i));
			}

			contentSocket[0] = inlineFormatter.getText();
		}
	}

	/**
	 * Converts the directory listing given as entries of six elements each (name, size,
	 * modified time, is-file flag, permission mode, unix attributes) into the text sent to the FTP client.
	 * @return The converted listing.
	 */
	public static String formatListing(String command, String path,
			String lineEnd, FileEntry fileEntry, Vector list, int recentDays, FtpSession ftpSession)
	{
		int pos;
		String wildCards = "";

		// Same wildcard detection as listDirectory, but with no check against the disk, because
		// the entries come from the list rather than the file system.
		if ((pos = path.lastIndexOf("/")) >= 0 && (command.equals("LIST") || command.equals("MLSD")))
		{
			wildCards = path.substring(pos + 1);

			boolean hasStar = wildCards.contains("*");
			boolean hasQuestion = wildCards.contains("?");
			boolean hasBrackets = (wildCards.indexOf("[") >= 0 && wildCards.indexOf("]") > wildCards.indexOf("["));

			if ((hasStar || hasQuestion || hasBrackets) == false)
			{
				wildCards = "";
			}
		}

		StringBuffer b = new StringBuffer();

		if (command.equals("MLST"))
		{
			// MLST matches the entry by its last path segment only.
			String fileName = pos >= 0 ? path.substring(pos + 1) : path;

			// The list holds six elements per entry, so its size must be a multiple of 6 or get(i
			// + 5) goes out of range.
			for (int i = 0; i < list.size(); i += 6)
			{
				String theName = (String) list.get(i);
				String size = (String) list.get(i + 1);
				String fileTime = (String) list.get(i + 2);
				boolean isFile = "true".equals(((String) list.get(i + 3)).toLowerCase());

				if (theName.equals(fileName))
				{
					b.append("250-Listing " + path + lineEnd);

					if (!isFile)
						b.append(" type=dir;modify=" + fileTime + "; " + path + lineEnd);
					else
					{
						b.append(" type=file;size=" + size + ";modify=" + fileTime + "; "
								+ path + lineEnd);
					}

					b.append("250 End");
					return b.toString();
				}
			}

			return "550 File or directory not found.";
		}

		if (command.equals("NLST"))
		{
			for (int i = 0; i < list.size(); i += 6)
			{
				b.append((String) list.get(i));
				b.append(lineEnd);
			}

			return b.toString();
		}

		if (command.equals("MLSD"))
		{
			for (int i = 0; i < list.size(); i += 6)
			{
				String theName = (String) list.get(i);
				String size = (String) list.get(i + 1);
				String fileTime = (String) list.get(i + 2);
				boolean isFile = "true".equals(((String) list.get(i + 3)).toLowerCase());

				// if there is a wildcard pattern for listing and file name does not match it then skip
				if (wildCards.length() > 0 && !WildcardMatcher.matches(theName, wildCards))
					continue;

				b.append("type=");

				if (!isFile)
					b.append("dir;");
				else
				{
					b.append("file;");
					b.append("size=" + size + ";");
				}

				b.append("modify=");

				b.append(fileTime);
				b.append("; " + theName + lineEnd);
			}

			return b.toString();
		}

		if (command.equals("LIST"))
		{
			long monthThreshold;

			if (recentDays >= 0)
				monthThreshold = recentDays * 86400000L;
			else	
				monthThreshold = 30L * 86400 * 1000;

			// add up file details to do inline alignment
			Vector permissions = new Vector();
			Vector links = new Vector();
			Vector userNames = new Vector();
			Vector groupNames = new Vector();
			Vector sizes = new Vector();
			Vector times = new Vector();
			Vector names = new Vector();

			ContentLines inlineFormatter = new ContentLines();

			for (int i = 0; i < list.size(); i += 6)
			{
				String theName = (String) list.get(i);
				String size = (String) list.get(i + 1);
				String fileTime = (String) list.get(i + 2);
				boolean isFile = "true".equals(((String) list.get(i + 3)).toLowerCase());
				// Mode is the 3-digit octal-style number, such as 755. Values that
				// permissionString rejects cause the entry to be reported and skipped.
				int fileMode = (int) StringUtil.parseNumber((String) list.get(i + 4));
				String unixAttrs = (String) list.get(i + 5);

				String fileModeString = permissionString(fileMode);

				if (fileModeString == null)
				{
					ftpSession.onError(202, "The DirEntry \"" + theName + "\" has an invalid permission value \"" + fileMode + "\", ignore it.");
					continue;
				}

				// An entry is dropped unless its time is exactly 14 digits.
				DateTime dateTime = parseTimestamp(fileTime);
				if (dateTime == null)
				{
					ftpSession.onError(202, "The DirEntry \"" + theName + "\" has an invalid modified time string \"" + fileTime + "\", ignore it.");
					continue;
				}

				// if there is a wildcard pattern for listing and file name does not match it then skip
				if (wildCards.length() > 0 && !WildcardMatcher.matches(theName, wildCards))
					continue;

				// file type, link count, owner, group and link target may be overridden by the unix attributes
				char[] fileType = new char[] {isFile ? '-' : 'd'};
				int[] nlink = new int[] {1};
				String[] userName = new String[] {fileEntry.getName()};
				String[] groupName = new String[] {fileEntry.getName()};
				String[] linkName = new String[] {""};
				parseAttributes(unixAttrs, fileType, nlink, userName, groupName, linkName);

				// add up the data to do inline alignment
				links.add("" + nlink[0]);
				userNames.add(userName[0]);
				groupNames.add(groupName[0]);
				sizes.add(isFile ? size : "0");
				permissions.add(fileType[0] + fileModeString);

				// see if a symbolic link
				if (linkName[0].length() > 0)
					theName += " -> " + linkName[0];

				// entries older than the threshold show the year instead of the time
				String timeMsgFormat = (System.currentTimeMillis() - dateTime.getMillis() < monthThreshold ? "MMM dd HH:mm" : "MMM dd  yyyy");
				// Here the time is formatted with dateTime.format, not formatGmt as listDirectory
				// uses.
				times.add(dateTime.format2(timeMsgFormat));

				names.add(theName);
			}

			String format = "%s %" + maxLength(links) + "s %" + maxLength(userNames) + "s %" + maxLength(groupNames) + "s %20s %s %s" + lineEnd;

			for (int i = 0; i < permissions.size(); i++)
			{

				inlineFormatter.appendFormatted(format, (String) permissions.get(i), (String) links.get(i),
						(String) userNames.get(i), (String) groupNames.get(i), (String) sizes.get(i),
						(String) times.get(i), (String) names.get(i));
			}

			return inlineFormatter.getText();
		}

		return "";
	}

	/**
	 * Derives local file path corresponding to the virtual path.
	 * @return The derived local path or empty string if no match.
	 */
	public static String resolveRelativePath(String localDir, String virtualDir, String virtualPath)
	{
		// given the virtual path, derive the corresponding local root folder path
		if (virtualDir.length() <= 0 || !virtualPath.startsWith(virtualDir))
			return "";

		// The remainder is trimmed, so leading or trailing spaces in the virtual path are dropped.
		String relPath = virtualPath.substring(virtualDir.length()).trim();

		// strip the leading separator
		if (relPath.startsWith("/") || relPath.startsWith("\\"))
			relPath = relPath.length() != 1 ? relPath.substring(1) : "";

		return NetworkUtils.joinPath((new File(localDir)).getAbsolutePath(), relPath);
	}

	/**
	 * Checks for directory existence in the local folder.
	 * @return True if a match is found or there is no local folder to map to.
	 */
	public static boolean isDirectoryUnder(String localDir, String virtualDir, String virtualPath)
	{
		if (!virtualPath.startsWith(virtualDir))
			return false;

		// if there is nothing to map to then accept
		if (StringUtil.isNullOrEmpty(localDir))
			return true;

		String dirPath = resolveRelativePath(localDir, virtualDir, virtualPath);

		// see if it is a directory
		File fDir = new File(dirPath);
		if (fDir.isDirectory())
			return true;

		// there is no match
		return false;
	}

	/**
	 * Returns the path with "." and ".." segments resolved.
	 * @param currentDir current directory.
	 * @param localpath   path which might contain dot or dot-dot segments.
	 * @return Normalized path, or localpath itself if it is absolute.
	 */
	public static String normalizePath(String currentDir, String localpath)
	{
		// Absolute paths are returned unchanged, without resolving "." or "..".
		if (localpath.startsWith("/"))
			return localpath;

		// construct a complete path
		String sourcePath;

		if (currentDir.endsWith("/"))
			sourcePath = currentDir + localpath;
		else
			sourcePath = currentDir + "/" + localpath;

		String[] parts = StringUtil.split(sourcePath, "/", true, false);
		boolean hasDotDot = false;

		for (int i = 0; i < parts.length; i++)
		{
			// null out the dot entry
			if (parts[i].equals("."))
			{
				parts[i] = null;
				// hasDotDot is set for "." too; it means some segment was removed.
				hasDotDot = true;
			}
			// null out the dot dot and the entry before
			else if (parts[i].equals(".."))
			{
				// The loop scans back past segments already removed and unresolved "..", and
				// removes the nearest real segment. A ".." with nothing before it is kept. For
				// example "a/b/../c" becomes "a/c".
				for (int j = i - 1; j >= 0; j--)
				{
					if (parts[j] != null && !parts[j].equals(".."))
					{
						parts[j] = null;
						parts[i] = null;
						hasDotDot = true;
						break;
					}
				}
			}
		}

		// quick return if no cleanup is needed
		if (hasDotDot == false)
			return sourcePath;

		// rebuild the source path
		StringBuffer strBuf = new StringBuffer();

		// put back the leading /
		if (sourcePath.startsWith("/"))
			strBuf.append("/");

		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i] != null)
			{
				strBuf.append(parts[i]);
				strBuf.append("/");
			}
		}

		String ret = strBuf.toString();

		// remove the trailing slash
		if (!sourcePath.endsWith("/"))
			ret = ret.substring(0, ret.length() - 1);

		return ret;
	}

	/**
	 * Updates the modified time of the given file.
	 * @return True for success; false otherwise.
	 */
	public static boolean setModifiedTime(String path, String timeString, String[] returnMessage)
	{
		File f = new File(path);

		if (!f.isFile())
		{
			returnMessage[0] = "The file \"" + path + "\" does not exist.";

			return false;
		}

		// Only lengths 14 (yyyyMMddHHmmss) and 18 (with ".SSS") pass on to parsing.
		if (timeString.length() != 14 && timeString.length() != 18)
		{
			returnMessage[0] = "Invalid time value \"" + timeString + "\"; it should be in the format of 'yyyyMMddHHmmss' or 'yyyyMMddHHmmss.SSS'.";

			return false;
		}

		try
		{
			Date dt = DateTime.parseAny(timeString, new String[]{"yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS"}, false);
			f.setLastModified(dateToEpochOffset(dt));
		}
		catch (Exception e)
		{
			returnMessage[0] = ProtocolException.describe(e);

			return false;
		}

		return true;
	}

	/**
	 * Returns a File that does not exist yet by inserting a number between the
	 * name and the extension.
	 */
	public static File uniqueFile(String fullName, String[] extension, String[] indexString)
	{
		String name;
		String ext;
		int i = 0;
		int dot = fullName.lastIndexOf(".");
		// A leading dot, as in ".bashrc", is part of the name and not an extension.
		if (dot > 0)
		{
			name = fullName.substring(0, dot);
			ext = fullName.substring(dot);
		}
		else
		{
			name = fullName;
			ext = "";
		}

		// Numbering starts at 0, so "a.txt" tries "a0.txt", then "a1.txt", and so on. The out
		// arrays receive the extension and the index used.
		while ((new File(name + i + ext)).exists())
			i++;
		extension[0] = ext;
		indexString[0] = "" + i;
		return new File(name + i + ext);
	}

	/**
	 * @return number of milliseconds since mid night January 1 1970
	 */
	public static long dateToEpochOffset(Date dt)
	{
		// January 1 1970
		Date t = new Date(70, 0, 1);

		return dt.getTime() - t.getTime();
	}

	/**
	 * Converts the 3-digit numeric permission into 9 characters representation.
	 */
	public static String permissionString(int fileMode)
	{
		if (fileMode < 0)
			return null;

		int permissionLong = fileMode;

		// the order goes:
		// owner, group, all others
		int othersPermission = permissionLong % 10;
		permissionLong /= 10;
		int groupsPermission = permissionLong % 10;
		permissionLong /= 10;
		int ownerPermission = permissionLong % 10;
		// there can be only 3 numbers here!
		permissionLong /= 10;

		// Any digit 8 or 9, or more than three digits, is rejected. Because of this check, the
		// last two table entries are never used.
		if (permissionLong != 0 || othersPermission < 0
				|| groupsPermission < 0 || ownerPermission < 0
				|| othersPermission > 7 || groupsPermission > 7
				|| ownerPermission > 7)
		{
			return null;
		}

		return permissionStrings[ownerPermission] + permissionStrings[groupsPermission]
				+ permissionStrings[othersPermission];
	}

	/**
	 * Checks timestamp format.
	 * @return null for invalid, otherwise DateTime
	 */
	public static DateTime parseTimestamp(String timestamp)
	{
		if (timestamp.length() != 14)
			return null;

		for (int i = 0; i < timestamp.length(); i++)
		{
			if (timestamp.charAt(i) < '0' || timestamp.charAt(i) > '9')
				return null;
		}

		try
		{
			// The digit check above rules out signs and separators; the DateTime parse then
			// rejects impossible dates.
			return new DateTime(timestamp, "yyyyMMddHHmmss");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Helper for finding the longest string in the vector. 
	 */
	private static int maxLength(Vector v)
	{
		int len = 0;

		for (int i = 0; i < v.size(); i++)
		{
			// An empty vector gives 0, and "%0s" in the format string would throw. Callers only
			// format when they have rows, so it is not reached then.
			if (v.get(i).toString().length() > len)
				len = v.get(i).toString().length();
		}

		return len;
	}

	/**
	 * Helper for adding record to the vectors.
	 */
	private static void collectEntryInfo(File e, FileEntry fileEntry,
										 Vector permissions, Vector userNames, Vector groupNames)
	{
		// listDirectory shows the configured permission strings and owner, not the real ones from
		// the file system.
		String fileMode = e.isFile() ? fileEntry.getFilePermissions() : fileEntry.getDirectoryPermissions();

		String userName = fileEntry.getName();
		String groupName = fileEntry.getName();

		permissions.add(fileMode);
		userNames.add(userName);
		groupNames.add(groupName);
	}

	/**
	 * Parses unix attribute string.
	 */
	private static void parseAttributes(String unixAttrs, char[] fileType,
										int[] nlink, String[] userName, String[] groupName, String[] linkName)
	{
		String theFact;

		String[] facts = StringUtil.split(unixAttrs, ";", true, false);
		boolean symbolicLink = false;
		boolean isFileType = false;

		for (int i = 0; i < facts.length; i++)
		{
			theFact = facts[i];
			String[] pair = StringUtil.split(theFact, "=", true, false);

			// Only facts in the form key=value with a non-empty value are used. Keys are matched
			// case-insensitively.
			if (pair.length == 2 && pair[1].length() > 0)
			{
				theFact = pair[0].toLowerCase();

				if (theFact.equals("filetype"))
				{
					// A filetype longer than one character is ignored, but it still stops the 'l'
					// override below.
					if (pair[1].length() == 1)
						fileType[0] = pair[1].charAt(0);

					isFileType = true;
				}
				else if (theFact.equals("nlink"))
				{
					try
					{
						// An nlink value that cannot be parsed keeps the default of 1.
						nlink[0] = (int) StringUtil.parseNumber(pair[1]);
					}
					catch (Exception ex)
					{
					}
				}
				else if (theFact.equals("owner"))
					userName[0] = pair[1];
				else if (theFact.equals("ownergroup"))
					groupName[0] = pair[1];
				else if (theFact.equals("linkname"))
				{
					linkName[0] = pair[1];
					symbolicLink = true;
				}
			}
		}

		// a link without an explicit file type is shown as a symbolic link
		if (symbolicLink && !isFileType)
			fileType[0] = 'l';
	}

}
