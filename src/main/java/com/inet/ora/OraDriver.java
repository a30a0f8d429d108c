package com.inet.ora;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs of the form jdbc:ora://HOST:PORT/SERVICE. The connection properties
 * user and password are used for the logon; maxStatements and maxIdleTime (ms) set the statement
 * cursor cache.
 */
public class OraDriver implements Driver {

  static final String URL_PREFIX = "jdbc:ora://";

  static {
    try {
      // A failed registration becomes ExceptionInInitializerError, so the class itself fails to
      // load.
      DriverManager.registerDriver( new OraDriver() );
    } catch( SQLException ex ) {
      throw new ExceptionInInitializerError( ex );
    }
  }

  public Connection connect( String url, Properties info ) throws SQLException {
    if( !acceptsURL( url ) ) {
      // Returning null instead of throwing lets DriverManager go on to other drivers for a URL
      // this driver does not accept.
      return null;
    }
    String hostPort = url.substring( URL_PREFIX.length() );
    // The caller's Properties are copied, so adding service below leaves them unchanged.
    Properties props = new Properties();
    if( info != null ) {
      props.putAll( info );
    }
    int slash = hostPort.indexOf( '/' );
    if( slash >= 0 ) {
      props.setProperty( "service", hostPort.substring( slash + 1 ) );
      hostPort = hostPort.substring( 0, slash );
    }
    // Only the text after the last colon is the port: "db:1522/sales" gives service sales, host db
    // and port 1522, while "db" alone gives port 1521.
    int colon = hostPort.lastIndexOf( ':' );
    try {
      int port = colon < 0 ? 1521 : Integer.parseInt( hostPort.substring( colon + 1 ) );
      return new OraConnection( colon < 0 ? hostPort : hostPort.substring( 0, colon ), port, props );
    } catch( NumberFormatException ex ) {
      // A port such as "abc" fails parseInt and is reported as an SQLException that quotes the
      // full URL.
      throw createException( "Invalid port in URL. <" + url + ">" );
    }
  }

  public boolean acceptsURL( String url ) {
    return url != null && url.startsWith( URL_PREFIX );
  }

  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException( "getParentLogger" );
  }

  static SQLException createException( String msg ) {
    return new SQLException( msg );
  }

  static SQLException createStateException( OraConnection conn, String msg, String sqlState ) {
    return new SQLException( msg, sqlState );
  }

  /**
   * An SQLException is returned as it is; any other Throwable is wrapped.
   */
  static SQLException wrapException( Throwable ex ) {
    if( ex instanceof SQLException ) {
      return (SQLException)ex;
    }
    SQLException sqlEx = new SQLException( ex.toString() );
    // The original Throwable stays reachable through getCause.
    sqlEx.initCause( ex );
    return sqlEx;
  }

}
