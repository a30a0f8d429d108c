package com.inet.ora;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import standin.OraStandIn;

/**
 * Starts the database stand-in in-process on a free loopback port and connects to it through
 * DriverManager.
 */
class TestServer {

  private static OraStandIn shared;

  /** the stand-in that the tests share, with an open-cursor limit of 50 */
  static synchronized OraStandIn shared() throws Exception {
    if( shared == null ) {
      shared = OraStandIn.start( 0, 50 );
    }
    return shared;
  }

  static Connection connect() throws Exception {
    return connect( shared() );
  }

  /** a connection as scott; keyValues are more connection properties */
  static Connection connect( OraStandIn server, String... keyValues ) throws Exception {
    Properties props = new Properties();
    props.setProperty( "user", "scott" );
    props.setProperty( "password", "tiger" );
    for( int i = 0; i < keyValues.length; i += 2 ) {
      props.setProperty( keyValues[i], keyValues[i + 1] );
    }
    return DriverManager.getConnection( "jdbc:ora://localhost:" + server.getPort() + "/orcl", props );
  }

}
