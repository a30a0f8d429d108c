/*
 * Covers the driver's SQL translation and parameter handling: nativeSQL rewrites brace escapes
 * into server SQL and turns each ? into a numbered :n marker, counted left to right outside quoted
 * text. Translated queries are then run with bound values. Prepared statements are checked for
 * parameter metadata and batch rules, and callable statements for out values.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * Escapes and markers, prepared statements with parameter metadata and batches, callable
 * statements.
 */
class EscapeTest {

  @Test
  void nativeSqlTranslatesEscapesAndMarkers() throws Exception {
    try( Connection conn = TestServer.connect() ) {
      // Some functions get reordered or extra arguments: locate('a', name, 2) becomes instr(
      // name,'a', 2) with the first two arguments swapped, and left(name, 3) becomes substr( name,
      // 1, abs( 3 ) ).
      assertEquals( "select  upper(name),  nvl(a, 'x'),  instr( name,'a', 2),  substr( name, 1, abs(  3 ) ) from t",
          conn.nativeSQL( "select {fn ucase(name)}, {fn ifnull(a, 'x')}, {fn locate('a', name, 2)}, {fn left(name, 3)} from t" ) );
      // timestampadd with SQL_TSI_HOUR adds a fraction of a day, so 5 hours becomes d + ( 5 / 24
      // ); convert picks to_char or to_number from the target type.
      assertEquals( "select   d + (  5 / 24 ),  to_char(a),  to_number('5') from t",
          conn.nativeSQL( "select {fn timestampadd(SQL_TSI_HOUR, 5, d)}, {fn convert(a, SQL_VARCHAR)}, {fn convert('5', integer)} from t" ) );
      // The two markers are numbered :1 and :2 in order of appearance and then swapped in the
      // translated call.
      assertEquals( "select  TRUNC(MONTHS_BETWEEN( :2, :1)*31) from t",
          conn.nativeSQL( "select {fn timestampdiff(SQL_TSI_DAY, ?, ?)} from t" ) );
      // A time literal carries no date, so the translation prefixes the fixed date 1970-01-01.
      assertEquals( "select  to_date('2024-01-02','yyyy-mm-dd'),  to_date('1970-01-01 '||'10:11:12','yyyy-mm-dd hh24:mi:ss'),"
          + "  TIMESTAMP '2024-01-02 10:11:12.5' from dual",
          conn.nativeSQL( "select {d '2024-01-02'}, {t '10:11:12'}, {ts '2024-01-02 10:11:12.5'} from dual" ) );
      // The outer-join escape becomes a comma join with the ON condition marked (+), and the
      // following WHERE becomes AND so that both conditions share one where clause.
      assertEquals( "select * from  t1,t2  where (t1.a=t2.b(+))  and  t1.c = 1",
          conn.nativeSQL( "select * from {oj t1 LEFT OUTER JOIN t2 ON t1.a = t2.b} WHERE t1.c = 1" ) );
      assertEquals( "select * from t where name like 'a\\_%'  escape '\\'", conn.nativeSQL( "select * from t where name like 'a\\_%' {escape '\\'}" ) );
      // Call escapes become an anonymous block, and the return marker of {? = call ...} becomes
      // the assignment target :1.
      assertEquals( "begin proc(:1, :2); end;", conn.nativeSQL( "{call proc(?, ?)}" ) );
      assertEquals( "begin :1 := f(:2); end;", conn.nativeSQL( "{? = call f(?)}" ) );
      // Markers inside quotes are left alone and not counted: the quoted '?' and ':1' stay, and
      // the two real markers become :1 and :2.
      assertEquals( "select '?', :1 from t where a = ':1' and b = :2", conn.nativeSQL( "select '?', ? from t where a = ':1' and b = ?" ) );
      // database() is replaced by the database name, which is orcl in the test URL.
      assertEquals( "select  'orcl' from dual", conn.nativeSQL( "select {fn database()} from dual" ) );

      // Malformed escapes throw: an unknown keyword, an unknown function, a brace never closed, a
      // closing brace without an opening one, and an unknown interval name.
      assertThrows( SQLException.class, () -> conn.nativeSQL( "select {xyz 1} from t" ), "Unknown token" );
      assertThrows( SQLException.class, () -> conn.nativeSQL( "select {fn nosuch(1)} from t" ) );
      assertThrows( SQLException.class, () -> conn.nativeSQL( "select {fn ucase('a') from t" ) );
      assertThrows( SQLException.class, () -> conn.nativeSQL( "select 1 } from t" ) );
      assertThrows( SQLException.class, () -> conn.nativeSQL( "select {fn timestampadd(SQL_TSI_EON, 1, d)} from t" ) );
    }
  }

