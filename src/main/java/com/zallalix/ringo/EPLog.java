/*
 * Wraps android.util.Log so errors and warnings reach logcat under a "Ringo: " prefix, while debug
 * and info calls are dropped and return 0. Messages from three specific tags are also appended,
 * with a timestamp, to RingoLog.txt in the app's internal files directory. setLogFilePath must set
 * that directory before any file logging happens. The file is cut back to its tail once it grows
 * past 75000 bytes. sendLogFiles copies a logcat dump and that file, with app, platform and
 * preference details, into external storage and offers both to an email app, while blockingExec
 * runs a shell command and waits for its exit code.
 */
package com.zallalix.ringo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EPLog {
	private static final String logPrefix = "Ringo: ";
	
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Number of file writes between length checks in truncateLogFileIfNeeded; the check runs on
	 * the first write and then on every 50th.
	 */
	private static final int WRITES_BEFORE_LOG_FILE_LENGTH_CHECK = 50;
	/**
	 * Size in bytes above which the log file is cut back to its last 50000 bytes.
	 */
	private static final int MAX_LOG_FILE_LENGTH = 75000;
	private static final String sLogFileName="RingoLog.txt";
	private static final String sTempLogFileName="TempRingoLog.txt";
	private static final String sLogCatFileName="LogCat.txt";
	private static final String sTempLogCatFileName="TempLogCat.txt";
	private static final String TAG = "EPLog";
	
	/**
	 * Null until setLogFilePath runs; while null, file logging and truncation return at once and
	 * no raw log counts as present.
	 */
	private static File sLogFileDir = null;
	/**
	 * Counts writes since the last length check; 0 means no check has happened yet, which forces
	 * one on the first write.
	 */
	private static int sWritesSinceLogFileLengthCheck=0;
	
	public static void setLogFilePath(Context con) {
		sLogFileDir = con.getFilesDir();
	}
	
	/**
	 * Debug output is discarded in both overloads: nothing reaches logcat or the file, and 0 is
	 * returned.
	 */
	public static int d(String tag, String msg, Throwable tr) {
		return 0;
	}
	
	public static int d(String tag, String msg) {
		return 0;
	}
	
	/**
	 * Errors go to the file first, for the watched tags only, and then to logcat, returning
	 * Log.e's result.
	 */
	public static int e(String tag, String msg, Throwable tr) {
		LogToFileDependingOnTag(tag, msg);
		return Log.e(logPrefix+tag,msg,tr);
	}
	
	public static int e(String tag, String msg) {
		LogToFileDependingOnTag(tag, msg);
		return Log.e(logPrefix+tag,msg);
	}
	
	/**
	 * Info output is discarded in both overloads, like debug, returning 0.
	 */
	public static int i( String tag, String msg, Throwable tr) {
		return 0;
	}
	
	public static int i(String tag, String msg) {
		return 0;
	}
	
	public static int w(String tag, String msg) {
		LogToFileDependingOnTag(tag, msg);
		return Log.w(logPrefix+tag,msg);
	}
	/**
	 * Only these three exact tags are written to the file; any other tag goes to logcat alone. A
	 * null tag throws NullPointerException at the first equals.
	 */
	private static void LogToFileDependingOnTag( String tag, String msg) {
		if (tag.equals("MediaWatchdogService") ||
				tag.equals( "com.zallalix.ringo.MediaUsageTable") ||
				tag.equals("UtilsLosingTones")
				) {
			// Truncation runs before the append so the new line lands in the already trimmed file.
			truncateLogFileIfNeeded();
			writeMsgToLog(msg);
		}
	}
	
	private static void truncateLogFileIfNeeded() {
		if (sLogFileDir == null) return;
		
		// Checking the file length is time consuming - do it only every 50 lines.
		if (sWritesSinceLogFileLengthCheck==0 ||
				sWritesSinceLogFileLengthCheck>=WRITES_BEFORE_LOG_FILE_LENGTH_CHECK ) {
			// Resetting to 1 rather than 0 spaces the checks 50 calls apart: calls that find 1 to
			// 49 increment the counter, and the call that finds 50 checks again.
			sWritesSinceLogFileLengthCheck=1;
			File oldLog = new File(sLogFileDir,sLogFileName);
			if (oldLog.exists()) {
				long len = oldLog.length();
				// Example: an 80000-byte log exceeds 75000, so 30000 bytes are skipped and the
				// last 50000 are copied to the temp file.
				if (len>MAX_LOG_FILE_LENGTH) {
					// We're rewriting the entire file, which is a lot of I/O, but it only happens very rarely.
					File newLog = new File(sLogFileDir,sTempLogFileName);
					try	(InputStream in = new FileInputStream(oldLog);
							OutputStream out = new FileOutputStream(newLog)) {
						
						// skip past all but last 50K
						in.skip(len-50000);
					
						// The copy is byte-wise, so the kept tail can begin part-way through a
						// line.
						byte[] buf = new byte[BUFFER_SIZE];
						int count;
						while ((count = in.read(buf, 0, buf.length)) != -1) {
							out.write(buf, 0, count);
						}
	
						in.close();
						out.flush();
						out.close();
						
						// The temp copy replaces the original by deleting RingoLog.txt and
						// renaming the copy to that name.
						oldLog.delete();
						newLog.renameTo(oldLog);
					}
					catch (FileNotFoundException ex)
					{
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		else {
			sWritesSinceLogFileLengthCheck++;
		}
	}
	
	/**
	 * Opens the log in append mode for each message and writes one line: timestamp, " - ",
	 * message, then CRLF. An IOException is swallowed, leaving the caller unaffected.
	 */
	private static void writeMsgToLog(String msg) {
		if (sLogFileDir == null) return;
		
		File logFile = new File(sLogFileDir,sLogFileName);
		try (FileWriter fw = new FileWriter(logFile,true)) {
			
    		// java.sql.Date extends java.util.Date, so the formatter still prints the time of day
    		// down to milliseconds.
    		Date d = new Date(System.currentTimeMillis());
    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.getDefault());
    		String dateStr = format.format(d);

			String str = String.format("%s - %s\r\n", dateStr, msg);
			fw.write(str);
		
			fw.flush();
		} catch (IOException e1) {
		}
	}
	
	/**
	 * Reports whether RingoLog.txt exists in the internal directory; false when setLogFilePath was
	 * never called.
	 */
	public static boolean mediaWatchdogLogPresent() {
		boolean result = false;
		
		if (sLogFileDir!=null && new File(sLogFileDir,sLogFileName).exists()) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Dumps the logcat buffer (-d exits after dumping, -v time adds timestamps) into a temp file
	 * in the external files directory, hands it to Utils.copyFileEnd with a limit of 1048576 bytes
	 * (1 MiB) to make LogCat.txt, then deletes the temp file. Returns null when there is no
	 * external directory or the temp file can't be created; after a failed logcat run it still
	 * returns the LogCat.txt File.
	 */
	static File copyLogcatToSDCard(Context con) {
		File outputFile = null;

		File outDir = Utils.getExternalFilesDir(con,null);
		
		if (outDir != null) {
			File logCatTempLog = new File(outDir,sTempLogCatFileName);
			try {logCatTempLog.createNewFile(); } catch (IOException e) {return outputFile;}
			FileOutputStream out = null;
			
			BufferedReader reader = null;
	        try {
	            String command = "logcat -v time -d";
	            
	        	out = new FileOutputStream(logCatTempLog);	
	
	            Runtime rt = Runtime.getRuntime();
	            Process proc = rt.exec(command);
	            reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	
	            String line;
	            String eol = System.getProperty("line.separator"); 
	            
	            // readLine strips line endings, so each line is re-terminated with the platform
	            // line separator.
	            while ((line = reader.readLine()) != null) { 
	               out.write(line.getBytes());
	               out.write(eol.getBytes());
	            }
	            proc.destroy();
	            

	        } catch (IOException e) {
	        	
	        } finally {
	        	if (reader != null) {
	            	try
	            	{
						reader.close();
	            	}
	            	catch (IOException ex)
	            	{
	            	}
	            }
	        	if (out != null) {
	        		try
	        		{
	        			out.close();
	        		}
	        		catch (IOException ex)
	        		{
	        		}
	        	}
	        }

	        outputFile = new File(outDir,sLogCatFileName);
			Utils.copyFileEnd(logCatTempLog, outputFile, 1048576L);
			logCatTempLog.delete();
		}
		
		return outputFile;
	}
	
	/**
	 * Drains the child's stderr and stdout on two StreamGobbler threads so it can't stall on a
	 * full pipe while waitFor blocks. Returns the exit code, or -1 when starting or waiting fails
	 * with any Throwable.
	 */
	public static int blockingExec(String command) {
		  int exitVal;
		  try {
		    Runtime rt = Runtime.getRuntime();
		    Process proc = rt.exec(command);
	
		    // any error message?
		    StreamGobbler errorGobbler = new 
		      StreamGobbler(proc.getErrorStream(), "ERROR");            
	
		    // any output?
		    StreamGobbler outputGobbler = new 
		        StreamGobbler(proc.getInputStream(), "OUTPUT");
	                
		    // kick them off
		    errorGobbler.start();
		    outputGobbler.start();
	                                    
		    // wait for the process to finish
		    exitVal = proc.waitFor();
		    System.out.println("Process exitValue: " + exitVal);      
	
		  } 
		  catch (Throwable t) {
			  t.printStackTrace();
			  exitVal = -1;
		  }
		  return exitVal;
		}
	
	 /**
	  * Thread that reads a stream line by line until end of stream and prints each line to
	  * System.out behind its type label, e.g. "OUTPUT>" plus the line.
	  */
	 static class StreamGobbler extends Thread
	 {
	        InputStream is;
	        String type;
	        
	        StreamGobbler(InputStream is, String type)
	        {
	            this.is = is;
	            this.type = type;
	        }
	        
	        @Override
	        public void run()
	        {
	            try
	            {
	                InputStreamReader isr = new InputStreamReader(is);
	                BufferedReader br = new BufferedReader(isr);
	                String line=null;
	                while ( (line = br.readLine()) != null)
	                    System.out.println(type + ">" + line);    
	                } catch (IOException ioe)
	                  {
	                    ioe.printStackTrace();  
	                  }
	    }
	 }
	
	/**
	 * Writes RingoLog.txt to the external files directory. It holds a header (package name,
	 * version and build, platform description, installed SMS apps, preference dump, history)
	 * followed by the raw log bytes. Returns null when there is no external directory or any step
	 * throws, and a partly written file can then remain.
	 */
	static File copyMediaLogToSDCard(Context con, File rawLog) {
		File outputFile = null;
		
		File outDir = Utils.getExternalFilesDir(con,null);
		
		if (outDir != null) {
			outputFile = new File(outDir,sLogFileName);
				try (InputStream in = new FileInputStream(rawLog);
						OutputStream out = new FileOutputStream(outputFile))
				{
					
					String versionString = con.getPackageName() + " Version " + Prefs.getVersionName(con) + " (build " + Prefs.getBuildNumber(con) + ") \r\n";
					
					out.write(versionString.getBytes());
					
					String platformString = Utils.getPlatformDescription(con).toString();
					
					out.write(platformString.getBytes());
					
					String installedSmsAppsString = Utils.installedSmsApps(con);
					out.write(installedSmsAppsString.getBytes());
					
					String prefsString = Prefs.logPrefsString(con);
					out.write(prefsString.getBytes());
					
					String history = "\nHistory: " + Prefs.mHistory.getHistoryText()+"\n\n" ;
					out.write(history.getBytes());
					
					// The raw log goes after the header as plain bytes, so its CRLF line ends are
					// kept.
					byte[] buf = new byte[BUFFER_SIZE];
					int count;
					while ((count = in.read(buf, 0, buf.length)) != -1) {
						out.write(buf, 0, count);
					}
	
					in.close();
					out.flush();
					out.close();
				}
				catch (FileNotFoundException ex)
				{
					outputFile = null;
				}
				catch (Exception ex)
				{
					outputFile = null;
				}
			}
		
		return outputFile;
	}

	 /**
	  * Attachments are built first: a logcat copy is always attempted, a media log copy only if
	  * RingoLog.txt exists internally. The problem text becomes the email body, and the copies go
	  * into EXTRA_STREAM as file URIs, logcat first. A null copy is left out, so the list can be
	  * empty.
	  */
	 public static void sendLogFiles(Context con, String problem ) {

		File logFileToAttach = null;
		File rawLogFilePresent = null;
		
		File logCatLog = copyLogcatToSDCard(con);
		
		boolean rawLogPresent = false;

		if (sLogFileDir!=null) {
			rawLogFilePresent = new File(sLogFileDir,sLogFileName);
			if (rawLogFilePresent.exists()) {
				rawLogPresent = true;
			}
		}
		if (rawLogPresent) {
			logFileToAttach = copyMediaLogToSDCard(con, rawLogFilePresent);
		}

		 Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE); 
		 i.setType("text/plain"); 
		 i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		 i.putExtra(Intent.EXTRA_SUBJECT, "Ringo Lite Tone Log"); 
		 i.putExtra(Intent.EXTRA_TEXT, problem);
		 
		 ArrayList<Uri> uris = new ArrayList<Uri>();
		 
		 if (logCatLog != null) {
			 uris.add(Uri.fromFile(logCatLog));
		 }
		 
		 if (logFileToAttach != null) {
			 uris.add(Uri.fromFile(logFileToAttach));
		}
		 
		 i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			 
  		// When no activity handles ACTION_SEND_MULTIPLE, a short toast is shown instead of letting
  		// the exception escape.
  		try {
  			con.startActivity(i);
  		} catch (ActivityNotFoundException ex) {
  			Toast.makeText(con, 
  					"There are no email clients installed.", 
  					Toast.LENGTH_SHORT).show();
  		}

	 }
}
