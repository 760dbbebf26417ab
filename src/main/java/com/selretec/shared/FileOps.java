/*
 * Static helpers for Android file work: checking external storage, querying and changing files and
 * directories, splitting and joining path strings, handling single and "double" extensions,
 * reading and writing binary and text files, and running a shell command. Nearly every method
 * builds a java.io.File from a path string per call, so the class holds no per-file state. Most
 * helpers report failure as false, an empty result or a default value rather than throwing. Log
 * output from every helper goes through the shared mutable tag in SharedMain.mLogTag. Text reading
 * funnels through readTextFileWithCallback, which hands each line to a Callback until it asks to
 * stop.
 */
package com.selretec.shared;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileOps {

	public static final char FORWARDSLASH = '/';
	public static final char BACKSLASH = '\\';

	/**
	 * 5 * 1024 = 5120 bytes, the chunk size for the copy and cache-warming loops and the reader
	 * buffers.
	 */
	public static final int BUFFER_SIZE = 5*1024;  // 5kb
	public static final int MEGA = 1024*1024;  // Size of one Megabyte

	public static final int MISSING = -1;
	public static final int NOT_CHECKED = -2;

	public static String getExternalStorage() {
		// Absolute path of the primary external storage directory as Android reports it.
		File f = Environment.getExternalStorageDirectory();
		return f.getAbsolutePath();
	}

	public static String getUsbDisk_BAD () {
		// Builds a fixed path below the parent of external storage; nothing checks that it exists.
		File f = Environment.getExternalStorageDirectory();
		return f.getParentFile().getAbsolutePath() + "/udisk/usb/USB_DISK0";
	}

	private static final int N_RETRY = 30;

	/**
	 * Return true if the DCIM dir on external storage is writable.
	 *
	 *  Does a deep check using .probe.
	 *
	 *
	 * @return true if a probe file could be created in the DCIM dir
	 */

	private static boolean checkFsWritable() {

		// Creates DCIM if needed, then creates and deletes a probe file; only a real successful
		// create counts as writable, so a mount reported as writable but failing on create returns
		// false.
		String path = getExternalStorage() + "/DCIM";
		File directory = new File(path);

		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}

		File f = new File(path, ".probe");

		try {
			// A leftover probe is removed first, since createNewFile returns false when the file
			// already exists.
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}
			f.delete();
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	public static boolean hasStorage(boolean bReqWrite) {
		String state = Environment.getExternalStorageState();

		// A read-write mount passes at once unless writing is required, in which case the probe
		// decides.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (bReqWrite)
				return checkFsWritable();
			else
				return true;
		}
		// A read-only mount counts only when the caller does not need to write; every other state
		// returns false.
		return (!bReqWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	/**
	 * Checks whether SD is available
	 * @return boolean SD is mounted or not
	 */
	public boolean isSdMounted() {

		String state = Environment.getExternalStorageState();
		// A read-only mount returns false here, unlike hasStorage(false).
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isMounted(String dir)
	{
		if (dir == null)
			return false;
		File df = new File(dir);
		// listFiles gives null when the path is not a directory or cannot be listed, so only a
		// directory with at least one entry counts as mounted.
		File[] flist = df.listFiles();
		if (flist == null)
			return false;
		if (flist.length > 0)
			return true;
		return false;
	}

	public static boolean isExists (String fn) {
		return new File(fn).exists();
	}

	public static boolean isMissing (String fn) {
		return !isExists(fn);
	}

	public static boolean isReadable (String fn) {
		File file = new File(fn);
		return file.canRead ();
	}

	public static boolean isDirectory (String fn) {
		return new File(fn).isDirectory();
	}

	/**
	 * Returns the caller's notFound value for a missing path, so a caller can choose a value that
	 * no real length can take.
	 */
	public static long getSize (String fn, long notFound) {
		File f = new File(fn);
		if (!f.exists()) {
			return notFound;
		}
		return f.length();
	}

	// getModifyTime: returns the timestamp of a file in java (you can compare to current time)
	public static long getModifyTime (String fn, long defVal) {
		File f = new File(fn);
		if (!f.exists()) {
			return defVal;
		}
		return f.lastModified();
	}

	public static boolean setModifyTime (String fn, long newTime) {
		File f = new File(fn);
		// The file is not created when missing; the call returns false in that case.
		return f.setLastModified(newTime);
	}

	private static boolean makeEmptyFile(String fn) {
		try {
			FileOutputStream fos = new FileOutputStream (new File(fn));
			fos.close();
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * An existing file only gets a new timestamp, so its contents are kept; a missing file is
	 * created empty, which needs its parent directory to exist.
	 */
	public static boolean touch(String fn) {
		boolean bReturn;

		if (isExists(fn)) {
			bReturn = setModifyTime(fn, System.currentTimeMillis());
		}
		else {
			bReturn = makeEmptyFile(fn);
		}
		return bReturn;
	}

	public static boolean rename(String fnSrc, String fnDest) {
		File fileSrc = new File(fnSrc);
		File fileDest = new File(fnDest);

		// Remove an existing destination first
		if (fileDest.exists()) {
			fileDest.delete(); // could fail but if it does we'll catch it with the rename
		}
		// renameTo reports failure as false, including when deleting the old destination failed.
		return fileSrc.renameTo(fileDest);
	}


	private static final Pattern urlPattern = Pattern.compile(
			"^([a-z]{3,}+)://",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Not anchored: a drive letter and backslash anywhere in the string, as in "x c:\\y", also
	 * counts.
	 */
	private static final Pattern windowsAbsolutePattern = Pattern.compile(
			"[a-z]:\\\\",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern windowsAbsoluteLenientPattern = Pattern.compile(
			"[a-z]:[/\\\\]",
			Pattern.CASE_INSENSITIVE);

	public static boolean isAbsoluteLinux(String fn) {
		if (Util.isSpace(fn))
			return false;

		return (fn.charAt(0) == '/');
	}

	public static boolean isAbsoluteUrl(String fn) {
		boolean bReturn;

		if (Util.isSpace(fn))
			return false;

		Matcher m1 = urlPattern.matcher(fn);
		bReturn = m1.find();
		// A matched scheme always has at least three letters, so head is non-empty exactly when
		// the pattern was found.
		String head = bReturn ? m1.group(1).toLowerCase() : "";
		bReturn = (head.length() >= 3);
		return bReturn;

	}

	public static boolean isAbsoluteWindows(String fn) {
		Matcher m2 = windowsAbsolutePattern.matcher(fn);
		return m2.find();
	}

	// isAbsoluteWindowsLenient: returns true for c:/ or c:\
	public static boolean isAbsoluteWindowsLenient(String fn) {
		Matcher m2 = windowsAbsoluteLenientPattern.matcher(fn);
		return m2.find();
	}

	public static boolean isAbsolute(String fn) {
		// URLs are not treated as absolute here; only a leading "/" or a Windows drive with a
		// backslash counts.
		return isAbsoluteLinux(fn) || isAbsoluteWindows(fn);
	}

	private static int lastSlash (String fn) {
		if (fn == null)
			return -1;

		int n1 = fn.lastIndexOf('/');
		int n2 = fn.lastIndexOf('\\');

		// Takes the later of the two slash kinds, so mixed paths split correctly; with neither
		// present both are -1 and -1 comes back.
		return (n1 <= n2) ? n2 : n1;
	}

	// dirname: returns string up to last slash:  mnt/media_rw/sdcard/foo.txt --> mnt/media_rw/sdcard
	public static String dirname (String fn) {
		if (fn == null)
			return null;

		int nSlash = lastSlash (fn);
		// No slash gives "", and a name such as "/foo" gives "" as well.
		return (nSlash < 0) ? "" : fn.substring(0, nSlash);
	}

	// basename: returns string after last slash:  mnt/media_rw/sdcard/foo.txt --> foo.txt
	public static String basename (String fn) {
		if (fn == null)
			return null;

		int nSlash = lastSlash (fn);
		// No slash returns the whole name; a trailing slash returns "".
		return (nSlash < 0) ? fn : fn.substring(nSlash+1);
	}

	// glue: put two pieces together, returns "" if either is blank.
	public static String glue (String a, String b) {
		if (Util.isSpace(a) || Util.isSpace(b))
			return "";

		// Reuses the first slash kind found in a, so glue("c:\\dir", "f") gives "c:\\dir\\f"; a
		// without slashes gets the platform separator.
		char slash = getSlashSafe(a);
		return a + slash + b;
	}

	// glue: put three pieces together, returns "" if any is blank.
	public static String glue (String a, String b, String c) {
		if (Util.isSpace(a) || Util.isSpace(b) || Util.isSpace(c))
			return "";

		char slash = getSlashSafe(a);
		return a + slash + b + slash + c;
	}

	public static String glueExt (String fn, String ext) {
		if (Util.isSpace(ext))
			return "";

		// Any single or double extension on fn is replaced, so ("a.fff.xml", "txt") gives "a.txt".
		return removeExtensionDouble(fn) + "." + ext;
	}

	public static char getNativeSlash () {
		String slash = File.separator;
		if (slash.length() == 0)
			return getUrlSlash();
		// File.separator is "/" on Android and Linux; the empty case falls back to "/".
		return slash.charAt(0);
	}

	static public char getSlashUnsafe (String fn) {
		char slash = 0;

		int n = fn.length();
		for (int i = 0 ; i < n ; i++) {
			char c = fn.charAt(i);
			if (isSlash(c)) {
				slash = c;
				break;
			}
		}

		// Returns the first slash character found, or the NUL character 0 when fn has none or is
		// empty.
		return slash;
	}

	static public char getSlashSafe (String fn) {
		char slash = getSlashUnsafe(fn);
		if (slash == 0)
			slash = getNativeSlash();
		return slash;
	}

	// bFixPerms makes the dir world r+w

	public static boolean mkdir(String dirName, boolean bFixPerms) {
		File dir = new File(dirName);
		if (!dir.isDirectory()) {
			Log.i(SharedMain.mLogTag, "Dir does not exist, making it.  dir=" + dir.getAbsolutePath());
			// mkdirs also creates missing parents and returns false if any level cannot be made.
			if (!dir.mkdirs()) {
				return false;
			}
		}
		if (bFixPerms) {
			// Only the leaf directory gets world read and write; parents made by mkdirs keep
			// default permissions.
			FileOps.makeWorldAccessable(dirName);
		}
		return true;
	}

	// ensureDirExists --> creates if needed
	public static boolean ensureDirExists(String dn, boolean bFixPerms) {
		if (dn == null)
			return false;

		File fn = new File(dn);

		if (fn.exists()) {
			return true;
		}
		return fn.mkdirs();  // specs say this makes the dir and any required parents
	}


	public static boolean ensureDirForFileExists(String fn, boolean bFixPerms) {
		if (fn == null)
			return false;

		File f = new File(fn);

		File dir = f.getParentFile();
		// A bare name has no parent, so nothing needs creating and true is returned.
		if (dir == null || dir.exists())
			return true;
		else {
			return dir.mkdirs();  // specs say this makes the dir and any required parents
		}
	}


	// remove: delete a file
	public static boolean remove (String fn) {
		File f = new File(fn);
		// File.delete removes only files and empty directories.
		return f.delete();
	}

	// rmtree (delete a dir recursively)

	private static boolean deleteRecursive(File fileOrDirectory) {
		boolean bReturn = true;

		if (!fileOrDirectory.exists()) {
			return true;
		}
		if (fileOrDirectory.isDirectory()) {
			// Children are deleted depth first so each directory is empty when its own delete
			// runs; because of the short-circuit, the first failing child stops the remaining
			// children from being tried.
			for (File child : fileOrDirectory.listFiles())
				bReturn = bReturn && deleteRecursive(child);
		}
		// A missing path counts as deleted, so rmtree on an absent tree returns true.
		if (bReturn)
			return (fileOrDirectory.delete());
		else
			return false;
	}

	public static boolean rmtree (String path) {
		File file = new File(path);
		return deleteRecursive(file);
	}


	public static boolean rmDirContents (String path) {
		boolean bReturn = true;

		File dir = new File(path);
		if (!dir.exists())
			return true;
		if (!dir.isDirectory())
			return true;

		for (File file : dir.listFiles()) {
			// Only direct entries are deleted; a non-empty subdirectory makes delete fail, after
			// which the short-circuit skips the rest.
			bReturn = bReturn && file.delete();
		}
		return bReturn;
	}

	public static File[] getSortedDir(File f) {
		File[] list = f.listFiles();
		// A path that is not a listable directory yields an empty array instead of null.
		if (list == null)
			return new File[0];

		Arrays.sort(list, new Comparator<File>(){
			@Override
			public int compare(File f1, File f2)
			{
				// Case-insensitive order, so "b.txt" sorts before "C.txt".
				return f1.getName().compareToIgnoreCase(f2.getName());
			} });
		return list;
	}

	public static ArrayList<String> getSortedDir(String dirPath) {
		ArrayList<String> list = new ArrayList<String>();

		File dir = new File(dirPath);
		for (File f : getSortedDir(dir)) {
			list.add(f.getName());
		}
		return list;
	}

	private static void closeBr(BufferedReader br) {
		try {
			br.close();
		}
		catch (IOException e) {
			;
		}
	}

	private static void closeIs(InputStream is) {
		try {
			is.close();
		}
		catch (IOException e) {
			;
		}
	}

	public static boolean copyBinaryFile(String fnSource, String fnTarget){
		boolean bReturn = false;

		File fSource = null;
		File fTarget = null;
		InputStream is = null;
		OutputStream os = null;

		try {
			fSource = new File(fnSource);
			fTarget = new File(fnTarget);

			is = new FileInputStream(fSource);
			os = new FileOutputStream(fTarget);

			byte[] buffer = new byte[BUFFER_SIZE];
			int length;
			// Copies in 5120-byte chunks until read returns -1 at end of file.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}

			is.close();
			os.close();

			bReturn = true;
			Log.i(SharedMain.mLogTag, "Copied " + fnSource + " to " + fnTarget);
		}
		catch (FileNotFoundException e) {
			// A missing source or an uncreatable target both land here and the method returns
			// false.
			Log.i(SharedMain.mLogTag, "copyfile: could not find " + e.getMessage() + " in the specified directory.");
		}
		catch (IOException e) {
			Log.i(SharedMain.mLogTag, "copyfile: " + e.getMessage());
		}
		finally {
			if (is != null)
				closeIs(is);
			closeOs(os);
		}

		return bReturn;
	}

	public static InputStream openBinaryForRead (String fn) throws FileNotFoundException {
		File f = new File (fn);

		return new FileInputStream(f);
	}

	public static OutputStream openBinaryForWrite (String fn) throws FileNotFoundException {
		File f = new File (fn);

		return new FileOutputStream(f);
	}

	// closeOs: null-safe close that swallows the IOException
	public static void closeOs (OutputStream os) {
		if (os == null)
			return;
		try {
			os.close();
		}
		catch (IOException e) {
			;
		}
	}

	// Reads the whole file; throws if fewer bytes than the file length could be read
	public static byte[] readBinaryFile(String fn) throws IOException {
		if (fn == null)
			return null;

		File f = new File(fn);

		InputStream is = new FileInputStream(f);
		// The whole file is read into one array sized by its current length, cast to int.
		int iLen = (int) f.length();
		byte[] buf = new byte[iLen];

		int iOffset = 0;
		int iRead = 0;
		// read may return fewer bytes than asked, so the loop keeps filling from iOffset until the
		// array is full or end of file.
		while (iOffset < iLen) {
			int iNeed = iLen - iOffset;
			iRead = is.read(buf, iOffset, iNeed);
			if (iRead < 0)
				break;
			iOffset += iRead;
		}
		// A file that shrank while being read ends the loop early and is reported as an
		// IOException.
		if (iOffset < iLen) {
			closeIs(is);
			throw new IOException("Could not completely read file "+f.getName());
		}
		is.close();
		return buf;
	}

	/*
	 * Return true if write was successful.
	 * Disguises the IOException if thrown.
	 *
	 */

	public static boolean writeBinaryFile (String fn, byte[] b) {
		boolean bReturn = false;

		if (Util.isSpace(fn) || b == null)
			return false;

		// Create the parent dir if it doesn't exist
		ensureDirForFileExists (fn, true);

		OutputStream os = null;
		try {
			// Opening truncates an existing file before the bytes are written.
			os = FileOps.openBinaryForWrite(fn);
			os.write(b);
			closeOs(os);
			bReturn = true;
		}
		catch (IOException e) {
			Log.i(SharedMain.mLogTag, "Could not writeBinaryFile because " + e.getMessage());
		}
		finally {
			closeOs(os);
		}
		return bReturn;
	}

	public static boolean forceIntoCache (String fn) {
		if (fn == null)
			return false;

		File f = new File(fn);

		InputStream is = null;
		try {
			is = new FileInputStream(f);
		}
		catch (FileNotFoundException e) {
			return false;
		}
		byte[] buf = new byte[BUFFER_SIZE];
		int iOffset = 0;
		int iRead = 0;
		try {
			while (true) {
				// Each read takes up to 5120 bytes; with full reads the loop stops after two, once
				// 10240 bytes have been read, or sooner at end of file.
				iRead = is.read(buf);
				if (iRead < 0)
					break;
				iOffset += iRead;
				if (iOffset >= 10*1024) {  // Only the start of the file is read
					break;
				}
			}
		}
		catch (IOException e) {
			return false;
		}
		closeIs(is);
		return true;
	}

	public static interface Callback {
		// Returns: true to keep reading, false to stop
		public boolean processLine (String line);		
	}

	public static boolean readTextFileWithCallback (String fn, Callback callback) {
	    BufferedReader reader = null;
	    try { 
	        File file = new File(fn); 
	        reader = new BufferedReader(
	        		new InputStreamReader(
	        				(new FileInputStream(file)), "UTF-8")); 
	        String nextLine;
	        while ((nextLine = reader.readLine()) != null) {
	        	// A callback that stops early still makes the method return true; false means the
	        	// file could not be opened or a read failed, and lines before the failure have
	        	// already been delivered.
	        	if (!callback.processLine(nextLine))
	        		break;
	        } 

	        reader.close(); 
	        return true;
	    } 
	    catch (IOException ioe) { 
	    	Log.i(SharedMain.mLogTag, "readTextFileWithCallback: Could not read " + fn + " because " + ioe.getMessage());
	    } 
	    finally {
	    	if (reader != null)
	    		closeBr(reader);
	    }
	    return false;
	}

	/**
	 * Collects every line with "\n" appended, so CRLF files come back with plain "\n" endings.
	 */
	private static class StringReader implements Callback {
		public StringBuilder sb;
		public StringReader () {
			sb = new StringBuilder();
		}
		public boolean processLine (String line) {
			sb.append(line);
			sb.append("\n");
			return true;
		}
	}

	public static String readTextFileIntoString(String fn) {
		StringReader reader = new StringReader();
		// The result is ignored, so a missing file yields "" and a failed read yields the lines
		// gathered so far.
		readTextFileWithCallback (fn, reader);
		return reader.sb.toString();
	}


	private static class ArrayReader implements Callback {
		public ArrayList<String> lines;
		public ArrayReader () {
			lines = new ArrayList<String>();
		}
		public boolean processLine (String line) {
			lines.add(line);
			return true;
		}
	}


	public static ArrayList<String> readTextFileIntoArrayList(String fn) {
		ArrayReader reader = new ArrayReader();
		// As with the string variant, a failure gives an empty or partial list instead of an
		// error.
		readTextFileWithCallback (fn, reader);
		return reader.lines;
	}


	public static boolean writeTextFile_OLD(File file, String data) {
		File folder = file.getParentFile();

		if (!folder.exists()) {
			Log.i(SharedMain.mLogTag, "writeTextFile: " + folder.getAbsolutePath() + " does not exist - making it");
			folder.mkdirs();
		}

		try {
			FileOutputStream f = new FileOutputStream(file);
			// Uses the platform default charset, unlike writeTextFile, which forces UTF-8.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(f);
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			Log.i(SharedMain.mLogTag, "writeTextFile: Could not write " + file.getAbsolutePath() + " because " + e.getMessage());
			return false;
		}

		return true;
	}


	public static boolean writeTextFileWithCharset(File file, String data, String charset) {
		boolean bReturn = false;

		File folder = file.getParentFile();

		// Missing parent folders are created; a bare filename has no parent and skips this.
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			OutputStreamWriter osr = new OutputStreamWriter(fos, charset);
			BufferedWriter out = new BufferedWriter(osr);

			out.write(data);
			// Closing the BufferedWriter flushes it and closes the whole chain down to fos.
			out.close();
			bReturn = true;
		}
		catch (IOException e) {
			Log.i(SharedMain.mLogTag, "writeTextFileWithCharset: failed with file=" + file.getPath() + " because " + e.getMessage());
			bReturn = false;
		}
		finally {
			closeOs(fos);
		}

		return bReturn;
	}


	public static boolean writeTextFile(String file, String data) {
		return writeTextFileWithCharset(new File(file), data, "UTF-8");
	}

	public static boolean copyTextFile(String fnSource, String fnTarget) {
		File fSource = null;
		File fTarget = null;
		BufferedReader isr = null;
		OutputStreamWriter osw = null;

		try {
			fSource = new File(fnSource);
			FileInputStream fis1 = new FileInputStream(fSource);
			// Lines are read with the default charset and written back each ending in "\n", so
			// CRLF becomes "\n" and a last line without a newline gets one.
			isr = new BufferedReader(new InputStreamReader(fis1), BUFFER_SIZE);
		}
		catch (IOException e) {
			Log.e(SharedMain.mLogTag, "copyTextFile: Could not open " + fnSource + " because " + e.getMessage());
			return false;
		}

		try {
			fTarget = new File(fnTarget);
			FileOutputStream fos2 = new FileOutputStream(fTarget);
			osw = new OutputStreamWriter(fos2);
		}
		catch (IOException e1) {
			closeBr(isr);
			Log.e(SharedMain.mLogTag, "copyTextFile: Could not open " + fnTarget + " because " + e1.getMessage());
			return false;
		}

		try {
			while (true) {
				String nextLine = isr.readLine();
				if (nextLine == null)
					break;
				osw.write(nextLine+"\n");
			}

			isr.close();
			osw.close();
		}
		catch (IOException e) {
			Log.e(SharedMain.mLogTag, "copyTextFile: Could not copy " + fnSource + " --> " + fnTarget + " because " + e.getMessage());
			return false;
		}

		return true;

	}

	// dumpStream: for debugging only, look at a stream a line at a time
	public static void dumpStream(InputStream is) {
		BufferedReader br1 = null;
		try {
			// Logs each line of the stream under the shared tag; the stream is left for the caller
			// to close.
			br1 = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
			while (true) {
				String nextLine = br1.readLine();
				if (nextLine == null)
					break;
				Log.i(SharedMain.mLogTag, nextLine);
			}
		}
		catch (IOException e) {
			return;
		}
	}

	public static String cleanTitle (String title) {
		if (Util.isSpace(title))
			return "";

		String title2 = removeExtensionDouble(title);
		// Whitespace characters and angle brackets each become a space before trimming and
		// title-casing.
		String title3 = title2.replaceAll("[\\s\\<\\>]", " ");
		String title4 = title3.trim();
		return Util.toTitleCaseSimple(title4);
	}

	public static String cleanNbn(String nbn) {
		if (Util.isSpace(nbn))
			return "";
		// Runs of whitespace become "_" first, so the following \W+ pass keeps them; "Rock &
		// Roll!" becomes "Rock_&_Roll!", then "Rock__Roll", then "rock__roll".
		String nbn3 = nbn.replaceAll("\\s+", "_");
		String nbn4 = nbn3.replaceAll("\\W+", "");
		// Locale.ROOT keeps lower-casing independent of the device language.
		return nbn4.toLowerCase(Locale.ROOT);
	}

	public static String cleanExt(String ext) {
		if (Util.isSpace(ext))
			return "";
		return ext.toLowerCase(Locale.ROOT);
	}

	public static void exampleUse(String filename) {
		// Shows the pipeline cleanTitle then cleanNbn; both results are discarded.
		String naked = FileOps.cleanTitle(filename);
		String nbn = FileOps.cleanNbn(naked);
	}

	public static String cleanBasename (String basename) {
		if (basename == null)
			return "";

		String naked = removeExtensionDouble(basename);
		String ext = getExtensionDouble(basename);
		// "My Song.MP3" becomes "my_song.mp3". A double extension such as ".fff.xml" is kept as
		// one unit through cleanExt. A name without an extension gets no dot.
		return FileOps.cleanNbn (naked) + (ext.length() == 0 ? "" : "." + FileOps.cleanExt(ext));
	}

	public static String cleanFilename (String fn) {
		if (fn == null)
			return "";

		String path = dirname (fn);
		String basename = basename(fn);
		String basen2 = cleanBasename (basename);
		// A name without any slash is returned as just the cleaned basename; otherwise the
		// original directory part is kept unchanged and rejoined.
		return (lastSlash(fn) < 0) ? basen2 : glue (path, basen2);
	}

	public static String readTextStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			// Decodes as UTF-8 and appends "\n" after each line; the stream is not closed here and
			// a read error returns what was read so far.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while (true) {
				String nextLine = reader.readLine();
				if (nextLine == null)
					break;
				sb.append(nextLine);
				sb.append("\n");
			}
		}
		catch (IOException e) {
			;
		}
		return sb.toString();
	}

	public static ArrayList<String> readTextStreamToArray(InputStream is) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// Same line handling as readTextStream, but each line goes into the list without its
			// terminator.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while (true) {
				String nextLine = reader.readLine();
				if (nextLine == null)
					break;
				list.add(nextLine);
			}
		}
		catch (IOException e) {
			;
		}
		return list;
	}


	/**
	 * Result of running a shell command with runCommand
	 */
	public static class CmdResponse {
		// exit represents the result of the exec.  
		// 0 means success, anything else means fail.
		int exit;

		// lines represents the output of the command.
		ArrayList <String> lines;

		public CmdResponse () {
			this.exit = 0;
			this.lines = new ArrayList<String> ();
		}

		boolean isSuccess() {
			return (exit == 0);
		}

		boolean isFail() {
			return !isSuccess();
		}

		String getFirstLine () {
			if (lines.size() == 0)
				return "";
			return lines.get(0);
		}
	}

	public static CmdResponse runCommand (String command) {
		CmdResponse cr = new CmdResponse();

		Process p;
		try {
			// Runtime.exec(String) splits the command on whitespace, with no shell quoting or
			// pipes.
			p = Runtime.getRuntime().exec(command);
			// Standard output is drained fully before waiting, so a chatty process cannot block on
			// a full pipe; standard error is not read.
			cr.lines = readTextStreamToArray(p.getInputStream());
			cr.exit = p.waitFor();
		}
		catch (IOException e) {
			// The command could not be started: report a failure
			cr.exit = -1;
		}
		catch (InterruptedException e) {
			// The wait was cut short: report a failure
			cr.exit = -1;
		}

		return cr;
	}

	public static boolean makeWorldReadable (String fn) {
		File f = new File(fn);
		return f.setReadable(true, false);   // readable, not owner only
	}

	public static boolean isWorldReadable (String fn) {
		try {
			// Returns false where POSIX attributes are unsupported or the path cannot be read,
			// which makes ensureWorldReadable attempt the change.
			return Files.getPosixFilePermissions(Paths.get(fn)).contains(PosixFilePermission.OTHERS_READ);
		}
		catch (IOException | UnsupportedOperationException e) {
			return false;
		}
	}

	public static boolean ensureWorldReadable (String fn) {
		// Skips the change when everyone can already read the file.
		if (isWorldReadable(fn))
			return true;
		else
			return makeWorldReadable(fn);
	}

	// make a file rw by just about anyone

	public static boolean makeWorldAccessable (String path) {
		boolean bReturn = true;

		File file = new File(path);
		// Both changes are always attempted; the result is true only if both succeed.
		bReturn &= file.setReadable(true, false);
		bReturn &= file.setWritable(true, false);

		return bReturn;
	}

	// Return everything after the final period.
	public static String getExtensionSingle (String fn) {
		if (fn == null)
			return null;

		int iDot = fn.lastIndexOf(".");
		String s = "";
		// No dot gives ""; "a.tar.gz" gives "gz".
		if (iDot >= 0) {
			s = fn.substring(iDot+1);
		}
		return s;
	}

	// Remove everything from the final period on.
	public static String removeExtensionSingle (String fn) {
		if (fn == null)
			return null;

		int iDot = fn.lastIndexOf(".");
		String s = fn;
		if (iDot >= 0) {
			s = fn.substring(0, iDot);
		}
		return s;
	}



	public static String changeExtensionSingle (String fn, String ext) {
		// A dot is always added, so ("a", "md") and ("a.txt", "md") both give "a.md".
		return removeExtensionSingle(fn) + "." + ext;
	}

	public static boolean isExtensionSingle(String fn, String ext) {
		String ext2 = getExtensionSingle(fn);
		return Util.ceq(ext2, ext);
	}

	private final static Pattern xmlPat = Pattern.compile("\\.xml$", Pattern.CASE_INSENSITIVE);
	public static boolean hasXmlExtension(String fn) {
		// The match is anchored at the end and ignores case, so "A.XML" matches and "a.xml.bak"
		// does not.
		Matcher m = xmlPat.matcher(fn);
		return m.find();
	}

	// For a path like "1_year_of_laughs_disc_1.fff.xxd" returns "1_year_of_laughs_disc_1.fff"
	public static String nakedBasenameSingle (String foofn) {
		String bn = basename(foofn);
		return removeExtensionSingle(bn);
	}


	/*
	 * Returns the text after the last period, except that a trailing "xml"
	 * extension is returned together with the one before it (e.g. "fff.xml").
	 * A name whose only extension is "xml" yields "".
	 */

	public static String getExtensionDouble (String fn) {
		if (fn == null)
			return "";
		int k = fn.length()-1;
		int iDotCount = 0;
		String ext = "";
		// Scans from the end: "song.mp3" returns "mp3" at the first dot; "a.fff.xml" passes over
		// "xml", and the second dot returns "fff.xml"; "notes.xml" runs out of dots and returns
		// "".
		for ( ; k >= 0 ; k--) {
			char c = fn.charAt(k);
			if (c == '.') {
				ext = fn.substring(k+1, fn.length());
				iDotCount++;
				if (iDotCount != 1) {
					return ext;
				}
				if (!ext.equalsIgnoreCase("xml")) {
					return ext;
				}
			}
		}

		return "";
	}

	public static String removeExtensionDouble (String fn) {

		if (fn == null)
			return null;

		String ext = getExtensionDouble(fn);
		if (ext == null)
			return fn;
		if (ext.length() == 0)
			return fn;
		// Cuts the extension and its dot, so "a.fff.xml" (length 9, ext 7) keeps substring(0, 1),
		// giving "a"; "notes.xml" has an empty ext and stays unchanged.
		return fn.substring(0, fn.length() - ext.length()-1);
	}


	public static String changeExtensionDouble (String fn, String ext) {
		return removeExtensionDouble(fn) + "." + ext;
	}


	// For a path like "1_year_of_laughs_disc_1.fff.xml" returns "1_year_of_laughs_disc_1"
	public static String nakedBasenameDouble (String foofn) {
		String bn = basename(foofn);
		return removeExtensionDouble(bn);
	}

	// For a path like "2400AD Issue 1.xxd" returns "2400ad issue 1"
	// (lowercase without the extension)

	public static String composeKey (String foofn) {
		String bn = nakedBasenameDouble(foofn);
		// Lower-cases with the default locale, unlike cleanNbn and cleanExt, which use
		// Locale.ROOT.
		return bn.toLowerCase();
	}




	public static boolean isSlash(char c) {
		return (c == FORWARDSLASH || c == BACKSLASH);
	}

	public static char getUrlSlash () {
		return FORWARDSLASH;
	}



}
