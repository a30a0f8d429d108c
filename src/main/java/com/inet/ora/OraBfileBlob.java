package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class is a interface to the BFILE Datatype. A BFILE Datatype is a
 * column for an operation system file storage. All operations are invoked
 * through DBMS_LOB calls on the database server. BFiles are read only.
 */
public class OraBfileBlob implements Blob {

  Connection connection = null;
  byte[] locator = null;

  /**
   * Returns a stream with the whole content of the BFILE.
   * 
   */
  public InputStream getBinaryStream() throws SQLException {

    // The whole BFILE is read into memory; its length is cast to int.
    int len = (int)length();
    int read = 0;
    int off = 0;
    byte[] contents = new byte[len];
    int read_size = 30000;

    // Read the file
    if( !isOpen() ) {
      openFile();
    }

    CallableStatement cstmt = connection.prepareCall( "{call DBMS_LOB.READ( ?, ?, ?, ? )}" );
    cstmt.setBlob( 1, this );
    cstmt.setInt( 2, read_size );
    cstmt.registerOutParameter( 2, java.sql.Types.DECIMAL );
    cstmt.registerOutParameter( 4, java.sql.Types.LONGVARBINARY );

    try {
      while( off != len ) { // Read the file in chunk of 'read_size' bytes.

        // DBMS_LOB offsets are 1-based, while off is 0-based.
        cstmt.setInt( 3, off + 1 );
        cstmt.execute();

        // Retrieve actual number of bytes read
        read = (int)cstmt.getLong( 2 );

        // Retrieve bytes read
        byte[] bytes = cstmt.getBytes( 4 );

        System.arraycopy( bytes, 0, contents, off, read );

        off += read;

      }
    } finally {
      cstmt.close();
      closeFile();
    }
    return new ByteArrayInputStream( contents );

  }
  
  public byte[] getBytes( long pos, int length ) throws SQLException {
    
    // pos
    // Specifies the offset into the BLOB where reading starts. The first byte in the BLOB is at a pos of 1.
    // length
    // Specifies the number of bytes of data to read.
    
    byte[] retval = new byte[length];
    
    int read = 0;
    int read_size = 32000; // size of a single SUBSTR call
    // Ceiling division. Example: length 70000 gives 2 full reads plus one for the remaining 6000
    // bytes, so 3 reads of 32000, 32000 and 6000 bytes.
    int number_reads = length/read_size + ((length%read_size == 0)?0:1);
    int location = 0;
    int amount = 0;
    
    // Read the file
    if( !isOpen() ) {
      openFile();
    }
    
    CallableStatement stmt = connection.prepareCall( "{? = call DBMS_LOB.SUBSTR( ?, ?, ? )}" );
    stmt.registerOutParameter( 1, java.sql.Types.LONGVARBINARY );
    stmt.setBlob( 2, this );
    
    try {
      for( int i = 0; i < number_reads; i++ ) {
        
        amount = (length - read >= read_size)?read_size:(length - read);
        
        stmt.setLong( 3, amount );
        // pos is 1-based; each read continues right after the bytes already received.
        stmt.setLong( 4, pos + read );
        stmt.execute();
        
        byte[] bytes = stmt.getBytes( 1 );
        // NULL: the read starts past the end of the file.
        if( bytes == null ) {
          break;
        }
        
        System.arraycopy( bytes, 0, retval, read , bytes.length );
        
        // Advances by the count actually returned, not by the requested amount.
        read += bytes.length;
   
      }
    } finally {
      stmt.close();
      closeFile();
    }
    
    // Fewer bytes than asked for remain after pos.
    return read < length ? java.util.Arrays.copyOf( retval, read ) : retval;

  }

  /**
   * Returns the length of the BFILE in bytes.
   */
  public long length() throws SQLException {

    if( !isOpen() ) {
      openFile();
    }

    CallableStatement cstmt = connection.prepareCall( "{? = call DBMS_LOB.GETLENGTH( ? )}" );
    cstmt.registerOutParameter( 1, java.sql.Types.DECIMAL );
    cstmt.setBlob( 2, this );
    long len;
    try {
      cstmt.execute();

      len = cstmt.getLong( 1 );
    } finally {
      cstmt.close();
      closeFile();
    }
    return len;

  }
  
  /**
   * Determines the position at which a specific sequence of bytes begins within a BLOB or CLOB.
   * pattern - a BLOB which is to be matched 
   * start - The position to start searching the BLOB from. The first position in the BLOB is position 1
   * 
   */
  
