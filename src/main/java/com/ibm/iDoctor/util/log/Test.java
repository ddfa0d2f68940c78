/*
 * Drives Log through a full cycle: it opens one log that redirects System.err and System.out to a
 * temp-dir file, nests a second log, toggles it off and on, restores the first, writes through
 * many PrintStream methods, then turns logging off.
 */
package com.ibm.iDoctor.util.log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test class for Log.
 */
public class Test {

   /**
    * Entry point.
    * @param args (not used)
    */
   public static void main(String[] args) {
      Log log1 = null;
      Log log2 = null;

      System.err.println("Test1");
      try {
         log1 = Log.on("ExampleCo", "iDoctor", "LogTest.log", false, "Logging Test", true, true);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      }

      System.err.println("Test2");
      System.err.print("Test3 ");
      System.err.println("Test4");
      System.err.println("Println(s)");
      try {
         // Pushes a second log whose base echoes to log1's base; System.err now wraps log1's err
         // stream.
         log2 = Log.on("ExampleCo", "iDoctor", "LogTest2.log", false, "Logging Test2", true, true);
      } catch (FileNotFoundException e1) {
         e1.printStackTrace();
      }
      System.err.print("Print(s)");
      Log.off();
      // With logging off, direct writes still reach log2's file and are echoed to log1's base.
      log2.println("Logging outside of system.err");
      Log.on();
      System.err.append('c');
      System.err.append("Characters", 1, 4);
      System.err.append("Characters");
      // restore() calls off(), which resets System.err to the stream saved when log2 started, so
      // later writes still reach log1's file.
      Log.restore();
      System.err.checkError();
      System.err.println(1);
      System.err.format("%s", "String");
      System.err.println(true);
      System.err.println(1l);
      System.err.println(log1);
      try {
         System.err.write("byte array".getBytes());
      } catch (IOException e) {
         e.printStackTrace();
      }
      System.err.println();
      System.out.println("Message to sysout");
      System.err.write("Byte array".getBytes(), 0, 4);
      System.err.println("Mid print \n crlf");
      System.err.write('0');
      System.err.println();
      Log.off();
      System.err.println("Test5");
      System.out.println("System.out only.");

   }

}
