package com.ibm.iDoctor.util.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Logging class to direct messages to file.  Can also redirect system.err if desired.<br><br>
 *
 * This class extends PrintStream.  The constructors are protected to prevent the user from
 * constructing Log and setting sysOut.  Instead user should use
 * on() method that creates then turns on.  Default on allows full redirection of system.err to file.
 *
 * <p><u>Functionality</u></p>
 * <ul>
 *    <li>System.err redirect to file.</li>
 *    <li>Output flushing</li>
 *    <li>Temporarily turning on/off logging</li>
 *    <li>Echo to another print stream</li>
 *    <ul><li>Some methods do not echo to the print stream</li></ul>
 * </ul>
 */
public class Log extends PrintStream {

   /** Format for dateFormatter */
   private static final String dateFormatString = "yyyy-MM-dd HH:mm:ss.SSS z ";  // NOTE: Spaces at end intentional

   /** Default date formatter */
   private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatString);

   /** Date formatter for local time */
   private static final SimpleDateFormat localDateFormatter = new SimpleDateFormat(dateFormatString);

   /** New line character(s) specific to system */
   private static final String nl = System.getProperty("line.separator");

   /** Temporary storage for fileOutputStream during construction */
   private static FileOutputStream tempFOS = null;

   /** Stack of open Log objects */
   private static final Stack<LogStat> logStats = new Stack<LogStat>();

   /** Indicates if logging is occurring */
   private static boolean logging = false;

   /** Indicates if class has been initialized */
   private static boolean initialized = init();

   // Static Methods ----------------------------------------------------------

   /**
    * This static constructor sets up the dateFormatter.
    * @return True once the class is initialized
    */
   private static boolean init() {

      // Set date formatter time zone
      dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

      // Initialized
      return !initialized;
   }

   // Members -----------------------------------------------------------------

   /** Instance of fileoutputstream passed to instance's super call */
   private FileOutputStream fileOutputStream = null;

   /** Print stream to be echoed to */
   private PrintStream printStream = null;

   /** Flag to echo or not */
   private boolean echo = false;

   /** New line flag */
   private boolean newLine = true;

   /**
    * Log constructor.
    * @param fileName Full path to logging file.
    * @param append Append to existing file.
    * @throws FileNotFoundException could not find or create file to append
    */
   protected Log(String fileName, boolean append) throws FileNotFoundException {
      // The file is always opened in append mode here; truncation for append == false happens
      // afterwards. The stream is parked in a static field because the super call cannot refer to
      // this.
      super(tempFOS = new FileOutputStream(fileName, true), true);

      // Cannot refer to this in super call so save fos temporarily
      // to allow storing to fileOutputStream here
      if (!append) {

         // Remove old log and create new file
         try {
            // Opening a second stream without append truncates the file to zero length, while the
            // first stream keeps writing at the end. If that fails, the old content is kept
            // silently.
            FileOutputStream fos = new FileOutputStream(fileName, false);
            fos.close();
         } catch (IOException ignore) {
         }
      }

      // Store fos
      fileOutputStream = tempFOS;
      // Clear the static field so this instance is the only holder of the stream.
      tempFOS = null;
   }

   /**
    * Log constructor with echo.
    * @param fileName Full path to logging file.
    * @param append Append to existing file.
    * @param printStream Echo copy to this print stream.
    * @throws FileNotFoundException could not find or create file to append
    */
   protected Log(String fileName, boolean append, PrintStream printStream) throws FileNotFoundException {
      this(fileName, append);
      this.printStream = printStream;
      // Echo is enabled only when there is a stream to echo to; a null stream gives a plain file
      // log.
      echo = (printStream != null);
   }

   @Override
   protected void finalize() throws Throwable {
      // Closes only the file stream, not the echo target, which may still be in use by another
      // log.
      logClose();
      super.finalize();
   }

   /**
    * Set up a new log file, turn logging on and redirect system.err to log file.
    * @param company Company name to store under in the temp dir
    * @param product Product name to store under in the temp dir (<company> / <product> / <logFileName>)
    * @param logFileName Name of log file in temp dir
    * @param append Append to existing file
    * @param header Header identifiying the log
    * @param logSystemErr True to log system.err
    * @param logSystemOut True to log system.out
    * @return Completed Log instance
    * @throws FileNotFoundException Could not locate log file
    */
   public static Log on(String company, String product, String logFileName
                      , boolean append, String header
                      , boolean logSystemErr, boolean logSystemOut) throws FileNotFoundException {
      setLogFile(company, product, logFileName, append, header, logSystemErr, logSystemOut);
      return on();
   }

   /**
    * Set up a new log file on the log stack.  Logging starts when on() is called.
    * @param company Company name to store under in the temp dir
    * @param product Product name to store under in the temp dir (<company> / <product> / <logFileName>)
    * @param logFileName Name of log file in temp dir
    * @param append Append to existing file
    * @param header Header identifiying the log
    * @param logSystemErr True to log system.err
    * @param logSystemOut True to log system.out
    * @return Log object created
    * @throws FileNotFoundException Could not locate log file
    */
   public static Log setLogFile(String company, String product, String logFileName
                              , boolean append, String header
                              , boolean logSystemErr, boolean logSystemOut) throws FileNotFoundException {

      // Setup log path
      String tempDirPath = new File(System.getProperty("java.io.tmpdir")).getPath() + File.separatorChar +
                            company + File.separatorChar +
                            product + File.separatorChar;
      File tempDir = new File(tempDirPath);
      // The result is ignored; if the directories cannot be made, the Log constructor below throws
      // FileNotFoundException.
      tempDir.mkdirs();

      // Print out path used
      String logFilePath = tempDirPath + logFileName;
      // This goes through whatever System.out currently is, so with a log already on it lands in
      // that log too.
      System.out.println("Log File set to: " + logFilePath);

      // Set log base
      PrintStream currentLog = null;
      try {
         // When another log is on the stack, the new base echoes into its base, so messages also
         // reach the outer log file. With an empty stack there is no echo.
         LogStat logStat = logStats.peek();
         currentLog = logStat.base;
      } catch (EmptyStackException ignore) {
      }

      // Create on log stack
      LogStat logStat = new LogStat();
      logStat.base = new Log(logFilePath, append, currentLog);

      // Log system.err
      if (logSystemErr) {
         // Wraps the current System.err, which may be an outer log's err. off() restores
         // System.err to this wrapper, not to the original stream.
         logStat.systemErr = new PrintStream(System.err);
         // Opened with append true so it does not truncate the file the base has just created;
         // base, err and out all write to the same file.
         logStat.err = new Log(logFilePath, true, logStat.systemErr);
      }
      // Log system.out
      if (logSystemOut) {
         logStat.systemOut = new PrintStream(System.out);
         logStat.out = new Log(logFilePath, true, logStat.systemOut);
      }
      logStat.header = header;
      logStats.push(logStat);
      return logStat.base;
   }

   /**
    * Turn logging back on and redirect system.err to log file.
    * @return base Log file established with
    */
   public static Log on() {

      // Turn on system.err, out and base
      try {
         // Only the top of the stack is turned on; with an empty stack nothing changes and null is
         // returned.
         LogStat logStat = logStats.peek();

         // Turn system.err and out to log file (which will be echoed)
         if (logStat.err != null) System.setErr(logStat.err);
         if (logStat.out != null) System.setOut(logStat.out);

         // Start log
         logStat.isLogging = true;
         logging = true;
         Date date = new Date();
         String startMsg = "Logging started at " + localDateFormatter.format(date) + ' ' + dateFormatter.format(date);
         if (logStat.header != null) startMsg = logStat.header + ": " + startMsg; // Set header
         // The leading newline leaves a blank line between sessions in an appended file.
         // rawPrintln adds another line break first if the base is mid-line.
         startMsg = "\n" + startMsg;
         logStat.base.rawPrintln(startMsg);
         return logStat.base;
      } catch (EmptyStackException ignore) {
      }
      return null;
   }

   /**
    * Turns logging off and turn system.out and err back.
    * @return Previous logging status
    */
   public static boolean off() {

      // Turn off logging
      boolean prevLogging = logging;
      LogStat logStat;
      // Does nothing unless on() ran, so repeated calls are harmless.
      if (logging) {
         logging = false;
         try {
            logStat = logStats.peek();
            logStat.isLogging = false;

            // End log
            Date date = new Date();
            String endMsg = "Logging ending at " + localDateFormatter.format(date) + ' ' + dateFormatter.format(date);
            if (logStat.header != null) endMsg = logStat.header + ": " + endMsg; // Set header
            endMsg = "\n" + endMsg;
            logStat.base.rawPrintln(endMsg);

            // Turn system.err and out back
            if (logStat.systemErr != null) System.setErr(logStat.systemErr);
            if (logStat.systemOut != null) System.setOut(logStat.systemOut);
         } catch (EmptyStackException ignore) {
         }
      }
      return prevLogging;
   }

   /**
    * Turn off last log, turns system.err back, and restore to one before.
    * @return Log restored to, or null if there is none
    */
   public static Log restore() {

      // Turn off log
      off();

      // Restore to last log
      LogStat  logStat = logStats.pop();
      // Uses logClose rather than close so the echo targets, which are the outer log and the
      // wrapped system streams, stay open.
      if (logStat != null) {
         logStat.base.logClose();
         if (logStat.err != null) logStat.err.logClose();
         if (logStat.out != null) logStat.out.logClose();
      }

      // Restore to last log
      try {
         logStat = logStats.peek();
         // System.err and out are left as off() set them, which is the stream wrapped when this
         // log was created.
         logging = logStat.isLogging;

         // Don't turn out and err back on, this may only be a temporary off
         // while another log is on
         return logStat.base;
      } catch (EmptyStackException e) {
         return null;
      }
   }

   /**
    * Indicates if logging is enabled.
    * @return True if logging is enabled.
    */
   public static boolean isEnabled() {
      return logging;
   }

   // Instance Methods --------------------------------------------------------

   /**
    * Flushes the stream, if any, and checks its error state.
    * @see java.io.PrintStream
    */
   @Override
   public boolean checkError() {
      if (echo) {
         // Non-short-circuit OR, so both streams are flushed and checked.
         return (super.checkError() | printStream.checkError());
      }
      return super.checkError();
   }

   /**
    * Close the echo stream and the log file.
    * @see java.io.PrintStream
    */
   @Override
   public void close() {
      // For a nested base this closes the outer log's base, because that is its echo target.
      if (echo) printStream.close();
      logClose();
   }

   /**
    * Close out fileOutputStream.
    * @see java.io.PrintStream
    */
   private void logClose() {
      if (fileOutputStream != null) {
         try {
            fileOutputStream.close();
         } catch (IOException e) {
            // do nothing
         }
         // Nulling makes later calls, such as from finalize, do nothing.
         fileOutputStream = null;
      }

   }

   /**
    * Flushes the echo stream and this stream.
    * @see java.io.PrintStream
    */
   @Override
   public void flush() {
      if (printStream != null) printStream.flush();
      super.flush();
   }

   /**
    * Print a string with new line.
    * @param x String to print
    */
   protected synchronized void rawPrintln(String x) {
      // If the last write left a partial line, end it without a time stamp.
      if (!newLine) rawPrint(nl);   // Do not reset newLine
      rawPrint(x);
      rawPrint(nl);
      newLine = true;
   }

   /**
    * Print a string with no time stamp.
    * @param x String to print
    */
   protected synchronized void rawPrint(String x) {
      // Uses the platform default charset and calls super.write directly, so no time stamp is
      // added.
      byte[] ba = x.getBytes();
      if (echo) printStream.write(ba, 0, ba.length);
      super.write(ba, 0, ba.length);
   }

   /**
    * Write the given bytes to the stream.  This method will time stamp a new line.
    * @param buf Array of bytes to write
    * @param off Offset into the buffer
    * @param len Length to print
    * @see java.io.FilterOutputStream
    */
   @Override
   public void write(byte[] buf, int off, int len) {
      // The echo stream gets the bytes without this log's time stamp; an echo target that is
      // itself a Log adds its own.
      if (echo) printStream.write(buf, off, len);
      // A stamp goes only before the whole buffer. Newlines inside the buffer get no stamp, and a
      // zero-length write at line start still prints one.
      if (newLine) {
         printDate();
      }
      super.write(buf, off, len);

      // Check last char
      if (len > 0 && buf[off + len - 1] == '\n') {
         newLine = true;
      }
   }

   /**
    * Writes the specified byte to this stream.  If the byte is a newline
    * character, the internal buffer is flushed.  If auto-flush is set,
    * all the buffers in this stream chain are flushed.<br>
    * Note: This method will intercept the <b>newline</b> byte every time,
    * so in the common case, {@link #print(String) print} or
    * {@link #println(String) println} methods should be used since these
    * will output whole strings of characters at a time, making extra
    * method calls only in the case that auto-flushing or a rare <b>newline</b>
    * character is present in the string.
    * @param b The byte to be written
    * @see java.io.PrintStream
    */
   @Override
   public void write(int b) {
      if (echo) {
         printStream.write(b);
      }
      if (newLine) {
         printDate();
      }
      super.write(b);
      // Tracked per byte, so the byte after a '\n' is stamped.
      newLine = (b == '\n');  // Set on \n
   }

   /**
    * Print date stamp.
    */
   protected synchronized void printDate() {
      // Always UTC, ending in a space that separates it from the message. The stamp is never
      // echoed.
      byte[] d = dateFormatter.format(new Date()).getBytes();
      super.write(d, 0, d.length);
      newLine = false;
   }

   /**
    * Inner class for storing log information in a recursive way.
    */
   private static class LogStat {
      /**
       * base is the log returned to callers, while err and out are the redirect targets for
       * System.err and System.out. systemErr and systemOut are restored by off(), and isLogging is
       * copied back into the static flag by restore().
       */
      public Log base = null;
      public Log err = null;
      public PrintStream systemErr = null;
      public Log out = null;
      public PrintStream systemOut = null;
      public String header = null;
      public boolean isLogging = false;

      public LogStat() {
      }
   }
}