  public long position( Blob pattern, long start ) throws SQLException {
    
    // The whole pattern is read into memory; the overload below rejects patterns longer than 16383
    // bytes.
    return position( pattern.getBytes( 1, (int)pattern.length() ), start );
    
  }
  
  /**
   * Determines the position at which a specific sequence of bytes begins within a BLOB or CLOB.
   * pattern - a BLOB which is to be matched 
   * start - The position to start searching the BLOB from. The first position in the BLOB is position 1
   * 
   */
  
  public long position( byte[] pattern, long start ) throws SQLException {
    
    if ( pattern.length > 16383 ) {
      throw OraDriver.createException("Maximum size for a search pattern is 16383 bytes");
    }
    
    long pos = 0;
    
    // Open the file
    if( !isOpen() ) {
      openFile();
    }

    CallableStatement cstmt = connection.prepareCall( "{? = call DBMS_LOB.INSTR( ?, ?, ?, ? )}" );
    cstmt.registerOutParameter( 1, java.sql.Types.DECIMAL );
    cstmt.setBlob( 2, this );
    cstmt.setBytes( 3, pattern );
    cstmt.setLong( 4, start );
    // Searches for the first occurrence of the pattern.
    cstmt.setInt( 5, 1 );
    try {
      cstmt.execute();

      pos = cstmt.getLong( 1 );
    } finally {
      cstmt.close();

      closeFile();
    }
    
    // DBMS_LOB.INSTR returns 0 when there is no match; this is mapped to -1. Otherwise the result
    // is a 1-based position.
    return (pos!=0)?pos:-1;

  }

  // All of the following methods are unsupported since BFiles are READONLY.

  /**
   * BFile's are readonly, this method is not supported.
   */
  public void truncate( long len ) throws SQLException {

    throw OraDriver.createException( "Bfiles are readonly." );

  }

  /**
   * BFile's are readonly, this method is not supported.
   */
  public OutputStream setBinaryStream( long pos ) throws SQLException {

    throw OraDriver.createException( "Bfiles are readonly." );

  }

  /**
   * BFile's are readonly, this method is not supported.
   */
  public int setBytes( long pos, byte[] bytes ) throws SQLException {

    throw OraDriver.createException( "Bfiles are readonly." );

  }

  /**
   * BFile's are readonly, this method is not supported.
   */
  public int setBytes( long pos, byte[] bytes, int offset, int len ) throws SQLException {

    throw OraDriver.createException( "Bfiles are readonly." );

  }

  /**
   * Returns a stream with len bytes of the BFILE from the 1-based position pos.
   */
  public InputStream getBinaryStream( long pos, long len ) throws SQLException {

    return new ByteArrayInputStream( getBytes( pos, (int)len ) );

  }

  /**
   * A BFILE holds no resources on the client.
   */
  public void free() {
  }

  // Method for internal use only.
  OraBfileBlob( Connection conn, byte[] loc ) throws SQLException {

    connection = conn;
    locator = loc;

  }

  // Method for internal use only.
  void openFile() throws SQLException {

    // The locator is passed in and replaced by the value the call returns in the same parameter.
    CallableStatement cstmt = connection.prepareCall( "{call DBMS_LOB.FILEOPEN( ?, 0 )}" );
    cstmt.registerOutParameter( 1, java.sql.Types.BINARY );
    cstmt.setBlob( 1, this );
    cstmt.execute();

    locator = cstmt.getBytes( 1 );

    cstmt.close();

  }

  // Method for internal use only.
  void closeFile() throws SQLException {

    CallableStatement cstmt = connection.prepareCall( "{call DBMS_LOB.FILECLOSE( ? )}" );
    cstmt.registerOutParameter( 1, java.sql.Types.BINARY );
    cstmt.setBlob( 1, this );
    cstmt.execute();

    locator = cstmt.getBytes( 1 );

    cstmt.close();

  }

  // Method for internal use only.
  boolean isOpen() throws SQLException {

    CallableStatement cstmt = connection.prepareCall( "{? = call DBMS_LOB.FILEISOPEN( ? )}" );
    cstmt.registerOutParameter( 1, java.sql.Types.INTEGER );
    cstmt.setBlob( 2, this );
    cstmt.execute();

    int open = cstmt.getInt( 1 );
   
    cstmt.close();

    return open != 0;

  }

  // Method for internal use only.
  byte[] getLocator() {

    return locator;

  }

  // Method for internal use only.
  int getChunkSize() throws SQLException {

    // chunk size for reading from a BFile
    return 30000;

  }

 
}
