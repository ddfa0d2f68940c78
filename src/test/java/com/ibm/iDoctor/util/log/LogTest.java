package com.ibm.iDoctor.util.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.EmptyStackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of Log through its public calls.
 */
public class LogTest {

   /** UTC time stamp at the start of a line */
   private static final String STAMP = "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} UTC ";

   /** Company folder used by the tests */
   private static final String COMPANY = "LogTestCo";

   /** Product folder used by the tests */
   private static final String PRODUCT = "tests";

   /** System.err and System.out found before each test */
   private PrintStream savedErr, savedOut;

   /** Console that System.err and System.out echo to during a test */
   private ByteArrayOutputStream console = new ByteArrayOutputStream();

   /**
    * Catch the console for the test and remove old log files.
    */
   @Before
   public void catchConsole() {
      savedErr = System.err;
      savedOut = System.out;
      // Both streams point at the console before any Log takes them, so echoed output and streams
      // handed back land in one buffer.
      System.setErr(new PrintStream(console, true));
      System.setOut(new PrintStream(console, true));

      // No log file of an earlier run
      File[] old = file(COMPANY, PRODUCT, "").listFiles();
      // Clear files from earlier runs so append and contains checks see only this run; listFiles()
      // gives null when the folder does not exist yet.
      if (old != null) for (File f : old) f.delete();
   }

   /**
    * Restore every log left on the stack and the console found before.
    */
   @After
   public void restoreAll() {
      // Drain every Log the test left on the stack so none leaks into the next test; restore()
      // returns null when it pops the last one and throws EmptyStackException only once the stack
      // is empty.
      try {
         while (true) Log.restore();
      } catch (EmptyStackException done) {
      }
      // Logs are restored first, because each hands back the stream it took; setting the saved
      // streams earlier would let those hand-backs overwrite them.
      System.setErr(savedErr);
      System.setOut(savedOut);
   }

   /**
    * Locate a log file in the temp dir.
    * @param company Company folder
    * @param product Product folder
    * @param name Log file name
    * @return The file
    */
   private static File file(String company, String product, String name) {
      // Logs live at tmpdir/company/product/name.
      return new File(System.getProperty("java.io.tmpdir"), company + File.separator + product + File.separator + name);
   }

   /**
    * Read a log file of the tests.
    * @param company Company folder
    * @param product Product folder
    * @param name Log file name
    * @return Text of the file
    * @throws IOException File could not be read
    */
   private static String read(String company, String product, String name) throws IOException {
      return new String(Files.readAllBytes(file(company, product, name).toPath()));
   }

   /**
    * Log.on(...) makes the file in the temp dir, starts it and takes System.err.
    */
   @Test
   public void onLogsSystemErrWithUtcStamps() throws IOException {
      Log.on(COMPANY, PRODUCT, "on.log", false, "On test", true, false);
      System.err.println("first err line");
      // A line written in two pieces must get one stamp, at its start only.
      System.err.print("second ");
      System.err.println("err line");
      String text = read(COMPANY, PRODUCT, "on.log");
      assertTrue(text, text.contains("On test: Logging started at"));
      // (?sm) lets .* span lines and ^ match at each line start; \R takes any line break.
      assertTrue(text, text.matches("(?sm).*" + STAMP + "first err line\\R.*"));
      assertTrue(text, text.matches("(?sm).*" + STAMP + "second err line\\R.*"));
      assertTrue(Log.isEnabled());
      assertTrue(console.toString().contains("first err line"));
   }

   /**
    * Log.setLogFile(...) waits for Log.on(), which then takes System.out.
    */
   @Test
   public void setLogFileWaitsForOn() throws IOException {
      Log log = Log.setLogFile(COMPANY, PRODUCT, "set.log", false, "Set test", false, true);
      assertFalse(Log.isEnabled());
      // The file exists once setLogFile returns, or read would throw, but it holds no start line
      // until on().
      assertFalse(read(COMPANY, PRODUCT, "set.log").contains("Logging started"));
      assertSame(log, Log.on());
      System.out.println("out line");
      String text = read(COMPANY, PRODUCT, "set.log");
      assertTrue(text, text.contains("Set test: Logging started at"));
      assertTrue(text, text.matches("(?sm).*" + STAMP + "out line\\R.*"));
   }

