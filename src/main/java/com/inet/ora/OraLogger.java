package com.inet.ora;

import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * Writes the driver's messages to the log writer of the DriverManager, when one is set.
 */
class OraLogger {

  boolean isLogging() {
    return DriverManager.getLogWriter() != null;
  }

  void log( OraConnection conn, String msg ) {
    PrintWriter writer = DriverManager.getLogWriter();
    if( writer != null ) {
      writer.println( "OraConnection@" + Integer.toHexString( System.identityHashCode( conn ) ) + ": " + msg );
      writer.flush();
    }
  }

  void logException( Throwable ex ) {
    PrintWriter writer = DriverManager.getLogWriter();
    if( writer != null ) {
      ex.printStackTrace( writer );
      writer.flush();
    }
  }

}
