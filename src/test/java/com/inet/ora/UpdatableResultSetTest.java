/*
 * Tests scroll-sensitive, updatable result sets: movement forward, backward and by position, row
 * update, delete and insert written through to the table, and visibility of changes made by
 * another connection. The name helper reads a row through a separate query, so that checks of what
 * the table holds do not depend on the result set under test. A second test expects a join to come
 * back read-only with a warning, and a read-only set to refuse changes.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Scroll sensitive, updatable result sets.
 */
class UpdatableResultSetTest {

  private static String name( Connection conn, int id ) throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery( "select name from items where id = " + id );
    // Returns null when no row has the id, which is how the test detects a deleted row.
    return rs.next() ? rs.getString( 1 ) : null;
  }

  @Test
  void scrollUpdateDeleteAndInsert() throws Exception {
    try( Connection conn = TestServer.connect(); Connection other = TestServer.connect() ) {
      conn.createStatement().execute( "create table items( id number(10) primary key, name varchar2(20) )" );
      PreparedStatement insert = conn.prepareStatement( "insert into items values( ?, ? )" );
      for( int i = 1; i <= 25; i++ ) {
        insert.setInt( 1, i );
        insert.setString( 2, "item" + i );
        insert.addBatch();
      }
      insert.executeBatch();
      Statement stmt = conn.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      // A fetch size of 10 for 25 rows means that moving forward and backward crosses fetch
      // boundaries.
      stmt.setFetchSize( 10 );
      ResultSet rs = stmt.executeQuery( "select id, name from items where id > 0 order by id" );
      assertEquals( ResultSet.TYPE_SCROLL_SENSITIVE, rs.getType() );
      assertEquals( ResultSet.CONCUR_UPDATABLE, rs.getConcurrency() );
      assertEquals( 2, rs.getMetaData().getColumnCount() );
      // Before the first next the cursor sits before the first row, so reading fails.
      assertThrows( SQLException.class, () -> rs.getString( 1 ), "Not on a valid row." );
      for( int i = 1; i <= 25; i++ ) {
        assertTrue( rs.next() );
        assertEquals( i, rs.getInt( 1 ) );
        assertEquals( "item" + i, rs.getString( "NAME" ) );
      }
      assertFalse( rs.next() );
      assertTrue( rs.isAfterLast() );
      for( int i = 25; i >= 1; i-- ) {
        assertTrue( rs.previous() );
        assertEquals( i, rs.getInt( 1 ) );
      }
      // Moving back from row 1 leaves the cursor before the first row and returns false.
      assertFalse( rs.previous() );
      assertTrue( rs.isBeforeFirst() );
      assertTrue( rs.absolute( 20 ) );
      assertEquals( 20, rs.getInt( 1 ) );
      assertTrue( rs.absolute( 3 ) );
      assertEquals( 3, rs.getInt( 1 ) );
      assertTrue( rs.last() );
      assertEquals( 25, rs.getInt( 1 ) );
      assertEquals( 25, rs.getRow() );
      assertTrue( rs.first() );
      assertEquals( 1, rs.getInt( 1 ) );
      assertTrue( rs.absolute( 10 ) );
      // relative counts from the current row: from row 10, a step of -2 lands on row 8.
      assertTrue( rs.relative( -2 ) );
      assertEquals( 8, rs.getInt( 1 ) );

      assertTrue( rs.absolute( 7 ) );
      rs.updateString( "name", "seven" );
      // updateRow writes the new name to the table, so the other connection reads "seven".
      rs.updateRow();
      assertEquals( "seven", rs.getString( 2 ) );
      assertEquals( "seven", name( other, 7 ) );

      other.createStatement().executeUpdate( "delete from items where id = 12" );
      other.createStatement().executeUpdate( "update items set name = 'thirteen' where id = 13" );
      // The other connection deleted row 12 and changed row 13; the sensitive set skips the
      // deleted row, so next after 11 gives 13 with its new name.
      assertTrue( rs.absolute( 11 ) );
      assertEquals( 11, rs.getInt( 1 ) );
      assertTrue( rs.next() );
      assertEquals( 13, rs.getInt( 1 ) );
      assertEquals( "thirteen", rs.getString( 2 ) );

      assertTrue( rs.absolute( 5 ) );
      // deleteRow removes row 5 from the table, and next then moves to the row that followed it,
      // id 6.
      rs.deleteRow();
      assertEquals( null, name( other, 5 ) );
      assertTrue( rs.next() );
      assertEquals( 6, rs.getInt( 1 ) );

      rs.moveToInsertRow();
      rs.updateInt( 1, 100 );
      rs.updateString( 2, "hundred" );
      // insertRow writes the row assembled by the update calls, and the test expects the current
      // row after moveToCurrentRow to show the inserted values.
      rs.insertRow();
      rs.moveToCurrentRow();
      assertEquals( 100, rs.getInt( 1 ) );
      assertEquals( "hundred", rs.getString( 2 ) );
      assertEquals( "hundred", name( other, 100 ) );
      assertTrue( rs.last() );
      // 25 rows, minus ids 12 and 5, plus id 100, leave 24 rows, so the last row is row 24.
      assertEquals( 24, rs.getRow() );
      rs.close();
      stmt.close();
    }
  }

  @Test
  void joinsAndReadOnlySetsRefuseUpdates() throws Exception {
    try( Connection conn = TestServer.connect() ) {
      conn.createStatement().execute( "create table parts( id number(10), name varchar2(20) )" );
      conn.createStatement().execute( "insert into parts values( 1, 'bolt' )" );
      PreparedStatement join = conn.prepareStatement( "select a.id, b.name from parts a, parts b where a.id = b.id and a.id = ?",
          ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      join.setInt( 1, 1 );
      ResultSet rs = join.executeQuery();
      // The update request is not honoured for this join: the set reports read-only and carries a
      // warning.
      assertEquals( ResultSet.CONCUR_READ_ONLY, rs.getConcurrency() );
      assertNotNull( rs.getWarnings() );
      assertTrue( rs.next() );
      assertThrows( SQLException.class, () -> rs.updateRow() );

      ResultSet readOnly = conn.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY )
          .executeQuery( "select id, name from parts" );
      assertTrue( readOnly.next() );
      // A set opened read-only refuses both updates and deletes.
      assertThrows( SQLException.class, () -> readOnly.updateString( 2, "nut" ) );
      assertThrows( SQLException.class, () -> readOnly.deleteRow() );
      conn.createStatement().execute( "drop table parts" );
    }
  }

}
