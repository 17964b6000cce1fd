/*
 * Keeps one shared logger that queues log entries and hands each one to a low-priority background
 * thread. That thread sends the entry as a UDP syslog line when syslog is on, writes it to logcat,
 * and, when file logging is on, appends it to a text file on external storage that rotates into up
 * to three numbered backups. LogServiceSetContext must run before anything is logged: it stores
 * the context and loads the seven switches from preferences. Until then, writeToLog drops every
 * entry. A counter that cycles through 1 to 9999 numbers each processed entry in both the syslog
 * and the file output.
 */
package com.renraro.swanmobile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import teltetix.TelteTixException;
import teltetix.Udpport;
import teltetix.UdpportDataInEvent;
import teltetix.UdpportErrorEvent;
import teltetix.UdpportEventListener;
import teltetix.UdpportReadyToSendEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LogService {	
	
	private Context mContext;

	private SharedPreferences prefs;
	
	/**
	 * Public static switches that other classes read directly before they log. Each one stays
	 * false until updateSettings copies preference values into it.
	 */
	public static boolean LOG_DEBUG = false;
	private static final boolean LOG_DEBUG_DEFAULT = false;
	public static boolean LOG_SYSLOG = false;
	private static final boolean LOG_SYSLOG_DEFAULT = false;
	public static boolean LOGGING_TO_FILE = false;
	private static final boolean LOGGING_TO_FILE_DEFAULT = false;
	public static boolean LOG_DEBUG_AH_TICK = false;
	private static final boolean LOG_DEBUG_AH_TICK_DEFAULT = false;
	public static boolean USE_SENSOR_MONITOR = false;
	private static final boolean USE_SENSOR_MONITOR_DEFAULT = false;
	public static boolean USE_PHONE_MONITOR = false;
	private static final boolean USE_PHONE_MONITOR_DEFAULT = false;
	public static boolean USE_MEMORY_MONITOR = false;
	private static final boolean USE_MEMORY_MONITOR_DEFAULT = false;
	
	private static final String FOLDERNAME = "SwanMobile";
	private static final String FILENAME = "logSwanMobile.txt";
	private static final String FILENAME1 = "logSwanMobile1.txt";
	private static final String FILENAME2 = "logSwanMobile2.txt";
	private static final String FILENAME3 = "logSwanMobile3.txt";

	 //32 MB
	private static final long MAX_FILESIZE = 1024*1024*32;

	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 3123;

	/**
	 * Built eagerly when the class loads, so the UDP port and its listener are set up before the
	 * first getInstance call returns.
	 */
	private static final LogService log = new LogService();

	public static LogService getInstance() {
		return log;
	}

	/**
	 * Reads seven preference booleans in a fixed order, and that order must match the array
	 * indices used in updateSettings. Also resets the entry counter, so numbering restarts at 1.
	 */
	public void LogServiceSetContext(Context context) {
		mContext = context;
		 
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		String globalKey = "settings_log_global_enabled";
		String syslogKey = "settings_syslog_enabled";
		String filelogKey = "settings_filelog_enabled";
		String ahLogKey = "settings_ahlog_enabled";
		String sensorLogKey = "settings_sensorlog_enabled";
		String phoneLogKey = "settings_phonelog_enabled";
		String mLogKey = "settings_memorylog_enabled";

		log_counter = 0;
		boolean[] logSettings = new boolean[7];
		// Get log settings from preferences and send back to the log service
		logSettings[0] = prefs.getBoolean(globalKey, LOG_DEBUG_DEFAULT);
		logSettings[1] = prefs.getBoolean(syslogKey, LOG_SYSLOG_DEFAULT);
		logSettings[2] = prefs.getBoolean(filelogKey, LOGGING_TO_FILE_DEFAULT);
		logSettings[3] = prefs.getBoolean(ahLogKey, LOG_DEBUG_AH_TICK_DEFAULT);
		logSettings[4] = prefs.getBoolean(sensorLogKey, USE_SENSOR_MONITOR_DEFAULT);
		logSettings[5] = prefs.getBoolean(phoneLogKey, USE_PHONE_MONITOR_DEFAULT);
		logSettings[6] = prefs.getBoolean(mLogKey, USE_MEMORY_MONITOR_DEFAULT);
		updateSettings(logSettings);
	}
	
	private writeLog m_writeLog;
	private String udpText;
	
	private int log_counter;
	private Udpport udp;
	private Runnable rTelteTix;

	/**
	 * SetupTelteTix must run first, because it creates both udp and rTelteTix, and rTelteTix is
	 * null before that call.
	 */
	private LogService() {
		SetupTelteTix();
		rTelteTix.run();
		m_writeLog = new writeLog();
	}
	
	/**
	 * Expects at least seven entries, mapped by position: debug, syslog, file, tick, sensor,
	 * phone, memory. A shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public synchronized void updateSettings(boolean[] data) {
		LOG_DEBUG = data[0];
		LOG_SYSLOG = data[1];
		LOGGING_TO_FILE = data[2];
		LOG_DEBUG_AH_TICK = data[3];
		USE_SENSOR_MONITOR = data[4];
		USE_PHONE_MONITOR = data[5];
		USE_MEMORY_MONITOR = data[6];
	}
	
	/**
	 * Entries are silently dropped when no context is set or write-storage permission is not
	 * granted, and this applies to the syslog and logcat output too. Each accepted entry starts
	 * exactly one thread, and that thread processes exactly one queued entry.
	 */
	public synchronized void writeToLog(String mtype, String mtag, String mtext) {
		
		if (mContext != null) {
			int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result == PackageManager.PERMISSION_GRANTED) {			
				logElement log = new logElement(mtype, mtag, mtext);
				m_writeLog.addLogData(log);
				Thread thread = new Thread(m_writeLog);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();			
			}
		}
	}
	
	/**
	 * Holds the pending entries. Appends and removals lock the LogService singleton, which is the
	 * same lock the synchronized LogService methods hold.
	 */
	private class writeLog implements Runnable {
		ArrayList<logElement> logData = new ArrayList<logElement>();

		writeLog() {
		
		}
		
		public void addLogData(logElement data) {
			synchronized(log){
				logData.add(data);
			}
		}
		/**
		 * Synchronized on this queue object, so the per-entry threads run one at a time. Each run
		 * takes the oldest entry, sends it to syslog and the log output, and then removes it.
		 */
		public synchronized void run() {

			log_counter++;

			// Wraps the counter so it stays within four digits. For example, 9999 is followed by
			// 10000, which becomes 1.
			if (log_counter == 10000)
				log_counter = 1;

			if(logData.size() > 0){
				if (LOG_SYSLOG) {
					synchronized(log){
						writeToSyslog(logData.get(0));
					}
				}
				synchronized(log){
					updateLog(logData.get(0));
				}
				synchronized(log){
					logData.remove(0);
				}
			}
		}
	} 
	
	private class logElement {
		String mtype;
		String mtag;
		String mtext;
		public logElement(String type, String tag, String text) {
			mtype = type;
			mtag = tag;
			mtext = text;
		}
	}

	/**
	 * Builds a syslog line in this form: priority, then "Mon dd hh:mm:ss.mmm yyyy", then the unit
	 * name, tag, and zero-padded counter, then the message. The line is sent as one UDP datagram.
	 * A TelteTixException from the port is logged to logcat and not rethrown.
	 */
	private void writeToSyslog(logElement e) {
		String mtext = e.mtext;
		String mtype = e.mtype;
		String mtag = e.mtag;
		
		try{
			final int year = Calendar.getInstance().get(Calendar.YEAR);
			String month = Calendar.getInstance().getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.US);
			final int day = Calendar.getInstance().get(Calendar.DATE);
			final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			final int minute = Calendar.getInstance().get(Calendar.MINUTE);
			final int second = Calendar.getInstance().get(Calendar.SECOND);
			final int millisecond = Calendar.getInstance().get(Calendar.MILLISECOND);
			
			String syslogtime = month + " " + String.format("%02d %02d:%02d:%02d.%03d %04d", day,hour,minute,second,millisecond,year);
			String syslogcount = String.format("%04d", log_counter);
			
			// Facility code: 1 (user level), Severity level: 7 (debug)
			// --> 1*8+7
			String syslogfacility = "";
			
			if (mtext == null) {
				mtext = "nothing";
				syslogfacility = "<15>";
			}
			if (mtype.equals("DEBUG"))
				syslogfacility = "<15>";
			// Priority 11 is facility 1 times 8 plus severity 3 (error). Types other than DEBUG or
			// ERROR with non-null text get an empty priority prefix.
			if (mtype.equals("ERROR"))
				syslogfacility = "<11>";
			
			if (!udp.isActive())
				udp.setActive(true);

			udp.setRemoteHost(prefs.getString("settings_syslog_ipadress", "127.0.0.1"));
			udp.setRemotePort(prefs.getInt("settings_syslog_port", 514));						

			// For example, counter 42, tag "SwanMobile" and type DEBUG produce "<15>" followed by
			// the time, the unit, then "SwanMobile: 0042-" and the message.
			udpText = syslogfacility + syslogtime + " " + prefs.getString("settings_unit_phone", "unknown") + " " + mtag + ": " + syslogcount + "-" + mtext;
			udp.send(udpText.getBytes());
		}
		catch(TelteTixException e1){
			Log.e("SwanMobile", "TelteTix UDP error in LogService: " + e1.toString());
		}
	}
	
	/**
	 * Prefixes the counter (7 becomes "0007 "), writes the text to logcat at the level given by
	 * the type, and appends it to the log file when file logging is on.
	 */
	private void updateLog(logElement e)		{
		String mtext = e.mtext;
		String mtype = e.mtype;
		String mtag = e.mtag;
		
		String syslogcount = String.format("%04d", log_counter);
		mtext = syslogcount + " " + mtext;
		
		if (mtext == null)
			mtext = "nothing";
		if (mtype.equals("DEBUG"))
			Log.d(mtag, mtext);
		if (mtype.equals("ERROR"))
			Log.e(mtag, mtext);

		if (LOGGING_TO_FILE) {
			// Heap figures are in MiB and are added only to the file line. For example, total 64
			// MiB with 16 MiB free is written as "Used heap: 48".
			if (USE_MEMORY_MONITOR) {
				//Log Mem
				Runtime mRt = Runtime.getRuntime();
				long maxMem = mRt.maxMemory()/(1024L*1024L);
				long usedMem = (mRt.totalMemory()-mRt.freeMemory())/(1024L*1024L);
				mtext += " - Used heap: " + Long.toString(usedMem,10) + " -- Max heap: " + Long.toString(maxMem,10);
			}
			if(isExternalStorageWritable()){
				// Create log structure
				File root;
				// From API 30, the folder goes under the public Documents directory. Before that,
				// it goes at the root of external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + FOLDERNAME);
				} else {
					root = new File(Environment.getExternalStorageDirectory() + "/" + FOLDERNAME);
				}				
				File logFile = new File(root, FILENAME);
				File logFile1 = new File(root, FILENAME1);
				File logFile2 = new File(root, FILENAME2);
				File logFile3 = new File(root, FILENAME3);
	
				File folder = new File(String.valueOf(root));
				if (!folder.exists()) {
			    	// make it, if it doesn't.
			        folder.mkdirs();
			    }
				
				if (!logFile.exists()) {
					try
					{
					    logFile.createNewFile(); 
					}					
				    catch (IOException e2)
					{
				        Log.e("SwanMobile", "Error creating log file");
				    }
				}
				try{
					final int year = Calendar.getInstance().get(Calendar.YEAR);
					final int month = Calendar.getInstance().get(Calendar.MONTH)+1;
					final int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					final int minute = Calendar.getInstance().get(Calendar.MINUTE);
					final int second = Calendar.getInstance().get(Calendar.SECOND);
					final int millisecond = Calendar.getInstance().get(Calendar.MILLISECOND);
					String date = String.format("%02d-%02d-%04d", day, month, year);
					String time = String.format("%02d:%02d:%02d:%03d", hour, minute, second, millisecond);
					//BufferedWriter for performance, true to set append to file flag
					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
					buf.append(date + "  " + time + " - " + mtext);
					buf.newLine();
					buf.close();
					// The size is checked after writing, so the main file can exceed 32 MB by up
					// to one line before it rotates.
					final long size = logFile.length();
					if (size > MAX_FILESIZE){
	    				// Rotation shifts file contents down one slot: main to 1, 1 to 2, 2 to 3.
	    				// When all three backups exist, the contents of backup 3 are overwritten.
	    				// The main file is deleted afterwards, and the next write recreates it
	    				// empty.
	    				if (logFile1.exists()) {
	    					if (!logFile2.exists()){
	    						try
	    						{
	    							logFile2.createNewFile();
	    							copy(logFile1,logFile2);
	    							copy(logFile,logFile1);
	    							logFile.delete();
	    						}
	    						catch (IOException e1)
	    						{
	    					        Log.e("SwanMobile", "Error creating/copying log file");
	    					    }
	    					}
	    					else if (!logFile3.exists()){
	    						try
	    						{
	    							logFile3.createNewFile();
	    							copy(logFile2,logFile3);
	    							copy(logFile1,logFile2);
	    							copy(logFile,logFile1);
	    							logFile.delete();
	    						}
	    						catch (IOException e1)
	    						{
	    					        Log.e("SwanMobile", "Error creating/copying log file");
	    					    }
	    					}
	    					else{
	    						try
	    						{
	    							copy(logFile2,logFile3);
	    							copy(logFile1,logFile2);
	    							copy(logFile,logFile1);
	    							logFile.delete();
	    						}
	    						catch (IOException e1)
	    						{
	    					        Log.e("SwanMobile", "Error creating/copying log file");
	    					    }
	    					}				    				
	    				}
	    				else{
	    					try
							{
								logFile1.createNewFile();
								copy(logFile,logFile1);
								logFile.delete();
							}
							catch (IOException e1)
							{
						        Log.e("SwanMobile", "Error creating/copying log file");
						    }
	    			  }
				  }
				}
				catch(IOException e3){
					Log.e("SwanMobile", "Error writing to log file");
				}
			}
		}
	}
	
	/**
	 * Replaces dst with a full copy of src through a channel transfer. IOExceptions raised inside
	 * the copy are logged here and not passed to the caller.
	 */
	private static void copy(File src, File dst) throws IOException {
		try{
			dst.delete();
			dst.createNewFile();
			
		    FileInputStream inStream = new FileInputStream(src);
		    FileOutputStream outStream = new FileOutputStream(dst);
		    FileChannel inChannel = inStream.getChannel();
		    FileChannel outChannel = outStream.getChannel();
		    inChannel.transferTo(0, inChannel.size(), outChannel);
		    inStream.close();
		    outStream.close();
		}catch(IOException e){
			Log.e("SwanMobile", "Error copying log files");
		}
	}
	
	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
	    // Only the MEDIA_MOUNTED state counts as writable. Read-only or absent storage skips the
	    // file output.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Creates the UDP port and sets its runtime license. It also defines a runnable that attaches
	 * a listener with empty handlers, and any exception while attaching it is ignored.
	 */
	private void SetupTelteTix() {
		udp = new Udpport();

		udp.setRuntimeLicense("YOUR_TELTETIX_RUNTIME_LICENSE");

		rTelteTix = new Runnable() {
			@Override
			public void run() {
				try {
					// Add UdpportEventListener object to class
					udp.addUdpportEventListener(new UdpportEventListener() {

						@Override
						public void readyToSend(UdpportReadyToSendEvent arg0) {
						}

						@Override
						public void error(UdpportErrorEvent arg0) {
						}		

						@Override
						public void dataIn(UdpportDataInEvent arg0) {
						}
					});
				} catch (Exception e) {
				}
			}
		};
	}	
}
