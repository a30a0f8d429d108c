/*
 * Checks reading BFILE columns through the driver's Blob: length, ranged reads, streaming, pattern
 * search, refused writes and a file that does not exist. The test writes two files into a JUnit
 * temporary directory, maps that directory to a server directory object and inserts three rows
 * that point at the two files and at a missing one. The rows come back ordered by id, so the first
 * next yields the large file, the second the short one and the third the missing one.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading BFILE values through DBMS_LOB calls on the server.
 */
class BfileTest {

  @Test
  void readsBfilesAndRefusesWrites( @TempDir Path dir ) throws Exception {
    // The seeded random bytes give the same content on every run, and the ASCII text is copied in
    // at 0-based offset 50000 so that a search for the short file has a known hit.
    byte[] data = new byte[70000];
    new Random( 42 ).nextBytes( data );
    byte[] text = "hello bfile".getBytes( StandardCharsets.US_ASCII );
    System.arraycopy( text, 0, data, 50000, text.length );
    Files.write( dir.resolve( "data.bin" ), data );
    Files.write( dir.resolve( "short.txt" ), text );
    try( Connection conn = TestServer.connect() ) {
      Statement stmt = conn.createStatement();
      stmt.execute( "create or replace directory BFILE_TEST as '" + dir + "'" );
      stmt.execute( "create table files( id number(10), f bfile )" );
      stmt.execute( "insert into files values( 1, bfilename( 'BFILE_TEST', 'data.bin' ) )" );
      stmt.execute( "insert into files values( 2, bfilename( 'BFILE_TEST', 'short.txt' ) )" );
      stmt.execute( "insert into files values( 3, bfilename( 'BFILE_TEST', 'missing.bin' ) )" );
      ResultSet rs = stmt.executeQuery( "select id, f from files order by id" );
      assertEquals( "BFILE", rs.getMetaData().getColumnTypeName( 2 ) );
      assertTrue( rs.next() );
      Blob blob = rs.getBlob( 2 );
      assertEquals( 70000, blob.length() );
      assertArrayEquals( data, blob.getBytes( 1, 70000 ) );
      // Blob positions are 1-based: position 32001 reads from array index 32000.
      assertArrayEquals( Arrays.copyOfRange( data, 32000, 32100 ), blob.getBytes( 32001, 100 ) );
      // Only 10 bytes remain from position 69991, so a request for 40000 returns just the last 10.
      assertArrayEquals( Arrays.copyOfRange( data, 69990, 70000 ), blob.getBytes( 69991, 40000 ) );
      assertArrayEquals( data, blob.getBinaryStream().readAllBytes() );
      // The pattern starts at index 40000, which is reported as 1-based position 40001.
      assertEquals( 40001, blob.position( Arrays.copyOfRange( data, 40000, 40020 ), 1 ) );
      assertEquals( -1, blob.position( "not in the file at all".getBytes( StandardCharsets.US_ASCII ), 1 ) );
      // The test expects a 16384-byte pattern to be refused with an SQLException.
      assertThrows( SQLException.class, () -> blob.position( new byte[16384], 1 ) );
      for( Object readonly : new Object[] { assertThrows( SQLException.class, () -> blob.setBytes( 1, text ) ),
          assertThrows( SQLException.class, () -> blob.truncate( 1 ) ),
          assertThrows( SQLException.class, () -> blob.setBinaryStream( 1 ) ) } ) {
        assertEquals( "Bfiles are readonly.", ( (SQLException)readonly ).getMessage() );
      }
      assertTrue( rs.next() );
      Blob shortFile = (Blob)rs.getObject( 2 );
      // short.txt holds exactly the text placed at index 50000, so searching with that Blob gives
      // 50001.
      assertEquals( 50001, blob.position( shortFile, 1 ) );
      assertTrue( rs.next() );
      Blob missing = rs.getBlob( "F" );
      // The locator of the missing file is fetched without error; the failure comes only when its
      // length is asked for.
      assertThrows( SQLException.class, () -> missing.length() );
      stmt.execute( "drop table files" );
    }
  }

}