   /**
    * Log.off() ends the log and hands System.err back; Log.on() resumes it.
    */
   @Test
   public void offHandsBackAndOnResumes() throws IOException {
      Log log = Log.on(COMPANY, PRODUCT, "off.log", false, null, true, false);
      assertTrue(Log.off());
      // A second off() reports false, since the log is already off.
      assertFalse(Log.off());
      System.err.println("while off");
      assertTrue(read(COMPANY, PRODUCT, "off.log").contains("Logging ending at"));
      assertSame(log, Log.on());
      System.err.println("resumed");
      String text = read(COMPANY, PRODUCT, "off.log");
      // Lines written while off go to the handed-back stream, not the file.
      assertFalse(text, text.contains("while off"));
      assertTrue(text, text.contains("resumed"));
   }

   /**
    * A nested log echoes into the first; Log.restore() goes back to the first.
    */
   @Test
   public void nestedLogsRestore() throws IOException {
      Log outer = Log.on(COMPANY, PRODUCT, "outer.log", false, null, true, false);
      Log inner = Log.on(COMPANY, PRODUCT, "inner.log", false, null, true, false);
      System.err.println("inner err");
      inner.println("inner direct");
      assertSame(outer, Log.restore());
      assertTrue(Log.isEnabled());
      System.err.println("outer err");
      String innerText = read(COMPANY, PRODUCT, "inner.log");
      String outerText = read(COMPANY, PRODUCT, "outer.log");
      assertTrue(innerText, innerText.contains("inner err") && innerText.contains("inner direct"));
      assertFalse(innerText, innerText.contains("outer err"));
      // The inner log echoes both redirected and direct writes into the outer one.
      assertTrue(outerText, outerText.contains("inner err") && outerText.contains("inner direct"));
      assertTrue(outerText, outerText.contains("outer err"));
      // Restoring the last log returns null and leaves logging disabled.
      assertNull(Log.restore());
      assertFalse(Log.isEnabled());
   }

   /**
    * append true keeps the file's earlier lines, false starts it anew.
    */
   @Test
   public void appendKeepsOrRestarts() throws IOException {
      Log.on(COMPANY, PRODUCT, "append.log", false, null, false, false).println("earlier");
      // Each on() is paired with a restore() so only one log is on the stack at a time.
      Log.restore();
      Log.on(COMPANY, PRODUCT, "append.log", true, null, false, false);
      assertTrue(read(COMPANY, PRODUCT, "append.log").contains("earlier"));
      Log.restore();
      Log.on(COMPANY, PRODUCT, "append.log", false, null, false, false);
      assertFalse(read(COMPANY, PRODUCT, "append.log").contains("earlier"));
   }

   /**
    * Writing to a Log directly stamps each new line; a closed Log reports an error.
    */
   @Test
   public void directWritesStampLines() throws IOException {
      Log log = Log.on(COMPANY, PRODUCT, "direct.log", false, null, false, false);
      log.print("pr");
      log.write('i');
      // The bytes end the line, so "pr", 'i' and "nt" form one stamped line, "print".
      log.write("nt\n".getBytes(), 0, 3);
      log.format("%s%n", "formatted");
      log.append("app").append('e').append("nded\n");
      String text = read(COMPANY, PRODUCT, "direct.log");
      assertTrue(text, text.matches("(?sm).*" + STAMP + "print\\R" + STAMP + "formatted\\R"
                                     + STAMP + "appended\\R.*"));
      assertFalse(log.checkError());
      log.close();
      // A closed PrintStream sets its error flag instead of throwing.
      log.println("after close");
      assertTrue(log.checkError());
   }

   /**
    * The program Test leaves both of its log files.
    */
   @Test
   public void testProgramWritesBothFiles() throws IOException {
      // Delete first so the checks cannot pass on an earlier run's files.
      file("ExampleCo", "iDoctor", "LogTest.log").delete();
      file("ExampleCo", "iDoctor", "LogTest2.log").delete();
      com.ibm.iDoctor.util.log.Test.main(new String[0]);
      assertTrue(read("ExampleCo", "iDoctor", "LogTest2.log").contains("Logging outside of system.err"));
      assertTrue(read("ExampleCo", "iDoctor", "LogTest.log").contains("Message to sysout"));
   }

   /**
    * Log.on() with no log returns null; a folder that cannot be made pushes nothing.
    */
   @Test
   public void errorPaths() throws IOException {
      assertNull(Log.on());
      File plain = new File(System.getProperty("java.io.tmpdir"), "LogTestPlainFile");
      // A plain file where the company folder belongs keeps the folder from being made.
      plain.createNewFile();
      try {
         Log.on("LogTestPlainFile", PRODUCT, "none.log", false, null, true, true);
         fail("FileNotFoundException expected");
      } catch (FileNotFoundException expected) {
      }
      // The failed on() pushed nothing, so there is still no log to resume.
      assertNull(Log.on());
   }
}