  @Test
  void translatedQueriesRunWithParameters() throws Exception {
    try( Connection conn = TestServer.connect() ) {
      // The escapes nest: lcase('ABC') is translated inside left, which yields "ab".
      PreparedStatement ps = conn.prepareStatement( "select {fn ucase(?)}, {fn ifnull(?, 'x')}, {d '2024-01-02'}, {fn left({fn lcase('ABC')}, 2)} from dual" );
      ps.setString( 1, "abc" );
      // A NULL second parameter makes ifnull return its fallback 'x'.
      ps.setNull( 2, Types.VARCHAR );
      ResultSet rs = ps.executeQuery();
      assertTrue( rs.next() );
      assertEquals( "ABC", rs.getString( 1 ) );
      assertEquals( "x", rs.getString( 2 ) );
      assertEquals( java.sql.Date.valueOf( "2024-01-02" ), rs.getDate( 3 ) );
      assertEquals( "ab", rs.getString( 4 ) );
      ps.close();
    }
  }

  @Test
  void batchesAndParameterMetaData() throws Exception {
    try( Connection conn = TestServer.connect() ) {
      conn.createStatement().execute( "create table batched( id number(10), name varchar2(20), amount number(10,2) )" );
      PreparedStatement ps = conn.prepareStatement( "insert into batched values( ?, ?, ? )" );
      // Metadata is available before any value is set; the mode stays unknown until values are
      // bound and becomes In afterwards.
      ParameterMetaData meta = ps.getParameterMetaData();
      assertEquals( 3, meta.getParameterCount() );
      assertEquals( ParameterMetaData.parameterModeUnknown, meta.getParameterMode( 1 ) );
      // Parameter numbers are 1-based and limited to the three markers, so both 4 and 0 are
      // refused.
      assertThrows( SQLException.class, () -> meta.getParameterMode( 4 ) );
      assertThrows( SQLException.class, () -> ps.setInt( 0, 1 ) );
      for( int i = 1; i <= 3; i++ ) {
        ps.setInt( 1, i );
        ps.setString( 2, "name" + i );
        if( i == 2 ) {
          ps.setNull( 3, Types.NUMERIC );
        } else {
          ps.setBigDecimal( 3, new BigDecimal( i + ".25" ) );
        }
        ps.addBatch();
      }
      assertEquals( ParameterMetaData.parameterModeIn, meta.getParameterMode( 1 ) );
      // Each batched insert reports one row, and running the batch again returns an empty array
      // because the first run emptied the batch.
      assertArrayEquals( new int[] { 1, 1, 1 }, ps.executeBatch() );
      assertArrayEquals( new int[0], ps.executeBatch() );

      ps.setInt( 1, 4 );
      ps.addBatch();
      ps.setString( 1, "five" );
      // A batched row fixes the type of each parameter, so binding a String where the earlier row
      // had an int is refused at addBatch.
      SQLException ex = assertThrows( SQLException.class, () -> ps.addBatch() );
      assertEquals( "The data type of parameter 1 was changed.", ex.getMessage() );
      // clearBatch drops the pending row with id 4, so the table ends with rows 1 to 3 only.
      ps.clearBatch();
      ps.close();

      ResultSet rs = conn.createStatement().executeQuery( "select id, name, amount from batched order by id" );
      for( int i = 1; i <= 3; i++ ) {
        assertTrue( rs.next() );
        assertEquals( i, rs.getInt( 1 ) );
        assertEquals( "name" + i, rs.getString( 2 ) );
        assertEquals( i == 2 ? null : new BigDecimal( i + ".25" ), rs.getBigDecimal( 3 ) );
      }
      assertFalse( rs.next() );
      conn.createStatement().execute( "drop table batched" );
    }
  }

  @Test
  void callableStatementsReturnOutValues() throws Exception {
    try( Connection conn = TestServer.connect() ) {
      // The escape makes parameter 1 the function result, so it is Out and parameter 2 is In.
      CallableStatement cs = conn.prepareCall( "{? = call upper(?)}" );
      cs.registerOutParameter( 1, Types.VARCHAR );
      cs.setString( 2, "abc" );
      ParameterMetaData meta = cs.getParameterMetaData();
      assertEquals( ParameterMetaData.parameterModeOut, meta.getParameterMode( 1 ) );
      assertEquals( ParameterMetaData.parameterModeIn, meta.getParameterMode( 2 ) );
      // A call yields no result set, so execute returns false.
      assertFalse( cs.execute() );
      assertEquals( "ABC", cs.getString( 1 ) );
      assertEquals( "ABC", cs.getObject( 1 ) );
      assertFalse( cs.wasNull() );
      // Parameter 2 was never registered as out, so reading it throws.
      assertThrows( SQLException.class, () -> cs.getString( 2 ) );
      cs.setNull( 2, Types.VARCHAR );
      cs.execute();
      // A NULL input gives a NULL result, which getString returns as null and wasNull reports.
      assertNull( cs.getString( 1 ) );
      assertTrue( cs.wasNull() );
      cs.close();

      CallableStatement length = conn.prepareCall( "{? = call length(?)}" );
      // A NUMERIC out value with scale 0 reads as int, as long, or through getObject as the
      // BigDecimal 5.
      length.registerOutParameter( 1, Types.NUMERIC, 0 );
      length.setString( 2, "hello" );
      length.execute();
      assertEquals( 5, length.getInt( 1 ) );
      assertEquals( 5L, length.getLong( 1 ) );
      assertEquals( new BigDecimal( "5" ), length.getObject( 1 ) );
      length.close();
    }
  }

}
