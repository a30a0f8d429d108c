/*
 * Exercises the plain Statement path against the shared test server: DDL, inserts with date and
 * timestamp escapes, a query read back through metadata and the common getters, updates and
 * deletes with their counts, a server error, and use after close. Two further tests check that
 * next keeps fetching when the fetch size is smaller than the result, and that commit and rollback
 * decide what a second connection sees.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * Connect through DriverManager, plain queries and updates.
 */
class StatementTest {

  @Test
  void plainStatementsRunOnTheServer() throws Exception {
    try( Connection conn = TestServer.connect() ) {
      Statement stmt = conn.createStatement();
      // DDL produces no result set, so execute returns false.
      assertFalse( stmt.execute( "create table people( id number(10), name varchar2(40), born date, score number(8,2) )" ) );
      assertEquals( 1, stmt.executeUpdate( "insert into people values( 1, 'Ada', {d '1815-12-10'}, 9.5 )" ) );
      assertEquals( 1, stmt.executeUpdate( "insert into people values( 2, 'Alan', {ts '1912-06-23 10:11:12'}, 7 )" ) );
      // Row 3 has every column NULL, so that wasNull can be checked further down.
      assertEquals( 1, stmt.executeUpdate( "insert into people values( 3, null, null, null )" ) );

      assertTrue( stmt.execute( "select id, name, born, score from people order by id" ) );
      // While a result set is pending there is no update count, so -1 is returned.
      assertEquals( -1, stmt.getUpdateCount() );
      ResultSet rs = stmt.getResultSet();
      ResultSetMetaData meta = rs.getMetaData();
      assertEquals( 4, meta.getColumnCount() );
      // Column names come back in upper case, while the lookups by name below accept any case, as
      // "name" and "score" show.
      assertEquals( "NAME", meta.getColumnName( 2 ) );
      assertEquals( Types.NUMERIC, meta.getColumnType( 1 ) );
      assertEquals( "DATE", meta.getColumnTypeName( 3 ) );
      assertTrue( rs.next() );
      assertEquals( 1, rs.getInt( 1 ) );
      assertEquals( 1L, rs.getLong( "ID" ) );
      assertEquals( "Ada", rs.getString( "name" ) );
      assertEquals( Date.valueOf( "1815-12-10" ), rs.getDate( 3 ) );
      assertEquals( 0, new BigDecimal( "9.5" ).compareTo( rs.getBigDecimal( "SCORE" ) ) );
      assertEquals( 9.5, rs.getDouble( 4 ) );
      // getBoolean on a NUMERIC value of 1 gives true.
      assertTrue( rs.getBoolean( 1 ) );
      assertEquals( 4, rs.findColumn( "score" ) );
      // getObject maps NUMERIC to BigDecimal, the same class the metadata names for NUMERIC.
      assertTrue( rs.getObject( 1 ) instanceof BigDecimal );
      assertFalse( rs.wasNull() );
      assertTrue( rs.next() );
      assertEquals( Timestamp.valueOf( "1912-06-23 10:11:12" ), rs.getTimestamp( "born" ) );
      // The born column was filled from a timestamp escape, and getObject returns a Timestamp with
      // the time kept.
      assertEquals( Timestamp.valueOf( "1912-06-23 10:11:12" ), rs.getObject( 3 ) );
      assertTrue( rs.next() );
      assertNull( rs.getString( 2 ) );
      assertTrue( rs.wasNull() );
      // A NULL number reads as 0, so only wasNull tells it apart from a real zero.
      assertEquals( 0, rs.getInt( 4 ) );
      assertTrue( rs.wasNull() );
      assertFalse( rs.next() );
      rs.close();

      assertEquals( 2, stmt.executeUpdate( "update people set score = 1 where id < 3" ) );
      assertEquals( 1, stmt.executeUpdate( "delete from people where id = 3" ) );
      // The row was deleted just before, so this delete matches nothing: no result set and an
      // update count of 0.
      assertFalse( stmt.execute( "delete from people where id = 3" ) );
      assertEquals( 0, stmt.getUpdateCount() );

      SQLException ex = assertThrows( SQLException.class, () -> stmt.executeQuery( "select * from no_such_table" ) );
      // The server error keeps its ORA code prefix and names the missing table in upper case, and
      // getErrorCode carries 942.
      assertTrue( ex.getMessage().startsWith( "ORA-00942: " ), ex.getMessage() );
      assertTrue( ex.getMessage().contains( "NO_SUCH_TABLE" ), ex.getMessage() );
      assertEquals( 942, ex.getErrorCode() );
      stmt.execute( "drop table people" );
      // After this explicit close, the close at the end of the try must not throw, and new
      // statements are refused.
      conn.close();
      assertTrue( conn.isClosed() );
      assertThrows( SQLException.class, () -> conn.createStatement() );
    }
  }

  @Test
  void nextFetchesInBatchesUntilTheEnd() throws Exception {
    try( Connection conn = TestServer.connect() ) {
      Statement stmt = conn.createStatement();
      // With a fetch size of 2, five rows cannot arrive in one fetch, so next must keep asking
      // until the server reports the end.
      stmt.setFetchSize( 2 );
      ResultSet rs = stmt.executeQuery( "select x from system_range( 1, 5 )" );
      for( int i = 1; i <= 5; i++ ) {
        assertTrue( rs.next() );
        assertEquals( i, rs.getInt( "X" ) );
      }
      assertFalse( rs.next() );
      // Past the last row no column can be read; column 2 and the name "nope" would also be out of
      // range, since the query has the single column X.
      assertThrows( SQLException.class, () -> rs.getInt( 1 ), "Not on a valid row." );
      assertThrows( SQLException.class, () -> rs.getInt( 2 ) );
      assertThrows( SQLException.class, () -> rs.getInt( "nope" ) );
    }
  }

  @Test
  void transactionsCommitAndRollBack() throws Exception {
    try( Connection conn = TestServer.connect(); Connection other = TestServer.connect() ) {
      Statement stmt = conn.createStatement();
      stmt.execute( "create table tx( id number(10) )" );
      // The table was created while autocommit was still on; from here each change waits for
      // commit or rollback.
      conn.setAutoCommit( false );
      stmt.executeUpdate( "insert into tx values( 1 )" );
      conn.rollback();
      stmt.executeUpdate( "insert into tx values( 2 )" );
      conn.commit();
      // The second connection sees only row 2, because row 1 was rolled back and row 2 committed.
      ResultSet rs = other.createStatement().executeQuery( "select id from tx" );
      assertTrue( rs.next() );
      assertEquals( 2, rs.getInt( 1 ) );
      assertFalse( rs.next() );
      stmt.execute( "drop table tx" );
    }
  }

}
