/*
 * Tests the driver's statement cursor cache against an OraStandIn server that allows five open
 * cursors per session and is shared by this class's tests. One test counts server parses and reads
 * the DriverManager log to see a repeated prepare served from the pool and the pool emptied after
 * DDL. Another runs twenty prepared statements and twenty never-closed plain statements under
 * maxStatements 4, so the open cursors must stay within the limit. The last checks that cursors
 * left idle past maxIdleTime get closed.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OraStandIn;

/**
 * The statement cursor cache, against a stand-in that allows five open cursors per session.
 */
class CursorCacheTest {

  private static OraStandIn server;

  @BeforeAll
  static void start() throws Exception {
    server = OraStandIn.start( 0, 5 );
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void preparedCursorsComeFromThePreparePool() throws Exception {
    StringWriter log = new StringWriter();
    // The log writer is installed for the whole connection and removed in finally, so that later
    // tests do not write into it.
    DriverManager.setLogWriter( new PrintWriter( log ) );
    try( Connection conn = TestServer.connect( server ) ) {
      conn.createStatement().execute( "create table cached( id number(10) )" );
      int parses = server.parses();
      for( int i = 0; i < 2; i++ ) {
        PreparedStatement ps = conn.prepareStatement( "select id from cached where id = ?" );
        ps.setInt( 1, i );
        ps.executeQuery().next();
        ps.close();
      }
      // Two prepares of identical SQL add only one parse, because the second reuses the parsed
      // cursor.
      assertEquals( 1, server.parses() - parses );
      assertTrue( log.toString().contains( " get from the prepare pool" ), log.toString() );
      // Changing the table makes the cached cursors stale, and the log should show the pool being
      // cleared.
      conn.createStatement().execute( "alter table cached add name varchar2(10)" );
      assertTrue( log.toString().contains( "PreparedStatement pool is cleared." ), log.toString() );
      conn.createStatement().execute( "drop table cached" );
    } finally {
      DriverManager.setLogWriter( null );
    }
    // Once the connection is closed, no cursor of the session may remain open on the server.
    assertEquals( 0, server.openCursors() );
  }

  @Test
  void closedAndAbandonedStatementsStayUnderTheCursorLimit() throws Exception {
    try( Connection conn = TestServer.connect( server, "maxStatements", "4" ) ) {
      for( int i = 0; i < 20; i++ ) {
        // Each SQL text is distinct, so nothing is reused; twenty statements against a limit of
        // five only pass if closed cursors are released.
        PreparedStatement ps = conn.prepareStatement( "select " + i + " from dual" );
        ResultSet rs = ps.executeQuery();
        assertTrue( rs.next() );
        assertEquals( i, rs.getInt( 1 ) );
        ps.close();
      }
      for( int i = 0; i < 20; i++ ) {
        // These statements are never closed, so staying under the limit depends on the driver
        // reclaiming cursors that are no longer used.
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery( "select " + i + " from dual" );
        assertTrue( rs.next() );
        assertEquals( i, rs.getInt( 1 ) );
      }
    }
  }

  @Test
  void idleParsedCursorsAreClosed() throws Exception {
    try( Connection conn = TestServer.connect( server, "maxIdleTime", "1000" ) ) {
      for( int i = 0; i < 3; i++ ) {
        PreparedStatement ps = conn.prepareStatement( "select " + i + " from dual" );
        ps.executeQuery().close();
        ps.close();
      }
      // Closed prepared statements keep their parsed cursors open on the server, so all three are
      // counted.
      assertEquals( 3, server.openCursors() );
      Thread.sleep( 2000 );
      PreparedStatement ps = conn.prepareStatement( "select 3 from dual" );
      ps.executeQuery().close();
      ps.close();
      // After 2000 ms, longer than maxIdleTime 1000, the three idle cursors are gone and only the
      // new one remains.
      assertEquals( 1, server.openCursors() );
    }
    assertEquals( 0, server.openCursors() );
  }

}
